package vc.bjn.catalyst.listenerservice.handler;

/** Answers one kind of command that arrives from the server side. */
public interface Handler<C, R> {

    /**
     * Any exception thrown here is answered with an error reply instead of a result.
     */
    R handle(C command) throws Exception;

    /**
     * Its simple name is also the last part of the topic.
     */
    Class<C> getCommandClass();
}
