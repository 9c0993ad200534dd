/*
 * Exercises the personal-data registration form under Robolectric: the date picker's limits, field
 * and card-length validation, the server card check with its answer dialogs, the tourist option
 * that hides the card field, and a pause during the check. Successful submissions are confirmed by
 * reading the extras passed to RegistroTarjeta. Failures are confirmed by the latest toast or by
 * the alert left once the progress dialog closes.
 */
package alnolor.emr.com.alnolor.app;

import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import alnolor.emr.com.alnolor.Jobs;
import alnolor.emr.com.alnolor.R;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistroUsuarioTest {
    @Test
    public void personalisedCardLeadsToStepTwoWithAllExtras() {
        RegistroUsuario form = Flow.form();
        Flow.fill(form, 0, "40555666", "42410201555566660");
        form.findViewById(R.id.btnSiguiente).performClick();
        // The 17-digit card typed in arrives as its first 16 digits, and the birth date is passed
        // without zero padding.
        assertEquals("Lucía Ruiz lucia.ruiz@example.com 1 40555666 3415559999 5/3/" + Flow.YEAR + " 4241020155556666 04D4E5F6071829 0",
                extras(Jobs.follow(RegistroTarjeta.class), "nombre apellido email tipoDocumento numeroDocumento telefono"
                        + " fechaNacimiento numeroTarjeta numeroTarjetaHex turista"));
    }

    @Test
    public void formRefusesMissingFieldsAndShortCards() {
        RegistroUsuario form = Flow.form();
        form.findViewById(R.id.fechaNacimiento).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        long now = System.currentTimeMillis();
        // Elapsed milliseconds divided by 86,400,000 and rounded give whole days, so the latest
        // selectable date lies 4740 days before now and the earliest lies 11323 days before now.
        assertEquals(4740, Math.round((now - picker.getDatePicker().getMaxDate()) / 86400000.0));
        assertEquals(11323, Math.round((now - picker.getDatePicker().getMinDate()) / 86400000.0));

        Flow.fill(form, 0, "40555666", "");
        // A 16-digit card is refused with a toast while the other fields are filled; after the
        // date is cleared, the full 17 digits fail the completeness check instead.
        type(form, "4241020155556666");
        assertEquals("Número de tarjeta incorrecto.Debe ingresar los 17 dígitos del dorso de su tarjeta", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.fechaNacimiento)).setText("");
        type(form, "42410201555566660");
        assertEquals("Debe completar todos los campos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardCheckAnswersShowTheirMessagesAndTouristsGoOn() {
        RegistroUsuario form = Flow.form();
        Flow.fill(form, 3, "40555666", "");
        assertMessage(form, "42410201777788880", "La tarjeta ingresada aún no se encuentra personalizada con ese numero de DNI");
        assertMessage(form, "42410201999999990", "Se produjo un error, reintentar");

        // Marking the tourist option hides the card field and sends fixed card values with turista
        // 1; clicking it again shows the field.
        form.findViewById(R.id.turista).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.numeroTarjeta).getVisibility());
        form.findViewById(R.id.btnSiguiente).performClick();
        assertEquals("4 4241020100000000 AAAAAAAAAAAAAA 1",
                extras(Jobs.follow(RegistroTarjeta.class), "tipoDocumento numeroTarjeta numeroTarjetaHex turista"));
        form.findViewById(R.id.turista).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.numeroTarjeta).getVisibility());

        // The finally block restarts the server so that the last submission below can pass the
        // check.
        StubServer.get().stop();
        try {
            assertMessage(form, "42410201555566660", "No se pudo contactar con el servidor. Verifique su conexión a internet");
        } finally {
            StubServer.start();
        }
        type(form, "42410201555566660");
        Jobs.follow(RegistroTarjeta.class);
    }

    @Test
    public void leavingDuringTheCheckShowsNoDialog() {
        RegistroUsuario form = Flow.form();
        Flow.fill(form, 0, "40555666", "42410201777788880");
        // The pause runs inside the same synchronized block as the click, so it comes before any
        // server work that locks on the StubServer object; once pending jobs drain, no dialog may
        // be left showing.
        synchronized (StubServer.get()) {
            form.findViewById(R.id.btnSiguiente).performClick();
            new Instrumentation().callActivityOnPause(form);
        }
        Jobs.drain();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static String extras(RegistroTarjeta step2, String keys) {
        String values = "";
        // Bundle.get returns the raw value, so numbers print as digits and a missing key prints as
        // null. Each value gets a leading space, which substring(1) drops: keys "a b" give " x y"
        // and then "x y".
        for (String key : keys.split(" ")) values += " " + step2.getIntent().getExtras().get(key);
        return values.substring(1);
    }

    private static void type(RegistroUsuario form, String card) {
        ((EditText) form.findViewById(R.id.numeroTarjeta)).setText(card);
        form.findViewById(R.id.btnSiguiente).performClick();
    }

    private static void assertMessage(RegistroUsuario form, String card, String message) {
        type(form, card);
        // Waits for the progress dialog to give way, then requires the exact message.
        Jobs.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
