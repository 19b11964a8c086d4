/*
 * Checks where the splash screen leads. A kept login with an accepted password opens home, and a
 * refused password or nothing stored opens the welcome screen. A device id left in the older
 * "userpreferences" file must be trimmed and moved into the default preferences. next runs the
 * splash past its delay on the main looper and waits for the activity it starts.
 */
package com.solletro.desire;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ServerHelper.start();
    }

    /** Runs the splash past its delay and returns the screen it opens. */
    private String next() throws InterruptedException {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        // 1500 ms of main-looper time is expected to cover the splash delay; awaitStarted then
        // also waits for a start that follows a later login reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return ServerHelper.awaitStarted(splash).getComponent().getClassName();
    }

    private void keepLogin(String email, String psw) {
        ServerHelper.signIn(context, email, psw);
        // key_keeplogin marks the stored credentials for use at start; commit writes it at once,
        // so the splash sees it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_keeplogin", true).commit();
    }

    @Test
    public void storedCredentialsLogInAndOpenHome() throws Exception {
        String email = ServerHelper.newUser(context, "splash");
        keepLogin(email, "secret");
        assertEquals(StartActivity.class.getName(), next());
    }

    @Test
    public void refusedPasswordOrNothingStoredOpensWelcome() throws Exception {
        String email = ServerHelper.newUser(context, "splash");
        // The user was created with "secret", so "wrong" is stored and must be refused.
        keepLogin(email, "wrong");
        assertEquals(WelcomeActivity.class.getName(), next());

        // Clearing all preferences leaves nothing stored, which must also lead to welcome.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        assertEquals(WelcomeActivity.class.getName(), next());
    }

    @Test
    public void oldDeviceIdIsMovedOver() throws Exception {
        // The spaces around the stored id check that it is trimmed on the move.
        context.getSharedPreferences("userpreferences", Context.MODE_PRIVATE).edit()
                .putString("deviceid", " old@mail.example ").commit();
        next();
        assertEquals("old@mail.example",
                PreferenceManager.getDefaultSharedPreferences(context).getString("deviceid", ""));
        // The old entry must be gone afterwards, so the empty default is read.
        assertEquals("", context.getSharedPreferences("userpreferences", Context.MODE_PRIVATE).getString("deviceid", ""));
    }
}
