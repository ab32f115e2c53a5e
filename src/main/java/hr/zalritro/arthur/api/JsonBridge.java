package hr.zalritro.arthur.api;

import org.json.JSONObject;

/**
 * Sends JSON requests to the engine and matches its answers to them. The app installs one
 * implementation by assigning {@link #instance}.
 */
public abstract class JsonBridge {
    /**
     * Stays null until the app assigns an implementation, so callers of getInstance must handle
     * null.
     */
    protected static JsonBridge instance;

    public static JsonBridge getInstance() {
        return instance;
    }

    /**
     * Hands an answer from the engine to {@link #parseResponse}.
     */
    public void respond(String response) {
        // The parsed object is not used here; only completing the matching request matters.
        parseResponse(response);
    }

    public abstract PendingRequest sendRequest(boolean sync, PendingRequest request);

    /**
     * Parses an answer and completes the request it belongs to.
     *
     * @return the parsed answer, or null if it is not JSON
     */
    public abstract JSONObject parseResponse(Object responseData);

    public abstract void release();
}
