/*
 * Decides which screen the app opens by asking a remote service about the stored registration.
 * onCreate starts FetchPersonaTask. Its background step reads the encrypted "Registro" preference,
 * decrypts it into a document type and number, and sends the encrypted value as a query parameter.
 * onPostExecute parses the JSON reply into the public static profile fields and opens MainActivity
 * or LoginActivity, or shows a rejection notice. RegistroUsuario also writes these static fields,
 * so whichever runs last sets their values.
 */
package alnolor.emr.com.alnolor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.utils.AesCrypto;
import alnolor.emr.com.alnolor.utils.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class Splash extends Activity {
    /**
     * Set true only when the service reports activo 1 or 2; every other outcome here sets it
     * false.
     */
    public  static  boolean registroAceptado=false;
    /**
     * Encrypted registration string as read from preferences; when it is null the request is
     * skipped.
     */
    public static String registroRaw;

    public static String nombre;
    public static String apellido;
    public static String email;
    public static String fechaNacimiento;
    public static String tipoDocumento;
    public static String numeroDocumento;
    public static String puntos;
    public static String telefono;

    public static String fontFileName = "Roboto-Regular.ttf";

    /**
     * The splash finishes as soon as another screen covers it, so back navigation does not return
     * to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A builder with no detections enabled yields a policy that checks nothing, and setting it
        // replaces any VM policy already in effect.
        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(vmPolicy);
        new FetchPersonaTask().execute();
    }

    private class FetchPersonaTask extends AsyncTask<Object, String, Object> {
        /**
         * Set to 1 on IOException in doInBackground and read by onPostExecute of the same task
         * instance.
         */
        int errorFlag = 0;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Object... params) {

            StringBuilder builder = new StringBuilder();
            HttpURLConnection httpUrlConnection = null;
            URL url = null;
            try {

                // Written to the static field from the background thread; onPostExecute runs only
                // after this step ends.
                registroRaw = PreferenceHelper.getDefaultString(Splash.this, "Registro");

                // The decrypted text is the type, an underscore, then the number. A failure to
                // decrypt or split is only logged, and the request still goes out with
                // registroRaw.
                try {
                    String decoded = AesCrypto.decrypt(registroRaw);
                    String aux[] = decoded.split("_");
                    tipoDocumento = aux[0];
                    numeroDocumento = aux[1];

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (registroRaw != null) {
                    // The encrypted value is sent, not the decoded one, and it is URL-encoded.
                    String urlString = "https://203.0.113.10/alnolor/AlnoLor.asmx/obtenerDetallesPersona?data=" + URLEncoder.encode(registroRaw, "utf-8");
                    url = new URL(urlString);
                    httpUrlConnection = (HttpURLConnection) url.openConnection();
                    InputStreamReader in = new InputStreamReader(httpUrlConnection.getInputStream());
                    int read;
                    char[] buff = new char[1024];
                    while ((read = in.read(buff)) != -1) {
                        builder.append(buff, 0, read);
                    }
                    in.close();
                }
            } catch (IOException e) {
                errorFlag = 1;
            } finally {
                if (httpUrlConnection != null) httpUrlConnection.disconnect();
            }

            return builder.toString();
        }

        @Override
        protected void onPostExecute(Object result) {
            String cad1 = (String) result;
            if (errorFlag == 0) {
                // A length of 2 or less means no usable data and leads to the login screen: for
                // example an empty body when no request was made, or "[]".
                if (cad1.length() > 2) {
                    // A reply without the text "nombre" is not parsed and opens MainActivity with
                    // registroAceptado false.
                    if (cad1.contains("nombre")) {
                        try {
                            JSONArray array = new JSONArray(cad1);

                            // Each array element overwrites the static fields and may start a
                            // screen, so the last element's values are the ones that remain.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                int activo = jsonObject.getInt("activo");
                                String motivo = jsonObject.getString("notasRegistro");
                                nombre = jsonObject.getString("nombre");
                                apellido = jsonObject.getString("apellido");
                                puntos = jsonObject.getString("puntos");
                                tipoDocumento = jsonObject.getString("tipoDocumento");
                                email = jsonObject.getString("email");
                                telefono = jsonObject.getString("telefono");
                                fechaNacimiento = jsonObject.getString("fechaNacimiento");

                                Intent nuevaIntent;

                                // The reason is compared with the text "null" because org.json's
                                // getString returns "null" for a JSON null. activo 0 with a reason
                                // means rejected; activo 0 without one opens MainActivity
                                // unaccepted; an activo value outside 0, 1 and 2 starts no screen.
                                if (activo == 0 && !motivo.equals("null")) {
                                    registroAceptado = false;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
                                    builder.setTitle("Registro AlnoLor").setMessage("Su registro fue rechazado. Motivo: " + motivo + ". Intente nuevamente").setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                        // The login screen opens only when the user confirms, and
                                        // the dialog is skipped if the activity is already
                                        // finishing.
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            Intent next = new Intent(Splash.this, LoginActivity.class);
                                            startActivity(next);
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    if (!isFinishing()) alert.show();
                                } else if (activo == 0 && motivo.equals("null")) {
                                    registroAceptado = false;
                                    nuevaIntent = new Intent(Splash.this, MainActivity.class);
                                    Splash.this.startActivity(nuevaIntent);
                                } else if (activo == 1 || activo == 2) {
                                    registroAceptado = true;
                                    nuevaIntent = new Intent(Splash.this, MainActivity.class);
                                    Splash.this.startActivity(nuevaIntent);
                                }
                            }
                        } catch (Exception e) {
                            // Any JSON or missing-key error shows a toast and closes the splash.
                            Toast.makeText(getApplicationContext(), "Se produjo un error, reintentar", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        registroAceptado = false;
                        Intent mainMenuScreen = new Intent(Splash.this, MainActivity.class);
                        startActivity(mainMenuScreen);
                    }
                } else {
                    registroAceptado = false;
                    Intent loginScreen = new Intent(Splash.this, LoginActivity.class);
                    startActivity(loginScreen);
                }
            } else {
                // On a network failure the splash shows a toast and closes.
                Toast.makeText(getApplicationContext(), "No se pudo contactar con el servidor. Reintente nuevamente", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
