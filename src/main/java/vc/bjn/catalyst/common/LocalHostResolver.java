package vc.bjn.catalyst.common;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This host's name, address and the MAC address of the interface that carries the address, as
 * {@link InetAddress#getLocalHost()} gives them. Looking them up can be slow, so they are cached;
 * LocalHostResolverTask refreshes the cache.
 */
public final class LocalHostResolver {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalHostResolver.class);

    /**
     * Volatile, so a refresh on one thread is seen by readers on others. An Entry is replaced
     * whole and never changed, so a reader always sees name, address and MAC from the same lookup.
     */
    private static volatile Entry cache;

    private LocalHostResolver() {
    }

    public static boolean isCached() {
        return cache != null;
    }

    /**
     * Looks the local host up again. On failure the previous values are kept.
     */
    public static void updateCache() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            byte[] macAddress = null;
            try {
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localHost);
                if (networkInterface != null) {
                    macAddress = networkInterface.getHardwareAddress();
                }
            } catch (SocketException e) {
                LOGGER.warn("Unable to read the MAC address of {}", localHost, e);
            }
            // Stored only after both lookups. If the MAC cannot be read, the name and address are
            // still stored, with a null MAC.
            cache = new Entry(localHost.getHostName(), localHost.getHostAddress(), macAddress);
        } catch (UnknownHostException e) {
            // The previous entry stays. If there was none, the getters return null and the next
            // call tries again.
            LOGGER.warn("Unable to resolve the local host", e);
        }
    }

    /**
     * @return the MAC address, or null when unknown (e.g. a loopback address has none)
     */
    public static byte[] getMacAddress() {
        Entry entry = get();
        // A copy, so callers cannot change the cached bytes.
        return entry == null || entry.macAddress == null ? null : entry.macAddress.clone();
    }

    public static String getHostAddress() {
        Entry entry = get();
        return entry == null ? null : entry.hostAddress;
    }

    public static String getHostName() {
        Entry entry = get();
        return entry == null ? null : entry.hostName;
    }

    private static Entry get() {
        // The first use looks up on the caller's thread. Two threads may both look up; whichever
        // finishes last sets the cache.
        if (cache == null) {
            updateCache();
        }
        return cache;
    }

    private static final class Entry {
        private final String hostName;
        private final String hostAddress;
        private final byte[] macAddress;

        private Entry(String hostName, String hostAddress, byte[] macAddress) {
            this.hostName = hostName;
            this.hostAddress = hostAddress;
            this.macAddress = macAddress;
        }
    }
}
