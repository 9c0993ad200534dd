/*
 * Binds a list of benefit records to rows of a RecyclerView and lets the user view a benefit's
 * details or redeem it. onCreateViewHolder and onBindViewHolder pass the work to newViewHolder and
 * bindItem. bindItem fills the text, loads the image with Glide, and attaches click handlers that
 * open dialogs. Confirming a redemption stores the row's benefit code in the adapter field
 * codigoBeneficio and starts a RedeemTask. The task shows a progress dialog, sends an encrypted
 * request built from that code, the document data held in Splash and the current time, and turns
 * the reply text into a message dialog.
 */
package alnolor.emr.com.alnolor.beneficios;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.app.Splash;
import alnolor.emr.com.alnolor.utils.AesCrypto;

/**
 * Extends the raw Adapter type, so the overrides below take and return RecyclerView.ViewHolder and
 * onBindViewHolder casts back to BeneficioViewHolder.
 */
public class BeneficiosAdapter extends RecyclerView.Adapter{

    private Context context;
    /**
     * Held by reference, not copied. A null list is treated as empty by getItemCount.
     */
    private ArrayList<Beneficio> items;
    private LayoutInflater inflater;
    /**
     * Benefit code of the row whose redeem button was pressed last. It is one value shared by all
     * rows, and RedeemTask reads it on its background thread when it builds the request.
     */
    int codigoBeneficio;
    private BeneficioMarker listener=null;

    public BeneficiosAdapter(Context context, ArrayList<Beneficio> items){
        this.context=context;
        this.items = items;
        inflater=LayoutInflater.from(this.context);
    }

    /**
     * Looks up each row's views once, so that bindItem can refill them when RecyclerView recycles
     * the row.
     */
    public class BeneficioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView image;
        private TextView title;
        private TextView entity;
        private TextView points;
        private TextView date;
        private TextView address;
        private TextView displayText;
        private TextView detailsLink;
        private ImageView badgeImage;
        /**
         * Hidden by the Glide listener in bindItem once the image load ends, whether it succeeded
         * or failed.
         */
        public ProgressBar imageProgress;
        Button redeemButton;

