/*
 * start picks the activity from the activity property or from the package's launcher intent, runs
 * it through Robolectric's lifecycle and drains the main looper before handing it to show. show
 * prints a heading line, walks the window's view tree with dump and draws the decor view into a
 * bitmap saved as PNG. Native graphics mode makes that drawing render real pixels.
 */
package com.obronex.sonoapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on the JVM, as Android does when a person opens it: Robolectric creates the
 * Application named in the manifest, then launches the MAIN/LAUNCHER activity (or, like
 * `am start -n`, the activity named by -Dactivity=CLASS), prints what the screen shows and
 * writes a PNG of the window to target/. Not a test by name; run it with
 *   mvn -q test -Dtest=AppStarter [-Dactivity=com.obronex.sonoapp.activity.MainMenu]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStarter {

    @Test
    public void start() throws Exception {
        System.out.println("SDK " + Build.VERSION.SDK_INT + ", application " + RuntimeEnvironment.getApplication().getClass().getName());
        String name = System.getProperty("activity", "");
        Intent intent;
        // Without the property, the launcher activity of this package is used, and its class name
        // is read from the intent's component.
        if (name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            name = intent.getComponent().getClassName();
        } else {
            // A leading dot is relative to the app package, as in the manifest: .activity.MainMenu
            // becomes com.obronex.sonoapp.activity.MainMenu.
            if (name.startsWith(".")) {
                name = "com.obronex.sonoapp" + name;
            }
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup runs create, start, post-create, resume and visible; idling the main looper then
        // runs messages posted meanwhile, so the dump shows the settled screen.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        show(activity);
    }

    /** Prints the activity's view tree and writes target/screen-NAME.png. */
    public static void show(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getName() + " \"" + activity.getTitle() + "\""
                + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        dump(root, "  ");
        // A view tree that was never laid out has zero size, and Bitmap.createBitmap rejects zero
        // dimensions, so no PNG is written then.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The file is named by the simple class name, so a later run of the same activity
            // overwrites it.
            File file = new File("target", "screen-" + activity.getClass().getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("-> " + file.getAbsolutePath());
        }
    }

    /**
     * Prints one line per view, indented two more spaces per level: class, id name, text, check
     * state, disabled and visibility marks. It recurses only into visible groups, so the children
     * of gone or hidden groups are not listed.
     */
    private static void dump(View v, String indent) {
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // getResourceEntryName throws for an id with no resource entry; such ids are printed
            // in hex instead.
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                line.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof CompoundButton) {
            line.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
        }
        if (!v.isEnabled()) {
            line.append(" [disabled]");
        }
        if (v.getVisibility() != View.VISIBLE) {
            // Any state other than VISIBLE or GONE, that is INVISIBLE, is printed as hidden.
            line.append(v.getVisibility() == View.GONE ? " (gone)" : " (hidden)");
        }
        System.out.println(line);
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
