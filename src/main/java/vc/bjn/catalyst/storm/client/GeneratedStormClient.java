package vc.bjn.catalyst.storm.client;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.common.enums.BrandingImageType;
import vc.bjn.catalyst.common.enums.IntegrationType;
import vc.bjn.catalyst.common.enums.JoinFlowAction;
import vc.bjn.catalyst.data.entity.AccessToken;
import vc.bjn.catalyst.data.entity.ApiErrorMessage;
import vc.bjn.catalyst.data.entity.BrandingImage;
import vc.bjn.catalyst.data.entity.BulkOperationResponse;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.EndpointStatus;
import vc.bjn.catalyst.data.entity.Enterprise;
import vc.bjn.catalyst.data.entity.Failure;
import vc.bjn.catalyst.data.entity.Integration;
import vc.bjn.catalyst.data.entity.MessagingNetConfig;
import vc.bjn.helios.common.enums.Cluster;
import vc.bjn.helios.common.enums.MeetingType;

/**
 * Top-level client for the service, one accessor per resource group; every call can throw
 * GeneratedStormClientException, so callers handle that checked exception for each request.
 */
public interface GeneratedStormClient {
    /**
     * Token management lives here; the other resources take ids and bodies but no credentials, so
     * authentication is outside these signatures.
     */
    AuthResource auth();

    BrandingImageResource brandingimages();

    DialStyleResource dialstyles();

    EndpointResource endpoints();

    EnterpriseResource enterprises();

    FailureResource failures();

    IntegrationResource integrations();

    ListenerServiceResource listenerservices();

    MeetingResource meetings();

    SystemResource system();

    /**
     * The leading dollar sign keeps this accessor from colliding with a resource accessor name.
     */
    GeneratedStormClientConfig $configuration();

    /**
     * Holds the base URI the resource calls are sent to; getBaseUri returns null until setBaseUri
     * is called.
     */
    interface GeneratedStormClientConfig {
        /**
         * @return  base uri path the client is configured to point to, will be null if the client has not been configured with a base uri.
         */
        public String getBaseUri();
        /**
         * @param baseUri to configure this client with.
         */
        public void setBaseUri(String baseUri);
    }

    /**
     * Health endpoints return plain string maps, so callers read keys and values rather than typed
     * fields.
     */
    interface SystemResource {
        /**
         * get the health of amqp.
         * @return
         * @throws GeneratedStormClientException
         */
        Map<String, String> getAmqpHealth() throws GeneratedStormClientException;

        /**
         * get the overall health of the service.
         * @return
         * @throws GeneratedStormClientException
         */
        Map<String, String> getHealth() throws GeneratedStormClientException;

        /**
         * get the health of the listeners.
         * @return
         * @throws GeneratedStormClientException
         */
        Map<String, String> getListenerHealth() throws GeneratedStormClientException;

        /**
         * get the health of the task scheduler.
         * @return
         * @throws GeneratedStormClientException
         */
        Map<String, String> getTaskHealth() throws GeneratedStormClientException;

        /**
         * returns a common build version object or null.
         * @return
         * @throws GeneratedStormClientException
         */
        BuildVersion getVersion() throws GeneratedStormClientException;

    }
    /**
     * Meeting operations; single-entity calls take one id while the collection calls take a joined
     * id string or a list and report results per item.
     */
    interface MeetingResource {
        /**
         * delete a meeting with the specified identifier.
         * @param id GUID identifying the entity.
         * @throws GeneratedStormClientException
         */
        void delete(String id) throws GeneratedStormClientException;

        /**
         * delete one or more meetings.
         * @param ids separated list of meeting identifiers.
         * @return
         * @throws GeneratedStormClientException
         */
        List<BulkOperationResponse<vc.bjn.catalyst.data.entity.Meeting>> deleteCollection(String ids) throws GeneratedStormClientException;

        /**
         * gets a meeting with the specified identifier.
         * @param id GUID identifying the entity.
         * @return
         * @throws GeneratedStormClientException
         */
        vc.bjn.catalyst.data.entity.Meeting get(String id) throws GeneratedStormClientException;

