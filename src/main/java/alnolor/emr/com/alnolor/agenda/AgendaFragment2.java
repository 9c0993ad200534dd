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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import alnolor.emr.com.alnolor.R;

/**
 * Obtiene desde un servicio web el link de un video para mostrarlo
 * en el reproductor de YouTube, y luego la lista de eventos que se
 * muestra en un RecyclerView.
 * El adapter de estados indica al usuario si la carga está en curso,
 * si no hay eventos o si ocurrió un error.
 * */
public class AgendaFragment2 extends android.support.v4.app.Fragment implements com.google.android.youtube.player.YouTubePlayer.OnInitializedListener {

    EventAdapter adapter;
    private View loadingView;
    private View emptyView;
    private View errorView;
    private StatesRecyclerViewAdapter stateAdapter;

    //NECESARIO PARA MANEJAR EL OBJETO DE TIPO AsyncTask CON REFERENCIA AgendaFragment
    private EventsLoadTask eventsTask = null;
    private VideoLoadTask videoTask = null;
    //QUEDA EN TRUE CUANDO FALLA LA CONEXIÓN O LA LECTURA DE LA RESPUESTA
    boolean loadFailed = false;
    private String developerKey = "ImgAlnoLor";
    //NECESARIO PARA MANEJAR EL VIDEO YOUTUBE DATOS NECESARIOS PARA PODER VISUALIZAR EL VIDEO
    private Button retryButton;
    private YouTubePlayerFragment playerFragment;
    private com.google.android.youtube.player.YouTubePlayer youTubePlayer;
    public String videoLink = "";
    //NECESARIO PARA MANEJAR LA GEOLOCALIZACIÓN Y LA TARJETA RECYCLER
    LocationManager locationManager;
    ArrayList<EventItem> events;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    LinearLayout videoLayout;
    View rootView;

