/*
 * Prints each launcher row from 1 and draws the laid-out window to a PNG, so the start screen can
 * be seen without a device.
 */
package com.cyrevik.kissass_anbya2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the launcher under Robolectric, prints its rows and draws it to
 * target/launcher.png. Not part of the test suite (surefire's default names leave it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // visible() attaches and lays out the window, so the decor view has the size screenshot
        // needs.
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().visible().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("row " + (i + 1) + ": " + list.getAdapter().getItem(i));
        }
        screenshot(launcher.getWindow().getDecorView(), "target/launcher.png");
    }

    static void screenshot(View root, String file) throws Exception {
        // A root not yet laid out has width or height 0, and createBitmap then throws
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must exist; otherwise FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
