/*
 * Shows benefits as markers on a Google map and lets the user redeem one by pressing a button
 * inside a marker's info window. Once the map is ready, onMapReady wires up the info window, its
 * touch listener and the wrapper layout, then starts BenefitsLoadTask. That task fills the shared
 * benefits list in the background and turns each benefit into a marker. Each marker title joins
 * the benefit code and a points label with an underscore. The info window shows the label part,
 * and the long-press handler parses the code part into beneficioCode, which RedeemTask then sends
 * along with the user's document data.
 */
package alnolor.emr.com.alnolor.beneficios;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.app.Splash;
import alnolor.emr.com.alnolor.utils.AesCrypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BenefitsMapFragment extends android.support.v4.app.Fragment implements com.google.android.gms.maps.OnMapReadyCallback {
    /**
     * Kept across view recreations, so onCreateView inflates the layout only once and afterwards
     * returns the same view.
     */
    View rootView;
    /**
     * Filled by BenefitsLoadTask on its background thread and read on the main thread when markers
     * are added; replaced by an empty list each time onViewCreated runs.
     */
    ArrayList<Beneficio> benefits;
    /**
     * A single info window view reused for every marker; getInfoContents refills its text views
     * for whichever marker is being shown.
     */
    private ViewGroup infoWindow;
    private TextView nameText;
    private TextView addressText;
    private TextView codigoText;
    private Button redeemButton;
    private MarkerTouchListener markerTouchListener;
    com.google.android.gms.maps.GoogleMap map;
    private BenefitsLoadTask benefitsTask = null;
    /**
     * Code of the benefit picked by the last long press, parsed from the marker title; RedeemTask
     * reads it when it builds the request.
     */
    int beneficioCode;

    /**
     * Scales dp by the display density and adds 0.5 before the int cast, so the result rounds to
     * the nearest pixel: 59 dp at density 1.5 gives 88.5 + 0.5 = 89.0, cast to 89.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.beneficios_mapa, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        benefits = new ArrayList<>();
        // The map is looked up by id in the activity's platform fragment manager, not in this
        // support fragment's child manager; onMapReady runs once the map is available.
        MapFragment mapFragment = (MapFragment) getActivity()
                .getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap mapa) {
        map = mapa;
        map.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
        map.setMyLocationEnabled(true);

        final MapWrapperLayout mapWrapperLayout = (MapWrapperLayout) rootView.findViewById(R.id.map_relative_layout);
        // Hands the map and a 59 dp value, converted to pixels, to the layout that wraps the map.
        mapWrapperLayout.setMap(map, dpToPx(getActivity(), 59));


        // Inflated with no parent because the map's adapter, not a view hierarchy, displays it.
        infoWindow = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.info_widow_layout, null);
        this.nameText = (TextView) infoWindow.findViewById(R.id.nametv);
        this.addressText = (TextView) infoWindow.findViewById(R.id.addresstv);
        this.codigoText = (TextView) infoWindow.findViewById(R.id.codigoBeneficio);

        // The button with id clinicType is the redeem button; the touch listener created below
        // drives the redeem flow.
        this.redeemButton = (Button) infoWindow.findViewById(R.id.clinicType);

        // The listener switches the button between the green and red backgrounds while it is
        // pressed. On release it calls onLongPress for the marker whose info window was built most
        // recently.
        this.markerTouchListener = new MarkerTouchListener(redeemButton,
                getResources().getDrawable(R.drawable.round_but_green_sel), getResources()
                .getDrawable(R.drawable.round_but_red_sel)) {
            // this is where we implement the app's logic for button clicks
            @Override
            protected void onLongPress(View v, com.google.android.gms.maps.model.Marker marker) {
                String codigoBeneficio = marker.getTitle();

                // The title has the form code_label, as built in showMarkers, so element 0 is the
                // benefit code; a title of "12_Puntos: 300" sets beneficioCode to 12.
                String[] array = codigoBeneficio.split("_");
                String codigoStr = array[0];
                beneficioCode = Integer.parseInt(codigoStr);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Confirmar");
                builder.setMessage("¿Está seguro que desea canjear los puntos por éste beneficio?");

                // Redemption starts only after the user confirms; the task reads beneficioCode
                // when it runs.
                builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RedeemTask task = new RedeemTask();
                        task.execute(new String[0]);
                        dialog.dismiss();
                    }

                });

                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


                AlertDialog alert = builder.create();
                alert.show();

            }
        };

        // Attached once; the marker it acts on is replaced in getInfoContents each time an info
        // window is built.
        this.redeemButton.setOnTouchListener(this.markerTouchListener);

        map.setInfoWindowAdapter( new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
                // Returning null here keeps the map's default window frame and makes the map call
                // getInfoContents for the inner view.
                return null;
            }

            @Override
            public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
                // Setting up the infoWindow with current's marker info
                String codigoBeneficio = marker.getTitle();

                // Element 1 is the text after the first underscore, such as "Puntos: 300" for
                // "12_Puntos: 300"; the snippet holds the benefit name.
                String[] array = codigoBeneficio.split("_");
                nameText.setText(array[1]);
                addressText.setText(marker.getSnippet());

                // Records this marker so that a later press on the button acts on it.
                markerTouchListener.setMarker(marker);

                // We must call this to set the current marker and infoWindow references
                // to the MapWrapperLayout
                mapWrapperLayout.setMarker(marker, infoWindow);
                return infoWindow;
            }
        });

        // Places the camera at fixed coordinates at zoom level 12 before any markers exist.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                new LatLng( -32.954948, -60.660215)   , 12.0F
        ));



        // The single empty-string argument passes through doInBackground, but fetchBenefits never
        // reads it.
        benefitsTask = new BenefitsLoadTask();
        benefitsTask.execute(new String[]{""});
    }


    /**
     * Sends the redeem request for beneficioCode off the main thread and reports the outcome in a
     * dialog.
     */
    private class RedeemTask extends AsyncTask {
        /**
         * Set to 1 when the request throws an IOException; handleResponse then shows the
         * connection error and skips matching the reply.
         */
        int hasError = 0;
        ProgressDialog progressDialog;

        /**
         * Shows a dialog that cannot be cancelled and whose OK button only closes it.
         */
        private void showMessage(String mensaje) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(mensaje)
                    .setTitle("Beneficios")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int id) {


                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Builds the text code_documentType_documentNumber_timestamp from beneficioCode and the
         * values held in Splash, encrypts it with AesCrypto, and URL-encodes it into the data
         * query parameter. It then reads the whole response body as text. After an IOException it
         * returns whatever text was read before the failure, with hasError set.
         */
        protected String sendRedeemRequest(String... params) {
            StringBuilder content = new StringBuilder();
            InputStreamReader responseReader = null;
            HttpURLConnection urlConnection = null;
            URL url = null;
            int BUFFER_SIZE;

            try {
                // The timestamp comes from the phone's clock in the default time zone;
                // handleResponse checks for the server's reply about a past or future date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentDateandTime = sdf.format(new Date());


                String canjeJsonString = beneficioCode + "_" + Splash.tipoDocumento +
                        "_" + Splash.numeroDocumento +
                        "_" + currentDateandTime;

                String encryptedData = "";
                try {
                    encryptedData = AesCrypto.encrypt(canjeJsonString);
                } catch (Exception e) {
                }

                url = new URL("https://203.0.113.10/alnolor/AlnoLor.asmx/insertarCanjeNuevo?data="
                        + URLEncoder.encode(encryptedData, "utf-8"));

                urlConnection = (HttpURLConnection) url.openConnection();
                responseReader = new InputStreamReader(urlConnection.getInputStream());

                // Reads in chunks of 1024 chars and appends only the count actually read in each
                // pass.
                BUFFER_SIZE = 1024;
                char[] buffer = new char[BUFFER_SIZE];
                int bytesRead;

                while ((bytesRead = responseReader.read(buffer)) != -1) {
                    content.append(buffer, 0, bytesRead);
                }


            } catch (IOException e) {
                hasError = 1;
            } finally {
                if (urlConnection != null) {
                    // Disconnecting in finally releases the connection on both success and
                    // failure.
                    urlConnection.disconnect();
                }
            }

            return content.toString();
        }

        /**
         * Chooses the message by testing the reply for known server phrases in order, so a reply
         * containing OK takes the first branch even if it also contains a later phrase. A body of
         * one char or fewer is treated as no contact with the server.
         */
        protected void handleResponse(String respuesta) {
            if( hasError == 0 ) {
                if (respuesta.length() <= 1) {
                    progressDialog.dismiss();
                    showMessage("No se pudo contactar con el servidor. Verifique su conexión a internet");
                } else {
                    if (respuesta.contains("OK")) {
                        showMessage("Solicitud enviada correctamente. En unos minutos le llegará a su casilla de email el voucher para poder canjear el beneficio");
                    } else if (respuesta.contains("Fecha pasada o futura")) {
                        showMessage("Verifique la fecha de su teléfono");
                    } else if (respuesta.contains("Ya se ingresó esta solicitud de canje")) {
                        showMessage("Ya se ingresó esta solicitud de canje");
                    } else if (respuesta.contains("No tiene puntos suficientes para realizar el canje")) {
                        showMessage("No tiene puntos suficientes para realizar el canje");
                    } else if (respuesta.contains("Beneficio agotado")) {
                        showMessage("El beneficio se encuentra agotado");
                    } else if (respuesta.contains("Usuario pendiente de activacion")) {
                        showMessage("La activacion del usuario se encuentra aún pendiente, podrá canjear los beneficios una vez que reciba el mail de confirmación de la cuenta");
                    } else {
                        // Replies that match none of the known phrases are shown as they are, with
                        // double quotes removed.
                        showMessage(respuesta.replace("\"", ""));
                    }




                    progressDialog.dismiss();
                }
            } else {
                progressDialog.dismiss();
                showMessage("No se pudo contactar con el servidor. Verifique su conexión a internet");
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw Object[] of the non-generic AsyncTask is cast to String[]; the cast holds
            // because execute was passed a String[].
            return sendRedeemRequest((String[]) params);

        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((String) result);
        }

        @Override
        protected void onPreExecute() {
            // Created before the request runs, so each branch of handleResponse can dismiss it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Espere por favor");
            progressDialog.setTitle("Canje de beneficio");
            progressDialog.setIcon(R.drawable.logo);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }






    }


    /**
     * Loads the benefits for the current search or category off the main thread, then draws one
     * marker per benefit.
     */
    public class BenefitsLoadTask extends AsyncTask {
        // set when the request fails; markers are only drawn when it stays false
        boolean loadFailed;
        private ProgressDialog loadingDialog;

        /**
         * Clears benefits, then requests benefits by name when BeneficiosMenu.selectedSuggestion
         * is non-empty and by BeneficiosFragment.categoryId otherwise. Each response line is
         * parsed as a JSON array of benefit objects; a line that fails to parse as JSON is
         * skipped, and benefits added earlier stay. Any other exception stops the loop and sets
         * loadFailed. The returned 0 carries no information.
         */
        protected Integer fetchBenefits(String... params) {
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            URL url = null;
            BufferedReader reader;
            String line;
            loadFailed = false;


            // Emptied before the request, so the list holds only this load's results.
            benefits.clear();

            try {
                String urlStr = "https://203.0.113.10/alnolor/AlnoLor.asmx/obtenerBeneficiosPorCategoria?data=";

                String value = "";

                // A non-empty search suggestion takes priority over the category and switches the
                // request to the by-name endpoint.
                if (!BeneficiosMenu.selectedSuggestion.equals("")) {
                    value = BeneficiosMenu.selectedSuggestion;
                    urlStr = "https://203.0.113.10/alnolor/AlnoLor.asmx/obtenerBeneficiosPorNombre?data=";
                } else {
                    value = String.valueOf(BeneficiosFragment.categoryId);
                }

                url = new URL(urlStr + URLEncoder.encode(value, "utf-8"));

                urlConnection = (HttpURLConnection) url.openConnection();

                inputStream = urlConnection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(inputStream));


                while ((line = reader.readLine()) != null) {
                    try {
                        // Numeric fields arrive as strings and go through Integer.parseInt. A
                        // non-numeric value throws NumberFormatException, which the JSONException
                        // handler does not catch, so the outer handler ends the load and sets
                        // loadFailed.
                        JSONArray jarray = new JSONArray(line);
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject object = jarray.getJSONObject(i);
                            Beneficio beneficio = new Beneficio(Integer.parseInt(object.getString("codigoBeneficio")),
                                    Integer.parseInt(object.getString("codigoEntidad")),
                                    object.getString("nombre"),
                                    object.getString("fechaDesde"),
                                    object.getString("fechaHasta"),
                                    Integer.parseInt(object.getString("puntos")),
                                    object.getString("observacion"),
                                    object.getString("nombreEntidad"),
                                    object.getString("direccion"),
                                    object.getDouble("latitud"), object.getDouble("longitud"),
                                    object.getString("fechaMostrar"), object.getString("urlImagen")
                            );
                            benefits.add(beneficio);
                        }
                    } catch (JSONException e) {
                    }
                }
            } catch (Exception e) {
                loadFailed = true;
            } finally {
                urlConnection.disconnect();
            }
            return 0;
        }

        /**
         * Runs on the main thread after loading. It dismisses the dialog and, unless loadFailed is
         * set, adds one marker per benefit with the name as snippet and code_Puntos: points as
         * title; code 12 with 300 points gives "12_Puntos: 300". The info window and the
         * long-press handler split this title on the underscore.
         */
        protected void showMarkers(Integer result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();

            if (benefits != null) {
                if (!loadFailed) {
                    for (int i = 0; i < benefits.size(); i++) {
                        int beneficioCodigo = benefits.get(i).getCodigoBeneficio();
                        double latitud = benefits.get(i).getLatitud();
                        double longitud = benefits.get(i).getLongitud();
                        String puntaje = String.valueOf(benefits.get(i).getPuntos());
                        String beneficioNombre = benefits.get(i).getNombre();
                        map.addMarker(new MarkerOptions()
                                .title(beneficioCodigo + "_" + "Puntos: " + puntaje)
                                .snippet(beneficioNombre)
                                .position(new LatLng(latitud, longitud))
                                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.marker_beneficios)));
                    }
                }
            }


        }


        @Override
        protected Object doInBackground(Object[] params) {
            return fetchBenefits((String[]) params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            benefitsTask.cancel(true);
        }

        @Override
        protected void onPostExecute(Object result) {
            showMarkers((Integer) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the main thread before loading starts and dismissed in showMarkers.
            loadingDialog = new ProgressDialog(getActivity());
            loadingDialog.setMessage("Obteniendo beneficios...");
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setTitle("Movi Joven");
            loadingDialog.show();
        }
    }
}
