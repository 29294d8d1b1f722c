package com.company.product.direct.client.transport;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP response returned by {@link ExtDirectHttpTransport#execute}. The body is streamed; closing the response
 * closes it.
 */
public final class ExtDirectHttpResponse implements Closeable {

    private final int statusCode;
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final InputStream bodyStream;

    /**
     * @param statusCode the HTTP status code
     * @param headers    the response headers
     * @param bodyStream the response body
     */
    public ExtDirectHttpResponse(int statusCode, Map<String, List<String>> headers, InputStream bodyStream) {
        this.statusCode = statusCode;
        this.headers.putAll(headers);
        this.bodyStream = bodyStream;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return the Content-Length, or -1 if unknown
     */
    public long getContentLength() {
        String value = firstHeaderValue("Content-Length");
        return value == null ? -1 : Long.parseLong(value.trim());
    }

    /**
     * @param name the header name, case-insensitive
     * @return the first value of the header, or null if absent
     */
    public String firstHeaderValue(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public InputStream getBodyStream() {
        return bodyStream;
    }

    @Override
    public void close() throws IOException {
        bodyStream.close();
    }
}
