/*
 * Tests QR attendance, going from home through PuntosMenuActivity to QrActivity. locate() turns
 * GPS on only when a fix is given, keeps the network provider off, and plays the fix through
 * ShadowLocationManager. scan() waits for the scanner view and then hands QrActivity a result
 * directly through handleResult. The tests check the button text, toasts, the refusals that finish
 * the screen, and the points total after a successful attendance.
 */
package alnolor.emr.com.alnolor.qr;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import alnolor.emr.com.alnolor.Jobs;
import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.app.PuntosMenuActivity;
import alnolor.emr.com.alnolor.puntos.PuntosActivity;
import alnolor.emr.com.alnolor.utils.LocationTracker;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrTest {

    @Before // a fresh process: no fix yet
    public void freshProcess() {
        // LocationTracker's static fields outlive a single test, so each test resets them to keep
        // an earlier fix or mock flag from carrying over.
        LocationTracker.latitude = 0;
        LocationTracker.mockDetected = false;
    }

    private static PuntosMenuActivity menu() {
        Jobs.home("1_30111222").findViewById(R.id.btn_beacon).performClick();
        return Jobs.follow(PuntosMenuActivity.class);
    }

    /** Opens the QR screen, taps its button and plays the fix (no fix: both providers off). */
    private static QrActivity locate(PuntosMenuActivity menu, Location fix) {
        menu.findViewById(R.id.btnRegistroQR).performClick();
        QrActivity qr = Jobs.follow(QrActivity.class);
        ShadowLocationManager lm = shadowOf((LocationManager) qr.getSystemService(Context.LOCATION_SERVICE));
        // GPS is enabled only when a fix will be played. With both providers off, the activity is
        // expected to ask for GPS.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, fix != null);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        qr.findViewById(R.id.btnRegistro).performClick();
        if (fix == null) return qr;
        // Waits until the activity has registered for GPS updates, because simulateLocation
        // delivers a fix only to listeners that are already registered.
        Jobs.waitFor(() -> !lm.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        lm.simulateLocation(fix);
        return qr;
    }

    private static Location at(double lat, double lon, boolean mock) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setMock(mock);
        return fix;
    }

    /** Locates the phone at the place, waits for the scanner and hands it the scanned code. */
    private static QrActivity scan(PuntosMenuActivity menu, Location fix, String code) {
        QrActivity qr = locate(menu, fix);
        ViewGroup content = qr.findViewById(android.R.id.content);
        // The scanner replacing the content's first child shows the activity accepted the fix.
        Jobs.waitFor(() -> content.getChildAt(0) instanceof ZXingScannerView);
        // The Result carries only the text, with no raw bytes or result points.
        qr.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        return qr;
    }

    private static String text(QrActivity qr, int id) {
        return ((TextView) qr.findViewById(id)).getText().toString();
    }

    @Test // fix near the event, scanned code, points added
    public void attendsByQr() {
        QrActivity qr = scan(menu(), at(-32.9461, -60.6391, false), "MJ-MURALES");
        Jobs.waitFor(() -> text(qr, R.id.btnRegistro).equals("REGISTRO CORRECTO\n VER PUNTOS ACUMULADOS"));
        assertTrue(text(qr, R.id.textView).startsWith("Se ha registrado correctamente en el evento"));
        Jobs.waitFor(() -> ((ImageView) qr.findViewById(R.id.imageView)).getDrawable() instanceof GlideDrawable);
        qr.findViewById(R.id.btnRegistro).performClick();
        PuntosActivity points = Jobs.follow(PuntosActivity.class);
        // The total becomes 410. For the same registro, PuntosTest reads 350 before any
        // attendance.
        Jobs.waitFor(() -> ((TextView) points.findViewById(R.id.totalPuntos)).getText().toString().equals("410"));
    }

    @Test // no provider on: the GPS prompt; a mock fix: refused
    public void locationRefusals() {
        PuntosMenuActivity menu = menu();
        // With both providers off, the GPS prompt is expected.
        locate(menu, null);
        Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Es necesario contar con GPS activo para poder continuar. ¿Desea activarlo?"
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work on the main looper so the settings intent is recorded
        // before nextStarted reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Jobs.nextStarted().getAction());
        // Reuses the same menu to open a second QR screen. This time the fix is marked as mock,
        // which gives the "Ubicación incorrecta" toast, and the scanner never appears.
        QrActivity qr = locate(menu, at(-32.9461, -60.6391, true));
        Jobs.waitFor(() -> "Ubicación incorrecta".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((ViewGroup) qr.findViewById(android.R.id.content)).getChildAt(0) instanceof ZXingScannerView);
    }

    @Test // short, repeated, unavailable and unknown codes: their toasts, back to the menu
    public void scanRefusals() {
        PuntosMenuActivity menu = menu();
        Location place = at(-32.9520, -60.6310, false);
        // For each code and its expected toast, a new QR screen is opened from the same menu,
        // scanned at one place, and must finish with exactly that toast.
        for (String[] c : new String[][]{{"ABC", "Código inválido"},
                {"MJ-RECITAL", "Ya se ingreso la solicitud recientemente"},
                {"MJ-CINE", "El evento no se encuentra disponible en esta fecha y hora"},
                {"MJ-OTRO", "No se encontraron datos asociados. Asegurese que la fecha y hora del evento sea correcta y de acercarse al lugar de registro correspondiente al mismo"}}) {
            QrActivity qr = scan(menu, place, c[0]);
            Jobs.waitFor(qr::isFinishing);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test // a silent server: the attendance request times out and the screen goes back
    public void silentServerTimesOut() throws Exception {
        PuntosMenuActivity menu = menu();
        // Port 0 binds a free port. Nothing ever accepts or answers on this socket.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Points HTTPS proxying at the silent socket, so the attendance request gets no answer
            // until it times out.
            System.setProperty("https.proxyPort", "" + silent.getLocalPort());
            QrActivity qr = scan(menu, at(-32.9461, -60.6391, false), "MJ-MURALES");
            Jobs.waitFor(qr::isFinishing);
        } finally {
            // Puts back the proxy port stored in the stubserver.proxyport property, so later tests
            // reach the server again.
            System.setProperty("https.proxyPort", System.getProperty("stubserver.proxyport"));
        }
    }
}
