/*
 * Declares how a macro is put onto or taken off an endpoint through the given HTTP client and
 * endpoint state. Only installing takes a dial style, and either call may fail with
 * ExternalSystemException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

import javax.ws.rs.client.Client;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergEndpointState;

public interface CiscoMacroInstaller {

	void installMacro(Client client, Endpoint endpoint, TandbergEndpointState endpointState, DialStyle dialStyle)
			throws ExternalSystemException;

	void uninstallMacro(Client client, Endpoint endpoint, TandbergEndpointState endpointState)
			throws ExternalSystemException;

}