        /**
         * generates ASCII text instructions on how to call into this meeting.
         * @param meetingId GUID identifying the entity.
         * @param pattern
         * @return
         * @throws GeneratedStormClientException
         */
        String getDialString(String meetingId, String pattern) throws GeneratedStormClientException;

        /**
         * create a new meeting and returned the deserialized entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        vc.bjn.catalyst.data.entity.Meeting insert(vc.bjn.catalyst.data.entity.Meeting body) throws GeneratedStormClientException;

        /**
         * create one or more meetings.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        List<BulkOperationResponse<vc.bjn.catalyst.data.entity.Meeting>> insertCollection(List<vc.bjn.catalyst.data.entity.Meeting> body) throws GeneratedStormClientException;

        /**
         * return boolean indication of whether current recording state is started.
         * @param meetingId GUID identifying the entity.
         * @param attendeeName name of attendee requested or call id
         * @param clientName
         * @return
         * @throws GeneratedStormClientException
         */
        boolean isRecording(String meetingId, String attendeeName, Cluster clientName) throws GeneratedStormClientException;

        /**
         * returns a single meeting join flow action based on the current meeting state and attendee role.
         * @param meetingId GUID identifying the entity.
         * @param attendeeName name of attendee requested or call id
         * @param clientName
         * @param methodName
         * @return
         * @throws GeneratedStormClientException
         */
        JoinFlowAction joinflow(String meetingId, String attendeeName, Cluster clientName, MeetingType methodName) throws GeneratedStormClientException;

        /**
         * get a list of meeting matching the specified query criteria.
         * @param query
         * @return
         * @throws GeneratedStormClientException
         */
        List<vc.bjn.catalyst.data.entity.Meeting> list(String query) throws GeneratedStormClientException;

        /**
         * update a subset of a meeting's attributes and returns the full object after the patch is applied.
         * @param id GUID identifying the entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        vc.bjn.catalyst.data.entity.Meeting patch(String id, Map<String, Object> body) throws GeneratedStormClientException;

        /**
         * sets the recording state of a meeting.
         * @param meetingId GUID identifying the entity.
         * @param attendeeName name of attendee requested or call id
         * @param clientName
         * @param body
         * @throws GeneratedStormClientException
         */
        void setRecording(String meetingId, String attendeeName, Cluster clientName, boolean body) throws GeneratedStormClientException;

        /**
         * insert or update a meeting.
         * @param id GUID identifying the entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        vc.bjn.catalyst.data.entity.Meeting update(String id, vc.bjn.catalyst.data.entity.Meeting body) throws GeneratedStormClientException;

        /**
         * update one or more meetings new or existing.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        List<BulkOperationResponse<vc.bjn.catalyst.data.entity.Meeting>> updateCollection(List<vc.bjn.catalyst.data.entity.Meeting> body) throws GeneratedStormClientException;

    }
    /**
     * Listener service operations; config returns the messaging settings a listener uses to
     * connect.
     */
    interface ListenerServiceResource {
        /**
         * returns a config used by the listener to connect to for messaging.
         * @param id GUID identifying the entity.
         * @return
         * @throws GeneratedStormClientException
         */
        MessagingNetConfig config(String id) throws GeneratedStormClientException;

        /**
         * delete a listener service with the specified identifier.
         * @param id GUID identifying the entity.
         * @throws GeneratedStormClientException
         */
        void delete(String id) throws GeneratedStormClientException;

        /**
         * gets a listener service with the specified identifier.
         * @param id GUID identifying the entity.
         * @return
         * @throws GeneratedStormClientException
         */
        vc.bjn.catalyst.data.entity.ListenerService get(String id) throws GeneratedStormClientException;

        /**
         * returns the current status for the listener service.
         * @param id GUID identifying the entity.
         * @return
         * @throws GeneratedStormClientException
         */
        vc.bjn.catalyst.data.entity.ListenerServiceStatus getStatus(String id) throws GeneratedStormClientException;

