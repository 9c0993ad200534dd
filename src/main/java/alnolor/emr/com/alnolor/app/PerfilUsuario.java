/*
 * Shows the user's profile and lets them confirm a phone number and a 17-character card number
 * before the profile is updated on the server. Profile values come from static fields on Splash.
 * On start, LoadCardDataTask sends the encrypted document type and number, fills the views and
 * builds the card field from the returned digits plus an XOR value. The next button validates the
 * inputs and starts FetchCardTask, which checks the card against the document number and then
 * chains into UpdateProfileTask, which posts the encrypted profile and opens MainActivity on
 * success. The three tasks share progressDialog and errorFlag.
 */
package alnolor.emr.com.alnolor.app;

import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.utils.AesCrypto;

public class PerfilUsuario extends AppCompatActivity {

    TextView nameView;
    TextView lastNameView;
    TextView emailView;
    TextView docTypeView;
    TextView docNumberView;
    TextView birthDateView;
    EditText phoneInput;
    EditText cardNumberInput;
    Button nextButton;
    String phoneNumber;
    String cardNumber;
    /**
     * Digits of the server's card reply once every non-digit is stripped; the card field shows
     * these followed by the XOR value.
     */
    String cardDigits;
    /**
     * Taken from FetchCardTask's reply and sent as the last part of UpdateProfileTask's payload.
     */
    String documentNumber;

    String defaultText = "";
    String defaultValue = "";

    /**
     * Set to 1 by any task whose request throws IOException and read in each onPostExecute. Only
     * FetchCardTask resets it to 0, so UpdateProfileTask sees the value left by the check that
     * started it.
     */
    int errorFlag = 0;

    /**
     * Each task replaces this with a new dialog in onPreExecute, so onPause dismisses only the
     * latest one.
     */
    public ProgressDialog progressDialog;


    /**
     * Shows text in a modal dialog that can only be closed with OK. It is skipped once the
     * activity is finishing, so no dialog is opened on a closing window.
     */
    private void showMessage(String text) {
        if (isFinishing()) return;

        AlertDialog.Builder builder2 = new AlertDialog.Builder(PerfilUsuario.this);

        builder2.setMessage(text).setTitle("Movi Joven").setCancelable(
                false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    // Empty handler: pressing OK only closes the dialog.
                    public void onClick(DialogInterface dialog, int id) {

                    }

                });
        AlertDialog alert = builder2.create();
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.perfil_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Perfil</font>"));

        nextButton = (Button)findViewById(R.id.btnSiguiente);

        docTypeView = (TextView)findViewById(R.id.tipoDocumento);
        birthDateView = (TextView)findViewById(R.id.fechaNacimiento);
        docNumberView = (TextView)findViewById(R.id.numeroDocumento);
        phoneInput = (EditText)findViewById(R.id.telefono);
        nameView = (TextView)findViewById(R.id.nombre);
        lastNameView = (TextView)findViewById(R.id.apellido);
        emailView = (TextView)findViewById(R.id.email);
        cardNumberInput = (EditText)findViewById(R.id.numeroTarjeta);

        // Loading starts at once; its onPostExecute fills the read-only labels and the editable
        // phone and card fields.
        new LoadCardDataTask().execute();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every label and both inputs must hold text before the card length is checked.
                if (nameView.getText().length() > 0 && lastNameView.getText().length() > 0 && emailView.getText().length() > 0 && docTypeView.getText().length() > 0 && docNumberView.getText().length() > 0 && phoneInput.getText().length() > 0 && docNumberView.getText().length() > 0 && cardNumberInput.getText().length() > 0) {
                    // The values are copied into fields because the background tasks read
                    // cardNumber and phoneNumber rather than the views.
                    cardNumber = cardNumberInput.getText().toString();
                    phoneNumber = phoneInput.getText().toString();
                    // Exactly 17 characters are required. The tasks drop the last one before
                    // sending, so 16 reach the server.
                    if (cardNumberInput.getText().length() == 17) {
                        new FetchCardTask().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), "Número de tarjeta incorrecto. Debe " +
                                "ingresar los 17 dígitos del dorso de su tarjeta", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Debe completar los campos", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The activity ends whenever it leaves the foreground, and the current dialog is dismissed
        // so it does not outlive the window.
        finish();
        if (progressDialog != null) progressDialog.dismiss();
    }

