/*
 * Exercises the coins screen under Robolectric in two cases. In the first, store billing fails and
 * the coin count is seeded straight into DesireApp. In the second, a purchase that was never
 * reported sits in the default shared preferences. The first test checks that the balance still
 * shows, that a pack button opens nothing and that the invite button still works. The second
 * registers a user through ServerHelper and checks three things: the screen credits the pack, the
 * server's balance agrees, and a repeat report of the same token is refused.
 */
package com.solletro.desire;

import static com.solletro.desire.ServerHelper.loadUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.solletro.desire.common.AppServerMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoinsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void billingUnavailableShowsNoPriceAndStaysUsable() throws Exception {
        // The balance is placed on the app singleton, so the screen can show it with no server
        // round trip.
        DesireApp.getInstance().myCoins = "35";
        CoinsActivity coins = Robolectric.setupActivity(CoinsActivity.class);
        // The billing failure arrives asynchronously as a toast, so the test polls for it before
        // reading the screen.
        ServerHelper.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Google Play error"));
        assertTrue(((TextView) coins.findViewById(R.id.numcoins)).getText().toString().contains("35"));
        Button pack = coins.findViewById(R.id.buy_0);
        assertEquals(coins.getString(R.string.buy), pack.getText().toString());
        // With billing down, clicking a pack must start nothing, which the null next started
        // activity proves.
        pack.performClick();
        assertNull(shadowOf(coins).getNextStartedActivity());
        coins.findViewById(R.id.invite).performClick();
        assertEquals(InviteFriendsActivity.class.getName(),
                shadowOf(coins).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purchaseLeftByTheStoreIsReportedOnceAndCredited() throws Exception {
        // The later figures imply a new user holds 50 coins: the 250 pack brings the balance to
        // 300.
        ServerHelper.newUser(context, "buyer");
        loadUser(context);
        // the test's own call: a consumed store purchase whose report was still to send
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("sku_purchased", "250_coins").putString("token_purchased", "token-1").commit();
        // Setting up the screen reads the two preference keys and already shows 300, which is 50
        // plus 250.
        CoinsActivity coins = Robolectric.setupActivity(CoinsActivity.class);
        assertTrue(((TextView) coins.findViewById(R.id.numcoins)).getText().toString().contains("300"));
        // The report reaches the server in the background, so this polls up to 100 times at 20 ms,
        // about two seconds, for the server balance to read 300.
        for (int i = 0; i < 100 && !loadUser(context).equals("300"); i++) Thread.sleep(20);
        assertEquals("300", DesireApp.getInstance().myCoins);
        // A second report of the same token must answer "nok" and leave the balance at 300, so a
        // purchase is credited only once.
        assertTrue(ServerHelper.call(l -> new AppServerMethods().purchaseCoins(context, "250_coins", "token-1", l)).contains("nok"));
        assertEquals("300", loadUser(context));
    }
}
