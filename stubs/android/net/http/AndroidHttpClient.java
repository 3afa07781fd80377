/*
 * Stand-in for android.net.http.AndroidHttpClient, which has been removed from Android. Written for
 * this project; it delegates all work to Apache HttpClient 4.5 (DefaultHttpClient over a pooling
 * connection manager) and offers only the members the project uses.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * An HTTP client that sends the given User-Agent and, like the Android class, does not follow
 * redirects itself: 301/302 responses are returned to the caller.
 */
@SuppressWarnings("deprecation")
public final class AndroidHttpClient {

    private final DefaultHttpClient mDelegate;

    private AndroidHttpClient(String userAgent) {
        // A pooling manager lets the caller execute again (e.g. after a redirect) without first
        // consuming the previous response.
        mDelegate = new DefaultHttpClient(new PoolingClientConnectionManager());
        // Unlike Android's class, which sets 60 s connect and socket timeouts, this stub keeps the
        // Apache client's defaults.
        HttpParams params = mDelegate.getParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpClientParams.setRedirecting(params, false);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    /**
     * The live parameters of the client; changes (e.g. timeouts) apply to later requests.
     */
    public HttpParams getParams() {
        return mDelegate.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mDelegate.execute(request);
    }

    /**
     * Releases all connections; the client cannot be used afterwards.
     */
    public void close() {
        mDelegate.getConnectionManager().shutdown();
    }
}