    private class LoadCardDataTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(PerfilUsuario.this);
            progressDialog.setMessage("Espere por favor...");
            progressDialog.setTitle("Movi Joven");
            progressDialog.setIcon(R.drawable.logo);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String strAnswer = "";
            String strData = "";

            HttpURLConnection urlConnection = null;

            StringBuilder sb = new StringBuilder();

            try {
                // The plain payload is the document type and number joined by '_'. For example,
                // type 1 and number 30111222 give '1_30111222', which is then encrypted and
                // URL-encoded into the data parameter.
                strData = Splash.tipoDocumento + "_" + Splash.numeroDocumento;

                try {
                    strAnswer = AesCrypto.encrypt(strData);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                URL url = new URL("https://203.0.113.10/alnolor/AlnoLor.asmx/obtenerTarjeta?data=" + URLEncoder.encode(strAnswer, "utf-8"));

                urlConnection = (HttpURLConnection) url.openConnection();

                InputStreamReader in = new InputStreamReader(
                        urlConnection.getInputStream());

                int read;
                char[] buff = new char[1024];
                // Reads the whole reply in 1024-character chunks until end of stream. On
                // IOException the partial text is still returned with errorFlag set.
                while ((read = in.read(buff)) != -1) {
                    sb.append(buff, 0, read);
                }

            } catch (IOException e) {
                errorFlag = 1;
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            String result = sb.toString();

            return result;

        }

        protected void onPostExecute(String result) {

            progressDialog.dismiss();

            // Labels are filled from Splash even when the request failed, and any exception raised
            // here is ignored, so the card step below still runs.
            try {

                nameView.setText("Nombre: " + Splash.nombre);
                lastNameView.setText("Apellido: " + Splash.apellido);
                emailView.setText("Email: " + Splash.email);
                phoneInput.setText(Splash.telefono);
                birthDateView.setText("Fecha Nac: " + Splash.fechaNacimiento);

                String docTypeStr = "DOC";

                // Maps the numeric document type code to its short label; any other code keeps
                // 'DOC'.
                if(Splash.tipoDocumento.equals("1"))
                    docTypeStr = "DNI";
                else if(Splash.tipoDocumento.equals("2"))
                    docTypeStr = "LC";
                else if(Splash.tipoDocumento.equals("3"))
                    docTypeStr ="LE";
                else if(Splash.tipoDocumento.equals("4"))
                    docTypeStr = "PAS";
                else if(Splash.tipoDocumento.equals("5"))
                    docTypeStr = "OTRO";

                docTypeView.setText("Tipo doc: " + docTypeStr);
                docNumberView.setText("Nro doc: " + Splash.numeroDocumento);

            } catch(Exception e) {}

            if (errorFlag == 0) {

                // A reply of one character or less, or one containing the invalid-request text,
                // leaves the card field untouched.
                if (result.length() > 1 && !result.contains("Solicitud inválida")) {

                    // Only digits remain after this; at least 16 must be left for the substring
                    // calls below.
                    result = result.replaceAll("\\D+","");

                    cardDigits = result;

                    // check digit: XOR of the 9th to 16th digits
                    int eightDigit = Integer.parseInt(cardDigits.substring(15, 16));
                    int sevenDigit = Integer.parseInt(cardDigits.substring(14, 15));
                    int sixDigit = Integer.parseInt(cardDigits.substring(13, 14));
                    int fiveDigit = Integer.parseInt(cardDigits.substring(12, 13));
                    int fourDigit = Integer.parseInt(cardDigits.substring(11, 12));
                    int threeDigit = Integer.parseInt(cardDigits.substring(10, 11));
                    int twoDigit = Integer.parseInt(cardDigits.substring(9, 10));
                    int oneDigit = Integer.parseInt(cardDigits.substring(8, 9));

                    // Worked example: if characters 9 to 16 are 1,2,3,4,5,6,7,8, the running XOR
                    // goes 3,0,4,1,7,0,8, so 8 is appended.
                    int xor = eightDigit ^ sevenDigit ^ sixDigit ^ fiveDigit ^ fourDigit ^ threeDigit ^ twoDigit ^ oneDigit;

                    cardNumberInput.setText(cardDigits + String.valueOf(xor));

                    // When the combined number equals this fixed value, the card is shown as ' - '
                    // and the next button is hidden, so the update flow cannot start.
                    if(cardNumberInput.getText().toString().equals("42410201000000000")) {
                        cardNumberInput.setText(" - ");
                        nextButton.setVisibility(View.INVISIBLE);
                    }

                }

            }

        }

    }

