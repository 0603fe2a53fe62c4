/*
 * Writes each screen to a PNG by drawing the window's decor view into an ARGB bitmap.
 */
package com.dalnolin.bridavio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app (README's start command; the test command does not run it):
 * the backend stand-in on loopback with the app pointed at it, then the manifest's launcher
 * activity built by Robolectric as a phone would, run until it settles on its next screen. A PNG of
 * each screen it reached is written to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws IOException {
        // The splash is settled before its screenshot, and `next` gives the activity it started,
        // which is settled in turn before the second capture.
        Activity splash = launch(null);
        settle();
        screenshot(splash, "1-splash");
        Activity next = next(splash);
        settle();
        screenshot(next, "2-" + next.getClass().getSimpleName());
    }

    private static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which native graphics mode makes real,
        // so the capture covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates `target/screens` on first use, so the stream can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Prints the path of each file written, so the run shows where to find it.
        System.out.println("screen: " + file);
    }
}
