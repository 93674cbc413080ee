/*
 * Log4j PatternLayout whose header is a block describing the running process: build version,
 * uptime, OS, Java, working directory, user, host, memory, garbage collector statistics, cores,
 * threads and, where available, load average. The header is rebuilt from live values on each
 * getHeader call and ends with a 78-dash separator line.
 */
package vc.bjn.catalyst.listenerservice.logging;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.PatternLayout;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.common.LocalHostResolver;

public class EnvironmentLoggingPatternLayout
        extends PatternLayout {

    /**
     * Separator line written at the end of the log file header.
     */
    private static final String SEPARATOR = StringUtils.repeat('-', 78);

    /**
     * Constructs new instance.
     */
    public EnvironmentLoggingPatternLayout() {
        super();
    }

    /**
     * Constructs new instance.
     *
     * @param pattern Log4j PatternLayout pattern.
     *
     * @see PatternLayout
     * @see #setConversionPattern(String pattern)
     */
    public EnvironmentLoggingPatternLayout(final String pattern) {
        super(pattern);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHeader() {
            // Uses the platform line separator so the header matches the host's line endings.
            String newLine = System.getProperty("line.separator");
            long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
            // Raising a zero uptime to 1 keeps the GC percentage below from dividing by zero.
            if (uptime == 0) {
                uptime++;
            }

            StringBuilder builder = new StringBuilder();
            builder.append("Listener Service : ");
            builder.append(BuildVersion.get());
            builder.append(newLine);

            builder.append("Uptime           : ");
            builder.append(uptime);
            builder.append("ms");
            builder.append(newLine);

            builder.append("OS               : ");
            builder.append(System.getProperty("os.name"));
            builder.append(" ");
            builder.append(System.getProperty("os.version"));
            builder.append(" ");
            builder.append(System.getProperty("os.arch"));
            builder.append(newLine);

            builder.append("Java             : ");
            builder.append(System.getProperty("java.vendor"));
            builder.append(" ");
            builder.append(System.getProperty("java.version"));
            builder.append(newLine);

            builder.append("Working directory: ");
            builder.append(System.getProperty("user.dir"));
            builder.append(newLine);

            builder.append("Running as       : "); 
            builder.append(System.getProperty("user.name"));
            builder.append(newLine);


            builder.append("Host             : ");
            builder.append(LocalHostResolver.getHostName());
            builder.append(", ");
            builder.append(LocalHostResolver.getHostAddress());
            builder.append(newLine);


            builder.append("Memory           : max ");
            builder.append(Runtime.getRuntime().maxMemory());
            builder.append(" total ");
            builder.append(Runtime.getRuntime().totalMemory());
            builder.append(" free ");
            builder.append(Runtime.getRuntime().freeMemory());
            builder.append(newLine);

            builder.append("GC               : ");
            List<GarbageCollectorMXBean> gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
            for (GarbageCollectorMXBean gcBean : gcMXBeans) {
                // Collectors that are no longer valid are left out of the GC line.
                if (!gcBean.isValid()) {
                    continue;
                }

                builder.append(gcBean.getName());
                builder.append(" ");
                builder.append(gcBean.getCollectionCount());
                // The share is collection time over JVM uptime; for example, 300 ms of collection
                // in 60,000 ms of uptime prints " (300ms, 0.5%)".
                builder.append(String.format(" (%dms, %01.1f%%)", gcBean.getCollectionTime(),
                        100D * ((double) gcBean.getCollectionTime() / uptime)));
                builder.append(" ");
            }
            builder.append(newLine);

            builder.append("Cores            : ");
            builder.append(Runtime.getRuntime().availableProcessors());
            builder.append(newLine);

            builder.append("Threads          : ");
            builder.append(ManagementFactory.getThreadMXBean().getThreadCount());

            // A negative load average means the value is not available, and then the whole
            // load-average line is left out.
            double systemLoadAverage = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
            if (systemLoadAverage >= 0) {
                builder.append(newLine);
                builder.append(String.format("Load average     : %02.2f", systemLoadAverage));
            }

            builder.append(newLine);
            // The separator marks where the header ends and the ordinary log lines begin.
            builder.append(SEPARATOR);
            builder.append(newLine);

            return builder.toString();
    }
}
