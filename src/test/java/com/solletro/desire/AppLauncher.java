/*
 * Drives the app screen by screen under Robolectric: it starts the server helper, opens the
 * splash, advances the main clock, follows each activity a screen starts, and takes the guest
 * entry on the welcome screen. show lets pending main-thread work run, prints the visible
 * non-empty texts found by the recursive collect walk, and renders the window into a 1080×1920
 * PNG. follow builds the activity named by the intent the previous screen started. The steps must
 * run in this order, because each screen is built from its predecessor's intent.
 */
package com.solletro.desire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): runs the app from SplashScreen as a user would, against the stand-in server.
 * Prints each screen it reaches, with the texts it shows, and saves a PNG of it under target/.
 * Not one of the tests: run with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        ServerHelper.start();
        Activity splash = show(Robolectric.setupActivity(SplashScreen.class));
        // Advancing the paused main looper by 1.5 s runs any delayed posts that fall due within
        // that time, so the splash can start its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        WelcomeActivity welcome = (WelcomeActivity) show(follow(splash));
        // Passing a null View calls the click handler directly, without a real tap.
        welcome.goGuest(null);
        show(follow(welcome));
    }

    private static Activity follow(Activity from) throws Exception {
        Intent next = ServerHelper.awaitStarted(from);
        // Passing the started intent keeps its extras, and setup drives create, start and resume;
        // asSubclass throws if the named class is not an Activity.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    private static Activity show(Activity activity) throws Exception {
        ServerHelper.await(() -> true);
        // The short sleep gives background work time to finish, and idle then runs whatever it
        // posted to the main thread, so the printed texts and the image show the settled screen.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ":" + texts);
        // Measuring and laying out at an exact 1080×1920 makes the view tree fill the bitmap
        // created below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist or the stream fails to open, and a second visit
        // to the same activity class overwrites its PNG.
        File png = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png);
        return activity;
    }

    private static void collect(View v, StringBuilder texts) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // EditText and Button are TextViews too, so their text is collected; two labels give
        // output such as " [Hello] [Go]".
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            texts.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), texts);
    }
}
