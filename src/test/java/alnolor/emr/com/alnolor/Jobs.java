package alnolor.emr.com.alnolor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the jobs' tests share: the web-service stand-in and the way the OS runs the app's screens. */
public final class Jobs {
    private Jobs() {
    }

    /** Starts (once per JVM) and resets the web-service stand-in. */
    public static StubServer server() {
        StubServer server = StubServer.start();
        server.reset();
        return server;
    }

    /** Runs the main looper until the condition holds, letting the app's background tasks finish. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app asked for, or null. */
    public static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of the given class and starts it as the OS would. */
    public static <T extends Activity> T follow(Class<T> type) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertNotNull(next[0].getComponent());
        assertTrue("started " + next[0].getComponent(), next[0].getComponent().getClassName().equals(type.getName()));
        return launch(type, next[0]);
    }

    /** Starts an activity with the given intent: created, started, resumed and visible. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }
}
