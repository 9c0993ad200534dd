/*
 * Hosts two agenda fragments behind a bottom navigation bar, swapping a fresh instance into
 * frame_layout whenever an item is selected. onCreate sets up the action bar, registers the
 * selection listener and places AgendaFragment2 as the first screen. The up arrow closes the
 * activity as back does.
 */
package alnolor.emr.com.alnolor.agenda;

import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;

import alnolor.emr.com.alnolor.R;

public class AgendaTab  extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.agenda_tab);
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Agenda</font>"));

        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                Fragment fragment = null;

                // action_item1 maps to AgendaFragment2 and action_item2 to AgendaFragment, and
                // each selection creates a new instance.
                switch (item.getItemId()) {
                    case R.id.action_item1:
                        fragment = AgendaFragment2.newInstance();
                        break;
                    case R.id.action_item2:
                        fragment = AgendaFragment.newInstance();
                        break;
                }

                FragmentTransaction fragmentManager = AgendaTab.this.getSupportFragmentManager().beginTransaction();
                fragmentManager.replace(R.id.frame_layout, fragment);
                fragmentManager.commit();

                // Returning true lets the bar mark the tapped item as selected.
                return true;
            }
        });
        // This runs on every onCreate, so the first fragment is placed again when the activity is
        // recreated.
        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        fragmentManager.replace(R.id.frame_layout, AgendaFragment2.newInstance());
        fragmentManager.commit();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
