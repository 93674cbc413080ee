package vc.bjn.catalyst.data.message.command;

/**
 * The hello command: the server side asks the listener service who it is.
 */
public class HelloRequest {
    /**
     * A Long, so a missing timestamp stays null instead of 0. The hello answer carries it back.
     */
    private Long timestamp;

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
