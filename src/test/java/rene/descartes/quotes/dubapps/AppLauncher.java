/*
 * Runs inside Robolectric with native graphics. activityNames picks the activities, and each is
 * built through its setup lifecycle. One ServiceHost, made for the application, is run after each
 * start. The window's decor view is then walked for visible texts and drawn into a PNG. A
 * screenshot failure is printed and the loop continues, while an activity that cannot be loaded or
 * started ends the run.
 */
package rene.descartes.quotes.dubapps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Does the host's part of starting the app, and no more: launches each launcher activity of the
 * manifest (or the one named by -Dlaunch=ClassName) with its services running, prints the texts on its screen and saves a
 * screenshot to target/screenshots. Run through the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Created once and shared by every launch in the loop.
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        for (String name : activityNames()) {
            // asSubclass makes a name that is not an Activity fail with ClassCastException before
            // anything is built.
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            // setup() takes the activity through create, start, postCreate, resume and visible, so
            // its views exist and are attached before they are read.
            Activity activity = Robolectric.buildActivity(type).setup().get();
            // Runs the host with 3000 before the screen is read.
            host.run(3000);
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + name + " ==");
            printTexts(root);
            saveScreenshot(root, type.getSimpleName());
        }
    }

    private static List<String> activityNames() {
        List<String> names = new ArrayList<>();
        String wanted = System.getProperty("launch");
        if (wanted != null && !wanted.isEmpty()) {
            // A bare class name gets the app package, so -Dlaunch=MainActivity becomes
            // rene.descartes.quotes.dubapps.MainActivity. A name containing a dot is used as
            // given.
            names.add(wanted.contains(".") ? wanted : "rene.descartes.quotes.dubapps." + wanted);
            return names;
        }
        // Without -Dlaunch, every activity of this package that answers MAIN with LAUNCHER is
        // used, in the order the package manager lists them.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    private static void printTexts(View view) {
        // An INVISIBLE or GONE view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; every other TextView, buttons included, prints its text on one
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void saveScreenshot(View root, String name) {
        try {
            // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero width or
            // height, as with a view that was never laid out.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screenshots/" + name + ".png");
            // The result of mkdirs is ignored. A folder that still does not exist shows up as the
            // FileOutputStream's IOException, which is caught below.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getPath());
        } catch (RuntimeException | java.io.IOException | LinkageError e) {
            System.out.println("no screenshot: " + e);
        }
    }
}
