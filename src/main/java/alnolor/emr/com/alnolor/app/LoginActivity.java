/*
 * Runs the entry screen: a four-page tutorial pager with dot indicators and a Google sign-in
 * button. onCreate requests runtime permissions through Dexter, builds the pager and wires the
 * button to signIn, which rebuilds a GoogleApiClient and launches the sign-in intent with request
 * code 9001. onActivityResult copies the account's names and email into fields, marks the session
 * logged in and runs LoginTask. LoginTask encrypts the email, queries a web service and, in
 * onPostExecute, copies the returned person fields into static Splash fields before routing to
 * RegistroUsuario or MainActivity. A sign-out callable is passed to CallbackHolder.
 */
package alnolor.emr.com.alnolor.app;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;

import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.utils.AesCrypto;
import alnolor.emr.com.alnolor.utils.PreferenceHelper;
import alnolor.emr.com.alnolor.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Static and replaced on every signIn call; onActivityResult captures the instance current at
     * that moment so the sign-out callable uses the client that produced the result.
     */
    private static GoogleApiClient googleApiClient;
    private SignInButton googleSignInButton;
    private ViewPager viewPager;
    private View indicator1;
    private View indicator2;
    private View indicator3;
    private View indicator4;
    /**
     * Set by LoginTask to the AesCrypto ciphertext of the signed-in email; public static so other
     * classes can read it without an activity reference.
     */
    public static String encodedEmail;
    private SessionManager session;
    /**
     * Filled from the Google account in onActivityResult before LoginTask starts; firstName and
     * lastName are forwarded to RegistroUsuario, and email is the lookup key sent to the server.
     */
    String email,firstName,lastName;

    /**
     * A null callable is how onActivityResult signals a failed sign-in, which only shows a toast;
     * otherwise the sign-out work is handed to the CallbackHolder singleton.
     */
    private void submitTask(Callable<Void> runnable) {

        if (runnable == null) {
            Toast.makeText(
                    getApplicationContext(),
                    "Error de logueo",
                    Toast.LENGTH_SHORT).show();

        } else {
            CallbackHolder.getInstance().setCallback(runnable);
        }
    }


    /**
     * Keeps the dot indicators in step with the pager; only page selection matters here, so the
     * scroll callbacks are left empty.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {


        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            updateIndicators(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

    }

    /**
     * Disconnects any client left from an earlier attempt, then builds a fresh one whose options
     * request the account email, which LoginTask needs. The request code 9001 must match the check
     * in onActivityResult or the result is ignored.
     */
    private void signIn() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();

        }
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 9001);
    }

    /**
     * Relabels only the first TextView child and returns at once; if the button has no TextView
     * child, nothing changes. setPadding takes pixels, so the right inset is 20 px.
     */
    protected void setButtonText(SignInButton signInButton, String buttonText) {

        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(buttonText);
                tv.setPadding(0, 0, 20, 0);
                return;
            }
        }
    }

    /**
     * Exactly one dot gets ic_dot and the other three ic_dot_grey; for example, page 2 lights
     * indicator3. A number outside 0 to 3 matches no case and leaves the dots as they were.
     */
    public void updateIndicators(int number) {

        switch (number) {
            case 0:
                indicator1.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dot));
                indicator2.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dot_grey));
                indicator3.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dot_grey));
                indicator4.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dot_grey));
                break;
            case 1:
                indicator1.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dot_grey));
                indicator2.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dot));
                indicator3.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dot_grey));
                indicator4.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dot_grey));
                break;
            case 2:
                indicator1.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dot_grey));
                indicator2.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dot_grey));
                indicator3.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dot));
                indicator4.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dot_grey));
                break;
            case 3:
                indicator1.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dot_grey));
                indicator2.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dot_grey));
                indicator3.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dot_grey));
                indicator4.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dot));
                break;
        }
    }

    /**
     * Supplies one TutorialFragment per position 0 to 3, matching the four indicators; changing
     * pageCount also needs matching cases in updateIndicators.
     */
    private class IndicatorPagerAdapter extends FragmentPagerAdapter {
        private int pageCount = 4;

        public IndicatorPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return new TutorialFragment(position);
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    /**
     * Raw AsyncTask: doInBackground runs on a worker thread and returns a String, which
     * onPostExecute casts back. fetchFailed is written in the background and read on the UI thread
     * after completion, telling a network failure apart from an empty reply.
     */
    private class LoginTask extends AsyncTask {
        public ProgressDialog progressDialog;
        int fetchFailed=0;

        @Override
        protected String doInBackground(Object[] objects) {
            String url = null;
            StringBuilder data = new StringBuilder();
            HttpURLConnection con = null;
            try {

                // With no email the request is skipped and an empty string is returned, which
                // onPostExecute treats as an unregistered user because its length is not above 2.
                if (email != null) {
                    try {
                        encodedEmail = AesCrypto.encrypt(email);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The server receives the ciphertext, not the plain address; URL-encoding
                    // keeps any reserved characters in it intact inside the query string.
                    url = "https://203.0.113.10/alnolor/AlnoLor.asmx/obtenerDetallesPersonaPorMail?data=" + URLEncoder.encode(encodedEmail, "utf-8");

                    URL urln = new URL(url);
                    con = (HttpURLConnection) urln.openConnection();
                    // Reads the whole body in chunks of up to 1024 chars; the reader decodes with
                    // the platform default charset.
                    InputStreamReader in = new InputStreamReader(con.getInputStream());
                    int read = 0;
                    char[] buff = new char[1024];
                    while ((read = in.read(buff)) != -1) {
                        data.append(buff, 0, read);
                    }
                }
            } catch (IOException e) {
                // Only I/O errors set the flag; any text read before the error stays in the
                // builder but is ignored, because onPostExecute checks the flag first.
                fetchFailed = 1;
            } finally {
                // Runs after success and failure alike, so the connection is released on both
                // paths.
                if (con != null) {
                    con.disconnect();
                }
            }
            return data.toString();
        }

        @Override
        protected void onPreExecute() {

            // Outside touches cannot cancel the dialog, which keeps the user from acting while the
            // lookup runs; onPostExecute dismisses it before taking any branch.
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage("Espere por favor...");
            progressDialog.setTitle("Movi Joven");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object resultObject) {
            String result = (String) resultObject;
            progressDialog.dismiss();
            //the result is a JSONArray containing JSONObjects
            if(fetchFailed==0){
                Intent i;
                // A reply of two characters or fewer, such as an empty JSON array [] with length
                // 2, counts as no matching person and leads to registration; so does a longer
                // reply without the text nombre.
                if (result.length() > 2) {

                    if (result.contains("nombre")) {

                        try {

                            JSONArray array = new JSONArray(result);

                            // Each element overwrites the Splash fields and the stored Registro
                            // value, so with several elements the last one wins, and each element
                            // may start its own activity.
                            for (int r = 0; r < array.length(); r++) {


                                JSONObject object = array.getJSONObject(r);

                                final int activo = object.getInt("activo");

                                final String notas = object.getString("notasRegistro");

                                final String tipodocumento = object.getString("tipoDocumento");

                                final String nrodocumento = object.getString("numeroDocumento");

                                final String nombre = object.getString("nombre");
                                final String apellido = object.getString("apellido");
                                final String puntos = object.getString("puntos");
                                final String fechanac = object.getString("fechaNacimiento");
                                final String telefono = object.getString("telefono");
                                // This local email comes from the server reply and shadows the
                                // field filled from the Google account.
                                final String email = object.getString("email");

                                Splash.nombre = nombre;
                                Splash.apellido = apellido;
                                Splash.puntos = puntos;
                                Splash.tipoDocumento = tipodocumento;
                                Splash.numeroDocumento = nrodocumento;
                                Splash.fechaNacimiento = fechanac;
                                Splash.telefono = telefono;
                                Splash.email = email;
                                // Document type and number joined by an underscore, e.g. DNI and
                                // 123 give DNI_123, are encrypted and saved as the Registro
                                // default preference.
                                String str = tipodocumento + "_" + nrodocumento;
                                String registro;

                                registro = AesCrypto.encrypt(str);
                                PreferenceHelper.putDefaultString(LoginActivity.this, "Registro", registro);

                                // org.json's getString turns a JSON null into the text null.
                                // activo 0 with real notes opens registration without finishing,
                                // so Back returns here; activo 0 without notes, or activo 1 or 2,
                                // opens MainActivity and finishes this screen, with
                                // registroAceptado true only for 1 or 2. Any other activo value
                                // starts nothing.
                                if (activo == 0 && !notas.equals("null")) {
                                    Splash.registroAceptado = false;
                                    i = new Intent(LoginActivity.this, RegistroUsuario.class);
                                    i.putExtra("nombre", firstName);
                                    i.putExtra("apellido", lastName);
                                    i.putExtra("email", email);
                                    startActivity(i);

                                }else if(activo == 0 && notas.equals("null")){
                                    Splash.registroAceptado = false;
                                    i = new Intent(LoginActivity.this, MainActivity.class);
                                    startActivity(i);
                                    finish();

                                } else if (activo == 1 || activo == 2) {
                                    Splash.registroAceptado = true;
                                    i = new Intent(LoginActivity.this, MainActivity.class);
                                    startActivity(i);
                                    finish();
                                }

                            }
                        } catch (Exception e) {
                            // Any JSON or encryption failure inside the loop shows the generic
                            // login-error toast and leaves the user on this screen.
                            Toast.makeText(getApplicationContext(), "Error de logueo", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Splash.registroAceptado=false;
                        i = new Intent(LoginActivity.this, RegistroUsuario.class);
                        i.putExtra("nombre", firstName);
                        i.putExtra("apellido", lastName);
                        // Here email is the field taken from the Google account, not a value from
                        // the reply.
                        i.putExtra("email", email);
                        startActivity(i);
                    }
                } else {
                    Splash.registroAceptado=false;
                    i = new Intent(LoginActivity.this, RegistroUsuario.class);
                    i.putExtra("nombre", firstName);
                    i.putExtra("apellido", lastName);
                    i.putExtra("email", email);
                    startActivity(i);
                }
            }else{
                // On a network failure nothing is navigated, so the user can retry with the
                // sign-in button.
                Toast.makeText(
                        getApplicationContext(),
                        "No se pudo contactar con el servidor. Reintente nuevamente",
                        Toast.LENGTH_SHORT).show();
            }


        }

    }

    /**
     * Asks for camera, storage read and write, and fine location in one request. Granting all of
     * them does nothing; only when any is permanently denied is a toast shown, and other partial
     * denials are silent.
     */
    public void requestPermissions() {
        Dexter.withActivity(this)
                .withPermissions(CAMERA,
                        READ_EXTERNAL_STORAGE,
                        WRITE_EXTERNAL_STORAGE,
                        ACCESS_FINE_LOCATION
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {

                if (report.areAllPermissionsGranted()) {


                } else if (report.isAnyPermissionPermanentlyDenied()) {
                    Toast.makeText(
                            getApplicationContext(),
                            "Debe habilitar todos los permisos para que la aplicaci\u00f3n funcione correctamente",
                            Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

                // Continues straight to the system prompt without showing any rationale to the
                // user.
                token.continuePermissionRequest();


            }
        }).onSameThread()
                .check();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only results for the request code 9001 that signIn passes to
        // startActivityForResult.
        if (requestCode == 9001) {

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (result.isSuccess()) {
                // Captured now because a later signIn replaces the static client before the queued
                // callable may run.
                final GoogleApiClient client = googleApiClient;
                GoogleSignInAccount acct = result.getSignInAccount();
                firstName=acct.getGivenName();
                lastName=acct.getFamilyName();
                email = acct.getEmail();
                // The session is marked logged in as soon as Google sign-in succeeds, before the
                // server lookup in LoginTask has finished or failed.
                session.setLoggedIn(true);
                new LoginTask().execute(new String[0]);
                // The callable signs out the captured client and logs the returned status message;
                // it returns null because Callable<Void> needs a return value.
                submitTask(new Callable<Void>() {
                    @Override
                    public Void call() {

                        if (client != null) {
                            Auth.GoogleSignInApi.signOut(client)
                                    .setResultCallback(new ResultCallback<Status>() {
                                        @Override
                                        public void onResult(Status status) {
                                            String s = status.getStatusMessage();
                                            Log.d(LoginActivity.class.getCanonicalName(), s);

                                        }
                                    });
                        }

                        return null;
                    }
                });
            }else{
                submitTask(null);
            }

        }

    }

    /**
     * Permissions are requested before the layout is set. The indicators must be found before
     * updateIndicators(0) marks the first page, because the page listener fires only on later page
     * changes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions();
        session = new SessionManager(getApplicationContext());
        setContentView(R.layout.login_activity);
        indicator1 = findViewById(R.id.indicator1);
        indicator2 = findViewById(R.id.indicator2);
        indicator3 = findViewById(R.id.indicator3);
        indicator4 = findViewById(R.id.indicator4);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        IndicatorPagerAdapter adapter = new IndicatorPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        updateIndicators(0);
        googleSignInButton = (SignInButton) findViewById(R.id.google_sign_in_button);
        setButtonText(googleSignInButton, "Registro/Inicio sesi\u00F3n");
        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                signIn();

            }
        });


    }
}
