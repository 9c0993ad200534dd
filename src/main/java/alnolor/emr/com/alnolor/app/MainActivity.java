/*
 * Home screen activity. It builds a navigation drawer and a set of buttons that open other
 * screens, asks for camera, storage and location permissions, and fills the drawer header with the
 * user's name, points and profile photo from static fields of Splash. The benefits entries run
 * CategoriasTask, which downloads the category list off the main thread and stores it in the
 * static categoriasJson. BeneficiosMenu is opened only after that text is stored, so it can read
 * it. The static apiClient is built in onCreate and connected in onStart, and drawer sign-out uses
 * it before clearing the stored Registro preference and restarting into LoginActivity.
 */
package alnolor.emr.com.alnolor.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.Auth;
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

import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.agenda.AgendaTab;
import alnolor.emr.com.alnolor.beneficios.BeneficiosMenu;
import alnolor.emr.com.alnolor.espacios.EspaciosTab;
import alnolor.emr.com.alnolor.movete.Movete;
import alnolor.emr.com.alnolor.puntos.PuntosActivity;
import alnolor.emr.com.alnolor.qr.QrActivity;
import alnolor.emr.com.alnolor.utils.ProfileImageTransformation;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,View.OnClickListener {
    TextView editProfileText;
    ImageView editProfileImage;
    SharedPreferences prefs;
    DrawerLayout drawerLayout;
    /**
     * Raw response text of the categories request. It is set by CategoriasTask.showResult just
     * before BeneficiosMenu starts, stays null until the first successful download, and is
     * overwritten on each later one.
     */
    public static String categoriasJson;
    /**
     * Rebuilt in each onCreate and connected in onStart; the sign-out dialog passes it to the
     * Google sign-in API.
     */
    private static GoogleApiClient apiClient;

    /**
     * Holds the most recently started download. Each benefits tap creates a new task, because an
     * AsyncTask instance can be executed only once.
     */
    private CategoriasTask categoriasTask = null;

    /**
     * Shows msg in the custom_dialog layout with the error icon. The Aceptar button has an empty
     * listener, so pressing it only closes the dialog.
     */
    private void showErrorDialog(String msg) {
        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.custom_dialog, null);

        TextView mensaje = (TextView)promptsView.findViewById(R.id.mensaje);
        ImageButton imagen = (ImageButton)promptsView.findViewById(R.id.imagen);

        mensaje.setText(msg);
        imagen.setImageResource(R.drawable.error);

        // Setting Positive "Ok" Button
        alertDialog2.setPositiveButton("Aceptar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog2.setView(promptsView);
        alertDialog2.show();
    }

    /**
     * Sends drawer item taps to onNavigationItemSelected; onCreate calls it after setContentView,
     * so nav_view can be found.
     */
    private void setupNavigation(){
        NavigationView nv = (NavigationView) findViewById(R.id.nav_view);
        nv.setNavigationItemSelectedListener(this);
    }

    /**
     * Maps each drawer entry to a screen, the external help page, the categories download or the
     * sign-out dialog. The drawer is then closed whichever item was tapped, and returning true
     * marks the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()){

            case R.id.nav_agenda:
                Intent iaa = new Intent(this, AgendaTab.class);
                startActivity(iaa);
            break;

            case R.id.nav_ayuda:
                // Hands the help page to whichever app handles ACTION_VIEW for web links.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.help-portal.example/ayuda_alnolor.php"));
                startActivity(i);
                break;

            case R.id.nav_beneficios:
                // Unlike the other entries, benefits starts a download first. BeneficiosMenu is
                // opened later from showResult, and only if the download returned text.
                categoriasTask = new CategoriasTask();
                categoriasTask.execute(new String[0]);
            break;

            case R.id.nav_espacios:
                Intent intent2 = new Intent(this, EspaciosTab.class);
                startActivity(intent2);
            break;

            case R.id.nav_movete:
                Intent ins = new Intent(this, Movete.class);
                startActivity(ins);
                break;

            case R.id.nav_puntos:
                Intent inp = new Intent(this, PuntosActivity.class);
                startActivity(inp);
                break;

            case R.id.nav_sesion:
                try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("Cerrar sesión");
                    alertDialogBuilder.setMessage("¿Deseas cerrar la sesión activa?");
                    alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // The result callback is empty, so the code goes on without
                                // waiting for sign-out to finish.
                                Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status status) {
                                    }
                                });
                                SharedPreferences.Editor editor = prefs.edit();
                                // Writing null removes the Registro key. commit writes
                                // synchronously, so the change is stored before the process is
                                // ended below.
                                editor.putString("Registro", null);
                                editor.commit();

                                // Schedule LoginActivity shortly and restart the process
                                Intent mStartActivity = new Intent(MainActivity.this, LoginActivity.class);
                                // Request code of the pending intent; FLAG_CANCEL_CURRENT replaces
                                // any earlier pending intent with the same code and target.
                                int mPendingIntentId = 123456;
                                PendingIntent mPendingIntent = PendingIntent.getActivity(MainActivity.this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                // The alarm launches LoginActivity about 100 ms after System.exit
                                // ends the process. The app therefore comes back with fresh static
                                // state, including the Splash fields, apiClient and
                                // categoriasJson.
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                System.exit(0);
                            } catch (Exception ex) {
                                // If any step above threw, the preference is still cleared before
                                // falling through to the in-process restart below.
                                prefs.edit().putString("Registro", null).commit();
                            }

                            // Reached only when the try block threw, because System.exit does not
                            // return. LoginActivity is then started in the same process and this
                            // screen is finished.
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            finish();
                        }
                    });
                    alertDialogBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            break;

            case R.id.nav_sumapuntos:
                Intent inspts = new Intent(this, QrActivity.class);
                startActivity(inspts);
                break;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so views inflated by this activity use the Calligraphy font
        // settings.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    /**
     * Requests camera, read and write storage and fine location through Dexter. The only reaction
     * to the answers is a short toast when at least one permission was permanently denied. Taking
     * no arguments, this is an overload of Activity.requestPermissions, not an override.
     */
    public void requestPermissions(){

        Dexter.withActivity(MainActivity.this)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new MultiplePermissionsListener() {
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        boolean anyPermanentlyDenied = report.isAnyPermissionPermanentlyDenied();
                        if(anyPermanentlyDenied){
                            Toast.makeText(getApplicationContext(),"Debe habilitar todos los permisos para que la aplicación funcione correctamente",Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Goes straight on to the system prompt without showing any rationale
                        // first.
                        token.continuePermissionRequest();

                    }

                })
                .onSameThread()
                .check();
    }
    /**
     * Closes the drawer if it is open; does nothing otherwise.
     */
    @Override
    public void onClick(View v) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // onSameThread makes Dexter call the listener on this thread. The rest of onCreate runs
        // without waiting for the user's answer.
        requestPermissions();

        // Sets the process-wide default Calligraphy font to the file named by Splash.fontFileName,
        // with fontPath as the attribute that can override it per view.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath(Splash.fontFileName).setFontAttrId(R.attr.fontPath).build());

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // enableAutoManage ties the client to this activity's lifecycle. The null argument means
        // no listener is told of unresolved connection failures.
        apiClient= new GoogleApiClient.Builder(this)
                .enableAutoManage(this, null)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();

        Button btn_beacon = (Button) findViewById(R.id.btn_beacon);
        Button btn_puntos = (Button) findViewById(R.id.btn_puntos);
        Button btn_agenda = (Button) findViewById(R.id.btn_agenda);
        Button btn_beneficios = (Button) findViewById(R.id.btn_beneficios);
        Button btn_comunidad = (Button) findViewById(R.id.btn_comunidad);
        Button btn_espacios = (Button) findViewById(R.id.btn_espacios);
        Button btn_ayuda = (Button) findViewById(R.id.btn_ayuda);

        Button btn_movete = (Button) findViewById(R.id.btn_movete);

        // Toolbars
        Toolbar toolbar = (Toolbar)  findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar ab = getSupportActionBar();

        // Hides the title text; the toolbar still carries the drawer toggle icon.
        if (ab != null)
            ab.setDisplayShowTitleEnabled(false);

        NavigationView nav = (NavigationView) findViewById(R.id.nav_view);
        setupNavigation();
        try {
            // The header is inflated into the drawer at run time, so its views are looked up
            // inside hView rather than through the activity.
            View hView = nav.inflateHeaderView(R.layout.menu_nav_header);

            editProfileText = (TextView) hView.findViewById(R.id.txtEditarPerfil);
            editProfileImage = (ImageView) hView.findViewById(R.id.imgEditarPerfil);

            // Name, points and photo are filled in only when Splash has both points and name.
            // Otherwise the header keeps its layout defaults.
            if (Splash.puntos != null && Splash.nombre != null) {
                TextView txtNombre = (TextView) hView.findViewById(R.id.txtNombreUsuario);

                txtNombre.setText(Splash.nombre + " " + Splash.apellido);
                TextView txtpuntos = (TextView) hView.findViewById(R.id.puntosUsuario);

                txtpuntos.setText("Puntos: " + Splash.puntos);
                ImageView img = (ImageView) hView.findViewById(R.id.imageView);

                // The photo URL is built from the user's document number. thumbnail(0.50f) first
                // shows a version at half resolution, and icon_user appears while loading and
                // again if the load fails.
                Glide.with(this).load( "https://www.photo-registry.example/registromovijoven/FotosRegistros/" + Splash.numeroDocumento + "_Perfil.png").bitmapTransform(new ProfileImageTransformation(getApplicationContext())).thumbnail(0.50f).placeholder(R.drawable.icon_user).error(R.drawable.icon_user).crossFade().into(img);

            }
        } catch (Exception ex) {
        }

        // Both the header image and the header text open PerfilUsuario.
        editProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this,PerfilUsuario.class));
            }
        });
        editProfileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this,PerfilUsuario.class));
            }
        });


        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle puts the drawer icon on the toolbar and opens or closes the drawer. syncState
        // matches the icon to the drawer's current open or closed state.
        android.support.v7.app.ActionBarDrawerToggle toggle= new android.support.v7.app.ActionBarDrawerToggle(this,drawerLayout,toolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        btn_beacon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Splash.registroAceptado gates both the beacon and the points buttons; users who
                // are not accepted get the error dialog instead.
                if (Splash.registroAceptado) {
                    startActivity(new Intent(MainActivity.this, PuntosMenuActivity.class));
                }else{
                    showErrorDialog("Su usuario aún no está registrado para poder ingresar a la opción, o el mismo se encuentra inactivo");
                }
            }
        });

        btn_puntos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Splash.registroAceptado) {
                    startActivity(new Intent(MainActivity.this, PuntosActivity.class));
                } else {
                    showErrorDialog("Su usuario aún no está registrado para poder ingresar a la opción, o el mismo se encuentra inactivo");
                }
            }
        });

        btn_agenda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AgendaTab.class));
            }
        });

        // Same path as the drawer's benefits entry: a fresh CategoriasTask fetches the categories
        // before BeneficiosMenu opens.
        btn_beneficios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoriasTask = new CategoriasTask();
                categoriasTask.execute(new String[0]);
            }
        });

        btn_espacios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent2 = new Intent(MainActivity.this, EspaciosTab.class);
                startActivity(intent2);
            }
        });

        btn_movete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent2 = new Intent(MainActivity.this, Movete.class);
                startActivity(intent2);
            }
        });
    }

    /**
     * Returns true for every item, so option item taps are consumed with no action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Connects the sign-in client each time the activity starts, so it can be used when
        // sign-out is chosen.
        apiClient.connect();
    }

    /**
     * Downloads the benefit categories on a background thread while a progress dialog is shown.
     * Because the raw AsyncTask type is used, parameters and result travel as Object and are cast
     * in doInBackground and onPostExecute.
     */
    private class CategoriasTask extends AsyncTask {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog ignores taps outside it, though the back key can still close it.
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage("Espere por favor...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        /**
         * Sends a GET to the categories web method with data set to the URL-encoded "1", and reads
         * the whole body as text in chunks of up to 1024 characters. Connect and read timeouts are
         * 7 seconds each.
         */
        protected String fetchCategories(String... args) {
            StringBuilder sb = new StringBuilder();

            HttpURLConnection con = null;
            try {
                String baseURL = "https://203.0.113.10/alnolor/AlnoLor.asmx/obtenerCategorias?data=" + URLEncoder.encode("1", "utf-8");
                con = (HttpURLConnection) (new URL(baseURL).openConnection());

                con.setConnectTimeout(7000);
                con.setReadTimeout(7000);

                InputStreamReader in = new InputStreamReader(con.getInputStream());
                char[] buffer = new char[1024];
                int numChar;
                while ((numChar = in.read(buffer)) != -1) {
                    sb.append(buffer, 0, numChar);
                }

            } catch (IOException e) {
                // An IOException drops any text read so far, so a failed or partial read is
                // returned as an empty string. An example is a timeout, or an error status that
                // makes getInputStream throw.
                sb.setLength(0);
            } finally {
                try {
                    // The connection is released whether the read succeeded or failed; errors
                    // while disconnecting are ignored.
                    if (con != null) con.disconnect();
                } catch (Exception ex) {
                }
            }

            return sb.toString();
        }

        /**
         * Runs on the main thread. Non-empty text is stored in categoriasJson and BeneficiosMenu
         * is started, while empty text shows a connection toast instead. Example: a 7-second
         * timeout returns "", so only the toast appears. The progress dialog is dismissed in both
         * cases.
         */
        protected void showResult(String result) {

            if (!result.equals("")){
                categoriasJson = result;
                startActivity(new Intent(MainActivity.this, BeneficiosMenu.class));
            }
            else {
                Toast.makeText(MainActivity.this, "Error al conectarse con el servidor,verificar conexión", Toast.LENGTH_LONG).show();
            }
            progressDialog.dismiss();
        }

        /**
         * Casts the background result back to String; fetchCategories never returns null, so the
         * equals call in showResult always has a value.
         */
        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        @Override
        protected void onCancelled() {
            categoriasTask.cancel(true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCategories((String[]) params);
        }
    }
}
