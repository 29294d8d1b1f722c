package com.company.product.direct.client.transport;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * HTTP transport abstraction used by ExtJS Direct clients.
 *
 * <p>Separates Direct protocol orchestration from HTTP execution so that the
 * underlying HTTP implementation can be swapped without touching the higher-level Direct logic.
 * Request bodies are streamed, so large uploads can be read from disk.</p>
 */
public interface ExtDirectHttpTransport extends AutoCloseable {

    /**
     * Executes an HTTP request.
     *
     * @param uri         target URI
     * @param method      HTTP method
     * @param headers     headers to apply
     * @param requestBody request body
     * @return the response
     */
    ExtDirectHttpResponse execute(URI uri,
                                  String method,
                                  Map<String, List<String>> headers,
                                  ExtDirectRequestBody requestBody) throws IOException;

    /**
     * Narrows AutoCloseable.close() so it throws no checked exception, and a transport in
     * try-with-resources needs no catch block. Implementations that hold resources override this
     * to release them; the rest inherit this no-op.
     */
    @Override
    default void close() {
        // no-op by default
    }

    /**
     * Generic request body that can be streamed.
     */
    interface ExtDirectRequestBody {
        /**
         * @return Content-Type header value
         */
        String contentType();

        /**
         * @return Content-Length if known, or -1 if unknown
         */
        long contentLength();

        /**
         * Opens a fresh stream for the body.
         */
        InputStream openStream() throws IOException;
    }

}
