/*
 * Runs the client end to end against a server given by host, port and tenant arguments, over TLS
 * that trusts only the certificate loaded from a PKCS12 file. One builder yields implementations
 * of the three interfaces below. The session, store and file calls all share that builder and are
 * made in order, with results printed. The builder is closed when the try block ends.
 */
import com.company.product.direct.client.ExtDirectAdaptorBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The library used as a caller uses it, against the stand-in router in stubs/.
 * <p>
 * Arguments: host port tenant file...
 */
public class DirectExample {

    public interface Session {
        String login(String user, String password);

        String whoami();
    }

    public interface Store {
        String put(String key, String value);

        String get(String key);

        List<String> keys();
    }

    public interface Files {
        Map<String, Long> upload(String folder, File[] files);

        File download(String storedName);
    }

    public static void main(String[] args) throws Exception {
        // trust the stand-in's self-signed certificate
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            trustStore.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trustStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trust.getTrustManagers(), null);

        // A one-element array lets the login lambda reach a session that is only built later,
        // since a lambda may capture only effectively final locals.
        Session[] session = new Session[1];
        try (ExtDirectAdaptorBuilder builder = new ExtDirectAdaptorBuilder(args[0], Integer.parseInt(args[1]), args[2],
                "direct-example", null, () -> session[0].login("example", "secret"), null, null, sslContext)) {
            session[0] = builder.build(Session.class);
            System.out.println("whoami: " + session[0].whoami());

            Store store = builder.build(Store.class);
            System.out.println("put colour=blue, previous: " + store.put("colour", "blue"));
            System.out.println("get colour: " + store.get("colour"));
            System.out.println("keys: " + store.keys());

            // Every argument from the fourth on becomes a file to upload; with only three
            // arguments the array is empty.
            File[] uploads = Arrays.stream(args).skip(3).map(File::new).toArray(File[]::new);
            Files files = builder.build(Files.class);
            Map<String, Long> stored = files.upload("example", uploads);
            System.out.println("uploaded: " + stored);
            // Only one stored name, the map's first key, is downloaded; an empty result skips the
            // download.
            if (!stored.isEmpty()) {
                File downloaded = files.download(stored.keySet().iterator().next());
                System.out.println("downloaded " + downloaded + ": " + downloaded.length() + " bytes");
            }
        }
    }
}
