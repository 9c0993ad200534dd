package alnolor.emr.com.alnolor.movete;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import alnolor.emr.com.alnolor.Jobs;
import alnolor.emr.com.alnolor.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoveteTest {

    private static Movete open() {
        Jobs.home("1_30111222").findViewById(R.id.btn_movete).performClick();
        return Jobs.follow(Movete.class);
    }

    // Each icon opens its app's page in the store app.
    @Test
    public void iconsOpenStorePages() {
        Movete movete = open();
        int[] icons = {R.id.imgMovi, R.id.imgBici, R.id.imgTaxi};
        // Paired by index with the icons above.
        String[] apps = {"com.emr.movirosario", "ar.gob.mbtb", "ar.com.crayonweb.movitaxi"};
        for (int i = 0; i < icons.length; i++) {
            movete.findViewById(icons[i]).performClick();
            Intent sent = Jobs.nextStarted();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals("market://details?id=" + apps[i], sent.getDataString());
        }
    }

    @Test
    public void withoutStoreAppOpensWebStorePage() {
        Movete movete = open();
        Application app = RuntimeEnvironment.getApplication();
        String web = "https://play.google.com/store/apps/details?id=ar.gob.mbtb";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the https URL is given a resolving activity. With checkActivities(true),
        // Robolectric throws ActivityNotFoundException for any started intent that resolves to
        // nothing, so the market intent fails.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);
        movete.findViewById(R.id.imgBici).performClick();
        assertEquals(web, Jobs.nextStarted().getDataString());
        // Exactly one intent is recorded: the web one.
        assertNull(Jobs.nextStarted());
    }
}
