/*
 * Fetches the user's points movements from the web service and lists them with alternating row
 * colours. onCreate creates movements and rows before it starts DetailTask. The task's background
 * step fills movements from each JSON array line of the response, and its completion step turns
 * each entry into a string map in rows for RowColorAdapter. A failed flag shared by those two
 * steps chooses between the list, a no-movements dialog and a connection-error dialog. onPause
 * cancels an unfinished task, and onResume starts a new one if the previous task was cancelled.
 */
package alnolor.emr.com.alnolor.puntos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.app.Splash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetallePuntos extends  AppCompatActivity {

    TextView movementsLink;
    ListView movementsList;
    /**
     * Holds one map per movement, keyed by the names that are later passed to the adapter as its
     * from array; onCreate replaces this list.
     */
    ArrayList<HashMap<String, String>> rows = new ArrayList<>();

    /**
     * The Integer result is always 0, so the outcome travels through the failed field instead.
     */
    public class DetailTask extends AsyncTask<String,Integer,Integer> {
        /**
         * Reset at the start of each run, written on the background thread and read in
         * onPostExecute.
         */
        boolean  failed;
        private ProgressDialog progressDialog;
        protected void onPreExecute () {

            super.onPreExecute();

            progressDialog = new ProgressDialog(DetallePuntos.this);
            progressDialog.setMessage("Obteniendo detalle de puntos...");
            // The dialog cannot be dismissed by a touch outside it, so only onPostExecute or
            // onCancelled closes it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle("Movi Joven");
            progressDialog.show();

        }

        protected Integer doInBackground (String...params) {
            failed = false;

            HttpURLConnection urlConnection = null;


            // movements must already exist at this point, which is why onCreate assigns it before
            // calling execute. Clearing it here keeps a rerun after cancellation from keeping
            // earlier entries in movements.
            movements.clear();
            try {
                // Email and document number are URL-encoded, and String.valueOf turns a null value
                // into the text "null".
                URL url = new URL("https://203.0.113.10/alnolor/AlnoLor.asmx/obtenerDetallesPuntos?email="+URLEncoder.encode(String.valueOf(Splash.email), "utf-8")+"&documento="+URLEncoder.encode(String.valueOf(Splash.numeroDocumento), "utf-8"));
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;

                // Each line is parsed as a separate JSON array, so a response with several array
                // lines adds the entries of all of them.
                while ((line = reader.readLine()) != null) {
                    JSONArray jsonListaMovimientos = null;
                    try {
                        jsonListaMovimientos = new JSONArray(line);
                        for (int l = 0 ; l < jsonListaMovimientos.length(); l++) {
                            JSONObject jsonMovimiento = jsonListaMovimientos.getJSONObject(l);
                            // getString throws JSONException when a key is missing, which skips
                            // the rest of that line, while the entries already added are kept.
                            PointEntry movimiento = new PointEntry(jsonMovimiento.getString("titulo"),
                                    jsonMovimiento.getString("puntos"),
                                    jsonMovimiento.getString("fecha"),
                                    jsonMovimiento.getString("importe"),
                                    jsonMovimiento.getString("operacion"));
                            movements.add(movimiento);
                        }
                    }catch (JSONException e) {
                        //lines that are not a valid JSON array are skipped
                    }catch (Exception e2) {
                        //any other error stops reading and marks the request as failed
                        failed = true;
                        break;
                    }
                }

            } catch (Exception ex) {
                // An error while opening or reading the connection marks the whole request as
                // failed.
                failed = true;
            } finally {
                urlConnection.disconnect();
            }

            return 0;
        }

        protected void onPostExecute (Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // When failed is true the error dialog is shown, even if some entries were parsed
            // before the failure.
            if(movements != null && !failed) {
                for (int o = 0; o < movements.size(); o++) {
                    HashMap<String, String> values = new HashMap<String, String>();
                    values.put("titulo", movements.get(o).getTitulo());
                    values.put("puntos", movements.get(o).getPuntos());
                    // Drops the characters at index 6 and 7 of fecha, so the text needs at least 8
                    // characters; for example "abcdefghij" becomes "abcdefij".
                    values.put("fecha", movements.get(o).getFecha().substring(0, 6) + movements.get(o).getFecha().substring(8));
                    values.put("importe",movements.get(o).getImporte());
                    values.put("operacion",movements.get(o).getOperacion());
                    rows.add(values);
                }

                // A successful response with no entries shows a message dialog instead of an empty
                // list.
                if (movements.size() != 0){
                    // The from keys map onto the to view ids by position, so the first key fills
                    // the first id and so on.
                    ListAdapter adapter = new RowColorAdapter(DetallePuntos.this, rows,
                            R.layout.puntos_list,
                            new String[] {"titulo","puntos","fecha","importe", "operacion"},
                            new int[] {R.id.fecha,R.id.txtLinea,R.id.txtTipo, R.id.importe, R.id.saldo });
                    movementsList.setAdapter(adapter);
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(DetallePuntos.this);
                    builder.setTitle("AlnoLor");
                    builder.setMessage("No se encontraron movimientos");
                    builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        // The listener does nothing, so the button only closes the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                }
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(DetallePuntos.this);
                builder.setTitle("AlnoLor");
                builder.setMessage("No se pudo conectar con el servidor, intente más tarde");
                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        }

        /**
         * After cancel, this method runs instead of onPostExecute, so the progress dialog has to
         * be dismissed here.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressDialog.dismiss();
        }
    }


    ArrayList<PointEntry> movements;
    DetailTask loadTask = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.puntos_datos);

        movementsLink = (TextView)findViewById(R.id.detalleMovimientos);
        movementsLink.setPaintFlags(movementsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        rows = new ArrayList<HashMap<String,String>>();
        movementsList = (ListView)findViewById(R.id.lista);
        movements = new ArrayList<>();
        loadTask = new DetailTask();
        loadTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) also allows the worker thread to be interrupted while it is reading.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // isCancelled is true only after onPause cancelled the task, so a task that already
        // finished is not run again.
        if (loadTask != null && loadTask.isCancelled()) {
            loadTask = new DetailTask();
            loadTask.execute();
        }
    }
}
