/*
 * Shows an agenda screen: a vertical list of events grouped under date headers, with a video
 * player above it. On view creation the list is wrapped in a states adapter that swaps in loading,
 * empty or error views, and a video task is started. That task blocks the screen with a dialog,
 * fetches a JSON array of video entries, keeps the last entry's link in videoLink, then
 * initializes the YouTube player with this fragment as listener and starts the events task. The
 * events task fills the events list and picks the list state from the loadFailed flag, which both
 * tasks share. The error view's retry button reruns only the events task.
 */
package alnolor.emr.com.alnolor.agenda;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.youtube.player.YouTubePlayerFragment;
import com.rockerhieu.rvadapter.states.StatesRecyclerViewAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import alnolor.emr.com.alnolor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaFragment extends android.support.v4.app.Fragment implements com.google.android.youtube.player.YouTubePlayer.OnInitializedListener {
    private StatesRecyclerViewAdapter stateAdapter;
    private View emptyView, loadingView, errorView;
    private Button retryButton;
    private LoadEventsTask eventsTask = null;
    private LoadVideoTask videoTask = null;
    View rootView;
    public static AgendaFragment newInstance() {
        return new AgendaFragment();
    }

    ProgressBar progressBar;
    RecyclerView recyclerView;
    ArrayList<EventItem> events;
    AgendaAdapter adapter;
    LinearLayout videoLayout;
    LocationManager locationManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A previously created root is detached from its old parent; the field is then replaced by
        // a fresh inflation below.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // InflateException is swallowed, so on failure the method returns whatever rootView held
        // before, which is null on the first call.
        try {
            rootView = inflater.inflate(R.layout.agenda_calendario, container, false);
            events = new ArrayList<EventItem>();

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

            recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setNestedScrollingEnabled(true);

            // These are inflated with the recycler as layout parent but not attached; the states
            // adapter shows them according to later setState calls.
            loadingView = getActivity().getLayoutInflater().inflate(R.layout.view_loading1, recyclerView, false);
            emptyView = getActivity().getLayoutInflater().inflate(R.layout.view_empty, recyclerView, false);
            errorView = getActivity().getLayoutInflater().inflate(R.layout.view_error, recyclerView, false);

            adapter = new AgendaAdapter(getActivity(), events);
            stateAdapter = new StatesRecyclerViewAdapter(adapter, loadingView, emptyView, errorView);
            recyclerView.setAdapter(stateAdapter);

            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

            retryButton = (Button)errorView.findViewById(R.id.buttonError);
            videoLayout = (LinearLayout) rootView.findViewById(R.id.ll_video);

            // Only the video request starts here; the events request is launched from its
            // onPostExecute, so the two run one after the other.
            videoTask = new LoadVideoTask();
            videoTask.execute("");

            // A new task is built on each click because an AsyncTask instance can execute only
            // once.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    eventsTask = new LoadEventsTask();
                    eventsTask.execute("");
                }
            });
        }catch (InflateException e) {

        }
        return rootView;
    }
    // set when a request failed
    boolean loadFailed = false;
    /**
     * Fetches the video entry behind a non-cancelable progress dialog, then hands off to the
     * player and the events load.
     */
    public class LoadVideoTask extends AsyncTask<String, Integer, Integer> {
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Espere por favor...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected Integer doInBackground(String... params) {
            // The events task resets this same flag when it starts, so a video failure never
            // reaches the list state.
            loadFailed = false;
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://203.0.113.10/agenda/Service.asmx/obtenerEventosVideo?data=" + 1);
                conn = (HttpURLConnection) url.openConnection();
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String responseData = null;
                // Each response line is parsed as its own JSON array, and a line that does not
                // parse is skipped without marking failure. Every object overwrites videoLink, so
                // for entries [A, B] only B's link remains.
                while ((responseData = reader.readLine()) != null) {
                    try {
                        JSONArray dataJsonArray = new JSONArray(responseData);
                        String descripcion = "";
                        for (int i = 0; i < dataJsonArray.length(); i++) {
                            JSONObject event = dataJsonArray.getJSONObject(i);
                            descripcion =event.getString("descripcion");
                            videoLink =event.getString("link");
                        }
                    } catch (JSONException ex) {

                    }
                }
            } catch (Exception e) {
                loadFailed = true;
            } finally {
                conn.disconnect();
            }
            // The result is always 0; the outcome travels through loadFailed and videoLink
            // instead.
            return 0;

        }
        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // The player fragment lives in the activity's framework fragment manager, not this
            // support fragment's; initialize reports back to onInitializationSuccess or
            // onInitializationFailure here.
            playerFragment = (YouTubePlayerFragment)
                    getActivity().getFragmentManager().findFragmentById(R.id.youtube_player_fragment1);
            playerFragment.initialize(developerKey, AgendaFragment.this);
            progressDialog.dismiss();

            // The events load begins only after the dialog is dismissed.
            eventsTask = new LoadEventsTask();
            eventsTask.execute("");
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
            videoTask.cancel(true);
        }
    }
    /**
     * Loads the dated event list, inserting a header item whenever the start date changes, then
     * rebuilds the adapter and selects its state.
     */
    public class LoadEventsTask extends AsyncTask<String, Integer, Integer> {
        String idSession;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list shows the loading view while the request runs.
            stateAdapter.setState(StatesRecyclerViewAdapter.STATE_LOADING);
        }
        @Override
        protected Integer doInBackground(String... params) {
            loadFailed = false;
            // Both callers pass an empty string here.
            idSession = params[0];
            // Clearing first makes a retry replace earlier results rather than append to them.
            events.clear();
            adapter = new AgendaAdapter(getActivity(), events);
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://203.0.113.10/agenda/Service.asmx/obtenerEventosPorFecha?data=" + 1);
                conn = (HttpURLConnection) url.openConnection();
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String responseData = null;
                while ((responseData = reader.readLine()) != null) {
                    try {
                        JSONArray dataJsonArray = new JSONArray(responseData);
                            String date = "";
                            for (int i = 0; i < dataJsonArray.length(); i++) {
                                JSONObject event = dataJsonArray.getJSONObject(i);
                                // Headers depend on order: dates X, X, Y give header X, two
                                // events, header Y, one event; an ungrouped X, Y, X gives three
                                // headers.
                                if (!date.equals(event.getString("fechaDesde"))) {
                                    date = event.getString("fechaDesde");
                                    // header row for a new date
                                    events.add(new EventItem(0, "", event.getString("fechaDesde"),"","","",0,"","","","","","","","","","",
                                            "","","","","","","","","","",true));
                                }

                                // parseInt on codigoEntidad or puntos throws
                                // NumberFormatException, which escapes to the outer catch, sets
                                // loadFailed and stops reading further lines. A missing key throws
                                // JSONException instead, handled just below.
                                events.add(new EventItem(
                                        Integer.parseInt(event.getString("codigoEntidad")),
                                        event.getString("titulo"),
                                        event.getString("fechaDesde"),
                                        event.getString("fechaHasta"),
                                        event.getString("horaDesde"),
                                        event.getString("horaHasta"),
                                        Integer.parseInt(event.getString("puntos")),
                                        event.getString("info"),
                                        event.getString("link"),
                                        event.getString("rutaImagen"),
                                        event.getString("lunesInicio"),
                                        event.getString("lunesFin"),
                                        event.getString("martesInicio"),
                                        event.getString("martesFin"),
                                        event.getString("miercolesInicio"),
                                        event.getString("miercolesFin"),
                                        event.getString("juevesInicio"),
                                        event.getString("juevesFin"),
                                        event.getString("viernesInicio"),
                                        event.getString("viernesFin"),
                                        event.getString("sabadoInicio"),
                                        event.getString("sabadoFin"),
                                        event.getString("domingoInicio"),
                                        event.getString("domingoFin"),
                                        event.getString("nombre"),
                                        event.getString("direccion"),
                                        event.getString("tipoEntrada")
                                        ));
                            }
                    } catch (JSONException ex) {
                        // A bad line marks the whole load failed, yet events added before it stay
                        // in the list and later lines are still read.
                        loadFailed = true;
                    }
                }
            } catch (Exception e) {
                loadFailed = true;
            } finally {
                conn.disconnect();
            }
            return 0;
        }
        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // A fresh adapter pair over the filled list replaces the one attached in onCreateView.
            // The state is then chosen: loadFailed gives the error view with its retry button,
            // otherwise zero items gives the empty view and any items give the normal list.
            stateAdapter.setState(StatesRecyclerViewAdapter.STATE_LOADING);
            adapter = new AgendaAdapter(getActivity(), events);
            stateAdapter = new StatesRecyclerViewAdapter(adapter, loadingView, emptyView, errorView);
            recyclerView.setAdapter(stateAdapter);
            stateAdapter.setState(StatesRecyclerViewAdapter.STATE_LOADING);
            if (adapter != null && !loadFailed) {
                if (adapter.getItemCount() > 0) {
                    stateAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
                } else
                    stateAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
            }else
                stateAdapter.setState(StatesRecyclerViewAdapter.STATE_ERROR);

        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
            eventsTask.cancel(true);
        }
    }
    /**
     * Both tasks are cancelled when the fragment is destroyed, and the video task's dialog,
     * created when that task was executed, is dismissed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (eventsTask != null)
            eventsTask.cancel(true);
        if (videoTask != null) {
            videoTask.cancel(true);
            videoTask.progressDialog.dismiss();
        }
    }
    /**
     * Set by the player callbacks below; null after an initialization failure.
     */
    private com.google.android.youtube.player.YouTubePlayer player;
    private YouTubePlayerFragment playerFragment;
    /**
     * Passed to the player's initialize call in the video task.
     */
    private String developerKey = "YOUTUBE_DEVELOPER_KEY";
    /**
     * Written by the video task's background loop and read in onInitializationSuccess to pick the
     * video.
     */
    public String videoLink = "";
    @Override
    public void onInitializationFailure(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubeInitializationResult result) {
        // On failure only the player reference is cleared; the video area keeps its layout.
        player = null;
    }
    @Override
    public void onInitializationSuccess(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubePlayer player, boolean wasRestored) {
        this.player = player;
        this.player.setFullscreenControlFlags(1);
        this.player.setShowFullscreenButton(false);

        // A fresh player cues the video; a restored one resumes playback instead.
        if (!wasRestored) {
            String videoID = videoLink.replace("https://www.youtube.com/watch?v=","");
            if (!videoID.equals(""))
                player.cueVideo(videoID);
            if (videoID.equals("")) {
                videoLayout.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, 100);
                videoLayout.setLayoutParams(params);
            }
        } else {
            this.player.play();
        }
    }
    /**
     * Because the player fragment is registered with the activity's fragment manager, it is
     * removed explicitly when this view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        playerFragment = (YouTubePlayerFragment)
        getActivity().getFragmentManager().findFragmentById(R.id.youtube_player_fragment1);
        if (playerFragment != null)
            getActivity().getFragmentManager().beginTransaction().remove(playerFragment).commit();
    }
}
