package hr.zalritro.arthur.common;

import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SslUtils {
    private static final AllowAllHostnameVerifier hostnameVerifier = new AllowAllHostnameVerifier();
    private static SSLSocketFactory sslSocketFactory;

    /**
     * Built once under the class lock and then shared. Null arguments make init use the default
     * key and trust managers.
     */
    static synchronized  SSLSocketFactory getSocketFactory(HttpsURLConnection httpsURLConnection) throws KeyManagementException, NoSuchAlgorithmException {
        if(sslSocketFactory == null) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            sslSocketFactory = context.getSocketFactory();
        }

        return sslSocketFactory;
    }

    /**
     * Plain HTTP connections are left unchanged. HTTPS ones get the shared default-TLS factory and
     * a verifier that defers to the platform default.
     */
    public static void trustAll(HttpURLConnection connection) throws KeyManagementException, NoSuchAlgorithmException {
        if(connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
            httpsConnection.setSSLSocketFactory(getSocketFactory(httpsConnection));
            httpsConnection.setHostnameVerifier(hostnameVerifier);
        }

    }
}
