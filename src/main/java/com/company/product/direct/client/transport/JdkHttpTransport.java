package com.company.product.direct.client.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * {@link ExtDirectHttpTransport} on the JDK's {@link HttpClient}.
 *
 * <p>The cookie manager keeps the server's session cookie for every call made through this transport. A refused
 * connection is thrown as {@link java.net.ConnectException}, as {@link HttpClient} throws it.</p>
 */
public final class JdkHttpTransport implements ExtDirectHttpTransport {

    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ext-direct-http");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpClient client;
    private final Duration readTimeout;
    private volatile boolean closed;

    /**
     * @param sslContext     the ssl context of the https connections
     * @param connectTimeout the connect timeout
     * @param readTimeout    the time to wait for the response of a request
     * @param cookieManager  the cookie manager that keeps the session cookie
     */
    public JdkHttpTransport(SSLContext sslContext, Duration connectTimeout, Duration readTimeout,
                            CookieManager cookieManager) {
        this.client = HttpClient.newBuilder()
                .sslContext(sslContext)
                .connectTimeout(connectTimeout)
                .cookieHandler(cookieManager)
                .executor(executor)
                .build();
        this.readTimeout = readTimeout;
    }

    /**
     * @return a new cookie manager, with an in-memory store
     */
    public static CookieManager newCookieManager() {
        return new CookieManager();
    }

    @Override
    public ExtDirectHttpResponse execute(URI uri, String method, Map<String, List<String>> headers,
                                         ExtDirectRequestBody requestBody) throws IOException {
        if (closed) {
            throw new IOException("transport is closed");
        }
        HttpRequest.BodyPublisher publisher = HttpRequest.BodyPublishers.ofInputStream(() -> {
            try {
                return requestBody.openStream();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        long length = requestBody.contentLength();
        if (length > 0) {
            publisher = HttpRequest.BodyPublishers.fromPublisher(publisher, length);
        }

        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(readTimeout)
                .header("Content-Type", requestBody.contentType())
                .method(method, publisher);
        headers.forEach((name, values) -> values.forEach(value -> request.header(name, value)));

        try {
            HttpResponse<InputStream> response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            return new ExtDirectHttpResponse(response.statusCode(), response.headers().map(), response.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        }
    }

    @Override
    public void close() {
        closed = true;
        executor.shutdownNow();
    }
}
