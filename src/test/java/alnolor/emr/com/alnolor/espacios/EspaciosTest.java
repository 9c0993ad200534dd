/*
 * Robolectric tests that open the Espacios screen from the home activity and check its title,
 * tabs, list rows, map markers, redemption answers, load failures and refreshes against data
 * served by StubServer. open() clicks through from home, settle() waits for the load dialogs to
 * finish, list() lays the RecyclerView out so its rows are bound, and texts() flattens the visible
 * text into one string that the assertions compare. Tests that stop the server restart it in a
 * finally block so the tests after them still reach it. Two tests hold the server object's monitor
 * with synchronized so that a request stays pending while they inspect the screen.
 */
package alnolor.emr.com.alnolor.espacios;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import alnolor.emr.com.alnolor.Jobs;
import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.app.MainActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EspaciosTest {

    /**
     * Starts from the home activity for registro 1_30111222, taps the Espacios button and returns
     * the EspaciosTab instance that Jobs.follow gives back.
     */
    private static EspaciosTab open() {
        Jobs.home("1_30111222").findViewById(R.id.btn_espacios).performClick();
        return Jobs.follow(EspaciosTab.class);
    }

    /**
     * Returns once some dialog has been shown and the latest one is not a ProgressDialog that is
     * still showing. That is either a result dialog or a progress dialog that was dismissed. If no
     * dialog appears at all, the condition never holds.
     */
    private static void settle() {
        Jobs.waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    /**
     * Walks the tree depth first and writes each TextView's text followed by "|". A Button is a
     * TextView, so a row holding "Titular: X" and a Canjear button gives "Titular: X|Canjear|".
     * The children of a TextView are not visited, and leaves that are not TextViews add nothing.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /**
     * The list needs a measure and layout pass before it binds any rows. Without it there are no
     * children, so findViewHolderForAdapterPosition finds nothing. The 4000-pixel height lets all
     * three default rows be bound together.
     */
    private static RecyclerView list(EspaciosTab tab) {
        settle();
        RecyclerView rv = tab.findViewById(R.id.recyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv;
    }

    private static String rows(EspaciosTab tab) {
        return texts(list(tab));
    }

    /**
     * Taps the Canjear button of the given adapter position and confirms with the positive button.
     * It then waits for the answer dialog and returns that dialog's text. The position must be
     * bound by the 4000-pixel layout, otherwise the view holder lookup gives null.
     */
    private static String redeem(EspaciosTab tab, int row) {
        list(tab).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btnBeneficio).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return texts(d.getWindow().getDecorView());
    }

    // Home → Espacios: title, tabs, rows, a redemption, Up goes back.
    @Test
    public void espaciosJob() {
        EspaciosTab tab = open();
        assertEquals("Espacios Jóvenes", tab.getSupportActionBar().getTitle().toString());
        ShadowTabHost tabs = shadowOf((TabHost) tab.findViewById(android.R.id.tabhost));
        assertEquals("Listado Mapa", shadowOf(tabs.getSpecByTag("listado")).getIndicatorLabel() + " " + shadowOf(tabs.getSpecByTag("mapa")).getIndicatorLabel());
        // The expected string checks the first row's fields in layout order, ending with its
        // Canjear button, and then the start of the second row.
        assertTrue(rows(tab).startsWith("Titular: Municipalidad|Centro Cultural La Estación|Distrito: Centro|Distrito: Centro|Av. del Valle 1200|Canjear|Titular: Asociación Civil Letras|"));
        assertTrue(redeem(tab, 0).contains("Solicitud enviada correctamente"));
        // The Up button is delivered as the android.R.id.home menu item, and the test expects it
        // to finish the activity.
        shadowOf(tab).clickMenuItem(android.R.id.home);
        assertTrue(tab.isFinishing());
    }

    // Each row's button redeems its own entity; every server answer and server down give their message.
    @Test
    public void redeemAnswers() throws Exception {
        EspaciosTab tab = open();
        // Waits for the first load and lays out the rows; the returned text is not needed.
        rows(tab);
        assertTrue(redeem(tab, 1).contains("El beneficio se encuentra agotado"));
        assertTrue(redeem(tab, 2).contains("No tiene puntos suficientes para realizar el canje"));
        // Order matters here: the first request for row 0 succeeds, and the identical one on the
        // next line gets the duplicate-request answer.
        assertTrue(redeem(tab, 0).contains("Solicitud enviada"));
        assertTrue(redeem(tab, 0).contains("Ya se ingresó esta solicitud de canje"));
        // Rewrites the served tolerance from 60 to -1 minutes. With -1 the next redemption gets
        // the phone-date message.
        Jobs.changeData("\"toleranciaFechaMinutos\": 60", "\"toleranciaFechaMinutos\": -1");
        assertTrue(redeem(tab, 0).contains("Verifique la fecha de su teléfono"));
        StubServer.get().stop();
        try {
            assertTrue(redeem(tab, 0).contains("No se pudo contactar con el servidor. Verifique su conexión a internet"));
        } finally {
            StubServer.start();
        }
    }

    // A list longer than the screen: after scrolling down and back up, each row's Canjear sends its own space.
    @Test
    public void scrolledRowsRedeemTheirOwnSpace() throws Exception {
        MainActivity main = Jobs.home("1_30111222");
        // The path is relative to the working directory the tests run in.
        String data = new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8);
        int from = data.indexOf("{\"codigoEntidad\": 1,");
        // Cuts entity 1's object from its opening brace to the first closing brace. This only
        // works while that object contains no nested braces.
        String first = data.substring(from, data.indexOf('}', from) + 1);
        Map<String, Integer> codes = new HashMap<>();
        codes.put("Centro Cultural La Estación", 1);
        codes.put("Biblioteca Joven Norte", 2);
        codes.put("Espacio Joven Costanera", 3);
        // Builds five copies of entity 1 with codes 24 to 28 and names "Sala 24" to "Sala 28",
        // each followed by a comma. Substituting the result for the array opening puts them ahead
        // of the three original entries, for eight rows in all.
        StringBuilder more = new StringBuilder("\"entidades\": [");
        for (int code = 24; code <= 28; code++) {
            codes.put("Sala " + code, code);
            more.append(first.replace("\"codigoEntidad\": 1,", "\"codigoEntidad\": " + code + ",").replace("Centro Cultural La Estación", "Sala " + code)).append(",");
        }
        Jobs.changeData("\"entidades\": [", more.toString());
        // The button is tapped only after the data change, so the list loads the eight-row data.
        main.findViewById(R.id.btn_espacios).performClick();
        EspaciosTab tab = Jobs.follow(EspaciosTab.class);
        settle();
        RecyclerView rv = tab.findViewById(R.id.recyclerView);
        EspaciosAdapter adapter = ((EspaciosListFragment) tab.getSupportFragmentManager().findFragmentByTag("listado")).adapter;
        // Scrolls 30 times 100 pixels down (3000 pixels) and then the same distance back up. The
        // list keeps its size from the activity layout here, without the 4000-pixel layout, so
        // fewer than eight children means rows were recycled. For each row on screen, the
        // cancelled dialog must still leave adapter.entidadId equal to the code of the name shown
        // in that row.
        for (int step : new int[]{100, -100}) {
            for (int i = 0; i < 30; i++) rv.scrollBy(0, step);
            assertTrue(rv.getChildCount() < 8);
            for (int i = 0; i < rv.getChildCount(); i++) {
                View row = rv.getChildAt(i);
                row.findViewById(R.id.btnBeneficio).performClick();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                assertEquals(codes.get(((TextView) row.findViewById(R.id.entidad)).getText().toString()).intValue(), adapter.entidadId);
            }
        }
    }

    // Load failure shows the error view; retry and swipe-to-refresh reload.
    @Test
    public void loadFailureRetryAndRefresh() throws Exception {
        MainActivity main = Jobs.home("1_30111222");
        // The server is stopped before the tab opens, so the very first load fails and shows the
        // error view.
        StubServer.get().stop();
        EspaciosTab tab;
        try {
            main.findViewById(R.id.btn_espacios).performClick();
            tab = Jobs.follow(EspaciosTab.class);
            assertEquals("No se pudo cargar la información|Reintentar|", rows(tab));
        } finally {
            // The restart comes before the Reintentar tap so the retry can succeed.
            StubServer.start();
        }
        tab.findViewById(R.id.buttonError).performClick();
        assertTrue(rows(tab).contains("Espacio Joven Costanera"));
        StubServer.get().stop();
        try {
            SwipeRefreshLayout swipe = tab.findViewById(R.id.swipeLayout);
            // The pull runs from y 100 down to y 700 before release, which starts the refresh
            // indicator. The test then calls the private mListener directly through reflection
            // instead of waiting for the layout to call it.
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 150, 0));
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 700, 0));
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 700, 0));
            assertTrue(swipe.isRefreshing());
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            assertEquals("No se pudo cargar la información|Reintentar|", rows(tab));
            assertFalse(swipe.isRefreshing());
        } finally {
            StubServer.start();
        }
    }

    // Map tab: a marker per entity at its coordinates; its info window shows the name.
    @Test
    public void mapMarkers() {
        EspaciosTab tab = open();
        ((TabHost) tab.findViewById(android.R.id.tabhost)).setCurrentTabByTag("mapa");
        // A one-element array lets the lambda store the map it finds.
        GoogleMap[] map = new GoogleMap[1];
        Jobs.waitFor(() -> (map[0] = ((EspaciosMapFragment) tab.getSupportFragmentManager().findFragmentByTag("mapa")).map) != null);
        settle();
        List<String> seen = new ArrayList<>();
        // Shows each marker's info window and records its position and window text, in marker
        // order.
        for (Marker m : map[0].getStandInMarkers()) {
            m.showInfoWindow();
            seen.add(m.getPosition().latitude + "," + m.getPosition().longitude + " " + texts(m.getStandInInfoWindow()));
        }
        assertEquals("[-32.952,-60.631 Centro Cultural La Estación|, -32.938,-60.6515 Biblioteca Joven Norte|, -32.946,-60.639 Espacio Joven Costanera|]", seen.toString());
    }

    /** Waits until the stand-in holds a request that waits for the test to let go of it. */
    private static void held() {
        // A thread named stubserver in the BLOCKED state is waiting for the monitor that the test
        // holds through synchronized (server).
        Jobs.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("stubserver") && t.getState() == Thread.State.BLOCKED));
    }

    // While a refresh loads, the shown rows stay; leaving the map while it loads drops that load (one marker per space).
    @Test
    public void refreshAndMapWhileLoading() throws Exception {
        EspaciosTab tab = open();
        rows(tab);
        FragmentManager fm = tab.getSupportFragmentManager();
        TabHost host = tab.findViewById(android.R.id.tabhost);
        StubServer server = StubServer.get();
        Dialog loading;
        int shown;
        // The refresh is started while the server is held, so the item count is read while the
        // request is still pending.
        synchronized (server) {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab.findViewById(R.id.swipeLayout))).onRefresh();
            held();
            shown = ((EspaciosListFragment) fm.findFragmentByTag("listado")).adapter.getItemCount();
        }
        // Three rows while the refresh loads means the rows shown before were not cleared.
        assertEquals(3, shown);
        assertTrue(rows(tab).contains("Espacio Joven Costanera"));
        // Inside the hold, the map load is pending. Its progress dialog is cancelled and the list
        // tab is selected. executePendingTransactions applies the tab switch before the server is
        // released.
        synchronized (server) {
            host.setCurrentTabByTag("mapa");
            Jobs.waitFor(() -> ((EspaciosMapFragment) fm.findFragmentByTag("mapa")).map != null);
            held();
            (loading = ShadowDialog.getLatestDialog()).cancel();
            host.setCurrentTabByTag("listado");
            fm.executePendingTransactions();
        }
        Thread.sleep(1000); // the left load has ended
        host.setCurrentTabByTag("mapa");
        // Waits for a dialog newer than the cancelled one that is no longer showing, meaning the
        // new map load has finished. Any count above 3 would mean the abandoned load's markers
        // were added as well.
        Jobs.waitFor(() -> ShadowDialog.getLatestDialog() != loading && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, ((EspaciosMapFragment) fm.findFragmentByTag("mapa")).map.getStandInMarkers().size());
    }
}
