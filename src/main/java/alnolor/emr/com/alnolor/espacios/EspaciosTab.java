/*
 * Hosts the list and map screens for entities as two tabs in a FragmentTabHost, with an action-bar
 * up arrow that behaves like Back.
 */
package alnolor.emr.com.alnolor.espacios;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;

import alnolor.emr.com.alnolor.R;

public class EspaciosTab extends AppCompatActivity {

    private FragmentTabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_beneficios_tab);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Html.fromHtml applies the font color so the title renders in white.
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Espacios J\u00f3venes</font>"));

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab; the chosen tab's fragment is placed in realtabcontent
        // through the support FragmentManager.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // The tags identify each tab; the host creates each fragment from its class when the tab
        // is shown, with null arguments.
        tabHost.addTab(tabHost.newTabSpec("listado").setIndicator("Listado"), EspaciosListFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("mapa").setIndicator("Mapa"), EspaciosMapFragment.class, null);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow is handled as a back press and reported as consumed; every other item
            // goes to the default handling.
            case android.R.id.home:
                this.onBackPressed();
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }
}
