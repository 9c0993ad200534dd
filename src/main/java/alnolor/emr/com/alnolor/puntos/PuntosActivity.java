/*
 * Shows the user's total points, with links to the benefits menu and the points detail screen.
 * onCreate starts TotalPointsTask. The task joins the document type and number with an underscore,
 * passes the result through AesCrypto.encrypt and sends it URL-encoded as the data query
 * parameter, then reads the whole response as text. showTotal puts the integer puntos field of the
 * first object in the returned JSON array into the total, or shows an error toast. The task is
 * cancelled in onPause if unfinished and restarted in onResume if it was cancelled.
 */
package alnolor.emr.com.alnolor.puntos;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.app.Splash;
import alnolor.emr.com.alnolor.beneficios.BeneficiosMenu;
import alnolor.emr.com.alnolor.utils.AesCrypto;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PuntosActivity extends  AppCompatActivity {

    private TotalPointsTask pointsTask = null;
    public static String puntosUrl = "https://203.0.113.10/AlnoLor/Alnolor.asmx/obtenerPuntosPersona";
    TextView totalPointsText;
    TextView detailLink;
    Button benefitsButton;


    /**
     * Wrapping the base context before inflation lets Calligraphy apply the default font that
     * onCreate configures.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.puntos_activity);

        totalPointsText = (TextView)findViewById(R.id.totalPuntos);
        detailLink = (TextView)findViewById(R.id.txtDetallePuntos);
        benefitsButton = (Button)findViewById(R.id.btnBeneficios);
        // Adds the underline flag to the existing paint flags so the detail text looks like a
        // link.
        detailLink.setPaintFlags(detailLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                        .setDefaultFontPath(Splash.fontFileName)
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Mis puntos</font>"));

        // Started after the views are looked up, because showTotal writes to totalPointsText.
        pointsTask = new TotalPointsTask();
        pointsTask.execute();

        benefitsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent bIntent = new Intent(PuntosActivity.this,BeneficiosMenu.class);
                startActivity(bIntent);
            }
        });

        detailLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent linkIntent = new Intent(PuntosActivity.this,DetallePuntos.class);
                startActivity(linkIntent);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the raw response text; an empty string means nothing was read.
     */
    private class TotalPointsTask extends AsyncTask<String,Integer,String> {
        ProgressDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PuntosActivity.this);
            progressDialog.setMessage("Consultando...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        protected String doInBackground (String...params) {
            StringBuilder output = new StringBuilder();
            HttpURLConnection connection = null;
            try {
                // For example, type "A" and number "123" give "A_123" before it is encrypted and
                // URL-encoded.
                String formato = Splash.tipoDocumento+"_"+Splash.numeroDocumento;
                String result = AesCrypto.encrypt(formato);
                String param = URLEncoder.encode(result, "utf-8");
                URL url = new URL("https://203.0.113.10/alnolor/AlnoLor.asmx/obtenerDetallesPersona?data="+param);
                connection = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 7 seconds; a timeout is an IOException,
                // which leaves output empty or partly filled.
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);
                InputStreamReader in = new InputStreamReader(connection.getInputStream());
                int read;
                // The response is copied in chunks of up to 1024 characters until read returns -1
                // at end of stream.
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    output.append(buff, 0, read);
                }
            } catch (IOException e) {
            } finally {
                // The connection is closed in finally whether the read succeeded or not.
                try {
                    if (connection != null)
                        connection.disconnect();
                } catch (Exception e){}
            }
            return output.toString();
        }

        protected void onPostExecute (String result) {
            showTotal(result);
        }

        protected void showTotal (String result) {

            // An empty result means the request produced no text, so a toast is shown instead.
            if (!result.equals("")) {
                int totalPoints = 0;
                try {
                    // For example, [{"puntos":120}] sets the total to 120. A non-array reply, an
                    // empty array, a missing key or a partly read reply throws and leads to the
                    // toast.
                    JSONArray jsonListaPuntosTotales = new JSONArray(result);
                    JSONObject jsonTemp = jsonListaPuntosTotales.getJSONObject(0);
                    totalPoints = jsonTemp.getInt("puntos");
                } catch (Exception e) {
                    Toast.makeText(PuntosActivity.this, "Error al conectarse con el servidor,verificar conexión", Toast.LENGTH_LONG).show();
                    // The return skips the dismiss at the end, so the dialog is closed here first.
                    progressDialog.dismiss();
                    return;
                }
                totalPointsText.setText(String.valueOf(totalPoints));
            }else{
                Toast.makeText(PuntosActivity.this, "Error al conectarse con el servidor,verificar conexión", Toast.LENGTH_LONG).show();
            }
            progressDialog.dismiss();
        }

        /**
         * After cancel, onPostExecute does not run, so the dialog is closed here.
         */
        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels only an unfinished task; onResume relies on isCancelled to decide whether to
        // start it again.
        if (pointsTask != null && pointsTask.getStatus() != AsyncTask.Status.FINISHED) {
            pointsTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pointsTask != null && pointsTask.isCancelled()) {
            pointsTask = new TotalPointsTask();
            pointsTask.execute();
        }
    }
}