        /**
         * create a new listener service and returned the deserialized entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        vc.bjn.catalyst.data.entity.ListenerService insert(vc.bjn.catalyst.data.entity.ListenerService body) throws GeneratedStormClientException;

        /**
         * get a list of all listener services.
         * @return
         * @throws GeneratedStormClientException
         */
        List<vc.bjn.catalyst.data.entity.ListenerService> list() throws GeneratedStormClientException;

        /**
         * returns a list of encryption statuses for all listeners.
         * @return
         * @throws GeneratedStormClientException
         */
        List<vc.bjn.catalyst.data.entity.ListenerServiceEncryptionStatus> listEncryptionStatuses() throws GeneratedStormClientException;

        /**
         * returns the current status for all listener services.
         * @return
         * @throws GeneratedStormClientException
         */
        List<vc.bjn.catalyst.data.entity.ListenerServiceStatus> listStatuses() throws GeneratedStormClientException;

        /**
         * update a subset of a listener service's attributes and returns the full object after the patch is applied.
         * @param id GUID identifying the entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        vc.bjn.catalyst.data.entity.ListenerService patch(String id, Map<String, Object> body) throws GeneratedStormClientException;

        /**
         * insert or update a listener service.
         * @param id GUID identifying the entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        vc.bjn.catalyst.data.entity.ListenerService update(String id, vc.bjn.catalyst.data.entity.ListenerService body) throws GeneratedStormClientException;

    }
    /**
     * Integrations are keyed by IntegrationType rather than a string id, so there is at most one
     * integration for each enum value.
     */
    interface IntegrationResource {
        /**
         * allows an integration by setting the registered status to true.
         * @param id GUID identifying the entity.
         * @return
         * @throws GeneratedStormClientException
         */
        Response allow(IntegrationType id) throws GeneratedStormClientException;

        /**
         * delete an integration and unregister it with storm
         * @param id GUID identifying the entity.
         * @throws GeneratedStormClientException
         */
        void delete(IntegrationType id) throws GeneratedStormClientException;

        /**
         * gets an integration with the specified identifier.
         * @param id GUID identifying the entity.
         * @return
         * @throws GeneratedStormClientException
         */
        Integration get(IntegrationType id) throws GeneratedStormClientException;

        /**
         * create a new integration and returns the deserialized entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        Integration insert(Integration body) throws GeneratedStormClientException;

        /**
         * get a list of available integrations.
         * @return
         * @throws GeneratedStormClientException
         */
        List<Integration> list() throws GeneratedStormClientException;

    }
    /**
     * Failures are read-only here apart from delete; there is no insert or update.
     */
    interface FailureResource {
        /**
         * deletes a particular failure by identifier.
         * @param id GUID identifying the entity.
         * @throws GeneratedStormClientException
         */
        void delete(String id) throws GeneratedStormClientException;

        /**
         * gets a particular failure by identifier.
         * @param id GUID identifying the entity.
         * @return
         * @throws GeneratedStormClientException
         */
        Failure get(String id) throws GeneratedStormClientException;

        /**
         * lists all of the failures.
         * @return
         * @throws GeneratedStormClientException
         */
        List<Failure> list() throws GeneratedStormClientException;

    }
    /**
     * Enterprises cannot be created or deleted through this client; update may still insert.
     */
    interface EnterpriseResource {
        /**
         * gets an enterprise with the specified identifier.
         * @param id GUID identifying the entity.
         * @return
         * @throws GeneratedStormClientException
         */
        Enterprise get(String id) throws GeneratedStormClientException;

        /**
         * get a list of available enterprises.
         * @return
         * @throws GeneratedStormClientException
         */
        List<Enterprise> list() throws GeneratedStormClientException;

