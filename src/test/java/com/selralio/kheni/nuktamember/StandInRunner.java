/*
 * Runs tests in Robolectric sandboxes that share the JVM's standin.server classes, and before each
 * test registers every content provider that the app's manifest lists. The constructor calls
 * AndroidHttpsConnection.install() before any test of the class runs. server() and waitFor are
 * static helpers that tests call from inside the sandbox. A test starts the server with server()
 * before the app makes its first calls, then uses waitFor to keep the main looper turning until
 * the state it expects appears.
 */
package com.selralio.kheni.nuktamember;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Robolectric with the stand-in server outside the sandbox, so one server (and its state) serves every test of
 * the JVM; the manifest's content providers created before each test, as Android creates them at start (Robolectric
 * does not); and a wait that runs the main looper while the app's background calls complete.
 */
public class StandInRunner extends RobolectricTestRunner {

    public StandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // Runs once for each test class that the runner is built for, ahead of all of that class's
        // tests.
        AndroidHttpsConnection.install();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Without this exclusion each sandbox would load its own copy of standin.server, and with
        // it a fresh copy of its static state.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin.server").build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        // Robolectric creates this class by reflection, which is why ProvidersLifecycle is public
        // and static with a no-argument constructor.
        return ProvidersLifecycle.class;
    }

    public static class ProvidersLifecycle extends DefaultTestLifecycle {
        @Override
        @SuppressWarnings("unchecked")
        public void beforeTest(Method method) {
            // The default setup runs first so that the application exists before its package
            // manager is queried.
            super.beforeTest(method);
            Application app = RuntimeEnvironment.getApplication();
            try {
                PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
                for (ProviderInfo provider : info.providers) {
                    // Each provider class is loaded by name and created under its declared
                    // authority; any exception while doing so fails the test as an AssertionError.
                    Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Passes on whatever StandInServer.start() returns; a checked failure becomes an
     * AssertionError, so tests need no throws clause.
     */
    public static StandInServer server() {
        try {
            return StandInServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls the condition until it holds and fails after 20 seconds of wall-clock time. Each round
     * runs main-looper tasks for 20 ms of looper time, then sleeps 20 ms of real time so
     * background threads can post results. For example, a condition that needs 1 s of real time
     * takes about 50 rounds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after a false check, so a condition that turns true on
            // its last check still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
