/*
 * Host set-up (not app code): runs the app under Robolectric, its host here, for the tests and the start command.
 * It leaves org.apache.http to httpclient, shares the stub server (stubs.server) and PDFBox with the JVM, starts
 * the stub server once, and sets up every test's device (Host.setUp).
 */
package stubs.host;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import stubs.server.StubServer;

public class HostRunner extends RobolectricTestRunner {

    static {
        StubServer.start();
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquirePackage("stubs.server")
                .doNotAcquirePackage("org.apache.pdfbox")
                .doNotAcquirePackage("org.apache.fontbox")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        sandbox.bootstrappedClass(Host.class).getMethod("beforeApp").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        sandbox.bootstrappedClass(Host.class).getMethod("setUp").invoke(null);
    }
}
