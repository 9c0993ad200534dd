/*
 * Collects a person's data on the first of two registration screens and checks the card number
 * with a remote service before moving on to RegistroTarjeta. The submit handler checks that every
 * field is filled, derives dniValue, numeroTarjeta and the numeric tipoDocumento, and then starts
 * ValidarTarjetaTask. That task shares those fields and the conexionFallida flag with the
 * activity. It resets the flag and shows progressDialog, fetches on a background thread, and then
 * either shows a message or copies the form into Splash's static fields and into intent extras for
 * the next screen. The tourist checkbox hides the card field and takes a separate path with a
 * fixed card number.
 */
package alnolor.emr.com.alnolor.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import alnolor.emr.com.alnolor.R;

public class RegistroUsuario extends AppCompatActivity {
    EditText nombreInput;
    EditText apellidoInput;
    EditText emailInput;
    EditText tipoDocumentoInput;
    EditText numeroDocumentoInput;
    EditText numeroTarjetaInput;
    EditText telefonoInput;
    EditText fechaNacimientoInput;
    CheckBox turistaCheck;

    /**
     * Hex card value cut from the service response; it is set only on the successful non-tourist
     * path.
     */
    String tarjetaHex;
    /**
     * Sent as query parameters by ValidarTarjetaTask; dniValue is only assigned when the tourist
     * box is unchecked.
     */
    String dniValue="";
    String numeroTarjeta="";

    /**
     * Created anew in each task's onPreExecute, and dismissed in onPostExecute or onPause.
     */
    public ProgressDialog progressDialog;

    /**
     * 0 means the last request finished without an IOException and 1 means it threw one; it is
     * reset before each request and read in onPostExecute.
     */
    int conexionFallida=0;
    /**
     * Numeric code "1" to "5" derived from the picked document type; it keeps its earlier value if
     * the field text matches none of the labels.
     */
    String tipoDocumento;


