/*
 * Serves a fixed byte array as a request body whose length is the array length and whose
 * Content-Type is the given value.
 */
package com.company.product.direct.client.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * Simple request body backed by an in-memory byte array.
 */
public final class BytesRequestBody implements ExtDirectHttpTransport.ExtDirectRequestBody {

    private final byte[] bytes;
    private final String contentType;

    public BytesRequestBody(byte[] bytes, String contentType) {
        // The array is kept by reference, so later changes by the caller show up in the body.
        this.bytes = Objects.requireNonNull(bytes, "bytes");
        this.contentType = Objects.requireNonNull(contentType, "contentType");
    }

    @Override
    public String contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return bytes.length;
    }

    @Override
    public InputStream openStream() throws IOException {
        // Each call starts a new stream from the first byte.
        return new ByteArrayInputStream(bytes);
    }
}
