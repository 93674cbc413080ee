package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

/** Names the SSH wire logger; no SSH connection is made in this part. */
public abstract class AbstractSSHConnection {
}
