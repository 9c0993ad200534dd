/*
 * Robolectric tests of the agenda screens against StubServer data. Each test reaches AgendaTab
 * from MainActivity and waits on the shown fragment's StatesRecyclerViewAdapter for a given state
 * and row count. It then checks row texts, cued video ids, detail screens and the intents they
 * start. Tests that edit the data either point stubserver.data at a temporary file before the app
 * loads, or reload the server through Jobs.changeData. The states the tests expect are 0 with the
 * rows, 1 right after a retry, 2 with the empty view and 3 with the error view.
 */
package alnolor.emr.com.alnolor.agenda;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.android.youtube.player.StandInYouTubePlayer;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.rockerhieu.rvadapter.states.StatesRecyclerViewAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import alnolor.emr.com.alnolor.Jobs;
import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.app.MainActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class AgendaTest {

    /**
     * Runs after every test, failed ones included, so a data file set by one test cannot leak into
     * the next.
     */
    @After
    public void restoreData() {
        System.clearProperty("stubserver.data");
    }

    private static AgendaTab openAgenda() {
        // Starts from the home screen with the saved registration, taps the agenda button and
        // returns the AgendaTab the app then starts.
        MainActivity home = Jobs.home("1_30111222");
        home.findViewById(R.id.btn_agenda).performClick();
        return Jobs.follow(AgendaTab.class);
    }

    /**
     * Polls until the frame holds a fragment of the given class with a view, and its adapter
     * reports both the wanted state and the wanted item count. For example, state 3 with count 1
     * is the single error row. The list leaves the lambda through a one-element array.
     */
    private static RecyclerView listIn(AgendaTab tab, Class<?> type, int state, int count) {
        RecyclerView[] list = new RecyclerView[1];
        Jobs.waitFor(() -> {
            Fragment shown = tab.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
            // Before the fragment's view exists there is nothing to search, so the condition just
            // reports not ready.
            if (!type.isInstance(shown) || shown.getView() == null) return false;
            StatesRecyclerViewAdapter states = (StatesRecyclerViewAdapter) (list[0] = shown.getView().findViewById(R.id.recyclerView)).getAdapter();
            return states.getState() == state && states.getItemCount() == count;
        });
        return list[0];
    }

    /**
     * Initializes the tab's YouTube player fragment and returns the video id cued on it. The
     * player arrives through the listener, so the call waits until it is set.
     */
    private static String cued(Activity a, int fragmentId) {
        StandInYouTubePlayer[] player = new StandInYouTubePlayer[1];
        ((YouTubePlayerFragment) a.getFragmentManager().findFragmentById(fragmentId)).initialize("k", new YouTubePlayer.OnInitializedListener() {
            public void onInitializationSuccess(YouTubePlayer.Provider p, YouTubePlayer y, boolean restored) {
                player[0] = (StandInYouTubePlayer) y;
            }

            public void onInitializationFailure(YouTubePlayer.Provider p, YouTubeInitializationResult r) {
            }
        });
        Jobs.waitFor(() -> player[0] != null);
        return player[0].getCuedVideoId();
    }

    private static List<String> texts(View v, List<String> out) {
        // Collects non-empty visible texts depth-first in child order, which is why the expected
        // lists read row by row.
        if (v instanceof TextView && v.isShown() && ((TextView) v).length() > 0) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static String text(Activity a, int id) {
        View v = a.findViewById(id);
        // Returns the word hidden instead of the text when the view is not shown, so one equality
        // check covers both cases.
        return v.isShown() ? ((TextView) v).getText().toString() : "hidden";
    }

    private static void up(Activity a) {
        // Clicks the action bar's up item and checks that the activity finishes in response.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    /** Agenda opens on the events list: video cued, rows, a row's dated detail with its link. */
    @Test
    public void eventsListCuesVideoAndOpensDatedDetail() {
        AgendaTab tab = openAgenda();
        assertEquals("Agenda", tab.getSupportActionBar().getTitle().toString());
        // State 0 with four items means the four active events of the default data.
        RecyclerView list = listIn(tab, AgendaFragment2.class, 0, 4);
        assertEquals("ScMzIvxBSi4", cued(tab, R.id.youtube_player_fragment));
        // Rows bind lazily and their images load asynchronously, so the test waits for all four
        // children and for the last row's progress bar to disappear before reading texts.
        Jobs.waitFor(() -> list.getChildCount() == 4 && list.getChildAt(3).findViewById(R.id.progressBarImagen).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Recital en el Anfiteatro", "Centro Cultural La Estación", "100 puntos",
                "Feria del libro joven", "Biblioteca Joven Norte", "40 puntos",
                "Taller de murales", "Espacio Joven Costanera", "60 puntos",
                "Skate en la Costanera", "Espacio Joven Costanera", "20 puntos"), texts(list, new ArrayList<>()));
        // The row's image view holds a drawable produced by Glide.
        assertTrue(((ImageView) list.getChildAt(0).findViewById(R.id.imagen)).getDrawable() instanceof GlideDrawable);

        list.getChildAt(0).performClick();
        AgendaDetalle detail = Jobs.follow(AgendaDetalle.class);
        assertEquals("Recital en el Anfiteatro", text(detail, R.id.descripcion));
        assertEquals("Centro Cultural La Estación", text(detail, R.id.entidad));
        // The detail prefixes start and end with Desde and Hasta, joining each date and time with
        // a space.
        assertEquals("Desde: 12/02/2027 21:00", text(detail, R.id.desde));
        assertEquals("Hasta: 12/02/2027 23:30", text(detail, R.id.hasta));
        assertEquals("Bandas locales en vivo.", text(detail, R.id.informacion));
        // With information text present its heading shows too; in the calendar test, the feria
        // detail has neither.
        assertTrue(detail.findViewById(R.id.descripcionTitulo).isShown());
        assertEquals("Tipo de entrada: GRATUITA", text(detail, R.id.tipoEntrada));
        assertEquals("100 puntos", text(detail, R.id.puntos));
        Jobs.waitFor(() -> detail.findViewById(R.id.progressBarImage).getVisibility() == View.GONE);
        ImageView image = detail.findViewById(R.id.imagen);
        assertNotNull(image.getDrawable());
        image.performClick();
        // Clicking the image asks for a view intent on the event's link instead of opening another
        // screen of the app.
        Intent view = Jobs.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.com/eventos/recital", view.getDataString());
        // Up finishes the detail first and then the tab.
        up(detail);
        up(tab);
    }

    /** The calendar tab: date headers, "HH:mm: title" rows, timetable and no-info details; back to the events tab. */
    @Test
    public void calendarTabGroupsByDateAndOpensDetails() {
        AgendaTab tab = openAgenda();
        // The events tab must finish loading first, so the calendar fragment replaces a settled
        // one.
        listIn(tab, AgendaFragment2.class, 0, 4);
        BottomNavigationView navigation = tab.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.action_item2);
        // Seven items: three date headers and four events, one header per start date. Events
        // sharing a date appear by time, with 10:00 before 17:00 here.
        RecyclerView list = listIn(tab, AgendaFragment.class, 0, 7);
        assertEquals("dQw4w9WgXcQ", cued(tab, R.id.youtube_player_fragment1));
        Jobs.waitFor(() -> list.getChildCount() == 7);
        // Every event row except the first prefixes its start time and a colon to the title; the
        // first carries only its title.
        assertEquals(Arrays.asList("01/01/2027", "Skate en la Costanera", "12/02/2027", "21:00: Recital en el Anfiteatro",
                "05/03/2027", "10:00: Taller de murales", "17:00: Feria del libro joven"), texts(list, new ArrayList<>()));

        // Clicking a header must open nothing, so the following follow still finds the event's
        // detail.
        list.getChildAt(0).findViewById(R.id.seccion).performClick();
        list.getChildAt(1).findViewById(R.id.titulo).performClick();
        AgendaDetalle skate = Jobs.follow(AgendaDetalle.class);
        // An event with weekday hours shows a timetable in the start view, one line per day that
        // has hours, and hides the end view.
        assertEquals("Horario:\n\nMAR:  18:00 a 20:00 hs.\nJUE:  18:00 a 20:00 hs.\nSAB:  10:00 a 13:00 hs.\n", text(skate, R.id.desde));
        assertEquals("hidden", text(skate, R.id.hasta));
        assertEquals("Tipo de entrada: LIBRE", text(skate, R.id.tipoEntrada));
        assertEquals("20 puntos", text(skate, R.id.puntos));

        list.getChildAt(6).findViewById(R.id.titulo).performClick();
        AgendaDetalle feria = Jobs.follow(AgendaDetalle.class);
        assertEquals("Desde: 05/03/2027 17:00", text(feria, R.id.desde));
        assertEquals("Hasta: 09/03/2027 21:00", text(feria, R.id.hasta));
        // Without information text, both the text and its heading are hidden.
        assertEquals("hidden", text(feria, R.id.informacion));
        assertEquals("hidden", text(feria, R.id.descripcionTitulo));
        assertEquals("Biblioteca Joven Norte", text(feria, R.id.entidad));

        // Switching back rebuilds the events tab, which cues its own video again.
        navigation.setSelectedItemId(R.id.action_item1);
        listIn(tab, AgendaFragment2.class, 0, 4);
        assertEquals("ScMzIvxBSi4", cued(tab, R.id.youtube_player_fragment));
    }

    /** Server down: the error view; its retry shows loading, then the rows. */
    @Test
    public void serverDownShowsErrorAndRetryLoads() {
        MainActivity home = Jobs.home("1_30111222");
        // Stopping the server once home is shown leaves the agenda's request with nothing to
        // reach.
        StubServer.get().stop();
        home.findViewById(R.id.btn_agenda).performClick();
        AgendaTab tab = Jobs.follow(AgendaTab.class);
        // State 3 with one item is the single error row.
        RecyclerView list = listIn(tab, AgendaFragment2.class, 3, 1);
        Jobs.waitFor(() -> list.findViewById(R.id.buttonError) != null && list.findViewById(R.id.buttonError).isShown());
        // The server is back before the retry click, so the retried load can succeed.
        StubServer.start();
        list.findViewById(R.id.buttonError).performClick();
        // The click moves the adapter to state 1 at once, before any response arrives.
        assertEquals(1, ((StatesRecyclerViewAdapter) list.getAdapter()).getState());
        listIn(tab, AgendaFragment2.class, 0, 4);
    }

    /** No active events and no video link: the video area hides, both lists show the empty view. */
    @Test
    public void noEventsShowEmptyViewsAndHideVideo() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
        JSONArray events = data.getJSONArray("eventos");
        // With every event marked inactive and no videos, both lists and the video area have
        // nothing to show.
        for (int i = 0; i < events.length(); i++) events.getJSONObject(i).put("activo", false);
        data.put("videos", new JSONArray());
        File file = File.createTempFile("agenda", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // Set before openAgenda, whose Jobs.server reset loads the server from this file;
        // restoreData clears the property afterwards.
        System.setProperty("stubserver.data", file.getPath());
        AgendaTab tab = openAgenda();
        // State 2 with one item is the empty-view row.
        RecyclerView list = listIn(tab, AgendaFragment2.class, 2, 1);
        Jobs.waitFor(() -> list.getChildCount() == 1 && !tab.findViewById(R.id.ll_video).isShown());
        ((BottomNavigationView) tab.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_item2);
        listIn(tab, AgendaFragment.class, 2, 1);
    }

    /** Each tab left while its video request hangs closes its dialog, and its late reply does nothing. */
    @Test
    public void tabsLeftWhileVideoLoadsCloseTheirDialogs() throws Exception {
        MainActivity home = Jobs.home("1_30111222");
        StubServer.get().stop();
        AgendaTab tab;
        long shown;
        // With the stub server stopped, a socket bound to the proxy port holds the connections
        // without ever answering, so each video request hangs.
        try (ServerSocket hang = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getByName("127.0.0.1"))) {
            home.findViewById(R.id.btn_agenda).performClick();
            tab = Jobs.follow(AgendaTab.class);
            // Moving to the calendar tab and back leaves each tab while its request is still
            // pending.
            for (int item : new int[]{R.id.action_item2, R.id.action_item1}) {
                ((BottomNavigationView) tab.findViewById(R.id.navigation)).setSelectedItemId(item);
                shadowOf(getMainLooper()).idle();
            }
            // Counted while the requests still hang: exactly one dialog should remain showing, the
            // one of the tab now open.
            shown = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
        }
        // Closing the socket ends the hanging requests. With the server back, the events tab must
        // still reach state 0 with four rows, so the late replies changed nothing.
        StubServer.start();
        assertEquals(1, shown);
        listIn(tab, AgendaFragment2.class, 0, 4);
    }

    /** An event whose start is not in the expected date pattern still opens its detail. */
    @Test
    public void unexpectedDateOpensDetail() throws Exception {
        MainActivity home = Jobs.home("1_30111222");
        // Rewrites the matching start date into a dash-separated, year-first form after home is
        // shown, so only the agenda load sees the change.
        Jobs.changeData("\"fechaDesde\": \"02/12/2027\"", "\"fechaDesde\": \"2027-02-12\"");
        home.findViewById(R.id.btn_agenda).performClick();
        RecyclerView list = listIn(Jobs.follow(AgendaTab.class), AgendaFragment2.class, 0, 4);
        Jobs.waitFor(() -> list.getChildCount() == 4);
        list.getChildAt(0).performClick();
        // Reaching the detail with its entity text shows that the unexpected date did not stop the
        // detail from opening.
        assertEquals("Centro Cultural La Estación", text(Jobs.follow(AgendaDetalle.class), R.id.entidad));
    }
}
