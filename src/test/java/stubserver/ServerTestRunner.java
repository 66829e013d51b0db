package stubserver;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for the app's tests: one replacement server (stubs/server) per test JVM, started before the
 * first app is created and pointed at through the app's setting "smartervegas.baseUrl". The server (and gson,
 * which its answers are made of) is shared by the runner and the tests, so a test can call it directly.
 */
public class ServerTestRunner extends RobolectricTestRunner {

    private static StubServer server;

    public ServerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        server();
    }

    /** The replacement server, started on a free loopback port on first use. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = new StubServer();
                server.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // Set only after start, so the URL carries the port that was bound.
            System.setProperty("smartervegas.baseUrl", server.getBaseUrl());
        }
        return server;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Kept out of Robolectric's instrumenting class loader, so the runner and the tests see
        // one StubServer class, one static server and the same gson classes.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver")
                .doNotAcquirePackage("com.google.gson")
                .build();
    }
}
