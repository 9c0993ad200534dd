/*
 * Shows a city transport screen with three images, and each image opens the store listing for a
 * different app package. Each click listener passes its package id to openPlayStore. That method
 * first tries the market: scheme and falls back to the web listing URL when starting the first
 * intent throws. The action bar home button goes back, and fonts come from the Calligraphy wrapper
 * installed in attachBaseContext and the default set in onCreate.
 */
package alnolor.emr.com.alnolor.movete;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.app.Splash;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Movete extends  AppCompatActivity {

    /**
     * One Intent object serves both attempts, so the fallback only swaps its data URI and keeps
     * the ACTION_VIEW action.
     */
    public void openPlayStore(String package_name){
        final Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
        googlePlayIntent.setData(Uri.parse("market://details?id=" + package_name));
        try
        {
            //attempts to open the app page in the google play store
            startActivity(googlePlayIntent);
        }
        catch (Exception anfe)
        {
            //no google play store, opens the app url in default browser
            googlePlayIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + package_name));
            startActivity(googlePlayIntent);
        }
    }

    /**
     * The base context is wrapped here, before any view is inflated, so Calligraphy can apply the
     * configured font to inflated text views.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movete);

        // Sets the app-wide default font path from Splash.fontFileName and the attribute that a
        // layout can use to override the font for one view.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(Splash.fontFileName)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // The up arrow shown here is handled in onOptionsItemSelected, which maps it to a back
        // press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The title goes through Html.fromHtml so that the font tag renders the title text in
        // white.
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Me muevo por la ciudad</font>"));


        ImageView imgMovi = (ImageView)findViewById(R.id.imgMovi);
        ImageView imgBici = (ImageView)findViewById(R.id.imgBici);
        ImageView imgTaxi = (ImageView)findViewById(R.id.imgTaxi);

        imgMovi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStore("com.emr.movirosario");
            }
        });

        imgBici.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStore("ar.gob.mbtb");
            }
        });

        imgTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStore("ar.com.crayonweb.movitaxi");
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home item is handled here, and every other menu item is passed to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
