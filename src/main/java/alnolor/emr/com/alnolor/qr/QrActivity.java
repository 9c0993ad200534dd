/*
 * Registers the user's attendance at an event by scanning a QR code, after confirming the device's
 * position. A button click starts LocationTask, which calls fetchLocation on a background thread
 * and sets locationStatus. When that status is 0, startScanner opens the camera, and each scan
 * reaches handleResult, which starts RegisterTask. RegisterTask encrypts the user's identity, the
 * code, the time and the coordinates, and sends them in one HTTP GET request. The tasks talk to
 * the UI only through shared fields (requesting, resultCode, locationStatus and the outcome
 * flags), which showLocationResult and showResult read once each task finishes.
 */
package alnolor.emr.com.alnolor.qr;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.zxing.Result;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.app.Splash;
import alnolor.emr.com.alnolor.puntos.PuntosActivity;
import alnolor.emr.com.alnolor.utils.AesCrypto;
import alnolor.emr.com.alnolor.utils.LocationTracker;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class QrActivity extends AppCompatActivity implements me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler {

    Button registerButton;
    boolean registered;
    private RegisterTask registerTask = null;
    TextView messageView;
    /**
     * Set to true by RegisterTask.onPreExecute; sendAttendance sends nothing unless it is true.
     */
    boolean requesting;
    LocationManager locationManager = null;
    LocationListener locationListener = null;
    private double latitude;
    private double longitude;
    private String qrCode;
    private me.dm7.barcodescanner.zxing.ZXingScannerView scannerView;
    /**
     * Outcome flags set by sendAttendance from the server's reply and read by showResult to choose
     * the failure message.
     */
    boolean eventUnavailable;
    boolean alreadySent;
    int retryCount = 0;
    String response = "0";
    /**
     * Location outcome: 0 means usable coordinates, 1 means no fix or providers off, 2 means a
     * mock location was detected.
     */
    int locationStatus;
    boolean registrationSucceeded;
    /**
     * 0 after a normal run of a task, 1 when the HTTP exchange threw, which showResult reports as
     * a connection problem.
     */
    int resultCode;
    /**
     * Records that onPause stopped the camera, so onResume restarts it only in that case.
     */
    boolean cameraStopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_activity);
        initViews();
    }

    /**
     * On API 18 and later, trusts the flag that LocationTracker keeps; on older releases, reads
     * the global "mock_location" secure setting instead.
     */
    public static boolean isMockLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return LocationTracker.mockDetected;
        } else {
            String device = "0";

            try {

                device = Settings.Secure.getString(context.getContentResolver(), "mock_location");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Any value other than "0" counts as mock locations allowed; if the read throws,
            // device keeps "0" and the result is false.
            return !device.equals("0");
        }

    }

    /**
     * Runs on the UI thread from RegisterTask.onPostExecute. Success changes the screen in place;
     * every failure shows one toast and leaves the activity.
     */
    private void showResult() {
        String message = "";
        if (registrationSucceeded) {
            message = "Se ha registrado correctamente en el evento . Por haber participado se sumaron puntos a su cuenta";
            messageView.setText(message);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            ImageView imageView = (ImageView) findViewById(R.id.imageView);
            // Glide's loop count argument of 1 makes the animated confirmation drawable play
            // through once instead of repeating.
            GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(imageView, 1);
            Glide.with(this)
                    .load(R.drawable.okregistro)
                    .override(240, 240)
                    .into(target);
            // The click listener in initViews compares the button text with this exact string to
            // switch from "register" to "view points", so both strings must stay identical.
            registerButton.setText("REGISTRO CORRECTO\n VER PUNTOS ACUMULADOS");
            registered = true;
        } else {
            // Checks run in priority order: duplicate request, then event unavailable, then
            // network failure; a reply that matches none of these gets the generic "no data"
            // message.
            if (alreadySent) {
                message = "Ya se ingreso la solicitud recientemente";
            } else if (eventUnavailable) {
                message = "El evento no se encuentra disponible en esta fecha y hora";
            } else if (resultCode == 1) {
                message = "No se pudo contactar con el servidor. Verifique su conexión a internet";
            } else {
                message = "No se encontraron datos asociados. Asegurese que la fecha y hora del evento sea correcta y de acercarse al lugar de registro correspondiente al mismo";
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            // Closes the activity, so the user must start again from the previous screen after any
            // failure.
            onBackPressed();
        }

    }

    /**
     * The dialog can't be dismissed by tapping outside; "Aceptar" opens the system location
     * settings and does not re-run the location check afterwards.
     */
    private void promptEnableGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Es necesario contar con GPS activo para poder continuar. ¿Desea activarlo?")
                .setCancelable(false)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        final Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(i);
                    }
                });

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Called by the scanner view with the decoded code. If reading the text throws, texto stays
     * empty and is treated as invalid.
     */
    @Override
    public void handleResult(Result result) {
        String texto = "";
        try {
            texto = result.getText();
            qrCode = texto;
        } catch (Exception ex) {
        }
        // Codes of four characters or fewer are rejected: "ABCD" shows the invalid-code toast,
        // while "ABCDE" starts a registration.
        if (texto.length() > 4) {
            new RegisterTask().execute(new String[0]);
        } else {
            Toast.makeText(this, "Código inválido", Toast.LENGTH_LONG).show();
            onBackPressed();
        }

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Request code 1 matches the coarse location request made in requestLocationPermission. A
        // denial only shows a warning and does not stop the flow.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("MonitoringActivity", "coarse location permission granted");
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Funcionalidad limitada");
                    builder.setMessage("La aplicación no funcionará correctamente sino se le concede el permiso a la ubicación");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }

                    });
                    builder.show();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestLocationPermission() {
        if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("La aplicación necesita acceso a la ubicación");
            builder.setMessage("Por favor permitir acceso a la ubicación para que la aplicación funcione correctamente");
            builder.setPositiveButton(android.R.string.ok, null);
            // The system permission request is made when the explanation dialog is dismissed, so
            // pressing OK or dismissing the dialog in any other way triggers it.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }

            });
            builder.show();
        }
    }

    /**
     * Dexter checks camera and fine location together. The scanner view replaces the whole layout
     * only when both are granted; otherwise the current screen stays.
     */
    public void startScanner() {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    scannerView = new me.dm7.barcodescanner.zxing.ZXingScannerView(QrActivity.this);
                    setContentView(scannerView);
                    // Registers this activity so that each decoded code is delivered to
                    // handleResult.
                    scannerView.setResultHandler(QrActivity.this);
                    scannerView.startCamera();
                }
                // check for permanent denial of any permission
                if (report.isAnyPermissionPermanentlyDenied()) {
                    Toast.makeText(getApplicationContext(), "Debe habilitar todos los permisos para que la aplicación funcione correctamente", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Skips any custom rationale and goes straight on to the system permission prompt.
                token.continuePermissionRequest();
            }
        }).
                onSameThread().
                check();
    }

    /**
     * Blocks its calling thread for up to 20 seconds, so it must run off the UI thread, as
     * LocationTask's doInBackground does. Its result is written to latitude, longitude and
     * locationStatus rather than returned.
     */
    public void fetchLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // With both providers off, the settings prompt is posted to the UI thread because this
        // method runs in the background, and the method gives up at once with status 1.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    promptEnableGps();
                }
            });
            locationStatus = 1;
            return;
        } else {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationTracker();
            try {
                // Without either location permission, no updates are requested and the method
                // returns early; acquireLocation then decides by whether latitude is still 0.
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Listens to both GPS and network providers with no minimum time or distance, and
                // callbacks go to the main looper, so LocationTracker's static fields are updated
                // on the UI thread while this thread polls them.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            } catch (Exception ex) {
            }
            // wait up to 20 seconds for a first location fix
            long start = System.currentTimeMillis();
            // Busy-wait: it spins until LocationTracker reports a non-zero latitude or 20000 ms
            // have passed, with no sleep between checks.
            while (LocationTracker.latitude == 0 && System.currentTimeMillis() - start <= 20000) {

            }
            try {
                // Copies coordinates only when a provider is still enabled and a fix arrived;
                // otherwise the fields keep their previous values.
                if ((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                        && LocationTracker.latitude != 0) {
                    try {
                        latitude = LocationTracker.latitude;
                        longitude = LocationTracker.longitude;
                        // A mock location gives status 2 even though coordinates were copied, and
                        // showLocationResult then refuses to open the scanner.
                        if (isMockLocationEnabled(this)) {
                            locationStatus = 2;
                            return;
                        }
                    } catch (Exception ex) {
                        locationStatus = 1;
                    }
                }
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Also called from RegisterTask.onPreExecute after the layout is swapped, so the view lookups
     * and the click listener are bound again to the new layout's views.
     */
    public void initViews() {
        registerButton = (Button) findViewById(R.id.btnRegistro);
        messageView = (TextView) findViewById(R.id.textView);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(Splash.fontFileName)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The title is built from HTML so that it shows in white text.
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Sumá puntos</font>"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestLocationPermission();
        }
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's text acts as the registration state: after a successful
                // registration it opens the points screen, before one it starts a new location
                // check.
                if (registerButton.getText().equals("REGISTRO CORRECTO\n VER PUNTOS ACUMULADOS")) {
                    Intent intent = new Intent(QrActivity.this, PuntosActivity.class);
                    startActivity(intent);
                } else {
                    // Clears any earlier code so a new registration can only use a code scanned
                    // after this location check.
                    qrCode = "";
                    new LocationTask().execute(new String[0]);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // scannerView is null if the scanner never opened; the exception from that case is caught
        // and ignored.
        try {
            scannerView.stopCamera();
        } catch (Exception ex) {

        }
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // locationManager stays null until fetchLocation gets past its provider check, so this
        // call can throw, and the exception is ignored.
        try {
            locationManager.removeUpdates(locationListener);
        } catch (Exception ex) {

        }
        if (scannerView != null) {
            scannerView.stopCamera();
            cameraStopped = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After RegisterTask swaps the layout, the scanner view no longer has a parent, so the
        // camera is not restarted behind the result screen.
        if (cameraStopped && scannerView.getParent() != null) {
            scannerView.startCamera();
        }
        cameraStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private class RegisterTask extends AsyncTask {
        ProgressDialog progressDialog;

        /**
         * Runs on the background thread. It returns the cleaned server reply and records the
         * outcome in the activity's fields for showResult.
         */
        protected String sendAttendance(String... params) {
            String response = "";
            // Sends nothing unless onPreExecute has set requesting; in that case it returns an
            // empty reply and showResult shows a failure.
            if (requesting) {
                HttpURLConnection conn = null;
                InputStreamReader reader = null;
                StringBuilder builder;
                String data = "";
                String encrypted = "";
                builder = new StringBuilder();
                resultCode = 0;
                try {
                    requesting = true;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String currentDateandTime = sdf.format(new Date());
                    // Payload fields are joined with underscores in this order: document type,
                    // document number, QR text, local time as yyyy-MM-dd HH:mm:ss, latitude,
                    // longitude. It is encrypted by AesCrypto and URL-encoded into a single query
                    // parameter.
                    data = Splash.tipoDocumento + "_" + Splash.numeroDocumento + "_" + qrCode + "_" +
                            currentDateandTime + "_" +
                            String.valueOf(latitude) + "_" + String.valueOf(longitude);
                    encrypted = AesCrypto.encrypt(data);
                    URL url = new URL("https://203.0.113.10/alnolor/AlnoLor.asmx/insertarAsistenciaQR?data=" + URLEncoder.encode(encrypted, "utf-8"));
                    conn = (HttpURLConnection) url.openConnection();
                    // Each of the connect and read steps may wait at most 7 seconds before
                    // throwing, which makes resultCode 1.
                    conn.setConnectTimeout(7000);
                    conn.setReadTimeout(7000);
                    reader = new InputStreamReader(conn.getInputStream());

                    int read = 0;

                    char[] buffer = new char[1024];

                    while ((read = reader.read(buffer)) != -1) {
                        builder.append(buffer, 0, read);
                    }

                    response = builder.toString();
                    // Double quotes are removed from the reply before it is classified.
                    response = response.replace("\"", "");
                    // A reply with any digit anywhere counts as success: "15" succeeds, while a
                    // reply made only of letters goes to the message checks below.
                    if (response.matches(".*\\d+.*")) {
                        QrActivity.this.response = response;
                        registrationSucceeded = true;
                        return response;
                    } else {
                        if (response.contains("Ya se ingresó")) {
                            alreadySent = true;
                        } else if (response.contains("El evento no se encuentra disponible en esta fecha y hora")) {
                            eventUnavailable = true;
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while encrypting, connecting or reading is reported to the user
                    // as the server being unreachable.
                    resultCode = 1;
                } finally {
                    try {
                        if (conn != null)
                            conn.disconnect();
                    } catch (Exception ex) {
                        requesting = false;
                    }
                }
            }
            return response;
        }

        /**
         * Runs on the UI thread after the request; the progress dialog must be dismissed before
         * showResult, which may close the activity.
         */
        protected void finishRegistration(String response) {
            progressDialog.dismiss();
            showResult();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendAttendance((String[]) params);
        }

        @Override
        protected void onCancelled() {
            registerTask.cancel(true);
        }

        @Override
        protected void onPostExecute(Object o) {
            finishRegistration((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the scanner view with a normal layout before the request, so the result
            // screen can show its message, image and button.
            setContentView(R.layout.beacon_activity);
            initViews();
            progressDialog = new ProgressDialog(QrActivity.this);
            progressDialog.setMessage("Espere por favor...");
            progressDialog.show();
            // Set here on the UI thread before doInBackground starts, which is what allows
            // sendAttendance to send.
            requesting = true;
        }
    }

    private class LocationTask extends AsyncTask {
        private ProgressDialog progressDialog;

        /**
         * Both status fields are reset first, so an earlier failed attempt does not affect this
         * one.
         */
        protected String acquireLocation(String... params) {
            String response = "";
            resultCode = 0;
            locationStatus = 0;
            try {
                fetchLocation();
                // A latitude of exactly 0 means no fix, so even a successful fetch with that value
                // gives status 1.
                if (latitude == 0) {
                    locationStatus = 1;
                }
            } catch (Exception ex) {
                locationStatus = 1;
            }

            return response;
        }

        protected void showLocationResult(String response) {
            progressDialog.dismiss();
            // Only a clean run with status 0 opens the scanner; a mock location and every other
            // failure each show their own toast and leave the current screen in place.
            if (resultCode == 0 && locationStatus == 0) {
                startScanner();
            } else if (locationStatus == 2) {//locacion mockeada
                Toast.makeText(QrActivity.this, "Ubicación incorrecta", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(QrActivity.this, "No se pudo establecer su ubicación, intente nuevamente.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return acquireLocation((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showLocationResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(QrActivity.this);
            progressDialog.setMessage("Espere por favor...");
            progressDialog.show();

        }
    }

}
