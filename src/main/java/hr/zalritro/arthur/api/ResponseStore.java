package hr.zalritro.arthur.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the latest answer text for each request id.
 */
public class ResponseStore {
    private static final ResponseStore instance = new ResponseStore();

    private final Map<Long, String> responses = new ConcurrentHashMap<>();

    private ResponseStore() {
    }

    public static ResponseStore getInstance() {
        return instance;
    }

    /**
     * A null text removes the entry, because ConcurrentHashMap takes no null values. A later put
     * for the same id replaces the earlier text.
     */
    public void put(long id, String text) {
        if (text == null)
            responses.remove(id);
        else
            responses.put(id, text);
    }
}
