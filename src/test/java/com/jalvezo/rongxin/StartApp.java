/*
 * Runs the app's startup once with no assertions: Host.start, an optional sign-up from the number
 * and nickname system properties, then the launcher activity. After letting background work
 * settle, it prints every shown text and draws the window into target/start.png.
 */
package com.jalvezo.rongxin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start under Robolectric, as README's start command runs it (`mvn -q test -Dtest=StartApp`; not one of
 * the tests): Android's part from Host, then the launcher activity; the screen's texts are printed and the screen is
 * written to target/start.png. -Dnumber=+86... starts it signed up as that number (-Dnickname=...).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.start();
        // The default empty number skips sign-up, so the app starts as a fresh device.
        String number = System.getProperty("number", "");
        if (!number.isEmpty()) {
            Host.signedUp(number, System.getProperty("nickname", "Me"));
        }
        Activity screen = Host.launch(null).get();
        // The app's threads fill the screen (the conversations are read in the background).
        for (int i = 0; i < 40; i++) {
            Host.idle();
            Thread.sleep(25);
        }
        for (String text : Host.texts(screen)) {
            System.out.println(text);
        }
        View view = screen.getWindow().getDecorView();
        // NATIVE graphics mode makes draw render real pixels; the bitmap takes the decor view's
        // laid-out size from launch's setup.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream fails if target does not exist.
        File png = new File("target", "start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
