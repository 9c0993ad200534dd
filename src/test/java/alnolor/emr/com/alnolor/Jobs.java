package alnolor.emr.com.alnolor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import alnolor.emr.com.alnolor.app.MainActivity;
import alnolor.emr.com.alnolor.app.Splash;
import alnolor.emr.com.alnolor.utils.AesCrypto;
import alnolor.emr.com.alnolor.utils.PreferenceHelper;
import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the jobs' tests share: the web-service stand-in and the way the OS runs the app's screens. */
public final class Jobs {
    private Jobs() {
    }

    /**
     * Starts (once per JVM) and resets the web-service stand-in; the user has granted the app's permissions.
     * Glide's singleton outlives a test, and a load left pending in it would hold later loads of the same image.
     */
    public static StubServer server() {
        StubServer server = StubServer.start();
        server.reset();
        try {
            Method tearDown = Glide.class.getDeclaredMethod("tearDown");
            tearDown.setAccessible(true);
            tearDown.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        try {
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        return server;
    }

    /** Reloads the stand-in from a copy of its data file with one text changed. */
    public static void changeData(String from, String to) throws IOException {
        Path data = Files.createTempFile("data", ".json");
        String text = new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8);
        assertTrue(text.contains(from));
        Files.write(data, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.data", data.toString());
        try {
            StubServer.get().reset();
        } finally {
            System.clearProperty("stubserver.data");
            Files.delete(data);
        }
    }

    /** A device holding the saved registration "tipo_numero" starts the app: Splash routes it to MainActivity. */
    public static MainActivity home(String registro) {
        server();
        PreferenceHelper.putDefaultString(RuntimeEnvironment.getApplication(), "Registro", AesCrypto.encrypt(registro));
        launch(Splash.class, new Intent(RuntimeEnvironment.getApplication(), Splash.class));
        return follow(MainActivity.class);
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

    /** Lets the app's queued background tasks finish and delivers their results. */
    public static void drain() {
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        waitFor(done::isDone);
        waitFor(() -> true);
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
