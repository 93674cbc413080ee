package vc.bjn.catalyst.data.config;

import java.util.UUID;

/** Source of new unique identifiers. */
public class FromUUID {

    public static UUID getUUID() {
        // A random UUID: unique by chance, with no order.
        return UUID.randomUUID();
    }
}
