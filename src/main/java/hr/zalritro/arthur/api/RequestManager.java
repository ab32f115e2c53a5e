package hr.zalritro.arthur.api;

/**
 * Addresses of the app's API. An API URI is {@code <group>://api}, where the group is the app
 * group that also serves as the URI scheme.
 */
public class RequestManager {
    /** URI scheme of API requests: the app group. */
    public static String scheme;

    /** The API URI, {@code <group>://api}. */
    public static String apiUrl;

    /**
     * URI given to the engine for requests sent through the JSON bridge. Intent requests reach
     * the engine with the API URI, so bridge requests use the same value.
     */
    public static String endpoint;

    public static void setAppGroup(String group) {
        scheme = group;
        apiUrl = group + "://api";
        endpoint = apiUrl;
    }
}
