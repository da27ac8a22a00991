/*
 * Starts the app as a launcher would, through the package's launch intent, and draws the launched
 * activity's window with native graphics into target/start.png, so a real picture of the first
 * screen is saved.
 */
package com.valderix.tracking;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would, under Robolectric as its host, and saves a picture of its
 * window to target/start.png. Run by the README's start command; not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Fixtures.registerContacts();
        // The launch intent comes from the package's declared launcher entry; if there is none it
        // is null, and the test fails on the next line.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ComponentName launcher = launch.getComponent();
        // Class.forName and asSubclass throw when the named class is missing or is not an
        // Activity.
        Class<? extends Activity> activityClass = Class.forName(launcher.getClassName()).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup and stores full color with alpha.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Started " + launcher.getClassName() + "; its window is in " + png.getAbsolutePath());
        // The file must not be empty, which shows the compress call wrote data.
        assertTrue(png.length() > 0);
    }
}
