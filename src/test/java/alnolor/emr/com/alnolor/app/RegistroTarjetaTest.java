/*
 * Drives the second registration screen under Robolectric against StubServer: the personal-data
 * form is filled and submitted, the three photos are taken, and the register button is pressed.
 * Each reply is an alert whose message is checked by prefix and then dismissed with its positive
 * button, after which the test follows the next activity. The first test also checks the saved
 * registration, fetches the uploaded photos by URL and relaunches Splash to see the loaded
 * profile. The others cover the remaining answers, a stopped server and a retry on the same
 * screen.
 */
package alnolor.emr.com.alnolor.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import alnolor.emr.com.alnolor.Jobs;
import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.utils.AesCrypto;
import alnolor.emr.com.alnolor.utils.PreferenceHelper;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistroTarjetaTest {
    private static final int[] IMAGES = {R.id.imgPerfil, R.id.imgDocumentoFrontal, R.id.imgDocumentoDorsal};

    @Test
    public void photosAndRegistrationReachTheServer() throws Exception {
        RegistroUsuario form = Flow.form();
        Flow.fill(form, 0, "40555666", "42410201555566660");
        form.findViewById(R.id.btnSiguiente).performClick();
        RegistroTarjeta step2 = Jobs.follow(RegistroTarjeta.class);
        step2.findViewById(R.id.btnRegistrar).performClick();
        // Registering before any photo is taken only raises this toast, and the same screen is
        // used afterwards.
        assertEquals("Debe tomar la foto de perfil y de su documento frontal/dorso", ShadowToast.getTextOfLatestToast());
        int[] art = {R.drawable.registro_foto_ok, R.drawable.registro_dni_ok, R.drawable.registro_dni_ok};
        for (int i = 0; i < 3; i++) {
            ImageView image = step2.findViewById(IMAGES[i]);
            Flow.takePhoto(step2, image);
            // After each shot the slot's drawable must be built from its ok resource; the profile
            // slot's resource differs from the one the two document slots share.
            assertEquals(art[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        answer(step2, "Solicitud enviada. En el transcurso de 72 hs. recibirá un email con la información para finalizar el registro");
        Jobs.follow(MainActivity.class);
        // The registration is saved encrypted; decrypted, it is a leading 1 and the document
        // number typed into the form, joined by an underscore.
        assertEquals("1_40555666", AesCrypto.decrypt(PreferenceHelper.getDefaultString(RuntimeEnvironment.getApplication(), "Registro")));
        for (String photo : new String[]{"Perfil", "Frente", "Dorso"}) {
            try (InputStream in = new URL("https://www.photo-registry.example/registromovijoven/FotosRegistros/40555666_"
                    + photo + ".png").openStream()) {
                // Two bytes are read as one big-endian value: a first byte 0xFF and a second byte
                // 0xD8 give (0xFF << 8) | 0xD8 = 0xFFD8.
                assertEquals(0xFFD8, in.read() << 8 | in.read());
            }
        }
        // Relaunching Splash reloads the profile from the saved registration, which is not yet
        // accepted; the birth date comes back zero-padded as 05/03.
        Jobs.launch(Splash.class, new Intent(RuntimeEnvironment.getApplication(), Splash.class));
        Jobs.follow(MainActivity.class);
        assertFalse(Splash.registroAceptado);
        assertEquals("Lucía Ruiz lucia.ruiz@example.com 3415559999 05/03/" + Flow.YEAR + " 1", Splash.nombre + " "
                + Splash.apellido + " " + Splash.email + " " + Splash.telefono + " " + Splash.fechaNacimiento + " " + Splash.tipoDocumento);
    }

    @Test
    public void otherAnswersShowTheirDialogs() throws Exception {
        RegistroUsuario form = Flow.form();
        Flow.fill(form, 0, "30111222", "42410201123456788");
        // The same form instance is refilled for each case, and only the activity followed after
        // the answer changes.
        answer(step2(form), "El usuario que ingresó ya se encuentra registrado");
        Jobs.follow(LoginActivity.class);
        String sent = "Solicitud enviada. En el trascurso de 72 hs. recibirás un email con la información que confirma tu registro.";
        Flow.fill(form, 0, "32333444", "42410201345678900");
        answer(step2(form), sent);
        // The same message leads to MainActivity here and to LoginActivity for the next document,
        // so the destination depends on more than the message text.
        Jobs.follow(MainActivity.class);
        Flow.fill(form, 0, "31222333", "42410201234567890");
        answer(step2(form), sent);
        Jobs.follow(LoginActivity.class);

        RegistroTarjeta step2 = step2(form);
        // With the server stopped the request fails and the error alert appears; the finally block
        // restarts the server even when the assertion fails.
        StubServer.get().stop();
        try {
            answer(step2, "Se produjo un error, reintentar");
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void retryAfterAFailedRegistrationGoesThrough() throws Exception {
        RegistroUsuario form = Flow.form();
        Flow.fill(form, 0, "40555666", "42410201555566660");
        RegistroTarjeta step2 = step2(form);
        // After this key is renamed in the served data, registration fails with the no-contact
        // message; after reset, a second press on the same screen succeeds.
        Jobs.changeData("\"reglasRegistro\"", "\"reglas\"");
        answer(step2, "No se pudo contactar con el servidor");
        StubServer.get().reset();
        answer(step2, "Solicitud enviada. En el transcurso de 72 hs.");
        Jobs.follow(MainActivity.class);
    }

    /**
     * Submits the form and takes all three photos, which leaves the screen ready for the register
     * button.
     */
    private static RegistroTarjeta step2(RegistroUsuario form) throws Exception {
        form.findViewById(R.id.btnSiguiente).performClick();
        RegistroTarjeta step2 = Jobs.follow(RegistroTarjeta.class);
        for (int image : IMAGES) Flow.takePhoto(step2, step2.findViewById(image));
        return step2;
    }

    private static void answer(RegistroTarjeta step2, String message) {
        step2.findViewById(R.id.btnRegistrar).performClick();
        // Waits out the progress dialog shown while the request runs, so the answer is the first
        // alert that is not a progress dialog; the prefix check lets callers pass only the start
        // of a long message.
        Jobs.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
