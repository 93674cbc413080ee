package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

/** Names the TCP wire logger; no socket connection is made in this part. */
public class SocketConnection {
}
