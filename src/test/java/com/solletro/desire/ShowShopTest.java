/*
 * Checks buying in the shop, opened from the home menu, for a new user who starts with 50 coins.
 * buy sets the balance the app shows before opening the shop, so each test can make the screen
 * believe something other than what the server holds. With enough coins the purchase spends them
 * and closes the shop. With too few, a dialog leads to the coins screen. A shown balance above the
 * real one is refused by the server. The balance is always read back with loadUser.
 */
package com.solletro.desire;

import static com.solletro.desire.ServerHelper.loadUser;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowShopTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ServerHelper.newUser(context, "shop");
        // loadUser is expected to return the coin balance, 50 for a new user.
        assertEquals("50", loadUser(context));
    }

    /** Opens the shop from the home screen's menu and taps the buy button of the item at index. */
    private ShowShop buy(int index, String coinsShown) throws Exception {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        ServerHelper.await(() -> start.findViewById(R.id.loading).getVisibility() == View.GONE);
        // This overwrites only the balance the screen sees; the server keeps its own.
        DesireApp.getInstance().myCoins = coinsShown;
        shadowOf(start).clickMenuItem(R.id.menu_shop);
        ShowShop shop = ServerHelper.next(start, ShowShop.class);
        ListView list = shop.findViewById(R.id.list);
        // The shop list loads after opening, so the test waits for its three items.
        ServerHelper.await(() -> list.getAdapter().getCount() == 3);
        list.getAdapter().getView(index, null, list).findViewById(R.id.coinsButton).performClick();
        return shop;
    }

    @Test
    public void buyWithEnoughCoinsSpendsThemAndCloses() throws Exception {
        ShowShop shop = buy(0, "50");
        ServerHelper.await(shop::isFinishing);
        // 50 coins minus the item at index 0 leaves 20, so that item is expected to cost 30.
        assertEquals("20", loadUser(context));
    }

    @Test
    public void buyWithTooFewCoinsLeadsToCoinsActivity() throws Exception {
        // The item at index 1 must cost more than 50, since 50 shown coins raise the
        // not-enough-funds dialog.
        ShowShop shop = buy(1, "50");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shop.getString(R.string.noEnoughtFunds), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerHelper.await(shop::isFinishing);
        assertEquals(CoinsActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
        // Nothing was spent, so the balance stays 50.
        assertEquals("50", loadUser(context));
    }

    @Test
    public void serverRefusesWhenTheBalanceShownIsStale() throws Exception {
        // 100 shown coins pass the screen's own check, so the request reaches the server, which
        // refuses it. The shop still closes and the balance stays 50.
        ShowShop shop = buy(1, "100");
        ServerHelper.await(shop::isFinishing);
        assertEquals("50", loadUser(context));
    }
}
