/*
 * Tests the benefits feature under Robolectric against StubServer: the menu with category icons,
 * labels, a cued video and a search box; the tabbed list and map of benefits; and redemption with
 * its confirmation and result dialogs. Helpers open screens along the home, menu and tab path and
 * wait until no progress dialog is showing, so each step sees loaded data. Rows are bound straight
 * through the RecyclerView adapter, and the map is read through the GoogleMap's markers and
 * projection. Both redeem and press go through confirm, which checks the confirmation text,
 * accepts it and returns the result message.
 */
package alnolor.emr.com.alnolor.beneficios;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.youtube.player.StandInYouTubePlayer;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.rockerhieu.rvadapter.states.StatesRecyclerViewAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import alnolor.emr.com.alnolor.Jobs;
import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.app.MainActivity;
import alnolor.emr.com.alnolor.app.Splash;
import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeneficiosTest {
    /**
     * Result text for a successful redemption; the map test expects it on the first press and
     * REPEATED on the second.
     */
    private static final String OK = "Solicitud enviada correctamente. En unos minutos le llegará a su casilla de email el voucher para poder canjear el beneficio";
    private static final String REPEATED = "Ya se ingresó esta solicitud de canje";

    // The job: home → Beneficios → a category → a row's Canjear → confirm → the stand-in deducts the points.
    @Test
    public void redeemsBenefitFromCategoryList() {
        BeneficiosTab tab = open(menu("1_30111222"), R.id.ic_musica);
        // The action bar shows the category's long title, not the short icon label.
        assertEquals("Música y recitales", tab.getSupportActionBar().getTitle().toString());
        View row = row(tab, 0);
        assertEquals(Arrays.asList("Descuento en recital de verano", "Centro Cultural La Estación", "120 puntos", "31/12/2028", "Av. del Valle 1200"),
                texts(row, R.id.titulo, R.id.entidad, R.id.puntos, R.id.fecha, R.id.direccion));
        // A row without display text hides that field, unlike the cinema row in the next test.
        assertEquals(View.GONE, row.findViewById(R.id.textoMostrar).getVisibility());
        assertEquals(OK, redeem(row));
        // Relaunching Splash reloads the user, so the home screen shows the balance after the
        // 120-point redemption.
        Jobs.launch(Splash.class, new Intent(RuntimeEnvironment.getApplication(), Splash.class));
        assertEquals("Puntos: 230", text(Jobs.follow(MainActivity.class).findViewById(android.R.id.content), R.id.puntosUsuario));
    }

    // Labels by code, the cued video, suggestions in any case, a picked name, back clearing it, each icon's title and category.
    @Test
    public void menuLabelsVideoSearchAndCategories() {
        BeneficiosMenu menu = menu("1_30111222");
        int[] labels = {R.id.tx_musica, R.id.tx_bicis, R.id.tx_aire, R.id.tx_artes, R.id.tx_cine, R.id.tx_libreria, R.id.tx_insumos, R.id.tx_eventos, R.id.tx_cursos};
        assertEquals(Arrays.asList("Música", "Bicis", "Aire libre", "Artes", "Cine", "Librería", "Insumos", "Eventos", "Cursos"),
                texts(menu.findViewById(android.R.id.content), labels));
        assertEquals("aqz-KE-bpKQ", cuedVideo(menu));
        AutoCompleteTextView box = menu.findViewById(R.id.search_src_text);
        // Matching ignores case: "DE" matches the lower-case "de" in "Alquiler de bici por un día"
        // but not "Entrada 2x1 al cine", which has no such letters.
        box.setText("DE");
        assertEquals(Arrays.asList("Descuento en recital de verano", "Alquiler de bici por un día", "Libro de regalo", "Curso de fotografía", "Clase de remo en el río"),
                suggestions(menu));
        box.setText("fOTo");
        assertEquals(Arrays.asList("Curso de fotografía"), suggestions(menu));
        // Picks the first suggestion by position alone; the listener receives null views.
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        BeneficiosTab tab = Jobs.follow(BeneficiosTab.class);
        settle();
        assertEquals("Beneficios", tab.getSupportActionBar().getTitle().toString());
        TabHost host = tab.findViewById(android.R.id.tabhost);
        assertEquals("Listado", shadowOf(shadowOf(host).getSpecByTag("listado")).getIndicatorLabel());
        assertEquals("Mapa", shadowOf(shadowOf(host).getSpecByTag("mapa")).getIndicatorLabel());
        assertEquals(Arrays.asList("Curso de fotografía"), titles(tab));
        tab.onBackPressed();
        // Each entry holds a category title followed by its benefit titles; entries with a title
        // only have no benefits.
        String[][] categories = {{"Música y recitales", "Descuento en recital de verano"}, {"Bicicletas y movilidad", "Alquiler de bici por un día"},
                {"Deportes y aire libre", "Clase de remo en el río"}, {"Artes y talleres"}, {"Cine y teatro", "Entrada 2x1 al cine"},
                {"Librerías y editoriales", "Libro de regalo"}, {"Insumos y materiales"}, {"Eventos especiales"}, {"Cursos y capacitaciones", "Curso de fotografía"}};
        int[] icons = {R.id.ic_musica, R.id.ic_bicis, R.id.ic_aire, R.id.ic_artes, R.id.ic_cine, R.id.ic_libreria, R.id.ic_insumos, R.id.ic_eventos, R.id.ic_cursos};
        for (int i = 0; i < icons.length; i++) {
            tab = open(menu, icons[i]);
            assertEquals(categories[i][0], tab.getSupportActionBar().getTitle().toString());
            assertEquals(Arrays.asList(categories[i]).subList(1, categories[i].length), titles(tab));
            // Adapter state 2 is expected exactly for categories without benefits, and state 0 for
            // those with some.
            assertEquals(categories[i].length == 1 ? 2 : 0, adapter(tab).getState());
        }
        tab = open(menu, R.id.tx_todos);
        assertEquals("Todos los beneficios", tab.getSupportActionBar().getTitle().toString());
        // The all-benefits tab lists six titles, matching the six markers in the map test.
        assertEquals(6, titles(tab).size());
    }

    // Row with display text and image, HTML details; failure shows the error view, retry and refresh reload (Robolectric never ends the pull-down animation that calls the listener).
    @Test
    public void listRowDetailsErrorRetryAndRefresh() throws Exception {
        BeneficiosMenu menu = menu("1_30111222");
        StubServer.get().stop();
        BeneficiosTab tab = open(menu, R.id.ic_cine);
        // With the server stopped, the list opens in adapter state 3 and shows the error view,
        // whose retry button is clicked once the server is back.
        assertEquals(3, adapter(tab).getState());
        StubServer.start();
        tab.findViewById(R.id.buttonError).performClick();
        settle();
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        // The row exists before its image arrives; the image's progress bar going away marks the
        // Glide load as done.
        Jobs.waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.progressBarImagen).getVisibility() == View.GONE);
        View row = list.getChildAt(0);
        assertEquals(Arrays.asList("Entrada 2x1 al cine", "Espacio Joven Costanera", "50 puntos", "31/12/2028", "Av. Costanera 300", "Lunes a jueves"),
                texts(row, R.id.titulo, R.id.entidad, R.id.puntos, R.id.fecha, R.id.direccion, R.id.textoMostrar));
        assertEquals(View.VISIBLE, row.findViewById(R.id.textoMostrar).getVisibility());
        assertTrue(((ImageView) row.findViewById(R.id.imagen)).getDrawable() instanceof GlideDrawable);
        // Clicking this view opens the details alert, whose message is asserted as plain text with
        // a newline.
        row.findViewById(R.id.textView12).performClick();
        assertEquals("Válido de lunes a jueves.\nPresentar el voucher en boletería.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        StubServer.get().stop();
        // SwipeRefreshLayout keeps its listener in the private field mListener, which is read by
        // reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab.findViewById(R.id.swipeLayout))).onRefresh();
        // Half a second after a failed refresh the old row is still listed; the adapter switches
        // to state 3 only after the progress dialog closes.
        Thread.sleep(500);
        assertEquals(1, list.getAdapter().getItemCount());
        settle();
        assertEquals(3, adapter(tab).getState());
    }

    // The stand-in's refusals each show their message: points, repeated, exhausted, phone date (its tolerance set below zero), pending user.
    @Test
    public void redemptionRefusals() throws Exception {
        BeneficiosTab all = open(menu("1_30111222"), R.id.tx_todos);
        // Rows are taken from the all-benefits tab by position, so each refusal depends on the
        // order in which the server returns benefits.
        assertEquals("No tiene puntos suficientes para realizar el canje", redeem(row(all, 4)));
        assertEquals(REPEATED, redeem(row(all, 0)));
        assertEquals("El beneficio se encuentra agotado", redeem(row(all, 3)));
        // The data is edited as raw text, so the replaced string must match the served JSON
        // exactly, spacing included.
        Jobs.changeData("\"toleranciaFechaMinutos\": 60", "\"toleranciaFechaMinutos\": -1");
        assertEquals("Verifique la fecha de su teléfono", redeem(row(all, 1)));
        // This registration belongs to another user, whose redemption is refused as still pending.
        all = open(menu("1_32333444"), R.id.tx_todos);
        assertEquals("La activacion del usuario se encuentra aún pendiente, podrá canjear los beneficios una vez que reciba el mail de confirmación de la cuenta",
                redeem(row(all, 1)));
    }

    // Markers at the benefits' places, the info window, and a held-then-released press on its button redeeming.
    @Test
    public void mapMarkersInfoWindowAndPressRedeem() {
        BeneficiosTab tab = open(menu("1_30111222"), R.id.tx_todos);
        ((TabHost) tab.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        settle();
        GoogleMap map = ((BenefitsMapFragment) tab.getSupportFragmentManager().findFragmentByTag("mapa")).map;
        List<String> markers = new ArrayList<>();
        // Each marker is summarised as title|snippet|latitude,longitude. Titles join an index and
        // the points text with an underscore, and doubles print in their shortest form, such as
        // -60.652.
        for (Marker m : map.getStandInMarkers()) markers.add(m.getTitle() + "|" + m.getSnippet() + "|" + m.getPosition().latitude + "," + m.getPosition().longitude);
        assertEquals(Arrays.asList("1_Puntos: 50|Entrada 2x1 al cine|-32.9468,-60.6393", "2_Puntos: 120|Descuento en recital de verano|-32.9525,-60.6295",
                "3_Puntos: 80|Alquiler de bici por un día|-32.9381,-60.652", "4_Puntos: 30|Libro de regalo|-32.9443,-60.6489",
                "5_Puntos: 5000|Curso de fotografía|-32.951,-60.633", "6_Puntos: 60|Clase de remo en el río|-32.9302,-60.6401"), markers);
        // Index 2 is the bike benefit's marker; its info window shows the points and the title.
        Marker bike = map.getStandInMarkers().get(2);
        bike.showInfoWindow();
        View window = bike.getStandInInfoWindow();
        assertEquals(Arrays.asList("Puntos: 80", "Alquiler de bici por un día"), texts(window, R.id.nametv, R.id.addresstv));
        assertEquals(OK, press(tab, map, bike));
        assertEquals(REPEATED, press(tab, map, bike));
    }

    // Redeeming with the server unreachable says so and closes the progress dialog.
    @Test
    public void redeemWithoutNetworkSaysSo() {
        BeneficiosTab all = open(menu("1_30111222"), R.id.tx_todos);
        StubServer.get().stop();
        assertEquals("No se pudo contactar con el servidor. Verifique su conexión a internet", redeem(row(all, 1)));
    }

    // Leaving the menu while its video loads, then coming back: no dialog stays and the video is cued.
    @Test
    public void videoLoadsAgainAfterPause() throws Exception {
        Jobs.home("1_30111222").findViewById(R.id.btn_beneficios).performClick();
        Intent[] next = new Intent[1];
        Jobs.waitFor(() -> (next[0] = Jobs.nextStarted()) != null);
        StubServer.get().stop();
        BeneficiosMenu menu;
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // A local socket on the https.proxyPort system property, with backlog 50, queues
        // connections but never answers, so the menu's loading hangs while it is launched and
        // paused; leaving the try block closes it.
        try (ServerSocket hang = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getByName("127.0.0.1"))) {
            menu = Jobs.launch(BeneficiosMenu.class, next[0]);
            in.callActivityOnPause(menu);
        }
        StubServer.start();
        // After the server restarts, resuming the menu must load the video again, which cuedVideo
        // then reads.
        in.callActivityOnResume(menu);
        settle();
        assertEquals("aqz-KE-bpKQ", cuedVideo(menu));
    }

    // A picked name with spaces and accents finds its benefit on the map too.
    @Test
    public void mapShowsPickedName() throws Exception {
        AutoCompleteTextView box = menu("1_30111222").findViewById(R.id.search_src_text);
        // The data is edited before searching; the picked name must still yield exactly one marker
        // on the map.
        Jobs.changeData("Libro de regalo", "Curso de dibujo");
        box.setText("fOTo");
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        BeneficiosTab tab = Jobs.follow(BeneficiosTab.class);
        settle();
        ((TabHost) tab.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        settle();
        assertEquals(1, ((BenefitsMapFragment) tab.getSupportFragmentManager().findFragmentByTag("mapa")).map.getStandInMarkers().size());
    }

    private static String press(BeneficiosTab tab, GoogleMap map, Marker marker) {
        View window = marker.getStandInInfoWindow(), button = window.findViewById(R.id.clinicType);
        Point p = map.getProjection().toScreenLocation(marker.getPosition());
        // The info window is centred above the marker, so the button centre is the marker x minus
        // half the window width plus the button's offset. For a marker at x 500, a 200-wide window
        // and a button at left 20 with width 60, x = 500 - 100 + 20 + 30 = 450.
        float x = p.x - window.getWidth() / 2f + button.getLeft() + button.getWidth() / 2f;
        // Vertically, the window's bottom sits 59 dp above the marker point, converted by dpToPx;
        // the button's top offset plus half its height is then added.
        float y = p.y - window.getHeight() - BenefitsMapFragment.dpToPx(tab, 59) + button.getTop() + button.getHeight() / 2f;
        View wrapper = tab.findViewById(R.id.map_relative_layout);
        long t = SystemClock.uptimeMillis();
        // Both events go to the map wrapper layout, 300 ms apart in event time, giving a held
        // press and then a release at the same point.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the looper 150 ms lets work posted by the touch run before the confirmation
        // dialog is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        return confirm();
    }

    private static BeneficiosMenu menu(String registro) {
        Jobs.home(registro).findViewById(R.id.btn_beneficios).performClick();
        BeneficiosMenu menu = Jobs.follow(BeneficiosMenu.class);
        settle();
        return menu;
    }

    private static BeneficiosTab open(BeneficiosMenu menu, int id) {
        menu.findViewById(id).performClick();
        BeneficiosTab tab = Jobs.follow(BeneficiosTab.class);
        settle();
        return tab;
    }

    private static void settle() {
        // Polls until no ProgressDialog among the shown dialogs is still showing; it returns at
        // once when none was opened.
        Jobs.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    private static StatesRecyclerViewAdapter adapter(BeneficiosTab tab) {
        return (StatesRecyclerViewAdapter) ((RecyclerView) tab.findViewById(R.id.recyclerView)).getAdapter();
    }

    private static View row(BeneficiosTab tab, int position) {
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        // Creates and binds a fresh view holder for the position, so any row can be read whether
        // or not the RecyclerView has laid it out.
        RecyclerView.ViewHolder holder = list.getAdapter().onCreateViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private static List<String> titles(BeneficiosTab tab) {
        List<String> titles = new ArrayList<>();
        // The state is checked before each row, so an error or empty list yields no titles.
        for (int i = 0; adapter(tab).getState() == 0 && i < adapter(tab).getItemCount(); i++) titles.add(text(row(tab, i), R.id.titulo));
        return titles;
    }

    private static String redeem(View row) {
        row.findViewById(R.id.btnBeneficio).performClick();
        return confirm();
    }

    private static String confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Está seguro que desea canjear los puntos por éste beneficio?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The result is read from the alert that is latest after settling, which has replaced the
        // confirmation.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String cuedVideo(BeneficiosMenu menu) {
        YouTubePlayer[] player = new YouTubePlayer[1];
        ((YouTubePlayerFragment) menu.getFragmentManager().findFragmentById(R.id.youtube_player_fragment)).initialize("key", new YouTubePlayer.OnInitializedListener() {
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer p, boolean restored) {
                player[0] = p;
            }

            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
            }
        });
        Jobs.waitFor(() -> player[0] != null);
        return ((StandInYouTubePlayer) player[0]).getCuedVideoId();
    }

    private static List<String> suggestions(BeneficiosMenu menu) {
        Cursor cursor = ((SearchView) menu.findViewById(R.id.action_search)).getSuggestionsAdapter().getCursor();
        List<String> names = new ArrayList<>();
        // Walks the suggestion cursor from the first row to past the last, reading the titulo
        // column.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) names.add(cursor.getString(cursor.getColumnIndex("titulo")));
        return names;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View root, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(text(root, id));
        return texts;
    }
}