        /**
         * update a subset of a enterprise's attributes and returns the full object after the patch is applied.
         * @param id GUID identifying the entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        Enterprise patch(String id, Map<String, Object> body) throws GeneratedStormClientException;

        /**
         * insert or update an enterprise.
         * @param id GUID identifying the entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        Enterprise update(String id, Enterprise body) throws GeneratedStormClientException;

    }
    /**
     * Endpoint operations, including call control such as join, hang up, mute and ping.
     */
    interface EndpointResource {
        /**
         * executes a batch of one or more operations on unique endpoints and join or hang up the endpoints to video meetings.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        List<Endpoint> bulkPut(String body) throws GeneratedStormClientException;

        /**
         * delete a endpoint with the specified identifier.
         * @param id GUID identifying the entity.
         * @throws GeneratedStormClientException
         */
        void delete(String id) throws GeneratedStormClientException;

        /**
         * gets an endpoint with the specified identifier.
         * @param id GUID identifying the entity.
         * @return
         * @throws GeneratedStormClientException
         */
        Endpoint get(String id) throws GeneratedStormClientException;

        /**
         * return the endpoints's call status.
         * @param id GUID identifying the entity.
         * @return
         * @throws GeneratedStormClientException
         */
        EndpointStatus getStatus(String id) throws GeneratedStormClientException;

        /**
         * hanging up the subject endpoint.
         * @param id GUID identifying the entity.
         * @throws GeneratedStormClientException
         */
        void hangUp(String id) throws GeneratedStormClientException;

        /**
         * hanging up multiple endpoints.
         * @param id separated list of GUID identifying the entity.
         * @return
         * @throws GeneratedStormClientException
         */
        List<ApiErrorMessage> hangUpMultiple(String id) throws GeneratedStormClientException;

        /**
         * create a new endpoint and returned the deserialized entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        Endpoint insert(Endpoint body) throws GeneratedStormClientException;

        /**
         * make the user join the target meeting.
         * @param id GUID identifying the entity.
         * @param meetingId GUID identifying the entity.
         * @param attendeeName name of attendee requested or call id
         * @param clientId
         * @param methodName
         * @throws GeneratedStormClientException
         */
        void join(String id, String meetingId, String attendeeName, Cluster clientId, MeetingType methodName) throws GeneratedStormClientException;

        /**
         * attempt to join one or more video endpoints multiple meetings.
         * @param id GUID identifying the entity.
         * @param method
         * @param clientId
         * @param methodName
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        List<ApiErrorMessage> joinMultiple(String id, String method, Cluster clientId, MeetingType methodName, String body) throws GeneratedStormClientException;

        /**
         * get a list of current registered endpoints.
         * @return
         * @throws GeneratedStormClientException
         */
        List<Endpoint> list() throws GeneratedStormClientException;

        /**
         * returns a string containing a named endpoints color separated strings, note this will contain a CRLF so ensure you use StringUtils.chomp to remove if needed.
         * @return
         * @throws GeneratedStormClientException
         */
        String listCsv() throws GeneratedStormClientException;

        /**
         * returns of a list of endpoints with their availability and current meeting status.
         * @return
         * @throws GeneratedStormClientException
         */
        List<EndpointStatus> listStatuses() throws GeneratedStormClientException;

        /**
         * mutes the microphones of a particular endpoint.
         * @param id GUID identifying the entity.
         * @throws GeneratedStormClientException
         */
        void muteMicrophone(String id) throws GeneratedStormClientException;

        /**
         * update a subset of a endpoint's attributes and returns the full object after the patch is applied.
         * @param id GUID identifying the entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        Endpoint patch(String id, Map<String, Object> body) throws GeneratedStormClientException;

        /**
         * sends an ICMP ping to the endpoint and reports results.
         * @param id GUID identifying the entity.
         * @throws GeneratedStormClientException
         */
        void ping(String id) throws GeneratedStormClientException;

        /**
         * unmutes the microphones of a particular endpoint.
         * @param id GUID identifying the entity.
         * @throws GeneratedStormClientException
         */
        void unmuteMicrophone(String id) throws GeneratedStormClientException;

        /**
         * insert or update an endpoint.
         * @param id GUID identifying the entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        Endpoint update(String id, Endpoint body) throws GeneratedStormClientException;

    }
    /**
     * Dial style operations, following the same get, insert, patch and update pattern as the other
     * resources.
     */
    interface DialStyleResource {
        /**
         * delete a dialstyle with the specified identifier.
         * @param id GUID identifying the entity.
         * @throws GeneratedStormClientException
         */
        void delete(String id) throws GeneratedStormClientException;

