/*
 * Runs a beacon-based event check-in: pressing the register button turns Bluetooth on, binds the
 * AltBeacon manager and starts two repeating handler loops. Once the manager is bound, ranging
 * appends each newly seen beacon Bluetooth address to the comma-separated macAttendance string.
 * Every 6 seconds an AsyncTask encrypts the document type, document number, that address list and
 * the current time, sends them to an attendance web service, and sets one of three flags from the
 * reply. Every second a UI loop reads those flags and either shows success or returns to
 * MainActivity. onStop pauses both loops and onRestart resumes them until done is set.
 */
package alnolor.emr.com.alnolor.beacon;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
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

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.app.MainActivity;
import alnolor.emr.com.alnolor.app.Splash;
import alnolor.emr.com.alnolor.puntos.PuntosActivity;
import alnolor.emr.com.alnolor.utils.AesCrypto;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BeaconActivity extends AppCompatActivity implements BeaconConsumer {
    int counter = 0;
    private BeaconManager beaconManager;
    private ArrayList<BeaconDevice> devices;
    private ArrayList<BeaconDevice> rangedDevices;
    TextView statusText;
    Button registerButton;
    /**
     * Starts as the sentinel "AAAA"; ranging appends ",<address>" per beacon, and sendAttendance
     * unbinds the manager once the value differs from the sentinel.
     */
    String macAttendance = "AAAA";
    /**
     * Holds the whole server reply whenever that reply contains a digit.
     */
    String points = "0";
    boolean taskRunning;
    /**
     * These three flags are written on the AsyncTask's background thread and read by
     * showRegistrationResult on the UI thread.
     */
    boolean registered;
    boolean alreadyRequested;
    boolean eventUnavailable;
    int attempts;
    /**
     * Set only on success; onRestart checks it so a finished check-in is not restarted.
     */
    boolean done;

    /**
     * Created by the first register press and null before it; the runnables are kept so onRestart
     * can post them again.
     */
    Handler requestHandler;
    Handler uiHandler;
    Runnable requestRunnable;
    Runnable uiRunnable;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font configured in onCreate
        // to views inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestLocationPermission() {
        // Asks only when coarse location is not yet granted, since Android needs it for Bluetooth
        // LE scan results from API 23 on.
        if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // ##############################DIAMOS A ENTENDER AL USUARIO QUE LA UBICACIÓN ES NECESARIA PARA LA BUSQUEDA DE BLUETOOTH
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("La aplicación necesita acceso a la ubicación");
            // ##############################MENSAJES AL USUARIO
            builder.setMessage("Por favor permitir acceso a la ubicación para que la aplicación funcione correctamente");
            builder.setPositiveButton(android.R.string.ok, null);
            // The system request is fired from the dismiss listener, so it always follows the
            // explanation, whether the user taps OK or dismisses the dialog another way.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Request code 1 is the case handled in onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            });
            builder.show();
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        // Called by the beacon library after bind(); the range notifier receives each scan cycle's
        // beacons.
        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                // An empty scan result is only logged and leaves macAttendance unchanged.
                if (beacons.iterator().hasNext()) {
                    Log.i("", String.valueOf(beacons.iterator().next().getDistance()));
                    if (beacons.size() > 0) {
                        for (int i = 0; i < beacons.size(); i++) {
                            for (Beacon beacon : beacons) {
                                // The contains check on the joined string keeps each address once:
                                // "AAAA" plus beacon X gives "AAAA,X", and later reports of X
                                // leave it as it is.
                                if (!macAttendance.contains(beacon.getBluetoothAddress())) {
                                    macAttendance += "," + beacon.getBluetoothAddress();
                                }
                            }
                        }

                    }
                } else {
                    Log.e("ITERATOR", "NEXT!!!!!!!!!!!!!!!!!!!!!!");
                }

            }
        });
        try {
            // A region with all identifiers null matches every beacon the registered parsers can
            // decode.
            beaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
        } catch (RemoteException e) {
            Log.e("BARDO", e.toString());
        }


        // The monitor callbacks do nothing beyond logging a region exit.
        beaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {


            }

            @Override
            public void didExitRegion(Region region) {
                Log.i("DESC", "-----------------Beacon desconectadoo----------------");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {


                    }
                });
            }

            @Override
            public void didDetermineStateForRegion(int i, Region region) {

            }
        });

        try {
            beaconManager.startMonitoringBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beacon_activity);
        // Resets the sentinel so each new activity instance starts with no collected addresses.
        macAttendance = "AAAA";
        registerButton = (Button) findViewById(R.id.btnRegistro);
        statusText = (TextView) findViewById(R.id.textView);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(Splash.fontFileName)
                .setFontAttrId(R.attr.fontPath)
                .build());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The title is passed through HTML only to render it in white.
        CharSequence style = Html.fromHtml("<font color='#ffffff'>Sumá puntos</font>");
        getSupportActionBar().setTitle(style);


        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button text doubles as state: showRegistrationResult sets this exact string
                // on success, so a later tap opens PuntosActivity instead of scanning again; both
                // strings must stay identical.
                if (registerButton.getText().equals("REGISTRO CORRECTO\n VER PUNTOS ACUMULADOS")) {
                    Intent intent = new Intent(BeaconActivity.this, PuntosActivity.class);
                    startActivity(intent);
                } else {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Bluetooth is switched on without prompting, and only when the device has an
                    // adapter that is off.
                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                    }

                    requestHandler = new Handler();
                    // The first tick runs after 6 s and each tick reposts itself 6 s later; every
                    // tick builds a new AttendanceTask because an AsyncTask instance can execute
                    // only once.
                    requestHandler.postDelayed(requestRunnable = new Runnable() {
                        @Override
                        public void run() {
                            new AttendanceTask().execute();
                            requestHandler.postDelayed(this, 6000);
                        }
                    }, 6000);
                    uiHandler = new Handler();
                    // Polls the result flags every second, independent of how long the network
                    // request takes.
                    uiHandler.postDelayed(uiRunnable = new Runnable() {
                        @Override
                        public void run() {
                            showRegistrationResult();
                            uiHandler.postDelayed(this, 1000);
                        }
                    }, 1000);
                    // The button stays disabled while waiting and is re-enabled only in the
                    // success branch.
                    registerButton.setEnabled(false);
                    registerButton.setText("ESPERE POR FAVOR...");
                    registerButton.setActivated(false);
                    ImageView imageView = (ImageView) findViewById(R.id.imageView);
                    imageView.setImageResource(android.R.color.transparent);
                    GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(imageView);
                    // Plays the scanning animation from a raw resource through Glide's
                    // animated-drawable target.
                    Glide.with(BeaconActivity.this).load(R.raw.scan).into(imageViewTarget);

                    devices = new ArrayList<BeaconDevice>();
                    rangedDevices = new ArrayList<BeaconDevice>();
                    beaconManager = BeaconManager.getInstanceForApplication(BeaconActivity.this);
                    // Adds one more parser with the given layout to the application-wide manager,
                    // so it can decode that beacon frame format.
                    beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
                    // With a 3000 ms scan and a 3000 ms pause in both foreground and background, a
                    // ranging result arrives roughly every 6 s.
                    beaconManager.setForegroundBetweenScanPeriod(3000);
                    beaconManager.setForegroundScanPeriod(3000);
                    beaconManager.setBackgroundBetweenScanPeriod(3000);
                    beaconManager.setBackgroundScanPeriod(3000);

                    // Hacemos el bind de la clase
                    beaconManager.bind(BeaconActivity.this);
                }


            }
        });

        // Runtime permissions exist only from API 23, so older versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestLocationPermission();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding stops ranging; any exception, including the case where the manager was never
        // created because the button was not pressed, is ignored.
        try {
            beaconManager.unbind(this);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as a denial; the warning dialog is shown once
                // and no new request follows.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("MonitoringActivity", "coarse location permission granted");
                } else {
                    final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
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
                return;
        }
    }


    //##################################################### EL ONSTOP DETIENE LA BUSQUEDA APENAS EL USUARIO SALGA DEL APP
    @Override
    protected void onStop() {
        super.onStop();
        try {
            // The handlers are null until the register button is pressed, and the catch absorbs
            // that case; only the handler loops are cleared here, while the beacon binding is left
            // untouched.
            requestHandler.removeCallbacksAndMessages(null);
            uiHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {

        }
    }

    //##################################################### EL ONRESTART RETOMA LA BUSQUEDA PENDIENTE CUANDO EL USUARIO VUELVE
    @Override
    protected void onRestart() {
        super.onRestart();
        // Resumes only after the button was pressed and before success, reposting the stored
        // runnables with their original 6 s and 1 s delays.
        if (requestHandler != null && !done) {
            requestHandler.postDelayed(requestRunnable, 6000);
            uiHandler.postDelayed(uiRunnable, 1000);
        }
    }

    private AttendanceTask attendanceTask = null;

    /**
     * Each execution sends the current address list once; results reach the UI only through the
     * shared flags, not through onPostExecute.
     */
    private class AttendanceTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            taskRunning = true;
        }

        @Override
        protected String doInBackground(String... params) {
            return sendAttendance(params);
        }

        protected String sendAttendance(String... params) {
            String result = "";
            // The request goes out even while macAttendance still holds only the sentinel.
            if (taskRunning) {
                try {
                    // LA BUSQUEDA SIGUE HASTA QUE SE DETECTE ALGUN BEACON
                    if (!macAttendance.equals("AAAA")) beaconManager.unbind(BeaconActivity.this);
                } catch (Exception e) {

                }
                InputStreamReader inputReader = null;
                StringBuilder stringBuild = new StringBuilder();
                String string1 = "";
                String url = "";
                attempts = 0;
                HttpURLConnection conn = null;
                try {
                    try {
                        taskRunning = true;

                        // Local time with second precision, formatted on every request.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String currentDateandTime = sdf.format(new Date());


                        // Fields are joined with underscores, e.g.
                        // type_number_AAAA,<address>_<timestamp>.
                        String plainData = Splash.tipoDocumento + "_" + Splash.numeroDocumento + "_" + macAttendance + "_" + currentDateandTime;
                        try {
                            // If encryption throws, string1 stays empty and the request is sent
                            // with an empty data value.
                            string1 = AesCrypto.encrypt(plainData);
                        } catch (Exception e) {

                        }

                        // The ciphertext is URL-encoded as UTF-8 so that reserved characters
                        // survive as a query value.
                        url = "https://203.0.113.10/service/Service.asmx/insertarAsistencia?data=" +
                                URLEncoder.encode(string1, "utf-8");

                        URL obj2 = new URL(url);
                        conn = (HttpURLConnection) obj2.openConnection();
                        // On a timeout or other IOException the reply is dropped, no flag changes,
                        // and the next 6 s tick retries.
                        conn.setConnectTimeout(7000);
                        conn.setReadTimeout(7000);
                        inputReader = new InputStreamReader(conn.getInputStream());
                        // Reads the reply in chunks of up to 1024 characters until end of stream.
                        char[] line = new char[1024];
                        int numChars = 0;
                        while ((numChars = inputReader.read(line)) != -1) {
                            stringBuild.append(line, 0, numChars);
                        }
                        result = stringBuild.toString();
                        // Strips double quotes from the reply, so a reply of "150" in quotes
                        // becomes 150.
                        result = result.replace("\"", "");
                        // Any digit anywhere in the reply marks success and stores the whole reply
                        // as points; the text messages are checked only when no digit is present.
                        if (result.matches(".*\\d+.*")) {
                            points = result;
                            registered = true;
                        } else {
                            // Both messages are matched as substrings of the server's Spanish
                            // reply text.
                            if (result.contains("Ya se ingresó")) {
                                alreadyRequested = true;
                            } else {
                                if (result.contains("El evento no se encuentra disponible en esta fecha y hora")) {
                                    eventUnavailable = true;
                                }
                            }
                        }


                    } catch (IOException e) {

                    } finally {
                        // The connection is released whether or not the read succeeded.
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                } catch (Exception e) {
                    // Any non-IO failure clears taskRunning.
                    taskRunning = false;
                }

            }
            return result;
        }

        protected void onAttendanceResult(String result) {
        }

        @Override
        protected void onPostExecute(String attendanceResult) {
            // onAttendanceResult is empty, so the returned string goes unused here.
            onAttendanceResult(attendanceResult);
        }

        @Override
        protected void onCancelled() {
            attendanceTask.cancel(true);
        }
    }

    // region METODO PARA MOSTRAR EL RESULTADO DEL REGISTRO
    private void showRegistrationResult() {
        // The cases are checked in order: success, then an earlier request, then event
        // unavailable; with no flag set nothing changes and polling continues.
        if (registered) {
            // Clears pending request ticks so no further attendance is sent after success.
            requestHandler.removeCallbacksAndMessages(null);
            uiHandler.removeCallbacksAndMessages(null);
            statusText.setText("Se ha registrado correctamente en el evento . Por haber participado se sumaron puntos a su cuenta");
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            ImageView imageView = (ImageView) findViewById(R.id.imageView);
            // The second argument limits the animation to a single loop, and the image is resized
            // to 240 by 240.
            GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(imageView, 1);
            Glide.with(this).load(R.drawable.okregistro).override(240,240).into(imageViewTarget);

            registerButton.setEnabled(true);
            // Must match the string compared in the click listener so the next tap opens the
            // points screen.
            registerButton.setText("REGISTRO CORRECTO\n VER PUNTOS ACUMULADOS");

            done = true;
        } else {
            if (alreadyRequested) {
                requestHandler.removeCallbacksAndMessages(null);
                uiHandler.removeCallbacksAndMessages(null);
                Toast.makeText(BeaconActivity.this, "Ya se ingreso la solicitud recientemente", Toast.LENGTH_LONG).show();
                // Returns to MainActivity and finishes this one, so back does not come here again.
                Intent inte = new Intent(BeaconActivity.this, MainActivity.class);
                startActivity(inte);
                finish();

            } else {
                if (eventUnavailable) {
                    requestHandler.removeCallbacksAndMessages(null);
                    uiHandler.removeCallbacksAndMessages(null);
                    Toast.makeText(BeaconActivity.this, "El evento no se encuentra disponible en esta fecha y hora", Toast.LENGTH_LONG).show();
                    Intent inte = new Intent(BeaconActivity.this, MainActivity.class);
                    startActivity(inte);
                    finish();
                }

            }
        }


    }
}
