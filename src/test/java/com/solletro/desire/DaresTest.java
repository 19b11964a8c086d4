/*
 * Drives the dare screens end to end: each test builds an activity, clicks its views, follows the
 * next started activity with next(), and checks both the screen and the server's XML replies
 * fetched through call(). Every test starts from the couple made in couple(), so the coin, point
 * and dare counts asserted below assume that couple's starting balances. Server work runs
 * asynchronously, so results are polled with ServerHelper.await, and alert dialogs are answered
 * with yes(), which also drains the main looper. Offline mode is always switched back in a finally
 * block, so a failing assertion cannot leave later tests without a server.
 */
package com.solletro.desire;

import static com.solletro.desire.ServerHelper.call;
import static com.solletro.desire.ServerHelper.hold;
import static com.solletro.desire.ServerHelper.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solletro.desire.common.AppServerMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Categories, a category's dares, sending, answering, translating and writing dares, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DaresTest {
    private Context c;
    /**
     * Sign-in names of the two partners: a is the sender in most tests and b the receiver, who
     * signs in to read what a sent.
     */
    private String a, b;

    /** A linked couple, a signed in. */
    @Before
    public void couple() throws Exception {
        c = RuntimeEnvironment.getApplication();
        // couple() returns b at index 0 and a at index 1; loadUser then reads a's account into
        // DesireApp, so fields such as myCoins and numDaresSent start from a's values.
        String[] couple = ServerHelper.couple(c);
        b = couple[0];
        a = couple[1];
        ServerHelper.loadUser(c);
    }

    @Test
    public void browseCategoriesAndOpenOne() throws Exception {
        ShowCategories screen = Robolectric.setupActivity(ShowCategories.class);
        RecyclerView groups = screen.findViewById(R.id.grid_view);
        // The categories load after setup, so the test waits until the adapter is set before
        // binding rows.
        ServerHelper.await(() -> groups.getAdapter() != null);
        // Group 0 is the "For two" group, and its row holds a nested RecyclerView of category
        // cards.
        RecyclerView.ViewHolder group = bind(groups, 0);
        assertEquals("For two", ((TextView) group.itemView.findViewById(R.id.txt_title)).getText().toString());
        RecyclerView cards = group.itemView.findViewById(R.id.grid_view);
        RecyclerView.ViewHolder card = bind(cards, 1);
        // The holder was created for the view type of position 1 and is now rebound to position 0.
        // The checks below therefore show that binding overwrites what the earlier position left,
        // including the panel's background colour.
        cards.getAdapter().bindViewHolder(card, 0);
        assertEquals("Romantic", ((TextView) card.itemView.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(Color.WHITE, ((ColorDrawable) card.itemView.findViewById(R.id.panel_content).getBackground()).getColor());
        card.itemView.findViewById(R.id.panel_content).performClick();
        ListView list = dares(next(screen, ShowDares.class));
        assertEquals("Candle dinner", ((ShowDares.DaresClass) list.getItemAtPosition(0)).title);
        assertEquals(3, list.getCount());
    }

    @Test
    public void searchAKeyword() throws Exception {
        ShowCategories screen = Robolectric.setupActivity(ShowCategories.class);
        screen.doShowSearch();
        // The dialog is read as the latest dialog straight after doShowSearch, so the search
        // dialog must be shown synchronously.
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.searchKeyword)).setText("#dance");
        search.findViewById(R.id.search_dialog_button).performClick();
        ListView list = dares(next(screen, ShowDares.class));
        assertEquals(1, list.getCount());
        assertEquals("Slow dance", ((ShowDares.DaresClass) list.getItemAtPosition(0)).title);
    }

    @Test
    public void unlockWithEnoughCoinsAndWithTooFew() throws Exception {
        // With the couple at 50 coins, buying category 2 for 40 leaves 10, and the activity
        // finishes on its own.
        BonusChooseActivity bonus = Robolectric.buildActivity(BonusChooseActivity.class, unlock("2", "40")).setup().get();
        bonus.findViewById(R.id.coinsButton).performClick();
        ServerHelper.await(bonus::isFinishing);
        assertEquals("10", DesireApp.getInstance().myCoins);
        // The whole category element is matched, with isLocked now False, so a change to any of
        // its fields or their order also fails this check.
        assertTrue(call(l -> new AppServerMethods().getAllCategories(c, l)).contains("<ID>2</ID><title>Spicy</title><group>For two</group><imageUrl>https://img.host.example/categories/2.jpg</imageUrl><price>40</price><callToBuy>Hotter dares for brave couples.</callToBuy><size>S</size><isNew>False</isNew><link></link><linkImg></linkImg><isLocked>False</isLocked>"));

        // Category 3 at 60 costs more than the 10 coins left, so the confirm dialog leads to
        // CoinsActivity and the server balance stays at 10.
        bonus = Robolectric.buildActivity(BonusChooseActivity.class, unlock("3", "60")).setup().get();
        bonus.findViewById(R.id.coinsButton).performClick();
        yes();
        next(bonus, CoinsActivity.class);
        assertTrue(call(l -> new AppServerMethods().getStart(c, l)).contains("<coins>10</coins>"));
    }

    @Test
    public void progressivePathCountsDown() throws Exception {
        // The controller is kept so the activity can be destroyed later, to check that the
        // countdown stops.
        ActivityController<ProgressivePathActivity> controller = Robolectric.buildActivity(ProgressivePathActivity.class).setup();
        ProgressivePathActivity path = controller.get();
        TextView countdown = path.findViewById(R.id.text_countdown);
        ServerHelper.await(() -> countdown.getText().length() > 0);
        // The text reads days, then hh:mm:ss. The first tick may land a few seconds under seven
        // days or exactly on it, hence both alternatives.
        assertTrue(countdown.getText().toString().matches("0(6 23:59:5\\d|7 00:00:00)"));
        // idleFor advances the looper clock by 61 s, so a count of 06 23:59:5x drops by one minute
        // to 06 23:58:5x.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(countdown.getText().toString().matches("06 23:58:5\\d"));
        assertEquals("Outdoors", ((TextView) path.findViewById(R.id.cattitle)).getText().toString());
        controller.destroy();
        // The text is cleared by hand after destroy. If it is still empty after two more seconds
        // of looper time, no tick was posted once the activity was gone.
        countdown.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", countdown.getText().toString());
    }

    @Test
    public void favouriteADare() throws Exception {
        ListView list = dares(Robolectric.buildActivity(ShowDares.class, category("1")).setup().get());
        // getView builds a detached row for position 0, which holds dare 101. Clicking its
        // favourite button updates the count at once, while the server call completes later.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.favorite_button).performClick();
        assertEquals("1", ((TextView) row.findViewById(R.id.txt_favtimes)).getText().toString());
        // favourites() reads category 1001. The second click on the same row removes the dare
        // again, so that listing ends with no dare element.
        ServerHelper.await(() -> favourites().contains("<ID>101</ID>"));
        row.findViewById(R.id.favorite_button).performClick();
        ServerHelper.await(() -> !favourites().contains("<dare>"));
    }

    @Test
    public void openALockedDare() throws Exception {
        ShowDares screen = Robolectric.buildActivity(ShowDares.class, category("1")).setup().get();
        ListView list = dares(screen);
        // Row 2 is the locked dare, so tapping its text opens DareBlocked instead of the dare
        // itself.
        list.getAdapter().getView(2, null, list).findViewById(R.id.txt_text).performClick();
        DareBlocked blocked = next(screen, DareBlocked.class);
        assertEquals("Slow dance", ((TextView) blocked.findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void sendDaresAndTheFourthFromAFreeAccount() throws Exception {
        // The couple's first dare earns the "First dare" badge dialog. Once that dialog is closed,
        // home is opened with goToTab -1.
        ConfirmSendDareActivity send = hold(dare("101", "Candle dinner"));
        ServerHelper.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog trophy = ShadowDialog.getLatestDialog();
        assertEquals("First dare", ((TextView) trophy.findViewById(R.id.badge_title)).getText().toString());
        trophy.findViewById(R.id.rank_dialog_button).performClick();
        // Idling runs the work the dialog button posted to the main looper before the started
        // activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, next(send, StartActivity.class).getIntent().getIntExtra("goToTab", 0));

        // The second send shows no badge: the activity finishes by itself and asks for tab 1.
        send = hold(dare("102", "Love letter"));
        ServerHelper.await(send::isFinishing);
        assertEquals(1, next(send, StartActivity.class).getIntent().getIntExtra("goToTab", 0));
        // A third dare goes straight through the server API, bringing the count to the three a
        // free account may send.
        call(l -> new AppServerMethods().sendDare(c, "Blindfold", "text", "", "30", "201", "in 1 day(s)", "24", false, "", "", null, null, l));

        // loadUser refreshes numDaresSent from the server, including the dare sent outside the app
        // screens.
        ServerHelper.loadUser(c);
        assertEquals(3, DesireApp.getInstance().numDaresSent);
        // The fourth send is refused: its dialog leads to CoinsActivity, and numDaresSent stays at
        // 3.
        send = hold(dare("103", "Slow dance"));
        yes();
        next(send, CoinsActivity.class);
        assertEquals(3, DesireApp.getInstance().numDaresSent);
    }

    @Test
    public void aCancelledHoldSendsNothingAndAFailedSendCanBeHeldAgain() throws Exception {
        ConfirmSendDareActivity send = Robolectric.buildActivity(ConfirmSendDareActivity.class, dare("101", "Candle dinner")).setup().get();
        View button = send.findViewById(R.id.button_dare);
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and meta state; everything
        // except the action is zero here.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Cancelling 300 ms into the hold must reset the progress. Two seconds later it still
        // reads 0, and nothing was sent.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(0, ((ProgressBar) send.findViewById(R.id.progressSend)).getProgress());

        // Offline, a full two-second hold reaches the send, which fails with the connection toast.
        ServerHelper.offline(true);
        try {
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            ServerHelper.await(() -> c.getString(R.string.error_connection).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ServerHelper.offline(false);
        }
        // After the failure the form stays visible, the button stays enabled and the activity
        // stays open, so the user can hold again.
        assertEquals(View.VISIBLE, send.findViewById(R.id.senddare_form).getVisibility());
        assertTrue(button.isEnabled());
        assertFalse(send.isFinishing());
    }

    @Test
    public void acceptingOrDenyingFailsWithTheButtonsBackAndTheScrollEndsWithTheScreen() throws Exception {
        // Fifty lines make the text tall enough for the scroll view to have room to scroll.
        ActivityController<ScratchDareActivity> controller = Robolectric.buildActivity(ScratchDareActivity.class, new Intent(c, ScratchDareActivity.class)
                .putExtra("myDareID", "1").putExtra("myDarePoints", "10").putExtra("myDareText", "A line\n".repeat(50))).setup();
        ScratchDareActivity scratch = controller.get();
        ServerHelper.offline(true);
        try {
            for (int id : new int[]{R.id.acceptDare_button, R.id.denyDare_button}) {
                // The toast is reset so the await in the second pass cannot succeed on the toast
                // left by the first pass.
                ShadowToast.reset();
                scratch.findViewById(id).performClick();
                yes();
                ServerHelper.await(() -> c.getString(R.string.error_connection).equals(ShadowToast.getTextOfLatestToast()));
                // Each failure must hide the loading view and show the clicked button again, so
                // the answer can be retried.
                assertEquals(View.GONE, scratch.findViewById(R.id.loading).getVisibility());
                assertEquals(View.VISIBLE, scratch.findViewById(id).getVisibility());
            }
        } finally {
            ServerHelper.offline(false);
        }
        ScrollView scroll = scratch.findViewById(R.id.scrollview);
        // The activity is destroyed before the scroll's first step is due, so a scroll position
        // still at 0 shows that no step ran after destroy.
        controller.destroy();
        Thread.sleep(10500); // the scroll's first step comes after 10 s
        // Real sleeps are used here rather than idleFor, since the wait is on wall-clock time.
        // Each idle runs anything posted to the main looper in the meantime, over ten rounds 60 ms
        // apart.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(60);
        }
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void partnerSeesDaresAcceptsOneAndDeniesAnother() throws Exception {
        // a sends two 10-point dares, which b then answers from the received tab.
        for (String title : new String[]{"Candle dinner", "Love letter"})
            call(l -> new AppServerMethods().sendDare(c, title, "text", "", "10", "101", "in 1 day(s)", "24", false, "", "", "", "", l));
        ServerHelper.signIn(c, b, "secret");
        StartActivity home = Robolectric.buildActivity(StartActivity.class, new Intent(c, StartActivity.class).putExtra("goToTab", 2)).setup().get();
        ListView list = home.findViewById(R.id.list_dares);
        // Tab 2 lists the received dares in the order they were sent, so row 0 is Candle dinner.
        ServerHelper.await(() -> list.getCount() == 2);
        for (int i = 0; i < 2; i++) {
            list.performItemClick(null, i, 0);
            ScratchDareActivity scratch = next(home, ScratchDareActivity.class);
            assertTrue(((TextView) scratch.findViewById(R.id.scratchText)).getText().toString().startsWith(i == 0 ? "Candle dinner" : "Love letter"));
            scratch.findViewById(i == 0 ? R.id.acceptDare_button : R.id.denyDare_button).performClick();
            yes();
            ServerHelper.await(scratch::isFinishing);
        }
        ServerHelper.loadUser(c);
        // Only the accepted dare's 10 points are credited to b.
        assertEquals("10", DesireApp.getInstance().myPoints);
        ServerHelper.signIn(c, a, "secret");
        home = Robolectric.setupActivity(StartActivity.class);
        ListView sent = home.findViewById(R.id.list_dares);
        // Back as a, the default tab lists the sent dares, each with its answer.
        ServerHelper.await(() -> sent.getCount() == 2);
        assertEquals("Accepted", status(sent, 0));
        assertEquals("Denied", status(sent, 1));
    }

    @Test
    public void translateADare() throws Exception {
        // Translating needs a validated email; without one, the suggestion test below meets the
        // emailNotValidated message.
        call(l -> new AppServerMethods().doValidateEmail(c, l));
        ShowDares screen = Robolectric.buildActivity(ShowDares.class, category("1")).setup().get();
        ListView list = dares(screen);
        // Row 1 is Love letter, and its flag opens the translation screen after a confirm.
        list.getAdapter().getView(1, null, list).findViewById(R.id.flag).performClick();
        yes();
        TranslateDareActivity translate = next(screen, TranslateDareActivity.class);
        ((EditText) translate.findViewById(R.id.lblTitle)).setText("Carta de amor");
        ((EditText) translate.findViewById(R.id.lblText)).setText("Escribe una carta a mano.");
        ServerHelper.offline(true);
        try {
            // The offline attempt must fail with the connection toast and hide the loading view,
            // so the same screen can retry at once.
            translate.doTranslate(translate.findViewById(R.id.lblTitle));
            yes();
            ServerHelper.await(() -> c.getString(R.string.error_connection).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ServerHelper.offline(false);
        }
        assertEquals(View.GONE, translate.findViewById(R.id.loading).getVisibility());
        translate.doTranslate(translate.findViewById(R.id.lblTitle));
        yes();
        ServerHelper.await(() -> ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message))
                .getText().toString().equals(c.getString(R.string.translateThanks)));
        // Category 1 now returns the translated title, and the coin balance has risen from 50 to
        // 80.
        String dares = call(l -> new AppServerMethods().getDaresFromCategory(c, "1", "", l));
        assertTrue(dares.contains("<title>Carta de amor</title>"));
        assertTrue(call(l -> new AppServerMethods().getStart(c, l)).contains("<coins>80</coins>"));
    }

    @Test
    public void suggestABetterTranslationFromTheMoreButton() throws Exception {
        ShowDares screen = Robolectric.buildActivity(ShowDares.class, category("1")).setup().get();
        // Without a validated email, the suggestion screen shows emailNotValidated, and confirming
        // it closes the screen.
        TranslateDareActivity suggest = suggest(screen);
        ServerHelper.await(() -> c.getString(R.string.emailNotValidated).equals(message()));
        yes();
        ServerHelper.await(suggest::isFinishing);

        suggest = suggest(screen);
        EditText title = suggest.findViewById(R.id.lblTitle);
        assertEquals("Candle dinner", title.getText().toString());
        // Sending the title unchanged is refused with pleasecorrect; after an edit, the app asks
        // for confirmation with correctMakeSure.
        suggest.doTranslate(title);
        assertEquals(c.getString(R.string.pleasecorrect), message());
        title.setText("Candlelit dinner");
        suggest.doTranslate(title);
        assertEquals(c.getString(R.string.correctMakeSure), message());
        yes();
        ServerHelper.await(() -> c.getString(R.string.translateThanks).equals(message()));

        // A fresh ShowDares shows the accepted suggestion in the editable title, and the English
        // original in lblTitleEN.
        suggest = suggest(Robolectric.buildActivity(ShowDares.class, category("1")).setup().get());
        assertEquals("Candlelit dinner", ((TextView) suggest.findViewById(R.id.lblTitle)).getText().toString());
        assertEquals("Candle dinner", ((TextView) suggest.findViewById(R.id.lblTitleEN)).getText().toString());
    }

    @Test
    public void writeAndSendAnOwnDare() throws Exception {
        WriteOwnDareActivity write = Robolectric.setupActivity(WriteOwnDareActivity.class);
        // With both fields empty, the screen stays open.
        write.sendOwnDare(null);
        assertFalse(write.isFinishing());
        ((EditText) write.findViewById(R.id.lblTitle)).setText("Breakfast in bed");
        ((EditText) write.findViewById(R.id.lblText)).setText("Tomorrow, before the alarm.");
        write.sendOwnDare(null);
        // With both fields filled, sendOwnDare starts the confirm screen; hold takes that intent
        // and sends the written dare.
        hold(shadowOf(write).getNextStartedActivity());
        // The send has completed once a dialog appears, as with the first-dare badge.
        ServerHelper.await(() -> ShadowDialog.getLatestDialog() != null);
        ServerHelper.signIn(c, b, "secret");
        // gotoTab is set on the app instance instead of an intent extra, and StartActivity still
        // opens on the received list.
        DesireApp.getInstance().gotoTab = 2;
        ListView list = Robolectric.setupActivity(StartActivity.class).findViewById(R.id.list_dares);
        ServerHelper.await(() -> list.getCount() == 1);
        assertEquals("Breakfast in bed", ((StartActivity.MyDareClass) list.getItemAtPosition(0)).title);
    }

    @Test
    public void serverRefusesLockedDaresForeignAnswersAndShortCoins() throws Exception {
        // Category 2 is still locked for this couple, so the server answers nokLocked.
        assertTrue(call(l -> new AppServerMethods().getDaresFromCategory(c, "2", "", l)).contains("response=\"nokLocked\""));
        assertFalse(call(l -> new AppServerMethods().getDaresFromCategory(c, "-3", "Blindfold", l)).contains("<dare>"));
        call(l -> new AppServerMethods().sendDare(c, "t", "x", "", "10", "101", "", "1", false, "", "", "", "", l));
        String start = call(l -> new AppServerMethods().getStart(c, l));
        // 12 is the length of "<myDare><ID>", so the substring starts at the ID's first character
        // and ends at the first "</ID>" after "<myDare>". For "<myDare><ID>7</ID>" it yields "7".
        String id = start.substring(start.indexOf("<myDare><ID>") + 12, start.indexOf("</ID>", start.indexOf("<myDare>")));
        // a cannot accept the dare a sent, so the reply holds nokDare.
        assertTrue(call(l -> new AppServerMethods().acceptDare(c, id, l)).contains("nokDare"));
        // Category 3 costs 60 against 50 coins, so the purchase is refused and the balance is left
        // unchanged.
        assertTrue(call(l -> new AppServerMethods().coinsXCategory(c, "3", l)).contains("nokCoins"));
        assertTrue(call(l -> new AppServerMethods().getStart(c, l)).contains("<coins>50</coins>"));
    }

    /**
     * Clicks the positive button of the newest alert dialog, then drains the main looper, so the
     * click's posted work and any activity start finish before the test goes on.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // String.valueOf turns a missing message into "null", so a comparison fails instead of
        // throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Opens the suggestion screen from the menu of the first row's more button. */
    private static TranslateDareActivity suggest(ShowDares screen) throws InterruptedException {
        // getChildAt only sees rows that are laid out, so the list must have loaded first; item 0
        // of the more menu opens the suggestion screen.
        dares(screen).getChildAt(0).findViewById(R.id.more_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return next(screen, TranslateDareActivity.class);
    }

    private static String status(ListView list, int position) {
        // Builds a fresh row for the position instead of reading a laid-out child, so any row can
        // be read whether or not it is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_status)).getText().toString();
    }

    private String favourites() {
        return call(l -> new AppServerMethods().getDaresFromCategory(c, "1001", "", l));
    }

    private static RecyclerView.ViewHolder bind(RecyclerView view, int position) {
        RecyclerView.Adapter adapter = view.getAdapter();
        // Creates and binds a holder outside layout, so its views can be read even though the
        // RecyclerView never measured or drew them.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(view, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static ListView dares(ShowDares screen) throws InterruptedException {
        ListView list = screen.findViewById(R.id.list);
        // The loading view goes GONE once the dares have arrived, and the list is returned only
        // after that.
        ServerHelper.await(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE);
        return list;
    }

    private Intent category(String id) {
        // categoryText is left empty; the tests pick the category by ID only.
        return new Intent(c, ShowDares.class).putExtra("categoryID", id).putExtra("categoryText", "");
    }

    private Intent unlock(String id, String price) {
        return new Intent(c, BonusChooseActivity.class).putExtra("categoryID", id).putExtra("category", "")
                .putExtra("callToBuy", "").putExtra("price", price).putExtra("imageUrl", "");
    }

    private Intent dare(String id, String title) {
        // Every dare sent through this intent is worth 10 points and has the text "text".
        return new Intent(c, ConfirmSendDareActivity.class).putExtra("dareID", id).putExtra("dareTitle", title)
                .putExtra("dareText", "text").putExtra("darePoints", "10").putExtra("headerImg", "");
    }
}
