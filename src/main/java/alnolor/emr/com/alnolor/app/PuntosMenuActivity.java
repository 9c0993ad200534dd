/*
 * Menu screen offering two ways to earn points: one button opens BeaconActivity, the other opens
 * QrActivity, and the action bar's Up button behaves like Back.
 */
package alnolor.emr.com.alnolor.app;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.beacon.BeaconActivity;
import alnolor.emr.com.alnolor.qr.QrActivity;

public class PuntosMenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);
        // Together these show the Up arrow; its clicks arrive in onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Sumá puntos</font>"));

        // Neither button passes extras; each just starts its screen on top of this one.
        Button b1 = (Button) findViewById(R.id.btnRegistroBeacon);
        Button b2 = (Button) findViewById(R.id.btnRegistroQR);


        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent i = new Intent(PuntosMenuActivity.this, BeaconActivity.class);

                startActivity(i);

            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(PuntosMenuActivity.this, QrActivity.class);

                startActivity(i);

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back and returns true so the click is consumed; any other item
                // falls through to the default handling.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
