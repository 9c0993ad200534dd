/*
 * Tests the profile screen opened from the home drawer header. It covers the fields shown for a
 * DNI holder and a passport holder, a phone update that the stub server keeps, and the checks on
 * empty fields and card numbers. It also covers retrying after a failed update and leaving the
 * screen while the card check runs. Each test opens the screen through open(), so fields are read
 * only once the card field has text.
 */
package alnolor.emr.com.alnolor.app;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import alnolor.emr.com.alnolor.Jobs;
import alnolor.emr.com.alnolor.R;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PerfilUsuarioTest {

    /** Taps the drawer header's "Editar perfil" and waits for the card field to load. */
    private static PerfilUsuario open(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.txtEditarPerfil).performClick();
        PerfilUsuario perfil = Jobs.follow(PerfilUsuario.class);
        Jobs.waitFor(() -> card(perfil).getText().length() > 0);
        return perfil;
    }

    private static EditText card(Activity a) {
        return (EditText) a.findViewById(R.id.numeroTarjeta);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // The profile shows the person and her card with its check digit; a new phone is stored by the server.
    @Test
    public void profileShowsPersonAndCardAndUpdatesPhone() {
        PerfilUsuario perfil = open(Jobs.home("1_30111222"));
        assertEquals("Nombre: María", text(perfil, R.id.nombre));
        assertEquals("Apellido: González", text(perfil, R.id.apellido));
        assertEquals("Email: maria.gonzalez@example.com", text(perfil, R.id.email));
        assertEquals("3415551234", text(perfil, R.id.telefono));
        assertEquals("Fecha Nac: 15/04/2000", text(perfil, R.id.fechaNacimiento));
        assertEquals("Tipo doc: DNI", text(perfil, R.id.tipoDocumento));
        assertEquals("Nro doc: 30111222", text(perfil, R.id.numeroDocumento));
        // The card field holds 17 digits.
        assertEquals("42410201123456788", card(perfil).getText().toString());
        ((EditText) perfil.findViewById(R.id.telefono)).setText("3415559999");
        perfil.findViewById(R.id.btnSiguiente).performClick();
        Jobs.follow(MainActivity.class);
        assertEquals("Perfil Actualizado", ShadowToast.getTextOfLatestToast());
        // Splash is launched again so the profile is reloaded; the new phone showing there means
        // the server kept it, not just the screen.
        Jobs.launch(Splash.class, new Intent(RuntimeEnvironment.getApplication(), Splash.class));
        assertEquals("3415559999", text(open(Jobs.follow(MainActivity.class)), R.id.telefono));
    }

    @Test
    public void touristCardShowsDashAndNoUpdateButton() {
        // A registration starting with 4 is shown as a passport. Its card reads " - " and the
        // update button is hidden.
        PerfilUsuario perfil = open(Jobs.home("4_AB123456"));
        assertEquals("Tipo doc: PAS", text(perfil, R.id.tipoDocumento));
        assertEquals(" - ", card(perfil).getText().toString());
        assertEquals(View.INVISIBLE, perfil.findViewById(R.id.btnSiguiente).getVisibility());
    }

    @Test
    public void updateRefusesEmptyFieldsShortCardAndUnpersonalisedCard() {
        PerfilUsuario perfil = open(Jobs.home("1_30111222"));
        EditText phone = (EditText) perfil.findViewById(R.id.telefono);
        View update = perfil.findViewById(R.id.btnSiguiente);
        phone.setText("");
        update.performClick();
        assertEquals("Debe completar los campos", ShadowToast.getTextOfLatestToast());
        phone.setText("3415550000");
        // A 16-digit card is refused locally with the 17-digit message before any server call.
        card(perfil).setText("4241020112345678");
        update.performClick();
        assertEquals("Número de tarjeta incorrecto. Debe ingresar los 17 dígitos del dorso de su tarjeta", ShadowToast.getTextOfLatestToast());
        // The right length passes the local check, but the server refuses the card for this
        // document, so a dialog appears and nothing is started.
        card(perfil).setText("42410201777788880");
        update.performClick();
        Jobs.waitFor(() -> "La tarjeta ingresada aún no se encuentra personalizada con ese numero de DNI"
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(Jobs.nextStarted());
    }

    @Test
    public void updateWorksAfterAFailedTry() {
        PerfilUsuario perfil = open(Jobs.home("1_30111222"));
        // With the server stopped the update fails. Its progress dialog must close so the button
        // can be pressed again once the server is back.
        StubServer.get().stop();
        perfil.findViewById(R.id.btnSiguiente).performClick();
        Jobs.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        StubServer.start();
        perfil.findViewById(R.id.btnSiguiente).performClick();
        Jobs.follow(MainActivity.class);
        assertEquals("Perfil Actualizado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingDuringTheCardCheckShowsNoDialog() {
        PerfilUsuario perfil = open(Jobs.home("1_30111222"));
        card(perfil).setText("42410201777788880");
        // Clicking and pausing happen while the StubServer instance's lock is held; the test
        // relies on this to keep the card check's reply from arriving before onPause.
        synchronized (StubServer.get()) {
            perfil.findViewById(R.id.btnSiguiente).performClick();
            new Instrumentation().callActivityOnPause(perfil);
        }
        // Lets the delayed reply and its posted work finish. The paused screen must then leave no
        // dialog showing.
        Jobs.drain();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
