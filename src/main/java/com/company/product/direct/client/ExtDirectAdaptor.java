package com.company.product.direct.client;

import com.company.product.direct.client.custom.ExtDirectRequestCallback;
import com.company.product.direct.client.custom.LoginCallback;
import com.company.product.direct.client.exception.RpcConnectTimeoutException;
import com.company.product.direct.client.exception.RpcException;
import com.company.product.direct.client.exception.RpcHttpHostConnectException;
import com.company.product.direct.client.exception.RpcNotLoggedException;
import com.company.product.direct.client.transport.BytesRequestBody;
import com.company.product.direct.client.transport.ExtDirectHttpResponse;
import com.company.product.direct.client.transport.ExtDirectHttpTransport;
import com.company.product.direct.client.transport.MultipartFormRequestBody;
import com.company.product.direct.dto.ExtDirectApiRequest;
import com.company.product.direct.dto.ExtDirectApiResponse;
import com.company.product.direct.util.ExtDirectUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.This;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * This is a very important class. This is middle-code class to interceptor ready via ByteBuddy in which user provided
 * interface will be implemented using this class. As the result, the returning class is not really an implementation of
 * the user interface but something like a dynamic proxy object which returned as Object.class. This class although has
 * many smart machinery, its use is no more than dot(.) operator: it simply connect method calls on a predefined
 * interface to its corresponding ExtDirect implementation on server.
 */
public class ExtDirectAdaptor {
    /**
     * Shared by every adaptor in the JVM, so transaction ids never repeat across services built
     * from different builders; the first id handed out is 1.
     */
    private static final AtomicLong counter = new AtomicLong(0);
    private static final Gson gson = ExtDirectUtils.createGsonBuilder().create();
    private static final String OCTET_STREAM = "application/octet-stream";
    //region stream constants
    /**
     * the buffer size used in {@link #copy(InputStream, OutputStream)}
     */
    private static final int COPY_BUFFER_SIZE = 32768;
    /**
     * the value {@code -1}
     */
    private static final int EOF = -1;
    //endregion

    private final ExtDirectHttpTransport transport;
    private final String host;
    private final int port;
    private final String tid;
    private final String apiClientIdentifier;
    private final ExtDirectRequestCallback callback;
    private final LoginCallback loginCallback;

    /**
     * Constructor. Rarely used directly as {@link ExtDirectAdaptorBuilder#build(Class)} hides all these.
     *
     * @param transport           the http transport to use, which is pre-configured
     * @param host                the host of the backend server
     * @param port                the port number of the backend server
     * @param tid                 the tenant UUID
     * @param apiClientIdentifier the identifier of the api client, user specified for tracking/management purpose
     * @param callback            the callback, must not be null
     * @param loginCallback       the login callback, could be null
     */
    public ExtDirectAdaptor(ExtDirectHttpTransport transport, String host, int port, String tid,
                            String apiClientIdentifier, ExtDirectRequestCallback callback, LoginCallback loginCallback) {
        this.transport = transport;
        this.host = host;
        this.port = port;
        this.tid = tid;
        this.apiClientIdentifier = apiClientIdentifier;
        this.callback = callback;
        this.loginCallback = loginCallback;
    }