    public static AgendaFragment2 newInstance() {
        return new AgendaFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView != null){
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent != null){
                parent.removeView(rootView);
            }
        }
        try{
            rootView = inflater.inflate(R.layout.agenda_listado, container, false);
            //INSTANCIAMOS NUESTRA COLECCIÓN DE ITEMS
            events = new ArrayList<EventItem>();
            //ESTABLECEMOS NUESTRO LAYOUT
            LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(false);
            recyclerView.setLayoutManager(llm);
            recyclerView.setNestedScrollingEnabled(true);
            loadingView = getActivity().getLayoutInflater().inflate(R.layout.view_loading1, recyclerView, false);
            emptyView = getActivity().getLayoutInflater().inflate(R.layout.view_empty, recyclerView, false);
            errorView = getActivity().getLayoutInflater().inflate(R.layout.view_error, recyclerView, false);
            adapter = new EventAdapter(getActivity(), events);//manipula la carga de nuestro evento
            stateAdapter = new StatesRecyclerViewAdapter(adapter, loadingView, emptyView, errorView) ;
            recyclerView.setAdapter(stateAdapter);
            //INSTANCIAMOS NUESTRO ADMINISTRADOR DE UBICACIÓN
            locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            //INSTANCIAMOS NUESTRO CONTROLADORES DE PROGRESO , VIDEO Y RETORNO ANTE ERRORES
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            retryButton = (Button) errorView.findViewById(R.id.buttonError);
            videoLayout = (LinearLayout) rootView.findViewById(R.id.ll_video);
            //INSTANCIAMOS NUESTRO OBJETO DE CARGA DE DATOS
            videoTask = new VideoLoadTask();
            //EJECUTAMOS LA TAREA ASÍNCRONA PARA OBTENER SOLO ÚN VIDEO
            videoTask.execute("");
            //GENERAMOS LA LÓGICA A SEGUIR SI OCURRIESE UN RECARGO DE PÁGINA
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //VOLVEMOS A EJECUTAR LA TAREA ASÍNCRONA
                    eventsTask = new EventsLoadTask();
                    eventsTask.execute("");
                }
            });
        }catch (InflateException e){}
        return rootView;
    }

    @Override
    public void onInitializationFailure(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubeInitializationResult youTubeInitializationResult) {
        youTubePlayer = null;
    }

    @Override
    public void onInitializationSuccess(com.google.android.youtube.player.YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubePlayer youTubePlayer, boolean b) {
        this.youTubePlayer = youTubePlayer;
        //CONFIGURAMOS EL REPRODUCTOR
        this.youTubePlayer.setFullscreenControlFlags(1);
        this.youTubePlayer.setShowFullscreenButton(false);
        if (!b) {
            //OBTENEMOS EL ID DEL VIDEO A PARTIR DEL LINK
            String vId = videoLink.replace("https://www.youtube.com/watch?v=", "");
            //CARGAMOS EL VIDEO
            if (!vId.equals("")) youTubePlayer.cueVideo(vId);
            //VALIDAMOS QUE EL VIDEO EXISTA NO ESTE EN BLANCO
            if (vId.equals("")) {
                //ESCONDEMOS EL CONTROLARDOS DEl VIDEO
                videoLayout.setVisibility(View.GONE);
                //AGREGAMOS PARÁMETROS DE LAYOUT
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(100, 100);
                videoLayout.setLayoutParams(layoutParams);
            }
        } else {
            this.youTubePlayer.play();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //BORRAMOS EL FRAGMENT YouTubePlayerFragment
        try {
            playerFragment = (YouTubePlayerFragment) getActivity().getFragmentManager().findFragmentById(R.id.youtube_player_fragment);
            if (playerFragment != null) {
                getActivity().getFragmentManager().beginTransaction().remove(playerFragment).commit();
            }

        } catch (Exception e) {
        }

    }

    //CANCELAMOS LAS CARGAS DE VIDEO Y EVENTOS PENDIENTES
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (eventsTask != null) {
            eventsTask.cancel(true);
        }
        if (videoTask != null) {
            videoTask.cancel(true);
            videoTask.progressDialog.dismiss();
        }
    }

    /**
     *
     * ESTA TAREA ASÍNCRONA SE ENCARGA DE OBTENER EL LINK DEL VIDEO,
     * INICIALIZAR EL REPRODUCTOR Y LUEGO LANZAR LA CARGA DE EVENTOS
     * **/
    public class VideoLoadTask extends AsyncTask<String, Integer, Integer> {

        ProgressDialog progressDialog;

        protected Integer loadVideo(String... params){
            loadFailed = false;
            String response = params[0];
            HttpURLConnection urlConnection = null;
            try {
                //OBTENEMOS UNA CONEXIÓN HTTP RAW
                urlConnection = (HttpURLConnection) new URL("https://203.0.113.10/alnolor/AlnoLor.asmx/obtenerEventosVideo?data=1").openConnection();
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                while ((response = reader.readLine()) != null) {
                    try {
                        JSONArray arr = new JSONArray(response);
                        JSONObject jsonObject;
                        for (int i=0; i<arr.length(); i++) {
                            jsonObject = arr.getJSONObject(i);
                            String descripcion = jsonObject.getString("descripcion");
                            videoLink = jsonObject.getString("link");
                        }
                    } catch (JSONException e) {}
                }


            }catch (Exception e){
                loadFailed = true;
            }
            finally {
                urlConnection.disconnect();
            }
            return 0;
        }

        @Override
        protected Integer doInBackground(String... params) {
            return loadVideo(params);
        }

        protected void showVideo(Integer integer){

            super.onPostExecute(integer);
            try {
                playerFragment =(YouTubePlayerFragment) getActivity().getFragmentManager().findFragmentById(R.id.youtube_player_fragment);
                playerFragment.initialize(developerKey, AgendaFragment2.this);
            }catch (Exception e){}

            progressDialog.dismiss();
            eventsTask = new EventsLoadTask();
            eventsTask.execute("");

        }
        @Override
        protected void onPostExecute(Integer integer) {
            showVideo(integer);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //PROGRESS DIALOG QUE NOS PERMITA VISUALIZAR EL PROCESO DE CARGA
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Espere por favor...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            videoTask.cancel(true);
        }
    }

    /**
     * Tarea asíncrona que obtiene los eventos desde el servicio web
     * y los muestra en el RecyclerView mediante EventAdapter.
     * El StatesAdapter cambia el estado mostrado (cargando, vacío, error o listado).
     * */
    public class EventsLoadTask extends AsyncTask<String, Integer, Integer> {
        protected Integer loadEvents(String... params){
            loadFailed = false;
            String response = params[0];
            events.clear();
            adapter = new EventAdapter(getActivity(), events);

            HttpURLConnection urlConnection = null;
            try {
                //OBTENEMOS UNA CONEXIÓN HTTP RAW
                urlConnection = (HttpURLConnection) new URL("https://203.0.113.10/alnolor/AlnoLor.asmx/obtenerEventos?data=1").openConnection();
                //OBTENEMOS EL STREAM DE RESPUESTA Y LO PARCEAMOS A UN JSONARRAY PARA SU RESPECTIVA EJECUCIÓN
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                while ((response = reader.readLine()) != null) {
                    try {
                        JSONArray arr = new JSONArray(response);
                        JSONObject jsonObject;


                        for (int i=0; i<arr.length(); i++){
                            jsonObject = arr.getJSONObject(i);
                            EventItem item = new EventItem(
                                    Integer.parseInt(jsonObject.getString("codigoEntidad")),
                                    jsonObject.getString("titulo"),
                                    jsonObject.getString("fechaDesde"),
                                    jsonObject.getString("fechaHasta"),
                                    jsonObject.getString("horaDesde"),
                                    jsonObject.getString("horaHasta"),
                                    Integer.parseInt(jsonObject.getString("puntos")),
                                    jsonObject.getString("info"),
                                    jsonObject.getString("link"),
                                    jsonObject.getString("rutaImagen"),
                                    jsonObject.getString("lunesInicio"),
                                    jsonObject.getString("lunesFin"),
                                    jsonObject.getString("martesInicio"),
                                    jsonObject.getString("martesFin"),
                                    jsonObject.getString("miercolesInicio"),
                                    jsonObject.getString("miercolesFin"),
                                    jsonObject.getString("juevesInicio"),
                                    jsonObject.getString("juevesFin"),
                                    jsonObject.getString("viernesInicio"),
                                    jsonObject.getString("viernesFin"),
                                    jsonObject.getString("sabadoInicio"),
                                    jsonObject.getString("sabadoFin"),
                                    jsonObject.getString("domingoInicio"),
                                    jsonObject.getString("domingoFin"),
                                    jsonObject.getString("nombre"),
                                    jsonObject.getString("direccion"),
                                    jsonObject.getString("tipoEntrada")
                            );
                            events.add(item);
                        }
                    } catch (JSONException e) {
                        loadFailed = true;
                    }
                }


            }catch (Exception e){
                loadFailed = true;
            }
            finally {
                urlConnection.disconnect();
            }
            return 0;
        }

        protected void showEvents(Integer integer){
            super.onPostExecute(integer);

            stateAdapter.setState(StatesRecyclerViewAdapter.STATE_LOADING);
            adapter = new EventAdapter(getActivity(), events);
            stateAdapter = new StatesRecyclerViewAdapter(adapter, loadingView, emptyView, errorView);
            recyclerView.setAdapter(stateAdapter);
            stateAdapter.setState(StatesRecyclerViewAdapter.STATE_LOADING);

            //0: HAY EVENTOS, 2: SIN EVENTOS, 3: ERROR DE CARGA
            if(adapter != null && !loadFailed){
                if (adapter.getItemCount() > 0) {
                    stateAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
                } else {
                    stateAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
                }
            }else{
                stateAdapter.setState(StatesRecyclerViewAdapter.STATE_ERROR);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return loadEvents(params);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            showEvents(integer);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            stateAdapter.setState(StatesRecyclerViewAdapter.STATE_LOADING);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            eventsTask.cancel(true);
        }
    }

}
