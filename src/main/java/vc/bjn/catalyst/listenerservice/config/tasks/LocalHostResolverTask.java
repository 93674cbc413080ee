/*
 * Keeps the LocalHostResolver cache filled: the constructor fills it once if it is empty, and
 * Spring scheduling then refreshes it every 55 seconds.
 */
package vc.bjn.catalyst.listenerservice.config.tasks;

import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.LocalHostResolver;

@Component
@EnableScheduling
public class LocalHostResolverTask {

  public LocalHostResolverTask() {
    if (!LocalHostResolver.isCached()) {
      refreshCache();
    }
  }

  @Scheduled(fixedRate = 55000)
  private void refreshCache() {
    LocalHostResolver.updateCache();
  }
}
