package vc.bjn.catalyst.listenerservice.remote.calendar.pseudoscopiamanagement;

/** Names the TCP wire logger; no such calendar handler runs in this part. */
public class PseudoScopiaManagementHandler {
}
