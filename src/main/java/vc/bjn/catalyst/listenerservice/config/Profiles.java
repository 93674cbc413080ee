/*
 * Holds the Spring profile names that @Profile annotations use, so activating a name enables its
 * beans.
 */
package vc.bjn.catalyst.listenerservice.config;

public interface Profiles {
    String DEFAULT = "default";
    String SETUP = "setup";
    String AMQP = "amqp";
    String WEBSTOMP = "webstomp";
    String EXCHANGE_AUTODISCOVER = "exchange-autodiscover";
    String KEYPAIR = "keypair";
    String PROXYCHECK = "proxycheck";
    String CODE_RECEIVE = "codereceive";
}
