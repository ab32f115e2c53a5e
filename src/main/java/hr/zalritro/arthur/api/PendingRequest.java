package hr.zalritro.arthur.api;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON request waiting for its answer, which completes the future. The request id is the
 * payload's "request_id"; a payload without one gets a new unique id (never 0).
 */
public class PendingRequest extends CompletableFuture<JSONObject> {
    /**
     * Shared by every request and starting at 1, so generated ids are unique in this process and
     * never 0.
     */
    private static final AtomicLong nextId = new AtomicLong(1);

    private final JSONObject payload;
    private final long requestId;

    public PendingRequest(JSONObject payload) {
        // A null payload becomes an empty object, which then gets a generated id.
        this.payload = payload != null ? payload : new JSONObject();
        if (this.payload.has("request_id")) {
            // A supplied id is taken as is. optLong gives 0 when the value cannot be read as a
            // number, so such an id may be 0 or repeat another.
            requestId = this.payload.optLong("request_id");
        } else {
            requestId = nextId.getAndIncrement();
            try {
                // The caller's own object is changed, so the caller sees the added request_id.
                this.payload.put("request_id", requestId);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public long getRequestId() {
        return requestId;
    }

    public JSONObject getPayload() {
        return payload;
    }
}
