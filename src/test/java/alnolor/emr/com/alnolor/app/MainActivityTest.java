/*
 * Tests the home screen. It covers the drawer header's person, points and photo, the buttons and
 * drawer items that start other screens, and the block on point features for a registration not
 * yet accepted. It also covers loading benefit categories with the server up and down, and logout.
 * Most tests start from Jobs.home with a registration string. The header test instead stores the
 * encrypted registration itself and launches Splash. Tests that stop StubServer restart it in
 * finally so later tests find it running.
 */
package alnolor.emr.com.alnolor.app;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import javax.imageio.ImageIO;

import alnolor.emr.com.alnolor.Jobs;
import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.agenda.AgendaTab;
import alnolor.emr.com.alnolor.beneficios.BeneficiosMenu;
import alnolor.emr.com.alnolor.beneficios.BeneficiosTab;
import alnolor.emr.com.alnolor.espacios.EspaciosTab;
import alnolor.emr.com.alnolor.movete.Movete;
import alnolor.emr.com.alnolor.puntos.PuntosActivity;
import alnolor.emr.com.alnolor.qr.QrActivity;
import alnolor.emr.com.alnolor.utils.AesCrypto;
import alnolor.emr.com.alnolor.utils.PreferenceHelper;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static View header(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Compares only the target class name, so the started intent must name an explicit component.
     */
    private static void assertOpens(Class<?> type, Intent started) {
        assertEquals(type.getName(), started.getComponent().getClassName());
    }

    /** The user's photo as the registration uploads it (a 40x20 PNG). */
    private static void uploadPhoto(String name) throws Exception {
        // A 40x20 image, deliberately not square, so the square drawable checked later shows the
        // header reshaped the photo.
        BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        HttpURLConnection con = (HttpURLConnection) new URL("https://uploads.example/registromovijoven/subirFoto.php").openConnection();
        con.setDoOutput(true);
        // The boundary "xx" must match the delimiters written in the body below.
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
        try (OutputStream out = con.getOutputStream()) {
            // A single form part named "f" carries the file name the app will look up.
            out.write(("--xx\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(png.toByteArray());
            out.write("\r\n--xx--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        // The upload counts as done only when the reply contains the success text.
        assertTrue(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("se subio correctamente"));
    }

    // The drawer header shows the person, her points and her round photo; tapping it opens the profile.
    @Test
    public void homeHeaderShowsPersonAndOpensProfile() throws Exception {
        Jobs.server();
        // The file name uses the document number stored on the next line.
        uploadPhoto("30111222_Perfil.png");
        PreferenceHelper.putDefaultString(RuntimeEnvironment.getApplication(), "Registro", AesCrypto.encrypt("1_30111222"));
        Jobs.launch(Splash.class, new Intent(RuntimeEnvironment.getApplication(), Splash.class));
        View header = header(Jobs.follow(MainActivity.class));
        assertEquals("María González", text(header, R.id.txtNombreUsuario));
        assertEquals("Puntos: 350", text(header, R.id.puntosUsuario));
        ImageView photo = (ImageView) header.findViewById(R.id.imageView);
        // Glide's crossfade shows a TransitionDrawable; its layer 1 is the loaded photo.
        Jobs.waitFor(() -> photo.getDrawable() instanceof TransitionDrawable);
        Drawable loaded = ((TransitionDrawable) photo.getDrawable()).getDrawable(1);
        // The 40x20 upload comes back with equal width and height.
        assertEquals(loaded.getIntrinsicWidth(), loaded.getIntrinsicHeight());
        header.findViewById(R.id.txtEditarPerfil).performClick();
        PerfilUsuario perfil = Jobs.follow(PerfilUsuario.class);
        // The profile fills its fields after it opens, so the name is awaited rather than read at
        // once.
        Jobs.waitFor(() -> text(perfil.getWindow().getDecorView(), R.id.nombre).equals("Nombre: María"));
    }

    @Test
    public void pointsButtonsNeedAcceptedRegistrationOthersOpenTheirScreens() {
        // This registration is not yet accepted, so both point buttons must show the warning and
        // start nothing.
        MainActivity pending = Jobs.home("1_32333444");
        for (int id : new int[]{R.id.btn_puntos, R.id.btn_beacon}) {
            pending.findViewById(id).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(text(dialog.getWindow().getDecorView(), R.id.mensaje).startsWith("Su usuario aún no está registrado"));
            dialog.dismiss();
            assertNull(Jobs.nextStarted());
        }
        MainActivity main = Jobs.home("1_30111222");
        // screens[i] pairs with buttons[i]. btn_beacon opens PuntosMenuActivity, while the
        // drawer's matching item opens QrActivity.
        Class<?>[] screens = {PuntosActivity.class, PuntosMenuActivity.class, AgendaTab.class, EspaciosTab.class, Movete.class};
        int[] buttons = {R.id.btn_puntos, R.id.btn_beacon, R.id.btn_agenda, R.id.btn_espacios, R.id.btn_movete};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertOpens(screens[i], Jobs.nextStarted());
        }
    }

    @Test
    public void beneficiosLoadsCategoriesOrToastsWhenServerDown() {
        MainActivity main = Jobs.home("1_30111222");
        // Clearing the static cache means the categories can only come from the server on this
        // click.
        MainActivity.categoriasJson = null;
        main.findViewById(R.id.btn_beneficios).performClick();
        Jobs.follow(BeneficiosMenu.class);
        assertTrue(MainActivity.categoriasJson.contains("Música y recitales"));
        // A second tap with the server stopped must end in the connection toast and start no
        // screen.
        StubServer.get().stop();
        try {
            main.findViewById(R.id.btn_beneficios).performClick();
            Jobs.waitFor(() -> "Error al conectarse con el servidor,verificar conexión".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(Jobs.nextStarted());
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void drawerItemsOpenScreensAndHelpPage() {
        MainActivity main = Jobs.home("1_30111222");
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        Class<?>[] screens = {PuntosActivity.class, QrActivity.class, AgendaTab.class, EspaciosTab.class, Movete.class};
        int[] items = {R.id.nav_puntos, R.id.nav_sumapuntos, R.id.nav_agenda, R.id.nav_espacios, R.id.nav_movete};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertOpens(screens[i], Jobs.nextStarted());
        }
        nav.getMenu().performIdentifierAction(R.id.nav_ayuda, 0);
        Intent help = Jobs.nextStarted();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help item opens a browser view of a fixed page rather than an app screen.
        assertEquals("http://www.help-portal.example/ayuda_alnolor.php", help.getDataString());
    }

    // Drawer → Beneficios on a fresh start loads the categories as the home button does: labels and titles.
    @Test
    public void drawerBeneficiosLoadsCategories() {
        MainActivity main = Jobs.home("1_30111222");
        // Cleared for the same reason as in the home-button test, so the drawer path has to load
        // the categories itself.
        MainActivity.categoriasJson = null;
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_beneficios, 0);
        BeneficiosMenu menu = Jobs.follow(BeneficiosMenu.class);
        assertEquals("Música", text(menu.getWindow().getDecorView(), R.id.tx_musica));
        menu.findViewById(R.id.ic_musica).performClick();
        // The category's tab is titled with its full name, not the short icon label.
        assertEquals("Música y recitales", Jobs.follow(BeneficiosTab.class).getSupportActionBar().getTitle().toString());
    }

    // The process exit is refused by a security manager, so the code's own fallback start of LoginActivity shows.
    @Test
    public void logoutConfirmClearsRegistrationSchedulesLoginAndExits() {
        MainActivity main = Jobs.home("1_30111222");
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_sesion, 0);
        // The negative button cancels: the registration stays and nothing is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Jobs.waitFor(() -> true);
        assertNotNull(PreferenceHelper.getDefaultString(main, "Registro"));
        assertNull(Jobs.nextStarted());
        nav.getMenu().performIdentifierAction(R.id.nav_sesion, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Deseas cerrar la sesión activa?", shadowOf(confirm).getMessage().toString());
        // -1 means no exit has been attempted. It is an array so the anonymous security manager
        // can write to it.
        int[] exit = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Left empty so every other permission check passes and only the exit is refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                // Throwing stops the JVM from really exiting, and the recorded status shows the
                // exit was asked for.
                throw new SecurityException("exit refused by the test");
            }
        });
        try {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Jobs.waitFor(() -> exit[0] != -1);
        } finally {
            // Removed in finally so a refused exit cannot leak into other tests.
            System.setSecurityManager(null);
        }
        // Confirming must request exit status 0 and clear the stored registration.
        assertEquals(0, exit[0]);
        assertNull(PreferenceHelper.getDefaultString(main, "Registro"));
        AlarmManager alarms = (AlarmManager) main.getSystemService(android.content.Context.ALARM_SERVICE);
        // The next scheduled alarm's PendingIntent must target LoginActivity.
        assertOpens(LoginActivity.class, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        Jobs.follow(LoginActivity.class);
        assertTrue(main.isFinishing());
    }
}
