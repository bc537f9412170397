/*
 * Walks from the launcher intent through at most three screens, building each with the very intent
 * that started it so that its extras reach it, and stops early once a screen starts nothing. Each
 * screen's files go to the folder named by the start.dir system property, by default target, so a
 * run from the command line can send them elsewhere with -Dstart.dir.
 */
package jxd.eim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's host: Robolectric creates the application named in the manifest, this starts the launcher
 * activity through its launcher intent, follows the screen it routes to, and writes a screenshot and the
 * texts of each screen to the build folder (start-N.png, start-N.txt). Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        File out = new File(System.getProperty("start.dir", "target"));
        out.mkdirs();
        // The loop ends after screen 3 or as soon as a screen starts no activity, since
        // getNextStartedActivity then gives null.
        for (int screen = 1; intent != null && screen <= 3; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs the work posted to the main looper during setup, so that the screenshot shows
            // the screen after that work has run.
            ShadowLooper.idleMainLooper();
            write(activity, new File(out, "start-" + screen));
            // getNextStartedActivity consumes the intent, so each started screen is followed once.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void write(Activity activity, File base) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a width or height of zero, so a root not yet laid out still gets
        // a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Both streams are closed by try-with-resources even when compress or the text walk
        // throws.
        try (FileOutputStream png = new FileOutputStream(base + ".png");
             PrintWriter texts = new PrintWriter(base + ".txt", "UTF-8")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            texts.println(activity.getClass().getName());
            texts(root, texts);
        }
        System.out.println("screen " + activity.getClass().getName() + " -> " + base + ".png");
    }

    private static void texts(View view, PrintWriter out) {
        // An invisible or gone view is skipped with all its children, so hidden texts stay out of
        // the file.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their texts are written; empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
