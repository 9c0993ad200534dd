/*
 * Shows the benefits menu: nine category icons plus an all-benefits label, a YouTube video and a
 * search box with suggestions. onCreate starts two AsyncTasks. One downloads benefit names into
 * benefitNames for the suggestions. The other downloads videoLink and then initializes the player
 * fragment, which calls back into onInitializationSuccess or onInitializationFailure. Category
 * labels come from the static MainActivity.categoriasJson, matched by category code 1 to 9, and
 * every click hands off to BeneficiosTab through static fields. onPause cancels an unfinished
 * video load and onResume starts a new one.
 */
package alnolor.emr.com.alnolor.beneficios;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerFragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.app.MainActivity;
import alnolor.emr.com.alnolor.app.Splash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity con el menú de categorías de beneficios, el video y la búsqueda.
 */
public class BeneficiosMenu extends android.support.v7.app.AppCompatActivity implements com.google.android.youtube.player.YouTubePlayer.OnInitializedListener {

    /**
     * Static hand-off to BeneficiosTab, which shows it as its action bar title; each click sets it
     * when opening the tab screen.
     */
    public static String sectionTitle;
    private SimpleCursorAdapter suggestionsAdapter;
    private String developerKey = "YOUR_YOUTUBE_DEVELOPER_KEY";
    /**
     * Held so onPause and onResume can cancel and recreate the video load.
     */
    private VideoLoadTask videoTask = null;
    private com.google.android.youtube.player.YouTubePlayer player;
    private YouTubePlayerFragment playerFragment;
    /**
     * Short and long names for category codes 1 to 9, filled from MainActivity.categoriasJson in
     * onCreate.
     */
    String shortCategory1, shortCategory2, shortCategory3, shortCategory4, shortCategory5, shortCategory6, shortCategory7, shortCategory8,shortCategory9;
    String longCategory1, longCategory2, longCategory3, longCategory4, longCategory5, longCategory6, longCategory7, longCategory8,longCategory9;
    TextView bikesLabel, airLabel, artsLabel, cinemaLabel, libraryLabel, suppliesLabel, eventsLabel, musicLabel, coursesLabel, allLabel;
    LinearLayout videoLayout;
    ImageView musicIcon, bikesIcon, airIcon, artsIcon, cinemaIcon, libraryIcon, suppliesIcon, eventsIcon, coursesIcon;
    /**
     * Written by VideoLoadTask on its worker thread and read when the player finishes
     * initializing.
     */
    public String videoLink = "";
    SearchView searchView = null;
    /**
     * Last suggestion picked in the search box, kept static so other screens can read it; onCreate
     * resets it and BeneficiosTab clears it when the user leaves.
     */
    public static String selectedSuggestion;
    /**
     * Names offered as search suggestions; BenefitsLoadTask replaces the whole array and
     * onQueryTextChange reads it, both on the UI thread.
     */
    private String[] benefitNames = {""};

    /**
     * Downloads the benefits list (the request sends data=999) and turns each element's nombre
     * into benefitNames; the progress dialog is built when the task object is constructed on the
     * UI thread in onCreate.
     */
    private class BenefitsLoadTask extends AsyncTask {

        // Crear un dialogo para mostrar un avance del progreso.
//        Para nuestro ejemplo, el diálogo solo dirá "Cargando" con tres puntos suspensivos.
        ProgressDialog progressDialog = new ProgressDialog(BeneficiosMenu.this);
        URL url = null;

        @Override
        protected Object doInBackground(Object[] params) {
            // The params are passed along, but fetchBenefitNames builds a fixed URL, so the empty
            // array given in onCreate is enough.
            return fetchBenefitNames((String[]) params);
        }

