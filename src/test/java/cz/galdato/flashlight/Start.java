/*
 * Launches the app the way a home screen would and saves its first frame. The fake camera is
 * registered first, and the launcher intent names the main activity. Robolectric then drives that
 * activity through setup, and its decor view is drawn into a bitmap that is written out as a PNG.
 * NATIVE graphics mode is what lets Canvas drawing put real pixels into the bitmap under
 * Robolectric.
 */
package cz.galdato.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host here (mvn test -Dtest=Start): Robolectric's device gets a camera with a
 * flash, the launcher's intent starts the app, and the window is saved as target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Registered before the activity is built, so the camera already exists when setup() runs
        // the activity's creation.
        App.addCamera("0", true);
        Context app = App.context();
        // This gives null if the manifest declares no launcher activity, and the next line would
        // then fail with a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        View window = Robolectric.buildActivity(main, launch).setup().get().getWindow().getDecorView();
        // The size comes from the layout that setup() performed; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening fails if the target folder
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
