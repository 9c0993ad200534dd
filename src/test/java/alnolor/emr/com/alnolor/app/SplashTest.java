/*
 * Checks how Splash routes on startup according to the encrypted registration saved in preferences
 * and the server's answer. A fresh install leads to the login screen, and an accepted or pending
 * registration loads the profile into Splash's static fields. A rejection shows its reason, and an
 * unreachable server gives a toast and closes Splash. The last test pauses Splash while the server
 * object is held and expects no dialog afterwards.
 */
package alnolor.emr.com.alnolor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import alnolor.emr.com.alnolor.Jobs;
import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.utils.AesCrypto;
import alnolor.emr.com.alnolor.utils.PreferenceHelper;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void freshInstallOpensLogin() {
        assertTrue(Flow.freshStart().findViewById(R.id.google_sign_in_button).isShown());
    }

    @Test
    public void savedRegistrationIsRoutedByTheServersState() {
        Jobs.home("4_AB123456");
        assertTrue(Splash.registroAceptado);
        // An accepted registration also loads the point balance, read here as 50.
        assertEquals("Tom Smith tom.smith@example.com 447700900123 30/06/1998 4 50", Splash.nombre + " " + Splash.apellido + " "
                + Splash.email + " " + Splash.telefono + " " + Splash.fechaNacimiento + " " + Splash.tipoDocumento + " " + Splash.puntos);
        Jobs.home("1_32333444");
        assertFalse(Splash.registroAceptado);
        assertEquals("Ana", Splash.nombre);

        // The registration is written straight into preferences, encrypted, before Splash is
        // launched; dismissing the rejection dialog leads to LoginActivity.
        PreferenceHelper.putDefaultString(RuntimeEnvironment.getApplication(), "Registro", AesCrypto.encrypt("1_31222333"));
        Jobs.launch(Splash.class, new Intent(RuntimeEnvironment.getApplication(), Splash.class));
        Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Su registro fue rechazado. Motivo: La foto del documento no es legible. Intente nuevamente",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.follow(LoginActivity.class);
    }

    private static void saved(String registro) {
        // Stores the value encrypted under the Registro key, the same form the other tests read
        // back.
        PreferenceHelper.putDefaultString(RuntimeEnvironment.getApplication(), "Registro", AesCrypto.encrypt(registro));
    }

    @Test
    public void unreachableServerIsToldAndSplashCloses() {
        Jobs.server().stop();
        saved("1_30111222");
        Splash splash = Jobs.launch(Splash.class, new Intent(RuntimeEnvironment.getApplication(), Splash.class));
        Jobs.waitFor(() -> "No se pudo contactar con el servidor. Reintente nuevamente".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void rejectionAfterLeavingShowsNoDialog() {
        StubServer server = Jobs.server();
        saved("1_31222333");
        // Holding the server's monitor while Splash is set up and paused keeps the pause ahead of
        // any server reply that synchronizes on that object, so the rejection arrives after the
        // activity has left.
        synchronized (server) {
            Robolectric.buildActivity(Splash.class).setup().pause();
        }
        Jobs.drain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
