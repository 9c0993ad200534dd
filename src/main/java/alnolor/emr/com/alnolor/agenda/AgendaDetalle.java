/*
 * Shows the full detail of one agenda event, built from the string extras that AgendaAdapter and
 * EventAdapter put in the launching intent. onCreate reads all extras first. It then either shows
 * a from/to range converted by formatDate or, when the date texts are short, builds a weekly
 * timetable from the per-day start and end times in the same from view. After that it fills the
 * entity, points, description, address, optional information and entry type, and loads the image
 * with Glide while a progress bar spins. Tapping the image opens the event link, and the action
 * bar's up arrow goes back.
 */
package alnolor.emr.com.alnolor.agenda;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import alnolor.emr.com.alnolor.R;

public class AgendaDetalle extends AppCompatActivity {

    /**
     * These view references are bound in onCreate right after setContentView and are not valid
     * before it.
     */
    TextView entityView;
    TextView pointsView;
    TextView descriptionView;
    TextView addressView;
    TextView fromView;
    TextView toView;
    TextView typeView;
    TextView infoView;
    TextView titleView;
    ImageView imageView;
    /**
     * Kept as a field so the anonymous Glide listener can hide it.
     */
    ProgressBar progressBar;

    /**
     * The first argument is the text to parse, the second is its pattern and the third is the
     * output pattern. For example, "03/25/2018 14:30:00" read with "MM/dd/yyyy HH:mm:ss" and
     * written with "dd/MM/yyyy HH:mm" gives "25/03/2018 14:30". A text that doesn't match the
     * pattern throws ParseException.
     */
    public static String formatDate(String text, String fromPattern, String toPattern) throws ParseException {
        // A new SimpleDateFormat is built on every call, so no formatter state is shared between
        // calls.
        Date date = new SimpleDateFormat(fromPattern).parse(text);
        SimpleDateFormat sdf = new SimpleDateFormat(toPattern);
        return sdf.format(date);
    }

        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.agenda_detalle);

            Intent intent = getIntent();
            // Every extra is read as a String, and a key that was never put yields null.
            final String entity = intent.getStringExtra("entidad");
            final String points = intent.getStringExtra("puntos");
            final String description = intent.getStringExtra("descripcion");
            final String address = intent.getStringExtra("direccion");
            final String from = intent.getStringExtra("desde");
            final String to = intent.getStringExtra("hasta");
            final String link = intent.getStringExtra("link");
            final String info = intent.getStringExtra("informacion");
            final String image = intent.getStringExtra("imagen");
            final String entryType = intent.getStringExtra("tipoEntrada");

            final String monIni = intent.getStringExtra("lunesInicio");
            final String monFin = intent.getStringExtra("lunesFin");
            final String tueIni = intent.getStringExtra("martesInicio");
            final String tueFin = intent.getStringExtra("martesFin");
            final String wedIni = intent.getStringExtra("miercolesInicio");
            final String wedFin = intent.getStringExtra("miercolesFin");
            final String thuIni = intent.getStringExtra("juevesInicio");
            final String thuFin = intent.getStringExtra("juevesFin");
            final String friIni = intent.getStringExtra("viernesInicio");
            final String friFin = intent.getStringExtra("viernesFin");
            final String satIni = intent.getStringExtra("sabadoInicio");
            final String satFin = intent.getStringExtra("sabadoFin");
            final String sunIni = intent.getStringExtra("domingoInicio");
            final String sunFin = intent.getStringExtra("domingoFin");

            entityView = (TextView) findViewById(R.id.entidad);
            pointsView = (TextView) findViewById(R.id.puntos);
            descriptionView = (TextView) findViewById(R.id.descripcion);
            addressView = (TextView) findViewById(R.id.direccion);
            fromView = (TextView) findViewById(R.id.desde);
            toView = (TextView) findViewById(R.id.hasta);
            typeView = (TextView) findViewById(R.id.tipoEntrada);
            infoView = (TextView) findViewById(R.id.informacion);
            titleView = (TextView) findViewById(R.id.descripcionTitulo);
            imageView = (ImageView) findViewById(R.id.imagen);

            // getSupportActionBar is used without a check, so the activity theme must provide an
            // action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Detalle evento</font>"));

            // AgendaAdapter and EventAdapter send date plus a space plus time, so removing
            // "12:00:00 AM" drops a midnight time part carried by the date itself.
            String from2 = from.replace("12:00:00 AM","");
            String to2 = to.replace("12:00:00 AM","");

            // Both texts must exceed 15 characters to count as a dated range. For example, date
            // "03/25/2018 12:00:00 AM" with an empty time arrives as "03/25/2018 12:00:00 AM " and
            // becomes "03/25/2018  " (12 characters), so the timetable branch runs.
            if (from2.length() > 15 && to2.length() > 15) {
                try {
                    String datef = formatDate (from2,"MM/dd/yyyy HH:mm:ss","dd/MM/yyyy HH:mm");
                    String datet = formatDate (to2,"MM/dd/yyyy HH:mm:ss","dd/MM/yyyy HH:mm");
                    fromView.setText("Desde: " + datef);
                    toView.setText("Hasta: " + datet);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // Both range views are hidden first; fromView is shown again below only if a
                // timetable results.
                fromView.setVisibility(View.GONE);
                toView.setVisibility(View.GONE);

                try {
                    String timetable = "";
                    // A day is listed only when its start is neither empty nor the text "null".
                    // The last three characters of start and end are dropped, so "09:00:00" to
                    // "18:00:00" yields "LUN:  09:00 a 18:00 hs.".
                    if (!monIni.equals("") && !monIni.equals("null")) {
                        timetable = timetable + "LUN:  " + monIni.substring(0,monIni.length()-3) + " a " + monFin.substring(0,monFin.length()-3) + " hs.\n";
                    }

                    if (!tueIni.equals("") && !tueIni.equals("null")) {
                        timetable = timetable + "MAR:  " + tueIni.substring(0,tueIni.length()-3) + " a " + tueFin.substring(0,tueFin.length()-3) + " hs.\n";
                    }

                    if (!wedIni.equals("") && !wedIni.equals("null")) {
                        timetable = timetable + "MIE:  " + wedIni.substring(0,wedIni.length()-3) + " a " + wedFin.substring(0,wedFin.length()-3) + " hs.\n";
                    }

                    if (!thuIni.equals("") && !thuIni.equals("null")) {
                        timetable = timetable + "JUE:  " + thuIni.substring(0,thuIni.length()-3) + " a " + thuFin.substring(0,thuFin.length()-3) + " hs.\n";
                    }

                    if (!friIni.equals("") && !friIni.equals("null")) {
                        timetable = timetable + "VIE:  " + friIni.substring(0,friIni.length()-3) + " a " + friFin.substring(0,friFin.length()-3) + " hs.\n";
                    }

                    if (!satIni.equals("") && !satIni.equals("null")) {
                        timetable = timetable + "SAB:  " + satIni.substring(0,satIni.length()-3) + " a " + satFin.substring(0,satFin.length()-3) + " hs.\n";
                    }

                    if (!sunIni.equals("") && !sunIni.equals("null")) {
                        timetable = timetable + "DOM:  " + sunIni.substring(0,sunIni.length()-3) + " a " + sunFin.substring(0,sunFin.length()-3) + " hs.\n";
                    }

                    // A null day value, or one shorter than three characters, throws into the
                    // empty catch. In that case no timetable is shown at all, not even for the
                    // days already built.
                    if (timetable.length() > 0 ) {
                        fromView.setVisibility(View.VISIBLE);
                        fromView.setText("Horario:\n\n" + timetable);
                    }
                } catch (Exception e) {

                }



            }

            entityView.setText(entity);
            // A missing points extra is concatenated as "null puntos".
            pointsView.setText(points +" puntos");
            descriptionView.setText(description);
            addressView.setText("Direccion: " + address);

            // The information block and its title become visible only when info is not the text
            // "null"; otherwise their visibility stays as the layout sets it.
            if (!info.equals("null")) {
                infoView.setText(info);
                infoView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
            }

            typeView.setText("Tipo de entrada: " + entryType.toUpperCase());

            progressBar = (ProgressBar) findViewById(R.id.progressBarImage);
            // The bar starts visible and stays so until one of the request's callbacks runs.
            progressBar.setVisibility(View.VISIBLE);

            // thumbnail(0.01f) first loads a copy at one percent of full size, and dontAnimate
            // drops the fade-in. Returning false from both callbacks lets Glide still place the
            // result or error drawable in imageView.
            Glide.with(AgendaDetalle.this).load(image).thumbnail(0.01f).dontAnimate().listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                @Override
                public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }
            }).into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Any failure in parsing the link or starting a viewer is swallowed, so
                        // the tap then does nothing.
                        Intent intent = new Intent( Intent.ACTION_VIEW , Uri.parse( link ) );
                        startActivity( intent );
                    } catch ( Exception e ) {

                    }
                }
            });

        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items of its own and just returns the superclass result.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and is handled like
            // the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
