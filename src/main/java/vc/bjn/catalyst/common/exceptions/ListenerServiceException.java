package vc.bjn.catalyst.common.exceptions;

/**
 * Checked, so callers must handle or declare it. The nested types let a handler catch a narrower
 * failure.
 */
public class ListenerServiceException extends Exception {

    public ListenerServiceException(String message) {
        super(message);
    }

    public ListenerServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /** A system outside the listener service (an endpoint, a server) failed or could not be reached. */
    public static class ExternalSystemException extends ListenerServiceException {
        public ExternalSystemException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** A system outside the listener service answered, but not as expected. */
    public static class ExternalSystemResponseException extends ExternalSystemException {
        /**
         * This is an ExternalSystemException, so a catch of that type also takes bad answers.
         * Catch this one first to tell the two apart.
         */
        public ExternalSystemResponseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** No Exchange server could be discovered or reached. */
    public static class ExchangeDiscoveryException extends ListenerServiceException {
        public ExchangeDiscoveryException(String message) {
            super(message);
        }

        public ExchangeDiscoveryException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