        protected String fetchBenefitNames(String... params) {
            // The body is joined line by line without separators; if opening or reading fails,
            // whatever was read before the exception is returned, possibly an empty string.
            StringBuilder sb = new StringBuilder();
            try {
                url = new URL("https://203.0.113.10/alnolor/AlnoLor.asmx/obtenerBeneficiosPorCategoria?data=999");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                // Only reached when the whole body was read without an exception.
                urlConnection.disconnect();
            } catch (Exception ex) {
            }
            return sb.toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("\tCargando...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread, so the dialog can be dismissed and benefitNames replaced
            // without racing onQueryTextChange, which runs there too.
            parseBenefitNames((String) o);
        }

        // Obtener los nombres de los beneficios para las sugerencias de búsqueda

        protected void parseBenefitNames(String response) {
            ArrayList<String> list = new ArrayList<>(); //array list donde se colocarn los datos que se retornen del JSON

// Cerrar el dialogo
            progressDialog.dismiss();
            // A response equal to no rows stops here, after the dialog is closed, and benefitNames
            // keeps its current value.
            if (response.equals("no rows")) return;
            try {
// convertir string response a json array object
                JSONArray categories = new JSONArray(response);

// Recorrer array JSON
                for (int i = 0; i < categories.length(); i++) {
// obtener los objetos de este array
                    JSONObject category = categories.getJSONObject(i);

                    // getString throws JSONException when an element has no nombre, which aborts
                    // the whole parse.
                    String name = category.getString("nombre");

// Agregar a la lista
                    list.add(name);
                }

                // Assigned only after every element parsed, so a malformed response leaves the
                // previous names in place; e.g. [{"nombre":"Cine"},{"nombre":"Teatro"}] gives
                // {"Cine","Teatro"}.
                benefitNames = list.toArray(new String[list.size()]);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Fetches the video link in the background and then starts the YouTube player; onPause and
     * onResume cancel and recreate it through videoTask.
     */
    public class VideoLoadTask extends AsyncTask {

        // Crear un dialogo para mostrar un avance del progreso.
        ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchVideoLink((String[]) params);
        }

        /**
         * Always returns 0; the value only travels to showVideo.
         */
        protected Integer fetchVideoLink(String... params) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL("https://203.0.113.10/alnolor/AlnoLor.asmx/obtenerBeneficiosVideo?data=1");
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;
                // Each line is parsed as its own JSON array, and a line that is not valid JSON is
                // skipped instead of ending the read.
                while ((line = reader.readLine()) != null) {
                    try {
                        JSONArray categories = new JSONArray(line);
                        for (int i = 0; i < categories.length(); i++) {
                            JSONObject category = categories.getJSONObject(i);
                            String description = category.getString("descripcion");
                            // With several elements, the link of the last one wins. The player
                            // reads this field only after onPostExecute has started
                            // initialization, so it sees the value written here.
                            videoLink = category.getString("link");
                        }
                    } catch (JSONException jsonException) {
                    }
                }
            } catch (Exception exception) {
            } finally {
                urlConnection.disconnect();
            }
            return 0;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancel(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created here rather than at construction; onPreExecute runs inside execute(), so
            // every started task has a dialog that onPause can dismiss.
            progressDialog = new ProgressDialog(BeneficiosMenu.this);
            progressDialog.setMessage("Espere por favor...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object i) {
            showVideo((Integer) i);
        }

        protected void showVideo(Integer i) {
            super.onPostExecute(i);
            progressDialog.dismiss();
            // initialize registers this activity as listener, so the result arrives in
            // onInitializationSuccess or onInitializationFailure, and the player is only prepared
            // once videoLink has been fetched.
            playerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_player_fragment);
            playerFragment.initialize(developerKey, BeneficiosMenu.this);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the font configured in onCreate to
        // inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beneficios_menu);
        selectedSuggestion = "";

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Beneficios</font>"));

        // Configurar el adaptador del SearchView
        String[] aAdpterFrom = {"titulo"};
        int[] aAdapterTo = {android.R.id.text1};
        // Starts with no cursor; onQueryTextChange supplies a new one on each change, and its
        // titulo column is shown in text1 of each dropdown row.
        suggestionsAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_dropdown_item, null, aAdpterFrom, aAdapterTo, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // Starts the suggestions download; until it finishes, suggestions are filtered from the
        // initial benefitNames.
        new BenefitsLoadTask().execute(new String[0]);

        // The default font path is read from the static Splash.fontFileName.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(Splash.fontFileName)
                .setFontAttrId(R.attr.fontPath)
                .build());

        // Iterar el json categoriasJson para obtener los labels para las categorías.
        try {
            // Each element supplies codigoCategoria, nombreCorto and nombreLargo. Codes outside 1
            // to 9 are ignored, and if parsing fails part way, the categories not yet reached keep
            // null names.
            JSONArray json = new JSONArray(MainActivity.categoriasJson);
            for (int i = 0; i < json.length(); i++) {
                JSONObject menu = json.getJSONObject(i);
                int code = menu.getInt("codigoCategoria");
                String shortName = menu.getString("nombreCorto");
                String longName = menu.getString("nombreLargo");
                switch (code) {
                    case 1:
                        shortCategory1 = shortName;
                        longCategory1 = longName;
                        break;
                    case 2:
                        shortCategory2 = shortName;
                        longCategory2 = longName;
                        break;
                    case 3:
                        shortCategory3 = shortName;
                        longCategory3 = longName;
                        break;
                    case 4:
                        shortCategory4 = shortName;
                        longCategory4 = longName;
                        break;
                    case 5:
                        shortCategory5 = shortName;
                        longCategory5 = longName;
                        break;
                    case 6:
                        shortCategory6 = shortName;
                        longCategory6 = longName;
                        break;
                    case 7:
                        shortCategory7 = shortName;
                        longCategory7 = longName;
                        break;
                    case 8:
                        shortCategory8 = shortName;
                        longCategory8 = longName;
                        break;
                    case 9:
                        shortCategory9 = shortName;
                        longCategory9 = longName;
                        break;
                }
            }
        } catch (Exception ex) {
        }

        // Inicializar variables.
        videoLayout = (LinearLayout) findViewById(R.id.ll_video);
        musicIcon = (ImageView) findViewById(R.id.ic_musica);
        bikesIcon = (ImageView) findViewById(R.id.ic_bicis);
        airIcon = (ImageView) findViewById(R.id.ic_aire);
        artsIcon = (ImageView) findViewById(R.id.ic_artes);
        cinemaIcon = (ImageView) findViewById(R.id.ic_cine);
        libraryIcon = (ImageView) findViewById(R.id.ic_libreria);
        suppliesIcon = (ImageView) findViewById(R.id.ic_insumos);
        eventsIcon = (ImageView) findViewById(R.id.ic_eventos);
        coursesIcon = (ImageView) findViewById(R.id.ic_cursos);
        allLabel = (TextView) findViewById(R.id.tx_todos);
        musicLabel = (TextView) findViewById(R.id.tx_musica);
        bikesLabel = (TextView) findViewById(R.id.tx_bicis);
        airLabel = (TextView) findViewById(R.id.tx_aire);
        artsLabel = (TextView) findViewById(R.id.tx_artes);
        cinemaLabel = (TextView) findViewById(R.id.tx_cine);
        libraryLabel = (TextView) findViewById(R.id.tx_libreria);
        suppliesLabel = (TextView) findViewById(R.id.tx_insumos);
        eventsLabel = (TextView) findViewById(R.id.tx_eventos);
        coursesLabel = (TextView) findViewById(R.id.tx_cursos);

        // Short names label the icons, while the long names become the tab title on click; code 1
        // belongs to the music icon, 2 to bikes, and so on up to 9 for courses.
        musicLabel.setText(shortCategory1);
        bikesLabel.setText(shortCategory2);
        airLabel.setText(shortCategory3);
        artsLabel.setText(shortCategory4);
        cinemaLabel.setText(shortCategory5);
        libraryLabel.setText(shortCategory6);
        suppliesLabel.setText(shortCategory7);
        eventsLabel.setText(shortCategory8);
        coursesLabel.setText(shortCategory9);

        // Each click stores its title in sectionTitle, which BeneficiosTab reads in onCreate, and
        // its category in the static BeneficiosFragment.categoryId; the all-benefits label uses a
        // fixed title and 999.
        allLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sectionTitle = "Todos los beneficios";
                Intent intent = new Intent(BeneficiosMenu.this, BeneficiosTab.class);
                startActivity(intent);
                BeneficiosFragment.categoryId = 999;
            }
        });