        /**
         * gets a dialstyle with the specified identifier.
         * @param id GUID identifying the entity.
         * @return
         * @throws GeneratedStormClientException
         */
        DialStyle get(String id) throws GeneratedStormClientException;

        /**
         * create a new dialstyle and returned the deserialized entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        DialStyle insert(DialStyle body) throws GeneratedStormClientException;

        /**
         * get a list of dialstyles matching the specified query criteria.
         * @return
         * @throws GeneratedStormClientException
         */
        List<DialStyle> list() throws GeneratedStormClientException;

        /**
         * update a subset of a dialstyle's attributes and returns the full object after the patch is applied.
         * @param id GUID identifying the entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        DialStyle patch(String id, Map<String, Object> body) throws GeneratedStormClientException;

        /**
         * insert or update a dialstyle.
         * @param id GUID identifying the entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        DialStyle update(String id, DialStyle body) throws GeneratedStormClientException;

    }
    /**
     * Branding images can be fetched by id or by BrandingImageType; uploadImage takes both plus
     * the entity.
     */
    interface BrandingImageResource {
        /**
         * delete a branding image with the specified identifier.
         * @param id GUID identifying the entity.
         * @throws GeneratedStormClientException
         */
        void delete(String id) throws GeneratedStormClientException;

        /**
         * gets a branding image with the specified identifier.
         * @param id GUID identifying the entity.
         * @return
         * @throws GeneratedStormClientException
         */
        BrandingImage get(String id) throws GeneratedStormClientException;

        /**
         * gets a branding image with the desired type.
         * @param type
         * @return
         * @throws GeneratedStormClientException
         */
        BrandingImage getByType(BrandingImageType type) throws GeneratedStormClientException;

        /**
         * create a new branding image and returned the deserialized entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        BrandingImage insert(BrandingImage body) throws GeneratedStormClientException;

        /**
         * get a list of brandingimages matching the specified query criteria.
         * @return
         * @throws GeneratedStormClientException
         */
        List<BrandingImage> list() throws GeneratedStormClientException;

        /**
         * update a subset of a branding image's attributes and returns the full object after the patch is applied.
         * @param id GUID identifying the entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        BrandingImage patch(String id, Map<String, Object> body) throws GeneratedStormClientException;

        /**
         * insert or update a branding image.
         * @param id GUID identifying the entity.
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        BrandingImage update(String id, BrandingImage body) throws GeneratedStormClientException;

        /**
         * upload a companylogo image to the server.
         * @param id GUID identifying the entity.
         * @param type
         * @param body
         * @return
         * @throws GeneratedStormClientException
         */
        BrandingImage uploadImage(String id, BrandingImageType type, BrandingImage body) throws GeneratedStormClientException;

    }
    /**
     * Token lifecycle; deleteAllAccessTokens removes every token, not only the caller's.
     */
    interface AuthResource {
        /**
         * create a new access token.
         * @return
         * @throws GeneratedStormClientException
         */
        AccessToken createAccessToken(String clientId, String clientSecret, long expiresIn, String scope) throws GeneratedStormClientException;

        /**
         * delete a single access token.
         * @param id GUID identifying the entity.
         * @throws GeneratedStormClientException
         */
        void deleteAccessToken(String id) throws GeneratedStormClientException;

        /**
         * delete all access tokens in the database.
         * @throws GeneratedStormClientException
         */
        void deleteAllAccessTokens() throws GeneratedStormClientException;

        /**
         * returns a single access token.
         * @param id GUID identifying the entity.
         * @return
         * @throws GeneratedStormClientException
         */
        AccessToken getAccessToken(String id) throws GeneratedStormClientException;

        /**
         * get a list of current access tokens.
         * @return
         * @throws GeneratedStormClientException
         */
        List<AccessToken> listAccessTokens() throws GeneratedStormClientException;

    }
}
