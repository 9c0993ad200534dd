/*
 * Shows each parsed entity as a marker on a Google map that opens centered on a fixed view. The
 * view is inflated once and kept in rootView. onViewCreated asks the embedded MapFragment for the
 * map. onMapReady configures it, installs an info window showing the marker's snippet, moves the
 * camera and only then starts MapEntidadesTask, so map is set before markers are added. The task
 * fills the shared espacios list in the background. Back on the UI thread it adds one marker per
 * entry unless a connection-level error occurred.
 */
package alnolor.emr.com.alnolor.espacios;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.beneficios.MapWrapperLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EspaciosMapFragment extends Fragment implements OnMapReadyCallback {

    View rootView;
    GoogleMap map;
    private TextView addressView;
    private ViewGroup infoWindow;
    ArrayList<Espacio> espacios;

    private MapEntidadesTask loadTask = null;

    /**
     * Converts dp to pixels rounded to the nearest pixel: the cast truncates, so adding 0.5 first
     * rounds. At density 1.5, 59 dp gives 89.0, so 89. At density 2.0 it gives 118.5, so 118.
     */
    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The cached view is returned again if onCreateView runs a second time, so the map layout
        // is inflated only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.beneficios_mapa, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        espacios = new ArrayList<>();

        // MapFragment is a framework fragment, so it is found through the activity's framework
        // FragmentManager rather than the support one; getMapAsync calls onMapReady on the main
        // thread when the map is ready.
        MapFragment fragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The Maps API throws SecurityException here unless location permission has already been
        // granted.
        map.setMyLocationEnabled(true);

        final MapWrapperLayout wrapper = (MapWrapperLayout) rootView.findViewById(R.id.map_relative_layout);

        // Passes the map together with 59 dp converted to pixels for this screen's density.
        wrapper.setMap(map, dpToPx(getActivity(),59));

        // Inflated once with no parent; the same view is refilled for whichever marker is opened.
        infoWindow = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.info_widow_layout1, null);
        addressView = (TextView) infoWindow.findViewById(R.id.addresstv);

        // Setting an info window adapter allows us to change the both the contents and look of the
        // info window.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null makes the map draw its default frame around the view returned by
                // getInfoContents.
                return null;
            }

            @Override
            public View getInfoContents(final Marker marker) {
                // Setting up the infoWindow with current's marker info
                addressView.setText(marker.getSnippet());

                wrapper.setMarker(marker, infoWindow);

                return infoWindow;
            }
        });

        // Empatronaniza a la ciudad de rosario
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.954948, -60.660215), 12.0f));

        // Started here rather than in onViewCreated, so map is non-null when addMarkers runs.
        loadTask = new MapEntidadesTask();
        loadTask.execute(new String[]{""});

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling on view teardown means onPostExecute is skipped, so no markers are added for
        // a view that is gone.
        if(loadTask !=null){loadTask.cancel(true);}
    }



    public class MapEntidadesTask extends AsyncTask {

        private ProgressDialog progressDialog;
        boolean failed;

        /**
         * Clears the fragment's espacios and refills it from the response, reading each line as a
         * JSON array. A malformed line is skipped silently without setting failed, so valid lines
         * still produce markers. Any other exception, such as a network error or a non-numeric
         * codigoEntidad, sets failed and stops reading. The return value is always 0.
         */
        protected Integer loadEntidades(String... params) {

            failed=false;

            espacios.clear();

            HttpURLConnection httpUrlConnection = null;

            try{
                URL url = new URL("https://203.0.113.10/alnolor/AlnoLor.asmx/obtenerEntidades?data=1");
                httpUrlConnection = (HttpURLConnection) url.openConnection();

                InputStream inputStream = httpUrlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    try {
                        JSONArray entidades = new JSONArray(line);

                        for (int i = 0; i < entidades.length(); i++) {
                            JSONObject entidad = entidades.getJSONObject(i);

                            Espacio _entidad = new Espacio(Integer.parseInt(entidad.getString("codigoEntidad")),
                                    entidad.getString("subtipo"),
                                    entidad.getString("titular"),
                                    entidad.getString("nombre"),
                                    entidad.getString("nombreCorto"),
                                    entidad.getString("direccion"),
                                    entidad.getString("direccionBis"),
                                    entidad.getString("distrito"),
                                    entidad.getDouble("latitud"),
                                    entidad.getDouble("longitud"),
                                    entidad.getString("localidadGoogle"),
                                    entidad.getString("telefono"),
                                    entidad.getString("sitioWeb"),
                                    entidad.getString("email"),
                                    entidad.getString("rutaImagen"),
                                    entidad.getString("idLugarMR"),
                                    entidad.getString("info"));

                            espacios.add(_entidad);
                        }
                    } catch (JSONException e) {
                        //Error in JSON format
                    }
                }
            }catch(Exception e){
                failed=true;
            }finally {
                httpUrlConnection.disconnect();
            }
            return 0;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadEntidades((String[])params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancel(true);
        }

        @Override
        protected void onPostExecute(Object result) {
            addMarkers((Integer)result);
        }

        /**
         * Five parsed entries with no failure give five markers with the marker_espacios icon.
         * Each has an empty title and the entity name as snippet, which the info window shows in
         * addressView. When failed is set no markers are added, though the dialog is still
         * dismissed.
         */
        protected void addMarkers(Integer result){
            super.onPostExecute(result);

            progressDialog.dismiss();

            if(espacios!=null && !failed) {

                for (int i = 0; i < espacios.size(); ++i) {

                    double lati = espacios.get(i).getLatitud();
                    double lngi = espacios.get(i).getLongitud();
                    String nombre = espacios.get(i).getNombre();


                    map.addMarker(new MarkerOptions()
                            .title("")
                            .snippet(nombre)
                            .position(new LatLng(lati, lngi))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_espacios)));



                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Dismissed at the start of addMarkers.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Espere por favor...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle("Movi Joven");
            progressDialog.show();
        }

    }
}
