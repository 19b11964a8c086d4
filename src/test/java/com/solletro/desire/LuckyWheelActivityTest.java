/*
 * Drives the lucky wheel screen under Robolectric against DesireServer through three paths. The
 * first builds a yes/no wheel in the edit dialog and spins it. The second opens a stored wheel in
 * show mode from a "params" extra. The third reaches past wheels through the history button: first
 * it only shows an upsell to coins, then, once a subscription is reported, it opens
 * ShowLuckyWheels. Each test starts with a fresh registered user loaded into DesireApp, and the
 * wheels the screen sent are checked by reading the server's list back through getAllLuckyWheel.
 */
package com.solletro.desire;

import static com.solletro.desire.ServerHelper.loadUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solletro.desire.common.AppServerMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LuckyWheelActivityTest {
    /**
     * Serves both the server requests and the show-mode intent.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // newUser registers and signs in a fresh user, and loadUser then fills DesireApp from the
        // server's start reply, so the screen sees this user's coins and subscription.
        ServerHelper.newUser(context, "wheel");
        loadUser(context);
    }

    /** The wheels the server lists for the user, as the history asks for them. */
    private String wheels() {
        // call idles the main looper until the reply arrives, so this returns the raw reply XML,
        // which the tests match with contains and endsWith.
        return ServerHelper.call(l -> new AppServerMethods().getAllLuckyWheel(context, "true", l));
    }

    private static void spinToTheEnd() {
        // Advances the main looper's clock by ten seconds so the spin animation runs out and the
        // toast it ends with has been shown; a spin must fit in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void buildSpinAndSendTheResult() throws Exception {
        LuckyWheelActivity wheel = Robolectric.setupActivity(LuckyWheelActivity.class);
        wheel.findViewById(R.id.edit).performClick();
        // The edit button shows a plain dialog, and getLatestDialog returns it with its question
        // field and preset buttons.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.question)).setText("Who cooks @home?");
        // yesnobtn fills the options with Yes and No, as the toast check and the stored op1/op2
        // confirm, and ok then applies the question as the action bar title.
        edit.findViewById(R.id.yesnobtn).performClick();
        edit.findViewById(R.id.ok_button).performClick();
        assertEquals("Who cooks @home?", wheel.getSupportActionBar().getTitle().toString());

        wheel.findViewById(R.id.go).performClick();
        spinToTheEnd();
        String result = ShadowToast.getTextOfLatestToast();
        // The landing option is random, so either answer passes; the toast text is used as the
        // failure message.
        assertTrue(result, result.equals("Yes") || result.equals("No"));
        // Once a spin has finished, go is hidden, so a wheel spins only once.
        assertEquals(View.GONE, wheel.findViewById(R.id.go).getVisibility());
        // an '@' typed in a field goes as the full-width at sign, so the fields stay eight
        ServerHelper.await(() -> wheels().contains("<text>Who cooks \uFF20home?</text><op1>Yes</op1><op2>No</op2>"));
    }

    @Test
    public void showModeTurnsToTheStoredResultAndSendsNothing() throws Exception {
        // The '@'-split array has the question at index 0 and a trailing index; here index 3 gives
        // Home 1, Out 2, Bar 3, so the wheel must stop on Bar.
        Intent intent = new Intent(context, LuckyWheelActivity.class).putExtra("params", "Where?@Home@Out@Bar@Park@Beach@Bed@3");
        LuckyWheelActivity wheel = Robolectric.buildActivity(LuckyWheelActivity.class, intent).setup().get();
        // In show mode go is hidden from the start, and the wheel turns by itself to the stored
        // result.
        assertEquals(View.GONE, wheel.findViewById(R.id.go).getVisibility());
        spinToTheEnd();
        assertEquals("Bar", ShadowToast.getTextOfLatestToast());
        // The reply ends right after the root element's opening tag, so it lists no wheel: show
        // mode sent nothing.
        assertTrue(wheels().endsWith("response=\"ok\"></desire>"));
    }

    @Test
    public void pastWheelOpensFromTheHistoryForPlatinum() throws Exception {
        LuckyWheelActivity wheel = Robolectric.setupActivity(LuckyWheelActivity.class);
        wheel.findViewById(R.id.history).performClick();
        AlertDialog upsell = ShadowAlertDialog.getLatestAlertDialog();
        // Without a subscription, history shows this upsell instead of the list, and its positive
        // button opens CoinsActivity.
        assertEquals(wheel.getString(R.string.historicalPlatinum2), shadowOf(upsell).getMessage().toString());
        upsell.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CoinsActivity.class.getName(), shadowOf(wheel).getNextStartedActivity().getComponent().getClassName());

        // the test's own calls: a wheel sent before, and a subscription the store reported
        ServerHelper.call(l -> new AppServerMethods().sendLuckyWheel(context, "Film?@Drama@Comedy@@@@@2", l));
        ServerHelper.call(l -> new AppServerMethods().subscriptionStatus(context, "true", l));
        // Reloading is needed so DesireApp sees the subscription; without it history would show
        // the upsell again.
        loadUser(context);

        wheel.findViewById(R.id.history).performClick();
        // With a subscription, history opens ShowLuckyWheels for a result; building it from that
        // intent lists the wheel sent above.
        Intent history = shadowOf(wheel).getNextStartedActivityForResult().intent;
        ShowLuckyWheels past = Robolectric.buildActivity(ShowLuckyWheels.class, history).setup().get();
        ListView list = past.findViewById(R.id.list);
        // The list fills only when the server reply is handled on the main looper, so this polls
        // instead of asserting at once.
        ServerHelper.await(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.panel_content).performClick();
        assertTrue(past.isFinishing());
        // Even with RESULT_CANCELED and no data, the title must become the picked wheel's
        // question, Film?.
        shadowOf(wheel).receiveResult(history, Activity.RESULT_CANCELED, null);
        assertEquals("Film?", wheel.getSupportActionBar().getTitle().toString());
    }
}