    @Override
    protected void onPause() {
        // Leaving the screen finishes it, so back navigation does not return to this form; the
        // progress dialog is dismissed so it does not outlive the activity's window.
        super.onPause();
        this.finish();
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registro_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ColorDrawable colorDrawable
                = new ColorDrawable(getResources().getColor(R.color.colorPrimary));
        // getSupportActionBar() is used without a null check, so the activity's theme must provide
        // an action bar.
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Registro - 1/2</font>"));

        final Button button = (Button) findViewById(R.id.btnSiguiente);
        tipoDocumentoInput=(EditText)findViewById(R.id.tipoDocumento);
        // Not focusable, so the keyboard never opens; the value comes only from the picker dialog
        // set up below, whose click listener still fires.
        tipoDocumentoInput.setFocusable(false);

        fechaNacimientoInput=(EditText)findViewById(R.id.fechaNacimiento);
        // Same for the birth date, which is filled only by the DatePickerDialog.
        fechaNacimientoInput.setFocusable(false);

        numeroDocumentoInput=(EditText)findViewById(R.id.numeroDocumento);
        telefonoInput=(EditText)findViewById(R.id.telefono);
        nombreInput=(EditText)findViewById(R.id.nombre);
        apellidoInput=(EditText)findViewById(R.id.apellido);
        emailInput=(EditText)findViewById(R.id.email);
        numeroTarjetaInput=(EditText)findViewById(R.id.numeroTarjeta);
        turistaCheck=(CheckBox)findViewById(R.id.turista);
        // Prefills name, surname and email from the launching intent. If there are no extras,
        // getExtras returns null, the exception is swallowed, and the fields stay empty.
        try {
            Bundle extras = getIntent().getExtras();
            nombreInput.setText(extras.getString("nombre"));
            apellidoInput.setText(extras.getString("apellido"));
            emailInput.setText(extras.getString("email"));
        }catch (Exception e){

        }

        // While the box is checked the card field is hidden, and it is shown again when the box is
        // unchecked; the submit check below accepts an empty card field in that case.
        turistaCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(turistaCheck.isChecked()){
                    numeroTarjetaInput.setVisibility(View.GONE);
                }else{
                    numeroTarjetaInput.setVisibility(View.VISIBLE);
                }
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every text field must be non-empty, and the card field may be empty only for
                // tourists; otherwise a toast asks the user to complete all fields.
                if(nombreInput.getText().length()>0 &&
                        apellidoInput.getText().length()>0 &&
                        emailInput.getText().length()>0 &&
                        tipoDocumentoInput.getText().length()>0 &&
                        numeroDocumentoInput.getText().length()>0 &&
                        telefonoInput.getText().length()>0 &&
                        fechaNacimientoInput.getText().length()>0
                        &&
                        (numeroTarjetaInput.getText().length()>0 || turistaCheck.isChecked())){



                    // For non-tourists the last typed character is dropped: a 17-character entry
                    // "12345678901234567" is sent as the 16 characters "1234567890123456". The
                    // 17-length check further down reads the field, not numeroTarjeta.
                    if(!turistaCheck.isChecked()){
                    dniValue=numeroDocumentoInput.getText().toString();
                    numeroTarjeta=numeroTarjetaInput.getText().toString();
                    numeroTarjeta=numeroTarjeta.substring(0,numeroTarjeta.length()-1);
                    }else{
                       // Tourists skip the card field and this fixed card number is sent instead.
                       numeroTarjeta="4241020100000000";
                    }



                    // Maps the picker label to the code that is sent on: DNI=1, LC=2, LE=3, PAS=4,
                    // OTRO=5.
                    if (tipoDocumentoInput.getText().toString().equals("DNI")){
                        tipoDocumento="1";
                    }

                    if (tipoDocumentoInput.getText().toString().equals("LC")){
                        tipoDocumento="2";
                    }

                    if (tipoDocumentoInput.getText().toString().equals("LE")){
                        tipoDocumento="3";
                    }

                    if (tipoDocumentoInput.getText().toString().equals("PAS")){
                        tipoDocumento="4";
                    }

                    if (tipoDocumentoInput.getText().toString().equals("OTRO")){
                        tipoDocumento="5";
                    }

                    // Only a card field of exactly 17 characters, or a checked tourist box, starts
                    // the check. The task reads dniValue, numeroTarjeta and tipoDocumento, so the
                    // assignments above must run first.
                    if(numeroTarjetaInput.getText().length()==17 || turistaCheck.isChecked()){
                        new ValidarTarjetaTask().execute();
                        }else{
                        Toast.makeText(getApplicationContext(),"Número de tarjeta incorrecto.Debe ingresar los 17 dígitos del dorso de su tarjeta",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(),"Debe completar todos los campos",Toast.LENGTH_SHORT).show();
                }


            }
        });

        tipoDocumentoInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // These labels must match the strings compared in the submit handler, because
                // tipoDocumento is derived from the field text.
                final CharSequence[] opciones = {"DNI","LC","LE","PAS","OTRO"};

                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                        RegistroUsuario.this);

                alertDialogBuilder.setTitle("Tipo documento");

                alertDialogBuilder
                        .setItems(opciones, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int item) {
                                // item is the index of the tapped option, so the field receives
                                // the label text itself.
                                tipoDocumentoInput.setText(opciones[item]);
                            }
                        });

                android.support.v7.app.AlertDialog alert11 = alertDialogBuilder.create();
                alert11.show();

            }
        });

        fechaNacimientoInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                DatePickerDialog.OnDateSetListener oDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // DatePicker months are zero-based, hence the +1: dayOfMonth 5, month 2,
                        // year 2000 gives "5/3/2000", with no zero padding.
                        String fecha=dayOfMonth+"/"+(month+1)+"/"+year;
                        fechaNacimientoInput.setText(fecha);
                    }
                };

                // The dialog opens at today's date; the range set below limits which dates can be
                // picked.
                Calendar calendar = Calendar.getInstance();
                //Obtenemos fecha actual
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog oDialog = new DatePickerDialog(
                        RegistroUsuario.this,
                        oDateSetListener, year, month, day);

                // The latest selectable birth date is 4740 days before the moment of the click,
                // and the earliest is 11323 days before it.
                Calendar maxDate = Calendar.getInstance();
                maxDate.add(Calendar.DAY_OF_MONTH, -4740);

                Calendar minDate = Calendar.getInstance();
                minDate.add(Calendar.DAY_OF_MONTH, -11323);
                oDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
                oDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
                oDialog.show();

            }
        });

    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs off it, so view
     * work and navigation happen only in the first and last steps.
     */
    private class ValidarTarjetaTask extends AsyncTask<Object, String, Object> {

        @Override
        protected void onPreExecute() {
            // Reset so that a failure from an earlier attempt does not carry into this one.
            conexionFallida=0;
            progressDialog = new ProgressDialog(RegistroUsuario.this);
            progressDialog.setMessage("Verificando datos...");
            progressDialog.setTitle("Movi Joven");
            // Only touches outside the dialog are ignored; the dialog stays cancelable, so the
            // back key can still close it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

        }

        /**
         * Skips the dialog once the activity is finishing so it is not shown over a screen that is
         * going away; the OK button only closes it.
         */
        private void showMessage(String mensaje) {
            if (isFinishing()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(RegistroUsuario.this);
            builder.setMessage(mensaje)
                    .setTitle("Registro")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            builder.create().show();
        }

        @Override
        protected String doInBackground(Object... params) {
            // The response text builds up here. If reading fails, whatever was read so far is
            // still returned, and conexionFallida tells onPostExecute to ignore it.
            StringBuilder builder = new StringBuilder();
            HttpURLConnection httpUrlConnection = null;
            URL url = null;
            try {

                // Both values are URL-encoded as UTF-8 so that spaces or symbols in the document
                // or card number keep the query intact.
                String urlString ="https://203.0.113.10/tarjetaspersonalizadas/NroTarjeta.asmx/GetDatosTHexa?dni="+URLEncoder.encode(dniValue, "utf-8")+"&nrotarjeta="+URLEncoder.encode(numeroTarjeta, "utf-8");
                url = new URL(urlString);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(httpUrlConnection.getInputStream());
                int read;
                char[] buff = new char[1024];
                // Reads up to 1024 chars per pass until read returns -1 at the end of the stream,
                // and appends only the count read, so a short last chunk adds no stale characters.
                while ((read = in.read(buff)) != -1) {
                    builder.append(buff, 0, read);
                }
            } catch (IOException e) {
                // Any IOException, including the one getInputStream throws for an HTTP error
                // status, marks the request as failed.
                conexionFallida=1;
            } finally {
                if (httpUrlConnection != null) httpUrlConnection.disconnect();
            }

            return builder.toString();
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a String, so this cast holds.
            String cad1 = (String) result;
            if(conexionFallida==0) {
                // A response of length 0 or 1 matches no branch; the only effect is the dismissal
                // below.
                if(cad1.length()>1) {
                    // The checks run in order: "TARJETA NO PERSONALIZADA" first, then "ERROR",
                    // then "-". A response holding none of them changes nothing except closing the
                    // progress dialog.
                    if (cad1.contains("TARJETA NO PERSONALIZADA")) {
                        //Si la tarjeta no está personalizada y además es turista
                        if (turistaCheck.isChecked()) {
                            // A tourist with an unpersonalized card still continues: Splash's
                            // static fields get the form values with puntos "50", and the same
                            // values go as extras with a fixed hex value and turista 1.
                            Splash.nombre = nombreInput.getText().toString();
                            Splash.apellido = apellidoInput.getText().toString();
                            Splash.tipoDocumento = tipoDocumento;
                            Splash.puntos = "50";
                            Splash.numeroDocumento = numeroDocumentoInput.getText().toString();
                            Splash.fechaNacimiento = fechaNacimientoInput.getText().toString();
                            Splash.telefono = telefonoInput.getText().toString();
                            Splash.email = emailInput.getText().toString();
                            Intent nextScreen = new Intent(RegistroUsuario.this, RegistroTarjeta.class);
                            nextScreen.putExtra("nombre", nombreInput.getText().toString());
                            nextScreen.putExtra("apellido", apellidoInput.getText().toString());
                            nextScreen.putExtra("email", emailInput.getText().toString());
                            nextScreen.putExtra("tipoDocumento", tipoDocumento);
                            nextScreen.putExtra("numeroDocumento", numeroDocumentoInput.getText().toString());
                            nextScreen.putExtra("telefono", telefonoInput.getText().toString());
                            nextScreen.putExtra("fechaNacimiento", fechaNacimientoInput.getText().toString());
                            nextScreen.putExtra("numeroTarjeta", numeroTarjeta);
                            nextScreen.putExtra("numeroTarjetaHex", "AAAAAAAAAAAAAA");
                            nextScreen.putExtra("turista", 1);


                            startActivity(nextScreen);

                        } else {

                            // A non-tourist cannot continue with an unpersonalized card and stays
                            // on the form.
                            String mensaje = "La tarjeta ingresada aún no se encuentra personalizada con ese numero de DNI";
                            showMessage(mensaje);
                        }
                    }else{
                        if(cad1.contains("ERROR")){
                            String mensaje = "Se produjo un error, reintentar";
                            showMessage(mensaje);
                        }
                        else {
                            if(cad1.contains("-")){
                                    // The hex value is the text before the first "-" without its
                                    // first character: a response "x1A2B-rest" yields "1A2B".
                                    String[] cadena1 = cad1.split("-");
                                    tarjetaHex=cadena1[0].substring(1);
                                    Splash.nombre = nombreInput.getText().toString();
                                    Splash.apellido = apellidoInput.getText().toString();
                                    Splash.tipoDocumento = tipoDocumento;
                                    // Non-tourist path: points start at "0" and the extras carry
                                    // tarjetaHex with turista 0; otherwise it matches the tourist
                                    // branch.
                                    Splash.puntos = "0";
                                    Splash.numeroDocumento = numeroDocumentoInput.getText().toString();
                                    Splash.fechaNacimiento = fechaNacimientoInput.getText().toString();
                                    Splash.telefono = telefonoInput.getText().toString();
                                    Splash.email = emailInput.getText().toString();
                                    Intent nextScreen = new Intent(RegistroUsuario.this, RegistroTarjeta.class);
                                    nextScreen.putExtra("nombre", nombreInput.getText().toString());
                                    nextScreen.putExtra("apellido", apellidoInput.getText().toString());
                                    nextScreen.putExtra("email", emailInput.getText().toString());
                                    nextScreen.putExtra("tipoDocumento", tipoDocumento);
                                    nextScreen.putExtra("numeroDocumento", numeroDocumentoInput.getText().toString());
                                    nextScreen.putExtra("telefono", telefonoInput.getText().toString());
                                    nextScreen.putExtra("fechaNacimiento", fechaNacimientoInput.getText().toString());
                                    nextScreen.putExtra("numeroTarjeta", numeroTarjeta);
                                    nextScreen.putExtra("numeroTarjetaHex", tarjetaHex);
                                    nextScreen.putExtra("turista", 0);


                                    startActivity(nextScreen);

                                }
                            }
                    }

                }
                // Dismissed after startActivity; onPause may dismiss it again when the next screen
                // covers this one.
                progressDialog.dismiss();
            }else{
                // On a failed request the progress dialog closes and a connection message is
                // shown, so the user can retry from the same form.
                progressDialog.dismiss();
                String mensaje="No se pudo contactar con el servidor. Verifique su conexión a internet";
                showMessage(mensaje);
            }

        }
    }

}
