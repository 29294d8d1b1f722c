/*
 * Tests each feature of ExtDirectAdaptorBuilder proxies for the nested interfaces against an HTTPS
 * ExtDirectRouterStub that is started on a free port before every test. start loads the router's
 * keystore as the client's trust store so the client accepts its self-signed certificate. Each
 * builder made through builder() is recorded and closed after the test, before the router stops.
 * The tests check typed results, tenant separation, uploads, downloads through either callback,
 * failure mapping, re-login after a lost session, and closing.
 */
package com.company.product.direct.client;

import com.company.product.direct.client.custom.ExtDirectRequestCallback;
import com.company.product.direct.client.custom.LoginCallback;
import com.company.product.direct.client.exception.RpcException;
import com.company.product.direct.client.exception.RpcHttpHostConnectException;
import com.company.product.direct.client.exception.RpcNotLoggedException;
import com.company.product.direct.stub.ExtDirectRouterStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each job of the library, through {@link ExtDirectAdaptorBuilder} against the stand-in router in stubs/.
 */
class ExtDirectAdaptorBuilderTest {

    /**
     * The router's Session.login sets a session cookie, and whoami answers the user of that cookie
     * or fails with "not logged in".
     */
    public interface Session {
        String login(String user, String password);

        String whoami();
    }

    /**
     * put answers the key's previous value, or null when the key is new, and keys comes back in
     * sorted order.
     */
    public interface Store {
        Map<String, Integer> put(String key, Map<String, Integer> value);

        Map<String, Integer> get(String key);

        List<String> keys();
    }

    /**
     * The test expects the router to store each uploaded file under folder + "/" + filename and to
     * answer each stored name with its size in bytes.
     */
    public interface Files {
        Map<String, Long> upload(String folder, File file, File[] more);

        File download(String storedName);
    }

    /**
     * Serves as the checked exception declared by Other.Store, which the test expects to wrap the
     * RpcException.
     */
    public static class StoreException extends Exception {
        public StoreException(Throwable cause) {
            super(cause);
        }
    }

    /** The same actions, declared differently by another caller. */
    public static class Other {
        /**
         * Uses the same action and method names as Store but declares StoreException, so a remote
         * failure is expected to arrive wrapped in it.
         */
        public interface Store {
            Map<String, Integer> get(String key) throws StoreException;
        }

        /**
         * Returns String rather than File, so a file answer has no valid place to go, and the test
         * expects an RpcException.
         */
        public interface Files {
            String download(String storedName);
        }
    }

