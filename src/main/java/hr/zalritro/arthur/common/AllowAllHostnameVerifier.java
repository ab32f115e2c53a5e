package hr.zalritro.arthur.common;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Hands every check to the platform default hostname verifier.
 */
final class AllowAllHostnameVerifier implements HostnameVerifier {
    AllowAllHostnameVerifier() {
    }

    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