    private class FetchCardTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            // Resets the shared flag so an earlier failed load does not block this check or the
            // update it chains into.
            errorFlag = 0;
            progressDialog = new ProgressDialog(PerfilUsuario.this);
            progressDialog.setMessage("Espere por favor...");
            progressDialog.setTitle("Movi Joven");
            progressDialog.setIcon(R.drawable.logo);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection urlConnection = null;

            StringBuilder sb = new StringBuilder();

            try {

                // Sends the plain document number and the card number minus its last character as
                // query parameters, without the AES step used by the other two tasks.
                URL url = new URL("https://203.0.113.10/tarjetaspersonalizadas/NroTarjeta.asmx/GetDatosTHexa?" +
                        "dni=" + URLEncoder.encode(Splash.numeroDocumento, "utf-8") + "&nrotarjeta=" + URLEncoder.encode(cardNumber.substring(0,cardNumber.length() - 1), "utf-8"));

                urlConnection = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(
                        urlConnection.getInputStream());

                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    sb.append(buff, 0, read);
                }

            } catch (IOException e) {
                errorFlag = 1;
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            String result = sb.toString();

            return result;

        }

        protected void onPostExecute(String result) {

            progressDialog.dismiss();

            // Only a reply longer than one character from a request without IOException is
            // inspected. The checks run in order, so a reply containing both the not-personalised
            // text and 'ERROR' shows the first message.
            if (errorFlag == 0 && result.length() > 1) {
                if(result.contains("TARJETA NO PERSONALIZADA")) {
                    showMessage("La tarjeta ingresada aún no se encuentra personalizada con ese numero de DNI");
                } else if(result.contains("ERROR")) {
                    showMessage("Se produjo un error, reintentar");
                } else if (result.contains("-")) {
                    // Keeps the text before the first '-' minus its first character, e.g.
                    // 'x123-abc' yields '123', and passes it to the update.
                    String[] split = result.split("-");
                    documentNumber = split[0].substring(1);

                    // UpdateProfileTask is started only here, so an update always follows a card
                    // check that passed.
                    new UpdateProfileTask().execute();
                }

            }

        }

    }

    private class UpdateProfileTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(PerfilUsuario.this);
            progressDialog.setMessage("Registrando datos...");
            progressDialog.setTitle("Movi Joven");
            progressDialog.setIcon(R.drawable.logo);
            progressDialog.setCanceledOnTouchOutside(false);
            // The dialog is shown only if the activity is still alive, since onPause may already
            // have finished it while the card check ran.
            if (!isFinishing()) progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String strAnswer = "";
            String strData = "";

            HttpURLConnection urlConnection = null;

            StringBuilder sb = new StringBuilder();

            try {
                // The payload joins with '_' the type, document number, phone, card number without
                // its last character, and the number from the card check.
                strData = Splash.tipoDocumento + "_" + Splash.numeroDocumento + "_" + phoneNumber + "_" + cardNumber.substring(0,cardNumber.length() - 1) + "_" + documentNumber;

                try {
                    strAnswer = AesCrypto.encrypt(strData);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                URL url = new URL("https://203.0.113.10/alnolor/AlnoLor.asmx/actualizarPerfil?data=" + URLEncoder.encode(strAnswer, "utf-8"));

                urlConnection = (HttpURLConnection) url.openConnection();

                InputStreamReader in = new InputStreamReader(
                        urlConnection.getInputStream());

                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    sb.append(buff, 0, read);
                }

            } catch (IOException e) {
                errorFlag = 1;
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            String result = sb.toString();

            return result;

        }

        protected void onPostExecute(String result) {

            if (errorFlag == 0) {

                // Success requires 'OK' somewhere in the reply; a reply without it just closes the
                // dialog with no message.
                if (result.length() > 1 && result.contains("OK")) {

                    Toast.makeText(getApplicationContext(), "Perfil Actualizado", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(PerfilUsuario.this, MainActivity.class));
                    // The confirmed phone is written back to Splash.telefono, the same value
                    // LoadCardDataTask copies into the phone field.
                    Splash.telefono = phoneInput.getText().toString();

                }

            } else
                Toast.makeText(getApplicationContext(), "Se produjo un error al actualizar el perfil", Toast.LENGTH_SHORT).show();

            // Dismissed after every outcome, including when show was skipped because the activity
            // was finishing.
            progressDialog.dismiss();

        }

    }


}
