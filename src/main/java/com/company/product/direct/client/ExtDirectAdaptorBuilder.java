package com.company.product.direct.client;

import com.company.product.direct.client.custom.DefaultExtDirectRequestCallback;
import com.company.product.direct.client.custom.ExtDirectRequestCallback;
import com.company.product.direct.client.custom.LoginCallback;
import com.company.product.direct.client.transport.ExtDirectHttpTransport;
import com.company.product.direct.client.transport.JdkHttpTransport;

import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.time.Duration;

import javax.net.ssl.SSLContext;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * This is a very important class as it pieces the building blocks together to make a usable ExtDirect client
 * <p>
 * {@code build} -- build a class for use
 * {@code close} -- release resources
 * <p>
 * At runtime, the builder class wraps up two very import elements together: the {@code ExtDirectHttpTransport} that
 * abstracts the extdirect API calls, and the user provided interface class object by ByteBuddy, which makes a
 * middle-coder adopting ExtDirect into user provided interface.
 * <p>
 * The ExtDirect based RPC calls is not real RPC calls. Although it's designed as for remote and correspond to the
 * backend server side service, it's still not 1-to-1 correct as the backend may collect/aggregate multiple call
 * requests and put into 1-to-n actual calls. However, it's wide enough for clients to think it's a remote
 * implementation.
 */
public class ExtDirectAdaptorBuilder implements AutoCloseable {
    /**
     * Tenant id "0" means master: requests use the route without a tenant segment.
     */
    public static final String MASTER_TENANT_UUID = "0";
    /**
     * The "#####" pattern prints the port without grouping, e.g. 8443 rather than "8,443".
     */
    public static final String DEFAULT_ROUTER = "https://{0}:{1,number,#####}/c/router";

    public static final String DEFAULT_ROUTER_FOR_TENANT = "https://{0}:{1,number,#####}/t/{2}/c/router";
    /**
     * Both defaults are in milliseconds: 15 s to connect and 120 s to read.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int SOCKET_SO_TIMEOUT = 120 * 1000;

    private final ExtDirectHttpTransport transport;
    private volatile boolean closed;

    private final String apiClientIdentifier;
    private String host;
    private int port;
    private String tid;
    private ExtDirectRequestCallback callback;

    private final LoginCallback loginCallback;

    /**
     * Builder ctor.
     *
     * @param host                the host name of the serve up the ExtDirect services
     * @param port                the port number of the remote ExtDirect server
     * @param tid                 the tenant UUID
     * @param apiClientIdentifier the api client identifier for server level statistics/tracking
     * @param callback            the callback that assists client for some events
     * @param loginCallback       the callback that is called when the session is not logged in
     * @param connectTimeout      http connect timeout in milliseconds
     * @param readTimeout         http read timeout in milliseconds
     * @param newSslContext       reuse an existing ssl context. If null, a default TLSv1.2 context is used
     * @throws KeyManagementException if ssl key management failed
     */
    public ExtDirectAdaptorBuilder(String host, int port, String tid,
                                   String apiClientIdentifier, ExtDirectRequestCallback callback,
                                   LoginCallback loginCallback,
                                   Integer connectTimeout, Integer readTimeout, SSLContext newSslContext)
            throws KeyManagementException {
        this.host = host;
        this.port = port;
        // A null tid is normalised to master here. A later setTid(null) is also treated as master
        // by the adaptor.
        this.tid = tid == null ? MASTER_TENANT_UUID : tid;
        this.apiClientIdentifier = apiClientIdentifier == null ? "default" : apiClientIdentifier;
        this.callback = callback;
        this.loginCallback = loginCallback;

        // Null timeouts fall back to the defaults; given values are taken as milliseconds.
        connectTimeout = connectTimeout == null ? CONNECT_TIMEOUT : connectTimeout;
        readTimeout = readTimeout == null ? SOCKET_SO_TIMEOUT : readTimeout;

        SSLContext sslContext;
        if (newSslContext != null) {
            sslContext = newSslContext;
        } else {
            try {
                // With null key managers, trust managers and random source, JSSE uses its
                // defaults. Failures are converted to match the declared KeyManagementException.
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
            } catch (GeneralSecurityException e) {
                throw new KeyManagementException(e);
            }
        }
        Duration connectTime = Duration.ofMillis(connectTimeout);
        Duration readTime = Duration.ofMillis(readTimeout);
        // One transport and one cookie manager serve every service built here, so they all share
        // cookies and connections.
        this.transport = new JdkHttpTransport(sslContext, connectTime, readTime, JdkHttpTransport.newCookieManager());
    }

    /**
     * Create an implementation class for the specified interface. Client can call the methods directly from the result,
     * as if the backend server is implementing the interface.
     * <p>
     * Note each call of {@code build} returns a new implementation class but with same underlying implementation. In
     * particular, all builds share the same http transport.
     *
     * @param interfaceToWrap the interface to implement
     * @param <T>             the remote interface type
     * @return the implemented class instance
     * @throws InstantiationException    if the remote service can't be instantiated
     * @throws IllegalAccessException    if the target interface has no sufficient access
     * @throws NoSuchMethodException     if default constructor is missing from generated class
     * @throws InvocationTargetException because {@code newInstance} could throw
     */
    public <T> T build(Class<T> interfaceToWrap)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Services built before close keep working against the closed transport; only new builds
        // are refused.
        if (this.closed) {
            throw new IllegalStateException("ExtDirectAdaptorBuilder is closed");
        }

        // ExtDirectAdaptor is the target interceptor
        // ExtDirectAdaptor is immutable and ready for reuse
        ExtDirectAdaptor adaptor = new ExtDirectAdaptor(this.transport,
                this.host, this.port, this.tid, this.apiClientIdentifier,
                this.callback == null ? new DefaultExtDirectRequestCallback() : this.callback,
                this.loginCallback
        );
        // every declared method of the interface is delegated to the adaptor
        MethodDelegation delegate = MethodDelegation.to(adaptor);

        T remoteService =
                new ByteBuddy().subclass(interfaceToWrap)
                        .method(ElementMatchers.isDeclaredBy(interfaceToWrap))
                        .intercept(delegate)
                        .make()
                        .load(ExtDirectAdaptorBuilder.class.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER)
                        .getLoaded()
                        .getDeclaredConstructor().newInstance(); // must have empty ctor
        return remoteService;
    }

    @Override
    public void close() {
        // The flag is set before closing the transport so that build calls from then on fail fast.
        this.closed = true;
        this.transport.close();
    }

    public String getTid() {
        return tid;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public ExtDirectRequestCallback getCallback() {
        return callback;
    }

    /**
     * Like the other setters, this affects only services built afterwards.
     */
    public ExtDirectAdaptorBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    public ExtDirectAdaptorBuilder setPort(int port) {
        this.port = port;
        return this;
    }

    public ExtDirectAdaptorBuilder setTid(String tid) {
        this.tid = tid;
        return this;
    }

    public ExtDirectAdaptorBuilder setCallback(ExtDirectRequestCallback callback) {
        this.callback = callback;
        return this;
    }
}
