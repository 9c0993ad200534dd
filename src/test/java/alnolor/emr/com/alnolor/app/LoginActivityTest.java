/*
 * Tests the login screen end to end. An account the server knows as active reaches the home screen
 * with its details kept, and one it rejects reaches a registration form prefilled from the sign-in
 * extras. A stopped server or a reply with a renamed field ends in toasts. The four-page tutorial
 * pager and its dots are checked page by page and across recreation. Results are read from
 * Splash's static fields, the stored "Registro" preference and shadow toasts.
 */
package alnolor.emr.com.alnolor.app;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import alnolor.emr.com.alnolor.Jobs;
import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.utils.AesCrypto;
import alnolor.emr.com.alnolor.utils.PreferenceHelper;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void knownActivePersonSignsInToHome() {
        Flow.signIn(Flow.freshStart(), "maria.gonzalez@example.com", "María", "González");
        Jobs.follow(MainActivity.class);
        assertTrue(Splash.registroAceptado);
        assertEquals("María González 30111222 350", Splash.nombre + " " + Splash.apellido + " " + Splash.numeroDocumento + " " + Splash.puntos);
        // The stored registration is encrypted; the part before the underscore is the document
        // type, which the profile tests show as DNI for 1 and PAS for 4.
        assertEquals("1_30111222", AesCrypto.decrypt(PreferenceHelper.getDefaultString(RuntimeEnvironment.getApplication(), "Registro")));
    }

    @Test
    public void tutorialPagerShowsFourPagesAndItsDot() {
        LoginActivity login = Flow.freshStart();
        assertEquals("Registro/Inicio sesión", text(((ViewGroup) login.findViewById(R.id.google_sign_in_button)).getChildAt(0)));
        ViewPager pager = login.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        View button = login.findViewById(R.id.google_sign_in_button);
        Rect onScreen = new Rect();
        // The pager must have been laid out, and the button must be fully on screen: a clipped
        // button would have a visible rect shorter than its height.
        assertTrue(pager.getHeight() > 0 && button.getGlobalVisibleRect(onScreen) && onScreen.height() == button.getHeight());
        // Only the start of each title and description pair is kept, joined by a bar and compared
        // with startsWith.
        String[] pages = {"Bienvenido a AlnoLor|¿Todavía no", "Agenda de eventos|Enteráte de", "Sumá puntos|Identificá los",
                "Beneficios cerca tuyo|Podrás visualizar"};
        int[] dots = {R.id.indicator1, R.id.indicator2, R.id.indicator3, R.id.indicator4};
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page);
            // The condition holds at once; this call is what lets the page switch settle before
            // the fragments are read.
            Jobs.waitFor(() -> true);
            String shown = "";
            for (Fragment f : login.getSupportFragmentManager().getFragments()) {
                // The pager keeps neighbouring pages alive, so only the fragment with the visible
                // hint adds text, leaving shown with one page's text.
                if (f instanceof TutorialFragment && f.getUserVisibleHint()) {
                    ImageView image = f.getView().findViewById(R.id.imagePage1);
                    // Waits until Glide has put its image in the page.
                    Jobs.waitFor(() -> image.getDrawable() instanceof GlideDrawable);
                    shown += text(f.getView().findViewById(R.id.title)) + "|" + text(f.getView().findViewById(R.id.descripcion));
                }
            }
            assertTrue(shown, shown.startsWith(pages[page]));
            for (int dot = 0; dot < 4; dot++) {
                // Every dot is 16 px wide. Only the current page's dot uses ic_dot, so on page 2
                // indicator3 is ic_dot and the other three are grey.
                assertEquals(16, login.findViewById(dots[dot]).getWidth());
                assertEquals(dot == page ? R.drawable.ic_dot : R.drawable.ic_dot_grey,
                        shadowOf(login.findViewById(dots[dot]).getBackground()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void rejectedPersonGoesToRegistration() {
        Flow.signIn(Flow.freshStart(), "juan.perez@example.com", "Juan", "Pérez");
        RegistroUsuario form = Jobs.follow(RegistroUsuario.class);
        assertEquals("Juan Pérez juan.perez@example.com", text(form.findViewById(R.id.nombre)) + " "
                + text(form.findViewById(R.id.apellido)) + " " + text(form.findViewById(R.id.email)));
        assertFalse(Splash.registroAceptado);
    }

    @Test
    public void unreachableServerShowsToast() {
        LoginActivity login = Flow.freshStart();
        // The server is stopped only after freshStart has reached the login screen, and it is
        // started again in finally so later tests find it up.
        StubServer.get().stop();
        try {
            Flow.signIn(login, "maria.gonzalez@example.com", "María", "González");
            Jobs.waitFor(() -> "No se pudo contactar con el servidor. Reintente nuevamente".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StubServer.start();
        }
        // A failed contact must leave the user on the login screen with no activity started.
        assertNull(Jobs.nextStarted());
    }

    @Test
    public void malformedReplyIsTold() throws Exception {
        LoginActivity login = Flow.freshStart();
        // The stub's reply then carries "tel" instead of "telefono", which the sign-in reports as
        // a login error.
        Jobs.changeData("\"telefono\": \"3415551234\"", "\"tel\": \"3415551234\"");
        Flow.signIn(login, "maria.gonzalez@example.com", "María", "González");
        Jobs.waitFor(() -> "Error de logueo".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tutorialPageSurvivesRecreation() {
        Jobs.server();
        // Built directly without Splash, so the server is started by hand first. setup() brings
        // the activity to resumed.
        org.robolectric.android.controller.ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        ((ViewPager) c.get().findViewById(R.id.viewPager)).setCurrentItem(2);
        Jobs.waitFor(() -> true);
        String shown = "";
        // recreate() rebuilds the activity. The visible page must still be the third one.
        for (Fragment f : c.recreate().get().getSupportFragmentManager().getFragments())
            if (f instanceof TutorialFragment && f.getUserVisibleHint()) shown += text(f.getView().findViewById(R.id.title));
        assertEquals("Sumá puntos", shown);
    }

    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
