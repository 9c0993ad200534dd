/*
 * Shows the benefits of the chosen section in two tabs, a list (BeneficiosFragment) and a map
 * (BenefitsMapFragment). The title comes from the static BeneficiosMenu.sectionTitle, which the
 * menu sets when opening this screen. Leaving through Up or back clears
 * BeneficiosMenu.selectedSuggestion.
 */
package alnolor.emr.com.alnolor.beneficios;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.text.Html;
import android.view.MenuItem;

import alnolor.emr.com.alnolor.R;

/** Activity contenedor de tab con la lista de beneficios y mapa.
 */
public class BeneficiosTab extends android.support.v7.app.AppCompatActivity {
    private FragmentTabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beneficios_tab);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Beneficios</font>"));
        // Replaces the fixed title just set with the section chosen in BeneficiosMenu.
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + BeneficiosMenu.sectionTitle + "</font>"));

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // FragmentTabHost needs setup before addTab; fragments are placed in realtabcontent.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        // Both tabs are added with a null arguments bundle.
        tabHost.addTab(tabHost.newTabSpec("listado").setIndicator("Listado"),
                BeneficiosFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("mapa").setIndicator("Mapa"),
                BenefitsMapFragment.class, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_search:
                return true;
            case android.R.id.home:
                onBackPressed();
                BeneficiosMenu.selectedSuggestion = "";
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {
        // Clearing here covers the back button; the Up path in onOptionsItemSelected clears it as
        // well.
        BeneficiosMenu.selectedSuggestion = "";
        super.onBackPressed();
    }

}
