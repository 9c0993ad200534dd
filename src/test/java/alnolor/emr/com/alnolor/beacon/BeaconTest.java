/*
 * Tests event attendance by beacon under Robolectric without Bluetooth hardware. The menu path
 * opens BeaconActivity, a click binds the BeaconManager, and ranged beacons are injected by
 * calling the registered RangeNotifiers directly. The main looper is advanced in half-second steps
 * so that delayed posts and polling run, and the outcome is read from the button text, a toast or
 * the points screen. The cases are a successful attendance, two refusals, and a beacon seen while
 * the activity was stopped after the server had been unreachable.
 */
package alnolor.emr.com.alnolor.beacon;

import android.app.Instrumentation;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import alnolor.emr.com.alnolor.Jobs;
import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.app.MainActivity;
import alnolor.emr.com.alnolor.app.PuntosMenuActivity;
import alnolor.emr.com.alnolor.puntos.PuntosActivity;
import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    private static BeaconActivity scanning(PuntosMenuActivity menu) {
        // The BLE system feature is switched on first; the scan start is verified only through the
        // manager becoming bound to the activity.
        shadowOf(menu.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        menu.findViewById(R.id.btnRegistroBeacon).performClick();
        BeaconActivity beacon = Jobs.follow(BeaconActivity.class);
        beacon.findViewById(R.id.btnRegistro).performClick();
        BeaconManager manager = BeaconManager.getInstanceForApplication(beacon);
        Jobs.waitFor(() -> manager.isBound(beacon));
        return beacon;
    }

    private static void range(BeaconActivity beacon, String address) {
        // Every injected beacon has the same identifiers and signal values; only the Bluetooth
        // address differs between calls.
        Beacon b = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("2")
                .setRssi(-60).setTxPower(-59).setBluetoothAddress(address).build();
        for (RangeNotifier n : BeaconManager.getInstanceForApplication(beacon).getRangingNotifiers())
            n.didRangeBeaconsInRegion(Collections.singletonList(b), new Region("myRangingUniqueId", null, null, null));
    }

    private static void tick(java.util.function.BooleanSupplier done) {
        Jobs.waitFor(() -> {
            // Each poll moves the main looper clock 500 ms forward before checking, so posted
            // delays elapse without real waiting.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            return done.getAsBoolean();
        });
    }

    private static String text(BeaconActivity beacon, int id) {
        return ((TextView) beacon.findViewById(id)).getText().toString();
    }

    @Test // ranged beacons join the list, attendance adds the event's points
    public void attendsByBeacon() {
        Jobs.home("1_30111222").findViewById(R.id.btn_beacon).performClick();
        BeaconActivity beacon = scanning(Jobs.follow(PuntosMenuActivity.class));
        ImageView image = beacon.findViewById(R.id.imageView);
        // The animated image must be showing while scanning; after a successful registration it is
        // replaced by a Glide drawable that is not animated.
        Jobs.waitFor(() -> image.getDrawable() instanceof GifDrawable);
        range(beacon, "C2:00:AA:00:00:02");
        range(beacon, "C2:00:AA:00:00:09");
        tick(() -> text(beacon, R.id.btnRegistro).equals("REGISTRO CORRECTO\n VER PUNTOS ACUMULADOS"));
        assertTrue(text(beacon, R.id.textView).startsWith("Se ha registrado correctamente en el evento"));
        Jobs.waitFor(() -> image.getDrawable() instanceof GlideDrawable && !(image.getDrawable() instanceof GifDrawable));
        beacon.findViewById(R.id.btnRegistro).performClick();
        PuntosActivity points = Jobs.follow(PuntosActivity.class);
        // The total loads asynchronously, so the test polls it until it reads 390.
        Jobs.waitFor(() -> ((TextView) points.findViewById(R.id.totalPuntos)).getText().toString().equals("390"));
    }

    @Test // an event already attended, then an event not available: toast and back home
    public void refusals() {
        MainActivity home = Jobs.home("1_30111222");
        for (String[] c : new String[][]{{"C2:00:AA:00:00:01", "Ya se ingreso la solicitud recientemente"},
                {"C2:00:AA:00:00:05", "El evento no se encuentra disponible en esta fecha y hora"}}) {
            home.findViewById(R.id.btn_beacon).performClick();
            BeaconActivity beacon = scanning(Jobs.follow(PuntosMenuActivity.class));
            range(beacon, c[0]);
            // A refusal finishes the activity; ticking until it is finishing lets the test read
            // the toast and follow the home screen for the next case.
            tick(beacon::isFinishing);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            home = Jobs.follow(MainActivity.class);
        }
    }

    @Test // no beacon nor network in the first 6 s, then the user leaves and returns: scanning and polling go on
    public void attendsByLateBeaconAfterReturning() throws Exception {
        Jobs.home("1_30111222").findViewById(R.id.btn_beacon).performClick();
        BeaconActivity beacon = scanning(Jobs.follow(PuntosMenuActivity.class));
        StubServer.get().stop();
        // The clock is advanced past the first 6 s with the server stopped, and one real second
        // passes for background requests to fail; the manager must still be bound afterwards.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(6500));
        Thread.sleep(1000);
        assertTrue(BeaconManager.getInstanceForApplication(beacon).isBound(beacon));
        StubServer.start();
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // The beacon is ranged while the activity is stopped; after restart and start, the
        // attendance still completes.
        in.callActivityOnStop(beacon);
        range(beacon, "C2:00:AA:00:00:02");
        in.callActivityOnRestart(beacon);
        in.callActivityOnStart(beacon);
        tick(() -> text(beacon, R.id.btnRegistro).equals("REGISTRO CORRECTO\n VER PUNTOS ACUMULADOS"));
    }
}