    /**
     * JUnit gives each test a new folder, which holds the upload sources and the custom callback's
     * downloads.
     */
    @TempDir
    Path temp;
    private ExtDirectRouterStub stub;
    private SSLContext sslContext;
    /**
     * Kept so that stop() can close every builder a test made.
     */
    private final List<ExtDirectAdaptorBuilder> builders = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        // Port 0 makes the router bind a free port, which getPort() then reports.
        stub = new ExtDirectRouterStub(0);
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ExtDirectRouterStub.KEYSTORE)) {
            trustStore.load(in, ExtDirectRouterStub.KEYSTORE_PASSWORD);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trustStore);
        sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean the client sends no certificate, and the trust managers accept
        // only what the router's keystore holds.
        sslContext.init(null, trust.getTrustManagers(), null);
    }

    @AfterEach
    void stop() {
        // The builders close before the router stops.
        builders.forEach(ExtDirectAdaptorBuilder::close);
        stub.stop();
    }

    /**
     * A null tid is expected to reach the router's default /c/router, which the stub keeps as
     * tenant "0".
     */
    private ExtDirectAdaptorBuilder builder(int port, String tid, ExtDirectRequestCallback callback,
                                            LoginCallback loginCallback) throws Exception {
        ExtDirectAdaptorBuilder builder = new ExtDirectAdaptorBuilder("localhost", port, tid, "test", callback,
                loginCallback, null, null, sslContext);
        builders.add(builder);
        return builder;
    }

    private <T> T build(Class<T> type) throws Exception {
        // Builds with no tenant and no callbacks, so the test sees the library's default
        // behaviour.
        return builder(stub.getPort(), null, null, null).build(type);
    }

    private File file(String name, String content) throws Exception {
        return java.nio.file.Files.writeString(temp.resolve(name), content).toFile();
    }

    @Test
    void callReturnsTypedGenericResults() throws Exception {
        Store store = build(Store.class);
        // Key "b" is new, so put answers null. The second put of "b" below answers the earlier
        // {x=1}.
        assertNull(store.put("b", Map.of("x", 1)));
        store.put("a", Map.of());
        assertEquals(Map.of("x", 1), store.put("b", Map.of("x", 2)));
        // The order is a, b even though b was put first, because the router's store is a sorted
        // map.
        assertEquals(List.of("a", "b"), store.keys());
    }

    @Test
    void tenantCallsGoToTheTenantsRouter() throws Exception {
        builder(stub.getPort(), "t1", null, null).build(Store.class).put("k", Map.of());
        // A second builder for tenant t1 sees the key written by the first. The t2 builder and the
        // tenant-less builder each see an empty store.
        assertEquals(List.of("k"), builder(stub.getPort(), "t1", null, null).build(Store.class).keys());
        assertEquals(List.of(), builder(stub.getPort(), "t2", null, null).build(Store.class).keys());
        assertEquals(List.of(), build(Store.class).keys());
    }

    @Test
    void filesAreUploadedBesideOrdinaryArguments() throws Exception {
        Map<String, Long> sizes = build(Files.class).upload("docs", file("a.txt", "abc"),
                new File[]{file("b.txt", "hello"), null, file("c.bin", "")});
        // The sizes are 3, 5 and 0 bytes: the empty c.bin still counts as an upload, and the null
        // array entry is expected to be left out.
        assertEquals(Map.of("docs/a.txt", 3L, "docs/b.txt", 5L, "docs/c.bin", 0L), sizes);
    }

    @Test
    void fileResultsAreDownloadedThroughEitherCallback() throws Exception {
        Files files = build(Files.class);
        files.upload("docs", file("report 1.txt", "contents"), new File[0]);

        // The router URL-encodes the attachment filename, so "report 1.txt" travels as
        // "report+1.txt", and the client is expected to decode it.
        File downloaded = files.download("docs/report 1.txt");
        // The suffix matches DefaultExtDirectRequestCallback's temp-file naming, "-" + filename,
        // giving for example extdirect123-report 1.txt.
        assertTrue(downloaded.getName().endsWith("-report 1.txt"), downloaded.getName());
        assertEquals("contents", java.nio.file.Files.readString(downloaded.toPath()));

        ExtDirectRequestCallback callback = new ExtDirectRequestCallback() {
            @Override
            public File createFileDownloadTarget(String sourceFilename) {
                // The returned path is the one the download is expected to end up at, as the next
                // assertion checks.
                return temp.resolve("copy of " + sourceFilename).toFile();
            }

            @Override
            public OutputStream createFileDownloadStream(File targetFile) throws java.io.IOException {
                return new FileOutputStream(targetFile);
            }
        };
        File copy = builder(stub.getPort(), null, callback, null).build(Files.class).download("docs/report 1.txt");
        assertEquals(temp.resolve("copy of report 1.txt").toFile(), copy);
        assertArrayEquals("contents".getBytes(), java.nio.file.Files.readAllBytes(copy.toPath()));
    }

    @Test
    void remoteFailuresBecomeRpcExceptionOrTheDeclaredException() throws Exception {
        // The router throws "no such key: nope" and answers success false with that message, and
        // the test expects the message unchanged in an RpcException.
        RpcException failure = assertThrows(RpcException.class, () -> build(Store.class).get("nope"));
        assertEquals("no such key: nope", failure.getMessage());

        // The same failure, with a declared checked exception, is expected to arrive as
        // StoreException, with the RpcException as its cause.
        StoreException declared = assertThrows(StoreException.class, () -> build(Other.Store.class).get("nope"));
        assertInstanceOf(RpcException.class, declared.getCause());
        assertEquals("no such key: nope", declared.getCause().getMessage());

        // a file answer where the method does not return File
        assertThrows(RpcException.class, () -> build(Other.Files.class).download("docs/none.txt"));
    }

    @Test
    void lostSessionLogsInOnceAndIsSharedByTheBuildersProxies() throws Exception {
        AtomicInteger logins = new AtomicInteger();
        // A one-element array lets the login lambda reach the proxy that is only built after the
        // lambda exists.
        Session[] session = new Session[1];
        ExtDirectAdaptorBuilder builder = builder(stub.getPort(), null, null, () -> {
            logins.incrementAndGet();
            // The login call goes through the same builder's proxy, so the cookie the router sets
            // here is expected to serve later calls.
            session[0].login("ann", "secret");
        });
        session[0] = builder.build(Session.class);
        // The first whoami has no cookie and is denied. The test expects the callback to log in
        // and the call to be retried, answering "ann".
        assertEquals("ann", session[0].whoami());
        assertEquals("ann", builder.build(Session.class).whoami());
        // A second proxy from the same builder shares the session, so login ran exactly once.
        assertEquals(1, logins.get());

        // A separate builder without a login callback gets no session and is expected to throw
        // RpcNotLoggedException.
        assertThrows(RpcNotLoggedException.class, () -> build(Session.class).whoami());
    }

    @Test
    void failedLoginGivesTheOriginalFailure() throws Exception {
        AtomicInteger logins = new AtomicInteger();
        // This callback only counts and never logs in, so the retried call is still denied. The
        // single count shows that login is not attempted again in a loop.
        Session ignored = builder(stub.getPort(), null, null, logins::incrementAndGet).build(Session.class);
        assertThrows(RpcNotLoggedException.class, ignored::whoami);
        assertEquals(1, logins.get());

        Session refused = builder(stub.getPort(), null, null, () -> {
            throw new IllegalStateException("login refused");
        }).build(Session.class);
        // The test expects the original RpcNotLoggedException, not the callback's
        // IllegalStateException.
        assertThrows(RpcNotLoggedException.class, refused::whoami);
    }

    @Test
    void unreachableServerAndNon200AnswersBecomeRpcExceptions() throws Exception {
        int closedPort;
        // The socket is opened and closed on a free port, so that port has no listener afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Store unreachable = builder(closedPort, null, null, null).build(Store.class);
        assertThrows(RpcHttpHostConnectException.class, unreachable::keys);

        // The path /t/a/b/c/router fails the router's [^/]+ tenant pattern, so the router answers
        // 404, and the test expects that status as the message.
        Store notFound = builder(stub.getPort(), "a/b", null, null).build(Store.class);
        assertEquals("404", assertThrows(RpcException.class, notFound::keys).getMessage());
    }

    @Test
    void closedBuilderRefusesBuilds() throws Exception {
        ExtDirectAdaptorBuilder builder = builder(stub.getPort(), null, null, null);
        Store store = builder.build(Store.class);
        builder.close();
        assertThrows(IllegalStateException.class, () -> builder.build(Store.class));
        // The call on an already built proxy is expected to fail with a cause whose message is the
        // one JdkHttpTransport.execute uses once it is closed.
        assertEquals("transport is closed", assertThrows(Exception.class, store::keys).getCause().getMessage());
    }
}
