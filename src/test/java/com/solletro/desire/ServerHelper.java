/*
 * Lets the tests drive the app against DesireServer. It makes unique e-mails, registers users and
 * couples, and signs in by writing credentials into the default SharedPreferences. It turns the
 * app's asynchronous AppServerMethods callbacks into blocking calls by idling the main looper
 * until a reply lands. It can also cut the network through the default ProxySelector, and it
 * passes from screen to screen through the intents Robolectric records. newUser and couple call
 * start first, so tests can use them in any order.
 */
package com.solletro.desire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.solletro.desire.common.AppServerMethods;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import server.DesireServer;

/** Test helper: the stand-in server, fresh users, waiting for its replies, and going from screen to screen. */
public final class ServerHelper {
    /**
     * Together with nanoTime, keeps e-mails unique even when two are made in the same clock tick.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    static void start() throws Exception {
        DesireServer.ensureStarted();
    }

    /**
     * Captured when the class loads, before any offline(true), so offline(false) can put it back.
     */
    private static final ProxySelector NETWORK = ProxySelector.getDefault();

    /** With true, the app's HTTP(S) requests fail as with no network; with false, they go through again. */
    static void offline(boolean off) {
        ProxySelector.setDefault(!off ? NETWORK : new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Non-http schemes go direct, while http and https go through an HTTP proxy at
                // port 1 on localhost, which the requests cannot reach.
                return Collections.singletonList(!uri.getScheme().startsWith("http") ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    static String newEmail(String who) {
        // For example, "reg" gives reg, the nano time, a dash, the counter, then the mail domain.
        return who + System.nanoTime() + "-" + counter.incrementAndGet() + "@mail.example";
    }

    /** Runs the main looper until the condition holds (the server's replies come back there). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten-second limit; the looper is idled before each check because replies are posted to
        // it, and the sleep lets the server side work.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until from starts a screen; gives its intent. */
    static Intent awaitStarted(Activity from) throws InterruptedException {
        // The array lets the lambda keep the intent; getNextStartedActivity removes it from
        // Robolectric's queue, so an older unread intent would come first.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Makes the request and gives the server's reply. */
    static String call(Consumer<AppServerMethods.OnFinishListener> request) {
        String[] reply = new String[1];
        // The ok flag is ignored; a null xml would leave the wait running until the timeout.
        request.accept((ok, xml) -> reply[0] = xml);
        try {
            await(() -> reply[0] != null);
        } catch (InterruptedException e) {
            // Rethrown unchecked so tests can call this from lambdas without handling
            // InterruptedException.
            throw new RuntimeException(e);
        }
        return reply[0];
    }

    /** Builds the screen that from started last, which must be a type. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Also removes the intent from the queue; a different activity type fails the assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the send screen and holds its button until the bar is full and the send starts. */
    static ConfirmSendDareActivity hold(Intent intent) {
        ConfirmSendDareActivity send = Robolectric.buildActivity(ConfirmSendDareActivity.class, intent).setup().get();
        // Only ACTION_DOWN is sent, never ACTION_UP, so the press lasts while two seconds of
        // looper time pass.
        send.findViewById(R.id.button_dare).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return send;
    }

    /** Registers a fresh user, named from who, with a fresh partner; gives its e-mail, signed in. */
    static String newUser(Context c, String who) throws Exception {
        start();
        String email = newEmail(who);
        // The partner e-mail is fresh and never registered, so the new user has no linked partner.
        register(c, email, newEmail("partner"));
        return email;
    }

    /** Registers a linked couple, the first e-mail first; gives both, the second signed in. */
    static String[] couple(Context c) throws Exception {
        start();
        String a = newEmail("a"), b = newEmail("b");
        register(c, a, b);
        // The second registration names the first user back, which links the pair; register leaves
        // b signed in.
        register(c, b, a);
        return new String[]{a, b};
    }

    /** Loads the signed-in user from the server's "start" into DesireApp, as StartActivity does; gives the coins. */
    static String loadUser(Context c) {
        // Fails the test if DesireApp rejects the start reply; the coins come back as a string,
        // such as "75".
        assertTrue(DesireApp.getInstance().loadUser(call(l -> new AppServerMethods().getStart(c, l))));
        return DesireApp.getInstance().myCoins;
    }

    /** Signs in email, registered by register, and loads the user. */
    static void as(Context c, String email) {
        signIn(c, email, "secret");
        loadUser(c);
    }

    static void signIn(Context c, String email, String psw) {
        // clear drops the previous user's preferences, and commit writes at once, so the next
        // request sends this e-mail and password.
        PreferenceManager.getDefaultSharedPreferences(c).edit().clear()
                .putString("deviceid", email).putString("key_psw", psw).commit();
    }

    /** Registers email at the server with partnerEmail, and leaves it signed in. */
    static String register(Context c, String email, String partnerEmail) {
        signIn(c, email, "secret");
        // The name is "Name of " plus the e-mail, which the tests expect as the display name; the
        // password matches the "secret" that as signs in with.
        return call(l -> new AppServerMethods().register(c, "Name of " + email, "0", "secret", "Partner", "1", partnerEmail, l));
    }
}
