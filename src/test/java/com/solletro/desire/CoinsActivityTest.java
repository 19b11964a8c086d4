package com.solletro.desire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoinsActivityTest {

    @Test
    public void billingUnavailableShowsNoPriceAndStaysUsable() throws Exception {
        DesireApp.getInstance().myCoins = "35";
        CoinsActivity coins = Robolectric.setupActivity(CoinsActivity.class);
        ServerHelper.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Google Play error"));
        assertTrue(((TextView) coins.findViewById(R.id.numcoins)).getText().toString().contains("35"));
        Button pack = coins.findViewById(R.id.buy_0);
        assertEquals(coins.getString(R.string.buy), pack.getText().toString());
        pack.performClick();
        assertNull(shadowOf(coins).getNextStartedActivity());
        coins.findViewById(R.id.invite).performClick();
        assertEquals(InviteFriendsActivity.class.getName(),
                shadowOf(coins).getNextStartedActivity().getComponent().getClassName());
    }
}
