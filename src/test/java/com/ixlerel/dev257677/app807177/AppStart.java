/*
 * A Robolectric test. It resolves the launcher activity class through PackageManager and runs it
 * through setup(), which drives create to visible. It draws the laid-out decor view into a bitmap
 * of the same size and walks the visible view tree depth-first for its texts.
 */
package com.ixlerel.dev257677.app807177;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a device does (run with: mvn -q test -Dtest=AppStart): launches the activity
 * that the manifest marks MAIN/LAUNCHER, saves a screenshot to start.png in the build directory and
 * prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no activity is marked as launcher, and the
        // next line then fails with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work posted to the main looper during startup, so the screen is drawn after it
        // settles.
        ShadowLooper.idleMainLooper();

        View decor = activity.getWindow().getDecorView();
        // createBitmap needs a nonzero size, which the configured 360x640 dp at xhdpi gives as
        // 720x1280 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Finds the compiled class file and walks up to "test-classes", whose parent is the build
        // directory. getParentFile returns null at the root, so a class outside test-classes ends
        // in a NullPointerException.
        File buildDir = new File(ClassLoader.getSystemResource(
                AppStart.class.getName().replace('.', '/') + ".class").toURI());
        while (!buildDir.getName().equals("test-classes")) {
            buildDir = buildDir.getParentFile();
        }
        buildDir = buildDir.getParentFile();
        File png = new File(buildDir, "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Started " + launcher.getName() + ", screenshot: " + png);
        printTexts(decor);
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped; every TextView subclass, such as a button or an edit field, is
        // printed as well.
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
}
