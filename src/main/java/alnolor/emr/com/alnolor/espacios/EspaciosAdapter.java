/*
 * Shows a list of Espacio entries as rows and lets the user ask to redeem a benefit from a row.
 * Rows are inflated in createHolder and filled in bindHolder. Each row's button opens a yes/no
 * dialog, and a yes starts RedeemBenefitTask, which sends an encrypted request to the web service
 * off the UI thread and turns the reply text into a message dialog. The list lives in a static
 * field, so every adapter instance reads whichever list the latest constructor stored. entidadId
 * is written by the click handler before the task reads it in the background.
 */
package alnolor.emr.com.alnolor.espacios;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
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

public class EspaciosAdapter extends RecyclerView.Adapter{

    private EspacioMarker listener = null;
    private LayoutInflater inflater;
    /**
     * Static, so it is shared by all instances; each new adapter replaces the list that the others
     * read.
     */
    private static ArrayList<Espacio> espacios;
    private Context context;
    /**
     * Holds the entity code from the last button click; RedeemBenefitTask reads it in the
     * background when it builds its request.
     */
    int entidadId;

    public EspaciosAdapter(Context context, ArrayList<Espacio> lugares){
        this.context = context;
        espacios = lugares;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the RecyclerView shows nothing instead of failing on
        // size().
        if(espacios == null){
            return 0;
        }else{
            return espacios.size();
        }
    }


    public EspacioViewHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the row gets matching layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.espacios_row, parent, false);

        EspacioViewHolder viewHolder =  new EspacioViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder returns only EspacioViewHolder instances.
        bindHolder((EspacioViewHolder) viewHolder, i);
    }

    public void bindHolder(EspacioViewHolder holder, final int position){
        holder.tituloView.setText("Titular: " + espacios.get(position).getTitular());
        holder.entidadView.setText(espacios.get(position).getNombre());
        holder.puntosView.setText("Distrito: " + espacios.get(position).getDistrito());
        holder.fechaView.setText("Distrito: " + espacios.get(position).getDistrito());
        holder.direccionView.setText(espacios.get(position).getDireccion()+"");

        holder.redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Read at click time from the shared list by the captured position, then stored
                // for the task to pick up.
                entidadId = espacios.get(position).getCodigoEntidad();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Confirmar");
                builder.setMessage("¿Está seguro que desea canjear los puntos por éste beneficio?");
                builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The task ignores its parameters and takes the entity from entidadId, so
                        // an empty array is enough.
                        new RedeemBenefitTask().execute(new String[0]);

                        dialog.dismiss();

                    }

                });

                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }

                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    /**
     * Looks up the row's views once per inflation, so binding a recycled row does no findViewById
     * calls.
     */
    public class EspacioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tituloView, entidadView, puntosView, fechaView, direccionView;
        Button redeemButton;

        public EspacioViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            tituloView = (TextView) itemView.findViewById(R.id.titulo);
            entidadView = (TextView) itemView.findViewById(R.id.entidad);
            puntosView = (TextView) itemView.findViewById(R.id.puntos);
            fechaView = (TextView) itemView.findViewById(R.id.fecha);
            direccionView = (TextView)itemView.findViewById(R.id.direccion);
            redeemButton = (Button)itemView.findViewById(R.id.btnBeneficio);
        }

        /**
         * Row taps do nothing; only the redeem button reacts.
         */
        @Override
        public void onClick(View view) {
        }

    }

    /**
     * Raw AsyncTask, so params and result travel as Object and are cast in doInBackground and
     * onPostExecute.
     */
    private class RedeemBenefitTask extends AsyncTask{

        ProgressDialog progressDialog;
        int resultCode = 0;

        /**
         * The dialog cannot be dismissed by tapping outside; only its OK button closes it.
         */
        private void showMessage(String result){

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(result)
                    .setTitle("Beneficios")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Builds "entidadId_tipoDocumento_numeroDocumento_timestamp", for entity 7
         * "7_<tipo>_<numero>_yyyy-MM-dd HH:mm:ss", encrypts it, sends it by GET as the data
         * parameter and returns the response body. On an IOException it returns whatever was read
         * before the failure, often the empty string.
         */
        protected String requestRedeem(String... params) {

            StringBuilder builder = new StringBuilder();

            HttpURLConnection connection = null;

            String encData = "";

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                String currentDate = dateFormat.format(date);

                String data=entidadId+"_"+ Splash.tipoDocumento+"_"+Splash.numeroDocumento+"_"+currentDate;
                try{
                    // If encryption throws, encData keeps its empty value and the request goes out
                    // with an empty data parameter.
                    encData = AesCrypto.encrypt(data);
                }catch (Exception ex){}

                // URL-encoding stops characters in the encrypted text from breaking the query
                // string.
                String url = "https://203.0.113.10/alnolor/AlnoLor.asmx/insertarCanje?data="+URLEncoder.encode(encData, "utf-8");
                connection = (HttpURLConnection) new URL(url).openConnection();
                InputStream in = connection.getInputStream();
                InputStreamReader reader = new InputStreamReader(in);
                // Reads the body in chunks of up to 1024 chars until read returns -1, appending
                // only the chars actually read.
                char[] buffer = new char[1024];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    builder.append(buffer, 0, read);
                }

            }catch (IOException e){
            }finally {
                // connection is still null if building or opening the URL failed, so disconnect is
                // skipped then.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return builder.toString();
        }

        /**
         * The reply is matched by substring in a fixed order, so any reply containing "OK" counts
         * as success even if it also contains another phrase. A reply of two or more chars that
         * matches none of the phrases shows no message and only closes the progress dialog. A
         * reply of zero or one char, as after a failed connection, is reported as an unreachable
         * server.
         */
        protected void showResult(String result){
            if(resultCode==0){
                if(result.length()>1){
                    if(result.contains("OK")){
                        result = "Solicitud enviada correctamente. En unos minutos le llegará a su casilla de email el voucher para poder canjear el beneficio";
                        showMessage(result);
                    }else
                    if(result.contains("Fecha pasada o futura")){
                        result = "Verifique la fecha de su teléfono";
                        showMessage(result);
                    }else
                    if(result.contains("Ya se ingresó esta solicitud de canje")){
                        result = "Ya se ingresó esta solicitud de canje";
                        showMessage(result);
                    }else
                    if(result.contains("No tiene puntos suficientes para realizar el canje")){
                        result = "No tiene puntos suficientes para realizar el canje";
                        showMessage(result);
                    }else
                    if(result.contains("Beneficio agotado")){
                        result = "El beneficio se encuentra agotado";
                        showMessage(result);
                    }
                    progressDialog.dismiss();
                }else{
                    progressDialog.dismiss();
                    result = "No se pudo contactar con el servidor. Verifique su conexión a internet";
                    showMessage(result);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestRedeem((String[])params);
        }

        @Override
        protected void onPreExecute() {                    //* Invocado antes de empezar el proceso en segundo plano.
            // Shown on the UI thread before the request starts; showResult dismisses it in both of
            // its reply branches.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Espere por favor");
            progressDialog.setTitle("Canje de beneficio");
            progressDialog.setIcon(R.drawable.logo);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();                                         /* parámetros de ProgressDialog*/
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String)result);
        }


    }

}
