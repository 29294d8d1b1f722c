/*
 * Builds a multipart/form-data body from an ordered list of text and file parts and streams it
 * without holding file contents in memory. Each part is written as a boundary header, its bytes
 * (UTF-8 text or the raw file) and a CRLF, and one closing boundary ends the body. contentLength
 * adds up the same pieces that openStream emits, so a layout change must be made in both. The
 * boundary is fixed per instance, so the Content-Type header and every stream share it.
 */
package com.company.product.direct.client.transport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Streaming multipart/form-data request body.
 *
 * <p>The entire multipart body is not built in memory. This implementation streams each part
 * header, the part bytes (file contents read from disk), and the final boundary sequentially.</p>
 */
public final class MultipartFormRequestBody implements ExtDirectHttpTransport.ExtDirectRequestBody {

    /** Carriage return + line feed. */
    private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.US_ASCII);

    /**
     * Used for boundary lines and part headers, so non-ASCII field names and file names are sent
     * as UTF-8 bytes.
     */
    private static final Charset HEADER_CHARSET = StandardCharsets.UTF_8;

    /** A multipart part. */
    public sealed interface Part permits TextPart, FilePart {}


    public static final class TextPart implements Part {
        private final String name;
        private final String value;

        /**
         * @param name  form field name
         * @param value string value
         */
        public TextPart(String name, String value) {
            this.name = Objects.requireNonNull(name, "name");
            this.value = Objects.requireNonNull(value, "value");
        }

        /**
         * Builds a list of TextPart instances from varargs (name, value pairs).
         * Throws if not even number of arguments.
         */
        public static ArrayList<Part> of(String... nameValuePairs) {
            Objects.requireNonNull(nameValuePairs, "nameValuePairs");
            // A set low bit means an odd count; for example, three arguments leave a name with no
            // value and are rejected before any part is made.
            if ((nameValuePairs.length & 1) != 0) {
                throw new IllegalArgumentException("Even number of arguments required (name, value pairs).");
            }

            var out = new ArrayList<Part>(nameValuePairs.length / 2);
            for (int i = 0; i < nameValuePairs.length; i += 2) {
                out.add(new TextPart(nameValuePairs[i], nameValuePairs[i + 1]));
            }
            return out;
        }
    }


    public static final class FilePart implements Part {
        private final String name;
        private final File file;
        private final String contentType;

        /**
         * @param name        form field name
         * @param file        file to upload
         * @param contentType MIME type, e.g. "image/png"
         */
        public FilePart(String name, File file, String contentType) {
            this.name = Objects.requireNonNull(name, "name");
            this.file = Objects.requireNonNull(file, "file");
            this.contentType = Objects.requireNonNull(contentType, "contentType");
        }
    }


    private final String boundary;
    private final List<Part> parts;

    /**
     * @param parts multipart parts
     */
    public MultipartFormRequestBody(List<Part> parts) {
        // The dashes are followed by a random UUID of 32 hex digits, which makes it unlikely that
        // the boundary appears inside part data.
        this.boundary = "--------------------------" + UUID.randomUUID().toString().replace("-", "");
        // Copies the caller's list, so later changes to it cannot make contentLength and
        // openStream see different parts.
        this.parts = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(parts, "parts")));
    }

    @Override
    public String contentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public long contentLength() {
        // Follows openStream piece by piece; an empty list yields only the length of the closing
        // boundary.
        long total = 0L;
        for (Part p : parts) {
            byte[] header = partHeaderBytes(p);
            total = safeAdd(total, header.length);

            if (p instanceof TextPart tp) {
                // Counts encoded bytes, not chars: the value "é" is one char but adds 2.
                byte[] v = tp.value.getBytes(StandardCharsets.UTF_8);
                total = safeAdd(total, v.length);
            } else if (p instanceof FilePart fp) {
                // File.length is read at this point and gives 0 for a missing file, so the file
                // must not change between this call and streaming.
                total = safeAdd(total, fp.file.length());
            }

            total = safeAdd(total, CRLF.length);
        }

        total = safeAdd(total, closingBoundaryBytes().length);
        return total;
    }

    @Override
    public InputStream openStream() throws IOException {
        // Chain the parts into one stream; file contents are not buffered.
        var streams = new ArrayList<InputStream>((parts.size() * 4) + 1);

        for (Part p : parts) {
            streams.add(new ByteArrayInputStream(partHeaderBytes(p)));

            if (p instanceof TextPart tp) {
                streams.add(new ByteArrayInputStream(tp.value.getBytes(StandardCharsets.UTF_8)));
            } else if (p instanceof FilePart fp) {
                // Each file is opened when openStream is called, not when reading reaches it, so a
                // missing file makes this call fail.
                streams.add(new FileInputStream(fp.file));
            }

            streams.add(new ByteArrayInputStream(CRLF));
        }

        streams.add(new ByteArrayInputStream(closingBoundaryBytes()));

        return new SequenceInputStreamWithClose(streams.iterator());
    }

    private byte[] closingBoundaryBytes() {
        // The boundary followed by a trailing "--" marks the end of the body.
        String s = "--" + boundary + "--\r\n";
        return s.getBytes(HEADER_CHARSET);
    }

    private byte[] partHeaderBytes(Part p) {
        if (p instanceof TextPart tp) {
            String h = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + escapeQuotes(tp.name) + "\"\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n"
                    + "\r\n";
            return h.getBytes(HEADER_CHARSET);
        }

        if (p instanceof FilePart fp) {
            // getName drops the directory, so only the last path segment is sent as the filename.
            String filename = fp.file.getName();
            String h = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + escapeQuotes(fp.name) + "\"; filename=\"" + escapeQuotes(filename) + "\"\r\n"
                    + "Content-Type: " + fp.contentType + "\r\n"
                    + "Content-Transfer-Encoding: binary\r\n"
                    + "\r\n";
            return h.getBytes(HEADER_CHARSET);
        }

        // Part is sealed to the two types above, so only a null part gets here, and p.getClass()
        // then throws NullPointerException.
        throw new IllegalStateException("Unknown part type: " + p.getClass());
    }

    private static String escapeQuotes(String s) {
        // Turns each double quote into backslash-quote so that it does not end the quoted
        // parameter early.
        return s.replace("\"", "\\\"");
    }

    /**
     * Overflow happened when the sign of r differs from the signs of both a and b; for example,
     * Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE, both XORs are negative, and -1 is returned.
     */
    private static long safeAdd(long a, long b) {
        long r = a + b;
        // treat overflow as unknown length
        if (((a ^ r) & (b ^ r)) < 0) {
            return -1L;
        }
        return r;
    }

    /**
     * A minimal sequence stream that closes each underlying stream as it advances.
     */
    private static final class SequenceInputStreamWithClose extends InputStream {
        private final Iterator<? extends InputStream> it;
        private InputStream cur;

        private SequenceInputStreamWithClose(Iterator<? extends InputStream> it) {
            this.it = it;
            // Loads the first stream at once, so cur is null only when the list is empty or every
            // stream has been used up.
            this.cur = next();
        }

        private InputStream next() {
            return it.hasNext() ? it.next() : null;
        }

        @Override
        public int read() throws IOException {
            // An exhausted stream is closed and replaced, and the loop goes on to the next one, so
            // empty pieces are skipped rather than read as the end of the data.
            while (cur != null) {
                int b = cur.read();
                if (b >= 0) return b;
                cur.close();
                cur = next();
            }
            return -1;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            while (cur != null) {
                int n = cur.read(buf, off, len);
                if (n >= 0) return n;
                cur.close();
                cur = next();
            }
            return -1;
        }

        @Override
        public void close() throws IOException {
            // Closes the current stream and every stream not yet reached, keeps the first
            // IOException, and throws it after all have been tried.
            IOException first = null;
            if (cur != null) {
                try {
                    cur.close();
                } catch (IOException ex) {
                    first = ex;
                }
            }
            while (it.hasNext()) {
                try {
                    it.next().close();
                } catch (IOException ex) {
                    if (first == null) first = ex;
                }
            }
            if (first != null) throw first;
        }
    }
}
