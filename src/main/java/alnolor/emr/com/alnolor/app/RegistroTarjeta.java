/*
 * Second registration screen: the user taps three image views to photograph a profile picture and
 * the front and back of an identity document with the camera app. Each result is downscaled and
 * written as a separate file, and the register button uploads the three files and then submits the
 * personal data received from the launching Intent. Capture requests go out through launchCamera
 * with codes 111, 112 and 113, and onActivityResult uses the code to decide which view, Uri field
 * and ok flag to update. PhotoUploadTask posts the three files one after another and, only if the
 * combined server text confirms all three, starts RegistrationTask, which encrypts the user fields
 * into one query parameter and routes the user by the text of the reply. The photo Uris, the three
 * flags, contentLength, progressDialog and connectionFailed are shared between the UI thread and
 * these background tasks.
 */
package alnolor.emr.com.alnolor.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.utils.AesCrypto;
import alnolor.emr.com.alnolor.utils.PhotoProvider;
import alnolor.emr.com.alnolor.utils.PreferenceHelper;
import alnolor.emr.com.alnolor.utils.ProgressMultipartEntity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RegistroTarjeta extends AppCompatActivity {
    /**
     * Log tag built from MainActivity's simple name, so the upload result is logged under that
     * name.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Shared by both background tasks: each task's onPreExecute creates a new dialog into this
     * field and its onPostExecute dismisses it, so the upload dialog is already dismissed before
     * RegistrationTask replaces it.
     */
    private ProgressDialog progressDialog;

    private Button registrarButton;
    private ImageView perfilImage;
    private ImageView frenteImage;
    private ImageView dorsoImage;

    /**
     * Uri of the photo the camera is currently writing; set on every launchCamera call and read
     * back in onActivityResult, so only the most recent capture request is tracked.
     */
    private Uri photoUri;
    /**
     * Uris of the downscaled copies written in onActivityResult; PhotoUploadTask reads their
     * paths, and each is assigned before its matching ok flag becomes true.
     */
    private Uri perfilUri;
    private Uri frenteUri;
    private Uri dorsoUri;

    private String pendingMessage = null;

    /**
     * Personal data copied from the launching Intent in onCreate; RegistrationTask joins these
     * fields into the registration record.
     */
    private String nombre;
    private String apellido;
    private String email;
    private String tipoDocumento;
    private String numeroDocumento;
    private String telefono;
    private String fechaNacimiento;
    private String numeroTarjeta;
    private String numeroTarjetaHex;
    int turista;

    /**
     * Each flag becomes true only after its scaled copy was written without an IOException; the
     * register button requires all three.
     */
    boolean perfilOk;
    boolean frenteOk;
    boolean dorsoOk;
    /**
     * Name and File of the last copy written by onActivityResult, overwritten by each capture; the
     * upload reads the per-photo Uris instead.
     */
    String fileName;
    File file;

    /**
     * Raw reply text of the last RegistrationTask run.
     */
    String responseBody;

    /**
     * Byte size of the multipart body currently being sent, set before execute so the progress
     * callback can turn bytes into a percentage.
     */
    long contentLength = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registro_tarjeta_activity);
        // Locked to portrait, so rotating the device does not recreate the activity and reset the
        // flags and Uris that live only in fields.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Registro - 2/2</font>"));

        registrarButton = (Button) findViewById(R.id.btnRegistrar);
        perfilImage = (ImageView) findViewById(R.id.imgPerfil);
        frenteImage = (ImageView) findViewById(R.id.imgDocumentoFrontal);
        dorsoImage  = (ImageView) findViewById(R.id.imgDocumentoDorsal);


        // If the Intent carries no extras, getExtras returns null and the exception is swallowed,
        // leaving every string field null and turista at 0.
        try {
            Bundle extras = getIntent().getExtras();
            nombre = extras.getString("nombre");
            apellido = extras.getString("apellido");
            email = extras.getString("email");
            tipoDocumento = extras.getString("tipoDocumento");
            numeroDocumento =  extras.getString("numeroDocumento");
            telefono =  extras.getString("telefono");
            fechaNacimiento = extras.getString("fechaNacimiento");
            numeroTarjeta = extras.getString("numeroTarjeta");
            numeroTarjetaHex = extras.getString("numeroTarjetaHex");
            turista = extras.getInt("turista");
        }catch(Exception ex){

        }

        registrarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upload starts only after all three photos were captured and saved; otherwise a
                // toast asks for the missing ones.
                if (perfilOk && frenteOk && dorsoOk)
                    new PhotoUploadTask().execute();
                else
                    Toast.makeText(RegistroTarjeta.this, "Debe tomar la foto de perfil y de su documento frontal/dorso", Toast.LENGTH_LONG).show();
            }
        });

        // Each image view launches the camera with the tag that picks its file name and request
        // code.
        perfilImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCamera("Perfil");
            }
        });

        frenteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCamera("DocFrontal");
            }
        });

        dorsoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCamera("DocDorsal");
            }
        });

    }

    /**
     * Decodes the image at filePath so its pixel count stays within a budget: 200*200 = 40,000 for
     * imgType FOTO_PERFIL and 1000*600 = 600,000 for any other type. It reads only the bounds
     * first, picks a sample size, decodes at that size and then resizes exactly to the budget
     * while keeping the aspect ratio. Returns null when opening or closing a stream throws an
     * IOException.
     */
    private Bitmap loadScaledBitmap(String filePath, String imgType) {
        File file = new File(filePath);
        Uri fileuri = Uri.fromFile(file);
        int MAX_IMAGE_SIZE = 1000 * 600; // max final pixel count
        if(imgType.equals("FOTO_PERFIL"))
            MAX_IMAGE_SIZE = 200 * 200; // max final pixel count
        try {
            ContentResolver cr = getContentResolver();
            InputStream in = cr.openInputStream(fileuri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: decodeStream fills outWidth and outHeight without allocating
            // pixels, which is why a second stream is opened for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            // calculate scale
            int scale = 1;
            // Finds the smallest integer scale whose sampled area width*height/scale² fits the
            // budget. For a 4000x3000 photo and 600,000: scale 4 gives 750,000, still too big,
            // scale 5 gives 480,000, so the loop stops at 5.
            while ((options.outWidth * options.outHeight * (1 / Math.pow(scale, 2))) >
                    MAX_IMAGE_SIZE) {
                scale++;
            }
            Log.d("", "scale = " + scale + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);

            Bitmap resultBitmap = null;
            in = cr.openInputStream(fileuri);
            if (scale > 1) {
                // Steps back one so the sampled bitmap stays above the budget and the final exact
                // resize only shrinks; in the example 5 becomes 4, giving a 1000x750 bitmap.
                scale--;
                // scale to max possible inSampleSize that still yields an image
                // larger than target
                options = new BitmapFactory.Options();
                // BitmapFactory rounds inSampleSize down to a power of two, so for example a scale
                // of 17 decodes as 16.
                options.inSampleSize = scale;
                resultBitmap = BitmapFactory.decodeStream(in, null, options);

                // resize to desired dimensions
                int height = resultBitmap.getHeight();
                int width = resultBitmap.getWidth();
                Log.d("", "1th scale operation dimenions - width: " + width + ", height: " + height);

                // Solves x*y = budget with x/y = width/height, giving y = sqrt(budget /
                // (width/height)). For 1000x750 and 600,000, y = sqrt(450,000) ≈ 670 and x ≈ 894,
                // about 599,000 pixels.
                double y = Math.sqrt(MAX_IMAGE_SIZE
                        / (((double) width) / height));
                double x = (y / height) * width;

                resultBitmap = Bitmap.createScaledBitmap(resultBitmap, (int) x,
                        (int) y, true);
                bitmapByteSize(resultBitmap);

                System.gc();
            } else {
                // Scale 1 means the image already fits the budget, so it is decoded at full size
                // without resizing.
                resultBitmap = BitmapFactory.decodeStream(in);
            }
            in.close();

            Log.d("", "bitmap size - width: " +resultBitmap.getWidth() + ", height: " +
                    resultBitmap.getHeight());
            return resultBitmap;
        } catch (IOException e) {
            Log.e("", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Starts the camera app to write a full-size photo to numeroDocumento_tipo.jpg at the external
     * storage root and records its Uri in photoUri for onActivityResult. The tag picks the request
     * code: Perfil 111, DocFrontal 112, DocDorsal 113; any other tag starts nothing.
     */
    private void launchCamera(String tipo) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File file = new File(Environment.getExternalStorageDirectory(), this.numeroDocumento + "_"  + tipo + ".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        // On Android 7.0 and later the stored Uri comes from PhotoProvider.getPhotoUri rather than
        // the file Uri handed to the camera; onActivityResult uses only its path.
        photoUri =  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? PhotoProvider.getPhotoUri(file) : Uri.fromFile(file);

        if(tipo.equals("Perfil")) startActivityForResult(intent, 111);
        else if(tipo.equals("DocFrontal")) startActivityForResult(intent, 112);
        if(tipo.equals("DocDorsal")) startActivityForResult(intent, 113);
    }

    /**
     * Shows msg in a non-cancelable dialog titled Registro whose OK button only closes it.
     */
    private void showMessage(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setTitle("Registro")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected int bitmapByteSize(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        return bitmap.getByteCount();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 111 && resultCode == RESULT_OK) {
            if (photoUri != null) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                getContentResolver().notifyChange(photoUri, null);
                // Profile budget of 40,000 pixels; the document branches below pass other types
                // and get 600,000.
                Bitmap bitmap = loadScaledBitmap(photoUri.getPath(), "FOTO_PERFIL");

                if (bitmap != null) {
                    // The view switches to a fixed confirmation drawable; the captured photo
                    // itself is not displayed.
                    perfilImage.setImageResource(R.drawable.registro_foto_ok);
                    // Creación del nombre que tendrá la ruta donde se almacenará la imagen
                    this.fileName =  this.numeroDocumento + "_Perfil.png";
                    this.file = new File(Environment.getExternalStorageDirectory(), this.fileName);
                    perfilUri =  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? PhotoProvider.getPhotoUri(this.file) : Uri.fromFile(this.file);

                    FileOutputStream fOut ;
                    try {
                        fOut  = new FileOutputStream(this.file);
                        // Compresses as JPEG at quality 100; perfilOk becomes true only after
                        // flush and close succeed, so a failed write keeps the register button
                        // blocked.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut .flush();
                        fOut .close();
                        perfilOk = true;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Reached when loadScaledBitmap caught an IOException.
                    Toast.makeText(this, "Error al capturar la imagen", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "Error al capturar la imagen", Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == 112 && resultCode == RESULT_OK) {
            if (photoUri != null) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                getContentResolver().notifyChange(photoUri, null);
                // Same steps for the front of the document, with the 600,000-pixel budget and the
                // _Frente.png copy.
                Bitmap bitmap = loadScaledBitmap(photoUri.getPath(), "DOC_FRONTAL");

                if (bitmap != null) {
                    frenteImage.setImageResource(R.drawable.registro_dni_ok);
                    // Creación del nombre que tendrá la ruta donde se almacenará la imagen
                    this.fileName =  this.numeroDocumento + "_Frente.png";
                    this.file = new File(Environment.getExternalStorageDirectory(), this.fileName);
                    frenteUri =  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? PhotoProvider.getPhotoUri(this.file) : Uri.fromFile(this.file);

                    FileOutputStream fOut ;
                    try {
                        fOut  = new FileOutputStream(this.file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut .flush();
                        fOut .close();
                        frenteOk = true;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, "Error al capturar la imagen", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "Error al capturar la imagen", Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == 113 && resultCode == RESULT_OK) {
            if (photoUri != null) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                getContentResolver().notifyChange(photoUri, null);
                // Same steps for the back of the document, saved as the _Dorso.png copy.
                Bitmap bitmap = loadScaledBitmap(photoUri.getPath(), "DOC_DORSAL");

                if (bitmap != null) {
                    dorsoImage.setImageResource(R.drawable.registro_dni_ok);
                    // Creación del nombre que tendrá la ruta donde se almacenará la imagen
                    this.fileName =  this.numeroDocumento + "_Dorso.png";
                    this.file = new File(Environment.getExternalStorageDirectory(), this.fileName);
                    dorsoUri =  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? PhotoProvider.getPhotoUri(this.file) : Uri.fromFile(this.file);

                    FileOutputStream fOut ;
                    try {
                        fOut  = new FileOutputStream(this.file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut .flush();
                        fOut .close();
                        dorsoOk = true;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, "Error al capturar la imagen", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "Error al capturar la imagen", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Uploads the three saved copies in the order profile, front, back, one multipart POST each,
     * and joins every per-request result into one string. Each result is the body on HTTP 200,
     * Error followed by the status code otherwise, or the exception text, so one failed photo does
     * not stop the next.
     */
    private class PhotoUploadTask extends AsyncTask<Void, Integer, String> {
        String response = null;
        String finalResponse = null;
        protected String doInBackground(Void... params) {

            for(int x=0;x<3;x++)
            {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://uploads.example/registromovijoven/subirFoto.php");

                try {
                    // Publishes progress as a percentage of contentLength, e.g. 50,000 against
                    // 200,000 gives 25; the float cast keeps the division from truncating to 0.
                    ProgressMultipartEntity entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
                        @Override
                        public void onProgress(long progress) {
                            publishProgress( (int) ((progress / (float) contentLength) * 100));
                        }
                    });

                    // Añade la imagen al objeto entity del form
                    String fileName;
                    File file;
                    // x selects the photo; the Uris are set here because the button starts this
                    // task only once all three flags, each set after its Uri, are true.
                    switch(x)
                    {
                        case 0:
                            fileName = perfilUri.getPath();
                            file = new File(fileName);
                            entity.addPart("image", new FileBody(file));
                            break;
                        case 1:
                            fileName = frenteUri.getPath();
                            file = new File(fileName);
                            entity.addPart("image", new FileBody(file));
                            break;
                        case 2:
                            fileName = dorsoUri.getPath();
                            file = new File(fileName);
                            entity.addPart("image", new FileBody(file));
                            break;
                    }

                    entity.addPart("website", new StringBody("alnolor"));
                    entity.addPart("email", new StringBody("alnolor"));

                    // Measured after every part is added and before sending, so progress callbacks
                    // during execute divide by this request's size.
                    contentLength = entity.getContentLength();
                    httpPost.setEntity(entity);
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    HttpEntity responseEntity = httpResponse.getEntity();

                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    if (statusCode == 200) {
                        response = EntityUtils.toString(responseEntity);
                    } else {
                        response = "Error " + statusCode;
                    }
                } catch (ClientProtocolException e) {
                    response = e.toString();
                } catch (IOException e) {
                    response = e.toString();
                }
                // Error text is appended too; onPostExecute decides success only by searching this
                // combined string.
                finalResponse+= response;
            }

            return finalResponse;
        }

        /**
         * Starts registration only when the reply text holds the success phrase for all three
         * files; otherwise a retry message appears and the flags stay true, so pressing the button
         * again uploads all three once more.
         */
        protected void onPostExecute(String response) {
            Log.e(TAG, "Respuesta " + response);
            progressDialog.dismiss();
            if(response.contains("Perfil.png se subio correctamente")
                    && response.contains("Frente.png se subio correctamente")
                    && response.contains("Dorso.png se subio correctamente"))
            {
                new RegistrationTask().execute();
            }
            else
                showMessage("Se produjo un error, reintentar");
            super.onPostExecute(response);
        }

        /**
         * Runs on the UI thread before doInBackground and creates the dialog that onProgressUpdate
         * and onPostExecute use.
         */
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(RegistroTarjeta.this);
            progressDialog.setTitle("Registro");
            progressDialog.setMessage("Espere un momento por favor...");
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // progress[0] is the 0 to 100 percentage published by the entity listener.
            progressDialog.setProgress(progress[0]);
        }
    }

    /**
     * Set to 1 by RegistrationTask on an IOException while connecting or reading and reset to 0 in
     * its onPreExecute; onPostExecute picks the error path from it.
     */
    int connectionFailed = 0;
    private class RegistrationTask extends AsyncTask<String, Void, String> {

        /**
         * Builds an underscore-joined record of the user fields, encrypts it with AesCrypto,
         * URL-encodes it into the data query parameter and reads the whole reply as text. The
         * reply is also stored in responseBody.
         */
        protected String doInBackground(String... params) {


            StringBuilder stringBuilder = new StringBuilder();
            String encryptMsg = "";
            HttpURLConnection urlConnection = null;
            String sqlFechaNac = null;
            try {
                try {
                    // Converts the birth date from dd/MM/yyyy to yyyy-MM-dd, e.g. 05/03/1998
                    // becomes 1998-03-05; on a parse failure sqlFechaNac stays null and the text
                    // null goes into the record.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    Date d = sdf.parse(fechaNacimiento);
                    sdf = new SimpleDateFormat("yyyy-MM-dd");

                    sqlFechaNac = sdf.format(d);
                }
                catch (Exception ex){}

                // The record's start is the current device time and its end is a fixed date.
                String inicio = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                String fin = "2050-01-01 00:00:00";
                // Field order: surname, name, document type, document number, email, phone, the
                // literal No, birth date, hex card number, card number, start, end, turista.
                String data = apellido + "_" + nombre + "_" + tipoDocumento + "_" + numeroDocumento + "_" + email + "_" +
                              telefono + "_No_" + sqlFechaNac + "_" +
                              numeroTarjetaHex + "_" + numeroTarjeta + "_" + inicio + "_" + fin + "_" + String.valueOf(turista);

                try {
                    // If encryption throws, encryptMsg stays empty and the request is still sent
                    // with an empty data value.
                    encryptMsg = AesCrypto.encrypt(data);
                } catch (Exception ex)
                {
                }
                String url = "https://203.0.113.10/alnolor/AlnoLor.asmx/insertarRegistro?data=" + URLEncoder.encode(encryptMsg, "utf-8");
                URL url_ = new URL(url);
                // HttpURLConnection defaults to GET, and the request is sent when getInputStream
                // is called.
                urlConnection = (HttpURLConnection) url_.openConnection();
                try {
                    InputStreamReader isw = new InputStreamReader(urlConnection.getInputStream());

                    char[] buffer = new char[1024];

                    int charRead;
                    // Reads in 1024-char chunks until the end of the stream.
                    while ((charRead = isw.read(buffer)) != -1) {
                        stringBuilder.append(buffer, 0, charRead);
                    }
                } catch (IOException ioEx) {
                    // A read failure marks the connection as failed even if part of the reply was
                    // already read.
                    connectionFailed = 1;
                }
            } catch (IOException ioEx) {
                connectionFailed = 1;
            } finally {
                // Disconnects on every path, including after an exception.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            responseBody = stringBuilder.toString();
                return stringBuilder.toString();
        }
        /**
         * Resets the failure flag before each run because it is an activity field kept across
         * runs.
         */
        protected void onPreExecute() {
            connectionFailed = 0;
            progressDialog = new ProgressDialog(RegistroTarjeta.this);
            progressDialog.setMessage("Registrando..."); // Cambia el mensaje
            progressDialog.setTitle("Movi Joven"); // Pone título
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show(); // Muestra el dialog
        }

        /**
         * Reply text is matched by substring in a fixed order, OK first, so a reply containing OK
         * takes the first branch even if it also contains another phrase. With no failure, a reply
         * of length 0 or 1, or one matching no phrase, only closes the progress dialog.
         */
        protected void onPostExecute(String result) {

            if (connectionFailed == 0) {
                if (result.length() > 1) {

                    if (result.contains("OK")) {
                        try {
                            // Stores the encrypted document type and number under the Registro
                            // preference; if encryption throws, nothing is stored but the dialog
                            // is still shown.
                            PreferenceHelper.putDefaultString(RegistroTarjeta.this, "Registro", AesCrypto.encrypt(tipoDocumento + "_" + numeroDocumento));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistroTarjeta.this);
                        builder.setTitle("Registro");
                        builder.setMessage("Solicitud enviada. En el transcurso de 72 hs. recibirá un email con la información para finalizar el registro y poder comenzar a utilizar todos los beneficios de la aplicación");
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Only this accepted branch sets Splash.registroAceptado before
                                // opening MainActivity.
                                Splash.registroAceptado = true;
                                startActivity(new Intent(RegistroTarjeta.this, MainActivity.class));
                                finish();
                            }
                        };
                        builder.setPositiveButton("Aceptar", dialogClickListener);
                        builder.create().show();
                    } else if (result.contains("El registro se encuentra en proceso")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistroTarjeta.this);
                        builder.setTitle("Registro AlnoLor");
                        builder.setMessage("Solicitud enviada. En el trascurso de 72 hs. recibirás un email con la información que confirma tu registro. Una vez confirmado vas a poder canjear beneficios, pero a partir de ahora, ya podés empezar a sumar puntos");
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivity(new Intent(RegistroTarjeta.this, MainActivity.class));
                                finish();
                            }
                        };
                        builder.setPositiveButton("Aceptar", dialogClickListener);
                        builder.create().show();
                    } else if (result.contains("El registro fue rechazado")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistroTarjeta.this);
                        builder.setTitle("Registro");
                        builder.setMessage("Solicitud enviada. En el trascurso de 72 hs. recibirás un email con la información que confirma tu registro. Una vez confirmado vas a poder canjear beneficios, pero a partir de ahora, ya podés empezar a sumar puntos");
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivity(new Intent(RegistroTarjeta.this, LoginActivity.class));
                                finish();
                            }
                        };
                        builder.setPositiveButton("Aceptar", dialogClickListener);
                        builder.create().show();
                    } else if (result.contains("El usuario ya se encuentra registrado")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistroTarjeta.this);
                        builder.setTitle("Registro");
                        builder.setMessage("El usuario que ingresó ya se encuentra registrado");
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivity(new Intent(RegistroTarjeta.this, LoginActivity.class));
                                finish();
                            }
                        };
                        builder.setPositiveButton("Aceptar", dialogClickListener);
                        builder.create().show();
                    } else if (result.contains("Solicitud inválida")) {
                        showMessage("Se produjo un error al enviar la solicitud de registro");

                    }
                }
                progressDialog.dismiss();
            }
            else
            {
                // Connection failure: the reply is ignored and the flags stay true, so the user
                // can retry with the same photos.
                progressDialog.dismiss();
                showMessage("No se pudo contactar con el servidor. Verifique su conexión a internet");
            }
        }
    }

    /**
     * Only superclass state is saved and restored here; the photo Uris, flags and user fields are
     * not written to the Bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
