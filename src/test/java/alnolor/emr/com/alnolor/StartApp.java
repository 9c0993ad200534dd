/*
 * Follows at most three screens. After each launch, the app gets up to five seconds to ask for
 * another activity, and that request, if any, becomes the next screen. A screen that asks for
 * nothing ends the walk. Texts are printed depth-first in child order, and a view that is not
 * shown is skipped along with its whole subtree.
 */
package alnolor.emr.com.alnolor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import alnolor.emr.com.alnolor.utils.AesCrypto;
import alnolor.emr.com.alnolor.utils.PreferenceHelper;

/**
 * The app's start (README): runs the launcher activity of the manifest under Robolectric against the
 * web-service stand-in, starts each activity the app asks for as the OS would, prints each screen's
 * visible texts and saves a picture of it under target/screens/.
 * -Dregistro=TIPO_NUMERO gives the saved registration a registered device holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Jobs.server();
        Context context = RuntimeEnvironment.getApplication();
        // An absent or empty property leaves the preferences untouched. A given value is stored
        // encrypted with AesCrypto under the key "Registro", the same way Jobs.home does it.
        String registro = System.getProperty("registro");
        if (registro != null && !registro.isEmpty()) {
            PreferenceHelper.putDefaultString(context, "Registro", AesCrypto.encrypt(registro));
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The loop stops after the third screen, or as soon as a screen requests nothing within
        // its wait, which leaves next[0] null.
        for (int screen = 1; intent != null && screen <= 3; screen++) {
            // The intent names its component, so the class is loaded by that name and launched
            // directly.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Jobs.launch(type, intent);
            Intent[] next = new Intent[1];
            long end = System.currentTimeMillis() + 5000;
            // Waits until the app starts another activity or five seconds pass. next[0] carries
            // the intent out of the lambda, because a lambda cannot assign a local variable.
            Jobs.waitFor(() -> (next[0] = Jobs.nextStarted()) != null || System.currentTimeMillis() > end);
            System.out.println("== " + type.getSimpleName());
            print(activity.getWindow().getDecorView());
            save(activity, screen + "-" + type.getSimpleName());
            intent = next[0];
        }
    }

    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out has zero size, and createBitmap rejects zero
        // dimensions, so such a screen is printed but not saved.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs is harmless when the directory already exists; files are named by screen number
        // and class, so a rerun overwrites them.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
