package vc.bjn.catalyst.listenerservice.remote.sip;

import java.util.Properties;

/**
 * {@code Properties} that may also hold values that are not strings (put with {@code put}), and
 * whose {@code getProperty} does not pretend such a value is missing: it returns the value's string
 * form, where plain {@code Properties} returns {@code null}. {@code get} returns the value itself.
 */
public class NonStupidProperties extends Properties {

    private static final long serialVersionUID = 1L;

    @Override
    public String getProperty(final String key) {
        final Object value = get(key);
        // Missing keys and string values go the usual way, so default properties are still
        // consulted.
        if (value == null || value instanceof String) {
            return super.getProperty(key);
        }
        // For example, an Integer 5060 put under a key reads back as "5060".
        return value.toString();
    }
}