    /**
     * ByteBuddy routes every matched interface call here. A call is retried at most once: only
     * when a login callback exists and the root cause is exactly RpcNotLoggedException. If the
     * retry fails, that failure propagates without another login.
     */
    @RuntimeType
    public Object intercept(@This Object thiz, 
                            @AllArguments Object[] allArguments, 
                            @Origin Method methodRef) throws Exception {
        try {
            return invokeRemoteService(allArguments, methodRef);
        } catch (Exception e) {
            if (loginCallback != null) {
                // Falls back to the thrown exception itself when it has no cause chain.
                Throwable rootException = ExceptionUtils.getRootCause(e);
                if (rootException == null) {
                    rootException = e;
                }
                // last time of call, user must have logged-out for expired session
                if (RpcNotLoggedException.class.equals(rootException.getClass())) {
                    System.err.println("Method invocation failure, about to login to " + host + ":" + port);

                    try {
                        loginCallback.login();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        // use the original exception for root cause tracking
                        throw e;
                    }
                    return invokeRemoteService(allArguments, methodRef);
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    private Object invokeRemoteService(Object[] allArguments, Method methodRef) throws Exception {
        // The action name is the interface's simple name, so two interfaces with the same simple
        // name in different packages address the same server action.
        final String service = methodRef.getDeclaringClass().getSimpleName();
        final String method = methodRef.getName();
        final Class<?> methodReturnType = methodRef.getReturnType();

        try {
            final boolean mtRequest = tid != null && !ExtDirectAdaptorBuilder.MASTER_TENANT_UUID.equals(tid);
            URI uri = URI.create(MessageFormat.format(mtRequest ? ExtDirectAdaptorBuilder.DEFAULT_ROUTER_FOR_TENANT
                            : ExtDirectAdaptorBuilder.DEFAULT_ROUTER,
                    host, port, tid));
            boolean argumentContainsFile = containsFile(allArguments);
            ExtDirectHttpTransport.ExtDirectRequestBody body;

            if (argumentContainsFile) {
                body = createFileRequest(allArguments, service, method);
            } else {
                body = createPlainRequest(allArguments, service, method);
            }

            try (ExtDirectHttpResponse response = this.transport.execute(uri, "POST", Map.of(), body)) {
                if (response.getStatusCode() != 200) {
                    // The message is just the status digits, e.g. "503".
                    String reason = MessageFormat.format("{0,number,#####}", response.getStatusCode());
                    throw new RpcException(reason);
                }

                // Only an explicit zero length is rejected; any other value goes on to parsing.
                if (response.getContentLength() == 0) {
                    throw new RpcException("empty response was received");
                }

                String contentType = response.firstHeaderValue("content-type");
                if (contentType == null) {
                    throw new RpcException("no content type was supplied");
                }

                // Media types are case-insensitive and may carry parameters, hence the lowercase
                // contains check.
                String contentTypeLower = contentType.toLowerCase();
                if (contentTypeLower.contains(OCTET_STREAM)) {
                    return consumeFileResponse(methodReturnType, response);
                } else {
                    return consumeNormalResponse(methodRef, response);
                }
            }
        } catch (RpcException t) {
            throw t;
        } catch (TimeoutException t) {
            throw new RpcConnectTimeoutException(t);
        } catch (ConnectException t) {
            throw new RpcHttpHostConnectException(t);
        } catch (Throwable t) {
            // A declared exception built by consumeNormalResponse keeps its RpcException cause, so
            // root-cause lookup in intercept still sees a not-logged error.
            if (t instanceof Exception declared && t.getCause() instanceof RpcException) {
                // the method's declared exception, already carrying the remote cause
                throw declared;
            }
            // Anything else, including JSON parse or reflection failures, is wrapped in a plain
            // Exception.
            throw new Exception(t);
        }
    }

    /**
     * Each File and each non-null element of a File[] becomes its own "file" part. The remaining
     * arguments keep their relative order in a JSON "data" array. For example, (File f, "x", 3)
     * gives one file part and data ["x",3]. A File[] holding only nulls contributes nothing.
     */
    private ExtDirectHttpTransport.ExtDirectRequestBody createFileRequest(Object[] allArguments, String service,
                                               String method) throws Exception {
        long transactionId = counter.incrementAndGet();
        String sid = ExtDirectUtils.md5(service + method + transactionId);

        // build the MultiPart header
        ArrayList<MultipartFormRequestBody.Part> parts = MultipartFormRequestBody.TextPart.of(
                "action", service,
                "method", method,
                "type", "rpc",
                "tid", String.valueOf(transactionId),
                "sid", sid,
                "client", apiClientIdentifier);
        // Reserves one slot per argument plus one for "data"; larger File[] arguments just grow
        // the list.
        parts.ensureCapacity(parts.size() + allArguments.length + 1);

        // separate the single files/(arrays of files), which can be uploaded directly, from
        // the other normal parameters, which need to be serialized to Json
        Object[] normalParameters = new Object[allArguments.length];
        int normalCount = 0;
        for (Object argument : allArguments) {
            if (argument instanceof File) {
                parts.add(new MultipartFormRequestBody.FilePart(
                        "file", (File) argument, OCTET_STREAM));
                continue;
            }
            if (argument instanceof File[] files) {
                for (File file : files) {
                    if (file != null) {
                        parts.add(new MultipartFormRequestBody.FilePart(
                                "file", file, OCTET_STREAM));
                    }
                }
                continue;
            }
            // A null argument is not a File, so it stays in data as null.
            normalParameters[normalCount++] = argument;
        }
        
        // "data" is omitted when every argument is a file.
        if (normalCount > 0) {
            parts.add(new MultipartFormRequestBody.TextPart("data",
                    gson.toJson(Arrays.copyOf(normalParameters, normalCount))));
        }

        return new MultipartFormRequestBody(parts);
    }

    /**
     * Every argument, nulls included, is serialized in order. This also covers File[] arguments
     * with only null elements, since containsFile rejects those.
     */
    private ExtDirectHttpTransport.ExtDirectRequestBody createPlainRequest(Object[] allArguments, String service, String method) throws Exception {
        long transactionId = counter.incrementAndGet();
        String sid = ExtDirectUtils.md5(service + method + transactionId);

        // build the JSON body
        ExtDirectApiRequest request = new ExtDirectApiRequest()
                .setAction(service)
                .setMethod(method)
                .setTid(String.valueOf(transactionId))
                .setSid(sid)
                .setClient(apiClientIdentifier)
                .setData(Arrays.asList(allArguments))
                .makeRpc();
        String requestContent = gson.toJson(request);
        // The bytes are encoded as UTF-8 to match the declared charset.
        return new BytesRequestBody(requestContent.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private Object consumeNormalResponse(Method methodRef, final ExtDirectHttpResponse response) throws Exception {
        JsonObject root;
        // Parsed into a tree once so that "data" can later be read with the method's generic
        // return type. A body that is not a JSON object fails here.
        try (InputStreamReader reader = new InputStreamReader(response.getBodyStream(), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }

        ExtDirectApiResponse extDirectApiResponse = gson.fromJson(root, ExtDirectApiResponse.class);
        if (!extDirectApiResponse.isSuccess()) {
            // if message contains access deny exception, likely to be not-logged-in error
            RpcException exception;
            // Any message containing "AccessDeniedException" becomes RpcNotLoggedException, which
            // triggers the login retry in intercept.
            if (extDirectApiResponse.getMessage().contains("AccessDeniedException")) {
                exception = new RpcNotLoggedException();
            } else {
                exception = new RpcException(extDirectApiResponse.getMessage());
            }

            Class<?>[] exceptionTypes = methodRef.getExceptionTypes();
            if (exceptionTypes.length == 0) {
                // runtime exception, just throw
                throw exception;
            }

            // generate an exception from the first declared exception to carry remote cause
            // we ignore other declared exceptions, of which, if any, are probably for server side remote implementation
            Constructor<? extends Exception> constructor = (Constructor<? extends Exception>)
                    exceptionTypes[0].getDeclaredConstructor(Throwable.class);
            throw constructor.newInstance(exception);
        }

        Object data = null;
        Class<?> methodReturnType = methodRef.getReturnType();
        // Void methods always return null.
        if (!void.class.equals(methodReturnType)) {
            // use the generic return type so that parameterized results are deserialized properly
            data = gson.fromJson(root.get("data"), methodRef.getAnnotatedReturnType().getType());
        }

        return data;
    }

    /**
     * Only methods declared to return exactly File accept a download. The response stream is
     * closed by the caller's try-with-resources, not here.
     */
    private File consumeFileResponse(Class<?> methodReturnType,
                                     ExtDirectHttpResponse response) throws IOException, RpcException {
        if (!File.class.equals(methodReturnType)) {
            throw new RpcException("file-based response was received but the method return type is not File");
        }

        // This is null when the header is absent or has no filename, and the callback receives
        // that null.
        String sourceFilename = extractSourceFilename(response);
        File targetFile = callback.createFileDownloadTarget(sourceFilename);

        boolean success = false;
        try (OutputStream outputStream = callback.createFileDownloadStream(targetFile)) {
            copy(response.getBodyStream(), outputStream);
            success = true;
            return targetFile;
        } finally {
            try {
                // since we don't know whether the remote file still exists if there's exception here,
                // or simply we can't trust it upon exception, delete the local file upon exception
                if (!success && !targetFile.delete()) {
                    targetFile.deleteOnExit();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private String extractSourceFilename(ExtDirectHttpResponse response) {
        String content = response.firstHeaderValue("Content-Disposition");
        if (content != null) {
            // The match is case-sensitive, and the name runs to the end of the header, quotes
            // included. URL decoding turns "a%20b+c.txt" into "a b c.txt".
            int nameStart = content.indexOf("attachment; filename=");
            if (nameStart >= 0) {
                String sourceFilename = content.substring(nameStart + "attachment; filename=".length());
                sourceFilename = URLDecoder.decode(sourceFilename, StandardCharsets.UTF_8);
                return sourceFilename;
            }
        }
        return null;
    }

    private boolean containsFile(Object[] allArguments) {
        return Arrays.stream(allArguments).anyMatch(ExtDirectAdaptor::isFileArgument);
    }

    /**
     * An empty File[], or one with only null elements, does not count as a file, so the call is
     * sent as plain JSON.
     */
    private static boolean isFileArgument(Object argument) {
        if (argument instanceof File) {
            return true;
        }
        if (argument instanceof File[]) {
            return Arrays.stream((File[]) argument).anyMatch(file -> file != null);
        }
        return false;
    }

    /**
     * Copies bytes from the input stream to the output stream
     *
     * @param input  the InputStream to read from
     * @param output the OutputStream to write to
     * @return the number of bytes copied
     * @throws IOException In case of an I/O problem
     */
    @SuppressWarnings("UnusedReturnValue")
    private long copy(final InputStream input, final OutputStream output)
            throws IOException {
        // Neither stream is closed here; the caller owns both.
        final byte[] buffer = new byte[COPY_BUFFER_SIZE];
        long count = 0;
        int n;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
