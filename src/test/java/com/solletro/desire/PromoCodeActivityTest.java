/*
 * Tests redeeming promo codes on PromoCodeActivity. The screen first checks the user's e-mail and
 * asks for validation when it is not validated. A bad code is refused, a good one adds coins, and
 * any second code is refused. A friend's invite code credits both users and lists the new user in
 * the inviter's InviteFriendsActivity. redeem validates and reloads the user on first use, then
 * types the code and waits for the screen to finish or a new alert.
 */
package com.solletro.desire;

import static com.solletro.desire.ServerHelper.loadUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solletro.desire.common.AppServerMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PromoCodeActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The setUp user's e-mail, used to sign back in as the inviter.
     */
    private String email;

    @Before
    public void setUp() throws Exception {
        email = ServerHelper.newUser(context, "promo");
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Opens the screen once the e-mail is validated, waits for its check, and redeems code. */
    private PromoCodeActivity redeem(PromoCodeActivity screen, String code) throws Exception {
        // A null screen means first use: the e-mail is validated and the user reloaded before
        // opening, so the screen's check does not stop the redeem.
        if (screen == null) {
            ServerHelper.call(l -> new AppServerMethods().doValidateEmail(context, l));
            loadUser(context);
            screen = Robolectric.setupActivity(PromoCodeActivity.class);
        }
        ((EditText) screen.findViewById(R.id.lblCode)).setText(code);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // getbonus is called directly as the click handler, with the code field as its view.
        screen.getbonus(screen.findViewById(R.id.lblCode));
        // screen is reassigned above, so the lambda needs this effectively final copy.
        PromoCodeActivity s = screen;
        // A good code may finish the screen, while a refusal shows a new alert; comparing with the
        // earlier alert tells them apart.
        ServerHelper.await(() -> s.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before);
        return screen;
    }

    @Test
    public void unvalidatedEmailIsAskedForAndValidated() throws Exception {
        PromoCodeActivity screen = Robolectric.setupActivity(PromoCodeActivity.class);
        ServerHelper.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.emailNotValidated), message(dialog));
        // The positive button leads to the screen finishing, and afterwards the e-mail counts as
        // validated.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerHelper.await(screen::isFinishing);

        // Clears recorded alerts so any alert seen below is a new one.
        ShadowAlertDialog.reset();
        PromoCodeActivity again = Robolectric.setupActivity(PromoCodeActivity.class);
        // Waiting for this reply runs the main looper, giving the screen's own status check time
        // to answer before the no-dialog assertion.
        ServerHelper.call(l -> new AppServerMethods().getEmailStatus(context, l));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(again.isFinishing());
    }

    @Test
    public void goodCodeBadCodeAndASecondCode() throws Exception {
        PromoCodeActivity screen = redeem(null, "nope");
        assertEquals(screen.getString(R.string.codeNotValid), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(screen.isFinishing());

        // " welcome " with spaces and lower case is accepted and stored as "WELCOME", so the input
        // is trimmed and upper-cased.
        redeem(screen, " welcome ");
        assertEquals(screen.getString(R.string.couponok), ShadowToast.getTextOfLatestToast());
        assertEquals("75", loadUser(context));
        assertEquals("WELCOME", DesireApp.getInstance().promoCodeRedemeed);

        ShadowAlertDialog.reset();
        PromoCodeActivity again = Robolectric.setupActivity(PromoCodeActivity.class);
        // A second visit warns at once that a code was already redeemed; the next code is refused
        // and the coins stay at 75.
        assertEquals(again.getString(R.string.alreadyRedemeed), message(ShadowAlertDialog.getLatestAlertDialog()));
        redeem(again, "SPRING");
        assertEquals(again.getString(R.string.codeNotValid), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("75", loadUser(context));
    }

    @Test
    public void friendsInviteCodeListsTheInviteForBoth() throws Exception {
        InviteFriendsActivity invites = Robolectric.setupActivity(InviteFriendsActivity.class);
        TextView code = invites.findViewById(R.id.code);
        // The inviter's code arrives from the server, so this waits for the text.
        ServerHelper.await(() -> code.getText().length() > 0);

        String friend = ServerHelper.newUser(context, "friend");
        // The friend, now signed in, redeems the lower-cased invite code, which is still accepted,
        // and the screen finishes.
        PromoCodeActivity screen = redeem(null, code.getText().toString().toLowerCase());
        ServerHelper.await(screen::isFinishing);
        assertEquals("60", loadUser(context));

        // Back as the inviter, who also has 60 coins.
        ServerHelper.signIn(context, email, "secret");
        assertEquals("60", loadUser(context));
        ListView list = Robolectric.setupActivity(InviteFriendsActivity.class).findViewById(R.id.list);
        ServerHelper.await(() -> list.getAdapter().getCount() == 1);
        // The inviter's list shows the friend under the name given at registration.
        assertEquals("Name of " + friend,
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.lblName)).getText().toString());
    }
}