        // Same pattern with code 1 and longCategory1; the listeners below repeat it for codes 2 to
        // 9.
        musicIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sectionTitle = longCategory1;
                Intent intent = new Intent(BeneficiosMenu.this, BeneficiosTab.class);
                startActivity(intent);
                BeneficiosFragment.categoryId = 1;
            }
        });
        bikesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sectionTitle = longCategory2;
                Intent intent = new Intent(BeneficiosMenu.this, BeneficiosTab.class);
                startActivity(intent);
                BeneficiosFragment.categoryId = 2;
            }
        });
        airIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sectionTitle = longCategory3;
                Intent intent = new Intent(BeneficiosMenu.this, BeneficiosTab.class);
                startActivity(intent);
                BeneficiosFragment.categoryId = 3;
            }
        });
        artsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sectionTitle = longCategory4;
                Intent intent = new Intent(BeneficiosMenu.this, BeneficiosTab.class);
                startActivity(intent);
                BeneficiosFragment.categoryId = 4;
            }
        });
        cinemaIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sectionTitle = longCategory5;
                Intent intent = new Intent(BeneficiosMenu.this, BeneficiosTab.class);
                startActivity(intent);
                BeneficiosFragment.categoryId = 5;
            }
        });
        libraryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sectionTitle = longCategory6;
                Intent intent = new Intent(BeneficiosMenu.this, BeneficiosTab.class);
                startActivity(intent);
                BeneficiosFragment.categoryId = 6;
            }
        });
        suppliesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sectionTitle = longCategory7;
                Intent intent = new Intent(BeneficiosMenu.this, BeneficiosTab.class);
                startActivity(intent);
                BeneficiosFragment.categoryId = 7;
            }
        });
        eventsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sectionTitle = longCategory8;
                Intent intent = new Intent(BeneficiosMenu.this, BeneficiosTab.class);
                startActivity(intent);
                BeneficiosFragment.categoryId = 8;
            }
        });
        coursesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sectionTitle = longCategory9;
                Intent intent = new Intent(BeneficiosMenu.this, BeneficiosTab.class);
                startActivity(intent);
                BeneficiosFragment.categoryId = 9;
            }
        });

        // The reference is kept so onPause can cancel the task if it hasn't finished; onResume
        // then starts it again.
        videoTask = new VideoLoadTask();
        videoTask.execute(new String[]{""});
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_beneficios, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            // Asignar la configuración para la caja de búsqueda.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconified(false);
            searchView.setSuggestionsAdapter(suggestionsAdapter);
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning true tells SearchView the highlight was handled, so its default
                    // handling is skipped.
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    // Este método tiene la posición en la lista de sugerencias
                    Cursor c = searchView.getSuggestionsAdapter().getCursor(); //get cursor for select list
                    // The cursor is the MatrixCursor last set by onQueryTextChange, so position
                    // indexes its filtered rows, not benefitNames.
                    c.moveToPosition(position);
                    // Ya que el método solo tiene la posición colocamos el texto en la caja de búsqueda.
                    searchView.setQuery(c.getString(c.getColumnIndex("titulo")), false);
                    selectedSuggestion = c.getString(c.getColumnIndex("titulo"));
                    searchView.clearFocus();
                    // Moving focus to the all-benefits label takes it from the search box before
                    // the keyboard is hidden.
                    allLabel.requestFocus();
                    try {
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    } catch (Exception ex) {
                    }
                    // A picked suggestion opens the tab screen with a generic title and categoryId
                    // 1.
                    BeneficiosMenu.sectionTitle = "Beneficios";
                    Intent intent = new Intent(BeneficiosMenu.this, BeneficiosTab.class);
                    BeneficiosMenu.this.startActivity(intent);
                    BeneficiosFragment.categoryId = 1;
                    // Returning true stops SearchView from firing its own search intent for the
                    // suggestion.
                    return true;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submission to SearchView's default handling.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // CursorAdapter needs an _id column; here it holds the name's index in
                    // benefitNames. Matching is a case-insensitive substring test: typing ar
                    // against {"Cine","Arte Vivo"} gives one row, (1, Arte Vivo).
                    MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "titulo"});
                    for (int i = 0; i < benefitNames.length; i++) {
                        if (benefitNames[i].toLowerCase().contains(newText.toLowerCase()))
                            matrixCursor.addRow(new Object[]{i, benefitNames[i]});
                    }
                    // changeCursor also closes the previous cursor, so each change replaces the
                    // suggestion list.
                    suggestionsAdapter.changeCursor(matrixCursor);
                    return false;
                }
            });
        }
        // After setup the search box starts collapsed and unfocused, with focus on the
        // all-benefits label.
        searchView.clearFocus();
        allLabel.requestFocus();
        searchView.onActionViewCollapsed();

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A search delivered as a new intent only clears the search box focus.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (searchView != null) {
                searchView.clearFocus();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The search item is consumed here because its action view does the work.
            case R.id.action_search:
                return true;

            // The Up arrow behaves like the back button.
            case android.R.id.home:

                onBackPressed();

                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onInitializationSuccess(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubePlayer player, boolean wasRestored) {
        // Stored so it outlives this callback; onInitializationFailure sets it back to null.
        this.player = player;
        this.player.setFullscreenControlFlags(1);
        this.player.addFullscreenControlFlag(2);

        // A fresh player cues the video without playing it, while a restored one resumes with
        // play().
        if (!wasRestored) {
            // Strips the watch URL prefix to leave the video id, e.g. a watch link ending in
            // v=abc123 becomes abc123; a link in any other form passes through unchanged.
            String videoCode = videoLink.replace("https://www.youtube.com/watch?v=", "");
            if (!videoCode.equals(""))
                player.cueVideo(videoCode);
            // Without a link the video area is hidden and shrunk to 30 by 30 pixels, so it takes
            // little room.
            if (videoCode.equals("")) {
                videoLayout.setVisibility(View.INVISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(30, 30);
                videoLayout.setLayoutParams(params);
            }
        } else {
            this.player.play();
        }
    }

    @Override
    public void onInitializationFailure(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubeInitializationResult result) {
        // The video area keeps its layout; only the player reference is dropped.
        player = null;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Only an unfinished task is cancelled. Its dialog is dismissed here because a cancelled
        // AsyncTask does not run onPostExecute, where the dialog would otherwise close.
        if (videoTask != null && videoTask.getStatus() != AsyncTask.Status.FINISHED) {
            videoTask.cancel(true);
            videoTask.progressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts again the video load that onPause cancelled.
        if (videoTask != null && videoTask.isCancelled()) {
            videoTask = new VideoLoadTask();
            videoTask.execute(new String[]{""});
        }
        // Hides any soft keyboard still open, e.g. after returning from BeneficiosTab.
        try {
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
        }
        // searchView is null until onCreateOptionsMenu has run; the catch absorbs that case as
        // well.
        try {
            searchView.clearFocus();
            allLabel.requestFocus();
        } catch (Exception ex) {
        }
    }
}
