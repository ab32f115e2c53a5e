package hr.zalritro.arthur.common;

import hr.zalritro.arthur.api.JsonBridge;
import hr.zalritro.arthur.api.PendingRequest;
import hr.zalritro.arthur.api.RequestManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONException;
import org.json.JSONObject;

class JsonRequestService extends JsonBridge {
    private ConcurrentMap<Long, PendingRequest> pendingRequests = new ConcurrentHashMap<>();

    /**
     * Replaces the shared JsonBridge instance.
     */
    public static void install() {
        instance = new JsonRequestService();
        RequestManager.setAppGroup(AppClass.getInstance().getAppGroup());
    }

    @Override
    public PendingRequest sendRequest(boolean sync, PendingRequest pendingRequest) {
        ApiRequest request = new ApiRequest();
        // Replies are matched by their "request_id" field, not by this id.
        request.id = 0;
        request.uri = RequestManager.endpoint;
        request.data = pendingRequest.getPayload().toString();

        AppLoop.enqueueRequest(request);
        pendingRequests.put(pendingRequest.getRequestId(), pendingRequest);

        return pendingRequest;
    }

    @Override
    public JSONObject parseResponse(Object responseData) {
        JSONObject json = null;
        try {
            // responseData must be a String or the cast throws. Malformed JSON is logged and null
            // is returned.
            json = new JSONObject((String) responseData);
            // A missing request_id reads as 0. Unknown ids still return the parsed object.
            long requestId = json.optLong("request_id");

            PendingRequest pendingRequest = pendingRequests.get(requestId);
            if (pendingRequest != null) {
                pendingRequest.complete(json);
                pendingRequests.remove(requestId);
            }
        } catch (JSONException ex) {
            Logger.debug(ex.getLocalizedMessage());
        }

        return json;
    }

    @Override
    public void release() {

    }
}
