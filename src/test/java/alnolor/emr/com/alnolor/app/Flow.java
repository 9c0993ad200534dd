/*
 * Drives the app's entry paths for the Robolectric tests: it launches Splash against the stub
 * server to reach the login screen, answers the Google sign-in request with a chosen account,
 * fills the registration form, and answers a camera request with a small JPEG. form() chains
 * freshStart and signIn, so a test that needs the registration screen begins from a clean launch.
 * Each helper clicks first and only then reads the intent that click started with
 * Jobs.nextStarted, so that order must be kept.
 */
package alnolor.emr.com.alnolor.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import alnolor.emr.com.alnolor.Jobs;
import alnolor.emr.com.alnolor.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the user and the device do on the way in: fresh start, sign-in screen, form, camera. */
final class Flow {
    /**
     * Twenty years before the current year, so the birth date picked in fill stays the same
     * distance in the past whenever the tests run.
     */
    static final int YEAR = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 20;

    static LoginActivity freshStart() {
        Jobs.server();
        Jobs.launch(Splash.class, new Intent(RuntimeEnvironment.getApplication(), Splash.class));
        return Jobs.follow(LoginActivity.class);
    }

    static void signIn(LoginActivity login, String email, String given, String family) {
        login.findViewById(R.id.google_sign_in_button).performClick();
        Intent asked = Jobs.nextStarted();
        // Checks that the click really asked for Google sign-in before a result is fed back to it.
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, asked.getAction());
        // Delivers the account extras to the login screen's result handling as if the sign-in had
        // returned RESULT_OK.
        shadowOf(login).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, email)
                .putExtra(GoogleSignInApi.EXTRA_GIVEN_NAME, given).putExtra(GoogleSignInApi.EXTRA_FAMILY_NAME, family));
    }

    static RegistroUsuario form() {
        signIn(freshStart(), "lucia.ruiz@example.com", "Lucía", "Ruiz");
        return Jobs.follow(RegistroUsuario.class);
    }

    /**
     * docType is the row position in the document-type dialog and is passed as both position and
     * id to performItemClick.
     */
    static void fill(RegistroUsuario form, int docType, String doc, String card) {
        form.findViewById(R.id.tipoDocumento).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, docType, docType);
        form.findViewById(R.id.fechaNacimiento).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so 2 selects the third month and 5 the fifth day.
        picker.updateDate(YEAR, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the date button before the text fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.numeroDocumento)).setText(doc);
        ((EditText) form.findViewById(R.id.telefono)).setText("3415559999");
        ((EditText) form.findViewById(R.id.numeroTarjeta)).setText(card);
    }

    static void takePhoto(Activity activity, View image) throws Exception {
        image.performClick();
        Intent camera = Jobs.nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The result intent is null, so the picture has to be written beforehand to the
        // EXTRA_OUTPUT path the app handed the camera.
        try (FileOutputStream file = new FileOutputStream(out.getPath())) {
            // A blank 40x30 bitmap saved as a JPEG at quality 90 stands for the shot.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }
}