        public BeneficioViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            image = (ImageView) itemView.findViewById(R.id.imagen);
            title = (TextView) itemView.findViewById(R.id.titulo);
            entity = (TextView) itemView.findViewById(R.id.entidad);
            points = (TextView) itemView.findViewById(R.id.puntos);
            displayText = (TextView) itemView.findViewById(R.id.textoMostrar);
            date = (TextView) itemView.findViewById(R.id.fecha);
            address = (TextView) itemView.findViewById(R.id.direccion);
            detailsLink = (TextView) itemView.findViewById(R.id.textView12);
            redeemButton = (Button) itemView.findViewById(R.id.btnBeneficio);
            badgeImage = (ImageView) itemView.findViewById(R.id.imageView11);
            imageProgress=(ProgressBar) itemView.findViewById(R.id.progressBarImagen);
        }

        @Override
        public void onClick(View view) {
        }
    }

    @Override
    public int getItemCount() {
        // With a null list the count is 0, so RecyclerView never calls bindItem and never reaches
        // items.get.
        if(items==null){
            return 0;
        }else
            return items.size();
    }

    public BeneficioViewHolder newViewHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because RecyclerView adds the row itself. Passing parent still
        // lets the row's layout params from its XML take effect.
        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.beneficios_row,parent,false);
        BeneficioViewHolder viewHolder=new BeneficioViewHolder(v);
        return viewHolder;
    }

    /**
     * position is captured by the click listeners, which call items.get(position) only when
     * clicked, so the list must still hold that index at that time.
     */
    public void bindItem(final BeneficioViewHolder holder, final int position){
        holder.title.setText(items.get(position).getTitulo());
        holder.entity.setText(items.get(position).getEntidad());
        // A value of 150, for example, shows as "150 puntos".
        holder.points.setText(items.get(position).getPuntos() + " puntos");
        holder.date.setText(items.get(position).getFecha() + "");
        holder.address.setText(items.get(position).getDireccion() + "");

        // Compares against the literal text "null", not a null reference. Any other text shows
        // both the label and the badge; that exact text hides both.
        if(!items.get(position).getTextoMostrar().equals("null")){
            holder.displayText.setVisibility(View.VISIBLE);
            holder.badgeImage.setVisibility(View.VISIBLE);
            holder.displayText.setText(items.get(position).getTextoMostrar() + "");
        }else {
            holder.displayText.setVisibility(View.GONE);
            holder.badgeImage.setVisibility(View.GONE);
            // The hidden label still gets "-", so a recycled row does not keep text from an
            // earlier row.
            holder.displayText.setText("-");
        }

        // The placeholder shows while loading and thumbnail(0.01f) first requests a copy at 1% of
        // full size. Both listener methods return false, so Glide still sets the loaded image or
        // the error result on the ImageView itself.
        Glide.with(context).load(items.get(position).getUrlImagen())
                .placeholder(R.drawable.imgdefault1)
                .thumbnail(0.01f)
                .dontAnimate().listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                holder.imageProgress.setVisibility(View.GONE);
                return false;
            }
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                holder.imageProgress.setVisibility(View.GONE);
                return false;
            }
        }).into(holder.image);

        holder.detailsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle("Detalles");
                // From API 24 (N) onward the two-argument Html.fromHtml is used in legacy mode;
                // older versions only have the one-argument form.
                dialogBuilder.setMessage(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N?Html.fromHtml(items.get(position).getDetalles(),Html.FROM_HTML_MODE_LEGACY):Html.fromHtml(items.get(position).getDetalles()));
                // The handler is empty because the dialog closes itself when a button is pressed.
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog d = dialogBuilder.create();
                d.show();
            }
        });
        holder.redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before the confirm dialog opens, so the task started by "SI" sends this
                // row's code.
                codigoBeneficio = items.get(position).getCodigoBeneficio();
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle("Confirmar");
                dialogBuilder.setMessage("¿Está seguro que desea canjear los puntos por éste beneficio?");
                dialogBuilder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RedeemTask redeemTask = new RedeemTask();
                        // The empty array is ignored by sendRedemption, which reads
                        // codigoBeneficio instead. Each confirmation creates a new task, because
                        // an AsyncTask can be executed only once.
                        redeemTask.execute(new String[0]);
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog d = dialogBuilder.create();
                d.show();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BeneficioViewHolder)holder, position);
    }

    /**
     * Raw AsyncTask: onPreExecute shows the progress dialog on the UI thread, doInBackground runs
     * sendRedemption off it, and onPostExecute hands the reply to showResult back on the UI
     * thread.
     */
    private class RedeemTask extends AsyncTask {

        ProgressDialog progressDialog;
        /**
         * Stays 0 unless sendRedemption hits an IOException. showResult checks it before it looks
         * at the reply text.
         */
        int errorFlag = 0;

        /**
         * Not cancelable, so the message stays until the user presses OK.
         */
        private void showMessage(String message) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage(message)
                    .setTitle("Beneficios")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            dialogBuilder.create().show();
        }

        /**
         * Builds the plain text "code_type_number_time". For example, code 42, document type 1 and
         * number 12345678 give "42_1_12345678_" followed by the time as yyyy-MM-dd HH:mm:ss. The
         * text is encrypted with AesCrypto, URL-encoded into the data parameter, and the whole
         * response body is returned as one string.
         */
        protected String sendRedemption(String... params) {
            StringBuilder sb = new StringBuilder();
            String urlString = "https://203.0.113.10/alnolor/AlnoLor.asmx/insertarCanjeNuevo?data=";
            String encStr = "";
            HttpURLConnection urlConnection = null;
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                String fecha = dateFormat.format(date);

                String cadena = codigoBeneficio + "_" + Splash.tipoDocumento + "_" + Splash.numeroDocumento + "_" + fecha;

                try {
                    encStr = AesCrypto.encrypt(cadena);
                } catch (Exception e) {
                }

                // Encoding as UTF-8 keeps reserved characters in the ciphertext intact as a single
                // query-parameter value.
                urlString += URLEncoder.encode(encStr, "utf-8");

                URL urlToRequest = new URL(urlString);
                urlConnection = (HttpURLConnection) urlToRequest.openConnection();

                // getInputStream throws an IOException both for connection failures and for HTTP
                // error statuses, and either one sets errorFlag.
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                int read;
                char[] buff = new char[1024];
                // Reads 1024 characters at a time until read returns -1 at end of stream.
                while ((read = in.read(buff)) != -1) {
                    sb.append(buff, 0, read);
                }
            } catch (IOException e) {
                errorFlag = 1;
            } finally {
                // Runs on success and on failure alike, so the connection is always released.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // After a failure this returns whatever was read before it, which may be empty.
            return sb.toString();
        }

        /**
         * Checks run in order. A reply containing "OK" anywhere counts as success before any other
         * phrase is tried, and a reply of length 0 or 1 is reported as no contact with the server.
         */
        protected void showResult(String result) {
            if (errorFlag == 0) {
                if (result.length() > 1) {
                    if (result.contains("OK")) {
                        String msg = "Solicitud enviada correctamente. En unos minutos le llegará a su casilla de email el voucher para poder canjear el beneficio";
                        showMessage(msg);
                    } else if (result.contains("Fecha pasada o futura")) {
                        String msg = "Verifique la fecha de su teléfono";
                        showMessage(msg);
                    } else if (result.contains("Ya se ingresó esta solicitud de canje")) {
                        String msg = "Ya se ingresó esta solicitud de canje";
                        showMessage(msg);
                    } else if (result.contains("No tiene puntos suficientes para realizar el canje")) {
                        String msg = "No tiene puntos suficientes para realizar el canje";
                        showMessage(msg);
                    } else if (result.contains("Beneficio agotado")) {
                        String msg = "El beneficio se encuentra agotado";
                        showMessage(msg);
                    } else if (result.contains("Usuario pendiente de activacion")) {
                        String msg = "La activacion del usuario se encuentra aún pendiente, "+
                                "podrá canjear los beneficios una vez que reciba el mail de confirmación de la cuenta";
                        showMessage(msg);
                    } else {
                        // An unrecognized reply is shown as is, minus double quotes; for example
                        // "\"Error X\"" shows as Error X.
                        String msg = result.replace("\"", "");
                        showMessage(msg);
                    }
                    // Every branch dismisses the dialog. It is never null here, because
                    // onPreExecute creates it before the background work starts.
                    progressDialog.dismiss();
                } else {
                    progressDialog.dismiss();
                    String msg = "No se pudo contactar con el servidor. Verifique su conexión a internet";
                    showMessage(msg);
                }
            } else {
                progressDialog.dismiss();
                showMessage("No se pudo contactar con el servidor. Verifique su conexión a internet");
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast succeeds because execute received a String[], which becomes this varargs
            // array unchanged.
            return sendRedemption((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            // Touching outside does not close the dialog; only showResult dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Espere por favor");
            progressDialog.setTitle("Canje de beneficio");
            progressDialog.setIcon(R.drawable.logo);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }
}
