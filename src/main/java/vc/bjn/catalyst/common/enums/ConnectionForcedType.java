package vc.bjn.catalyst.common.enums;

/**
 * The action the server side names when it force-closes the connection, and the exit code the
 * process ends with for it.
 */
public enum ConnectionForcedType {
    /** Not a forced action: the connection is recovered and the process keeps running. */
    NONE(0),
    /** Stop the process for good. */
    SHUTDOWN(0),
    /** Stop the process so that its supervisor starts it again. */
    RESTART(2);

    /**
     * NONE and SHUTDOWN both exit with 0. Only RESTART's 2 tells a supervisor to start the process
     * again.
     */
    private final int exitCode;

    ConnectionForcedType(int exitCode) {
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
