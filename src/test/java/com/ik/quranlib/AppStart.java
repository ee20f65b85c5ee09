/*
 * Boots the app under Robolectric with native graphics, starting from the component named by the
 * package's launch intent rather than a fixed class. It answers the download offer if one is
 * showing. It then moves the main looper's clock forward until the launcher starts another
 * activity, and builds that activity from the recorded intent. Once the chapter list has rows, it
 * prints the title and chapters and draws the whole window into a bitmap.
 */
package com.ik.quranlib;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as a phone starts it: the application from the manifest, then the launcher
 * activity from its MAIN/LAUNCHER intent, answering the download offer with "Next". Prints the
 * main screen's title and chapters and writes target/main-screen.png.
 * Not part of the tests: mvn -q test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's MAIN/LAUNCHER entry, so the component class
        // is loaded by name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class),
                launch).setup();
        // A dialog is answered only when the latest one is an AlertDialog; otherwise the test goes
        // straight on to waiting for the next activity.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("Offer: " + shadowOf(offer).getMessage());
            System.out.println("Answer: " + offer.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
            // Clicking the neutral button runs the dialog's listener, as a tap would.
            offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        }
        Intent main = null;
        // Each step moves the looper's clock forward one simulated second, for at most 30 steps,
        // and stops at the first recorded start. If nothing is started, main stays null.
        for (int second = 0; main == null && second < 30; second++) {
            shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            main = shadowOf(app).getNextStartedActivity();
        }
        // Robolectric only records started activities, so the recorded intent is used to build the
        // main screen here.
        CoranFragmentActivity activity = Robolectric.buildActivity(CoranFragmentActivity.class, main).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.chapters_list);
        // The chapters load on real background threads, so real 50 ms sleeps alternate with looper
        // idles, for about five seconds at most.
        for (int tries = 0; list.getCount() == 0 && tries < 100; tries++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        System.out.println("Title: " + activity.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("Chapter: " + list.getItemAtPosition(i));
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and drawing the view into it renders
        // the screen as native graphics paint it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. PNG is lossless, so the quality value of
        // 100 has no effect.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
