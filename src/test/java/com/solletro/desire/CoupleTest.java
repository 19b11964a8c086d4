/*
 * Drives the couple's private screens under Robolectric for a couple where the first partner
 * accepted a dare sent by the second. Those screens are trophies, stats, anniversaries, the to-do
 * list, the daily quiz and the journal. Screens are opened with the intent the home menu starts,
 * and lists are polled until server data arrives. Rows are then bound by hand and inspected.
 * ServerHelper.as switches the signed-in partner so that each side's view can be checked through
 * AppServerMethods calls. The last test checks how the server refuses bad dates and quiz answers,
 * and comments on dares of another couple or on removed ones.
 */
package com.solletro.desire;

import static com.solletro.desire.ServerHelper.as;
import static com.solletro.desire.ServerHelper.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solletro.desire.common.AppServerMethods;
import com.willy.ratingbar.RotationRatingBar;
import com.yalantis.beamazingtoday.ui.widget.BatRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** The couple's trophies, stats, anniversaries, to-do list, quiz and journal, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CoupleTest {
    private Context c;
    /**
     * The two partners' emails: a is the one who accepted the dare, and b is the one who sent it.
     */
    private String a, b;

    /** A linked couple, a signed in and loaded; b sent a a dare that a accepted. */
    @Before
    public void couple() throws Exception {
        c = RuntimeEnvironment.getApplication();
        String[] couple = ServerHelper.couple(c);
        a = couple[0];
        b = couple[1];
        // This runs before as(c, a), so the dare is sent by the partner ServerHelper.couple left
        // signed in.
        call(l -> new AppServerMethods().sendDare(c, "Slow dance", "Lights off.", "", "20", "103", "", "24", false, "", "", "", "", l));
        as(c, a);
        String start = call(l -> new AppServerMethods().getStart(c, l));
        // The offset 17 is the length of "<partnerDare>" (13) plus "<ID>" (4). The end is the
        // first "</ID>" after "<partnerDare>", so the substring is that dare's ID alone.
        String id = start.substring(start.indexOf("<partnerDare><ID>") + 17, start.indexOf("</ID>", start.indexOf("<partnerDare>")));
        call(l -> new AppServerMethods().acceptDare(c, id, l));
    }

    @Test
    public void seeTrophies() throws Exception {
        // The avatar is changed and then as is called again before the trophies screen opens.
        call(l -> new AppServerMethods().setAvatar(c, "2", l));
        as(c, a);
        GridView grid = open(R.id.menu_trophies, ShowTrophies.class).findViewById(R.id.grid_view);
        ServerHelper.await(() -> grid.getAdapter() != null);
        // Six trophies are listed. The first, a sent dare, is locked for a but not for the
        // partner; the second, a taken dare, is the reverse.
        assertEquals(6, grid.getCount());
        ShowTrophies.TrophyClass sent = (ShowTrophies.TrophyClass) grid.getItemAtPosition(0), taken = (ShowTrophies.TrophyClass) grid.getItemAtPosition(1);
        assertTrue(sent.isLocked && !sent.isLockedPartner && !taken.isLocked && taken.isLockedPartner);
        View row = grid.getAdapter().getView(1, null, grid);
        assertEquals("Dare taken", ((TextView) row.findViewById(R.id.txt_text)).getText().toString());
        // On a row, avatar1 shows when this user holds the trophy and avatar2 stays invisible when
        // the partner does not.
        assertEquals(View.VISIBLE, row.findViewById(R.id.avatar1).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.avatar2).getVisibility());
    }

    @Test
    public void seeStats() throws Exception {
        ShowStats stats = open(R.id.menu_stats, ShowStats.class);
        ListView list = stats.findViewById(R.id.list);
        ServerHelper.await(() -> list.getCount() == 6);
        assertEquals(DesireApp.getInstance().partnerName, ((TextView) stats.findViewById(R.id.txt_partner)).getText().toString());
        // Each stats row is a label followed by the two partners' counts. "Dares sent 0 1" means a
        // sent none and the partner one.
        assertEquals("Dares sent 0 1", row(list, 0));
        assertEquals("Dares accepted 1 0", row(list, 1));
        assertEquals("Trophies 1 1", row(list, 5));
    }

    @Test
    public void addAndRemoveAnAnniversary() throws Exception {
        ShowAnniversaries screen = open(R.id.menu_anniversaries, ShowAnniversaries.class);
        ListView list = screen.findViewById(R.id.list);
        screen.addAnniversary(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.lblTitle)).setText("First kiss");
        Calendar day = Calendar.getInstance();
        // The date is set 40 days back. The expected text truncates the millisecond difference to
        // whole days, as the row does.
        day.add(Calendar.DAY_OF_MONTH, -40);
        ((DatePicker) dialog.findViewById(R.id.date)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerHelper.await(() -> list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("First kiss", ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
        // as the row counts them: whole days since that date at this time of day
        assertEquals("" + TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - day.getTimeInMillis()),
                ((TextView) row.findViewById(R.id.txt_daysago)).getText().toString());
        // Item 0 of the row's menu removes the anniversary, and the list is polled until it is
        // empty.
        shadowOf(rowMenu(list)).clickOnItem(0);
        ServerHelper.await(() -> list.getCount() == 0);
    }

    @Test
    public void addCheckMoveAndDeleteToDosAndFindThemAgain() throws Exception {
        // A controller is kept so that the screen can be stopped and destroyed before switching
        // partners.
        ActivityController<TodoListActivity> controller = Robolectric.buildActivity(TodoListActivity.class, intent(R.id.menu_todolist, TodoListActivity.class)).setup();
        TodoListActivity todo = controller.get();
        RecyclerView items = ((BatRecyclerView) todo.findViewById(R.id.bat_recycler_view)).getView();
        ServerHelper.await(() -> items.getAdapter() != null);
        // The BatRecyclerView's first child is the field for new items, and IME_ACTION_DONE adds
        // what was typed.
        EditText add = (EditText) ((BatRecyclerView) todo.findViewById(R.id.bat_recycler_view)).getChildAt(0);
        for (String text : new String[]{"Cinema", "Dinner", "Walk"}) {
            add.setText(text);
            add.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        ((CheckBox) bind(items, 0).getChildAt(0)).performClick();
        todo.move(0, 2);
        todo.delete(0);
        controller.pause().stop().destroy();
        as(c, b);
        // The server is polled as the other partner until the shared list shows exactly that order
        // and those done flags.
        ServerHelper.await(() -> call(l -> new AppServerMethods().getTodoList(c, l)).contains("<todo><text>Cinema</text><done>false</done></todo><todo><text>Walk</text><done>true</done></todo>"));
        RecyclerView again = ((BatRecyclerView) open(R.id.menu_todolist, TodoListActivity.class).findViewById(R.id.bat_recycler_view)).getView();
        ServerHelper.await(() -> again.getAdapter() != null);
        assertEquals(2, again.getAdapter().getItemCount());
        android.view.ViewGroup walk = bind(again, 1);
        assertEquals("Walk", ((TextView) walk.getChildAt(1)).getText().toString());
        assertTrue(((CheckBox) walk.getChildAt(0)).isChecked());
    }

    @Test
    public void answerTheQuizAsBothPartnersAndSeeTheResult() throws Exception {
        // a rates the question 4 stars first, so b's answer below finds a partner rating to show.
        View mine = answer(open(R.id.menu_quiz, ShowQuiz.class), 4);
        as(c, b);
        ShowQuiz quiz = open(R.id.menu_quiz, ShowQuiz.class);
        ListView list = quiz.findViewById(R.id.list);
        ServerHelper.await(() -> list.getCount() == 1);
        // a row that showed results, reused for a question not yet answered, asks for the answer
        View reused = list.getAdapter().getView(0, mine, list);
        assertEquals(View.GONE, reused.findViewById(R.id.panelResults).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.panelRating).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.sendRate).getVisibility());
        View row = answer(quiz, 2);
        // After b sends 2 stars, the row reveals a's 4-star rating.
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.ratingBarPartner)).getRating(), 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ratingBarPartner).getVisibility());
        // Without a platinum account, the history button's dialog leads to CoinsActivity. Idling
        // the looper runs the posted start before it is read.
        row.findViewById(R.id.showHistoricalButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CoinsActivity.class.getName(), shadowOf(quiz).getNextStartedActivity().getComponent().getClassName());
        // With platinumAccount set, the same button starts the quiz screen for a result. In that
        // history list, rows carry no history button.
        DesireApp.getInstance().platinumAccount = true;
        row.findViewById(R.id.showHistoricalButton).performClick();
        Intent history = shadowOf(quiz).getNextStartedActivityForResult().intent;
        ListView all = Robolectric.buildActivity(ShowQuiz.class, history).setup().get().findViewById(R.id.list);
        ServerHelper.await(() -> all.getCount() == 1);
        assertFalse(((ShowQuiz.QuizClass) all.getItemAtPosition(0)).showHistoricalButton);
    }

    @Test
    public void aQuizAnswerThatCannotBeSentSaysSo() throws Exception {
        ShowQuiz quiz = open(R.id.menu_quiz, ShowQuiz.class);
        ListView list = quiz.findViewById(R.id.list);
        ServerHelper.await(() -> list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        ((RotationRatingBar) row.findViewById(R.id.simpleRatingBar)).setRating(3);
        // Offline is switched off in finally so that a failed wait cannot leave later tests
        // without a server.
        ServerHelper.offline(true);
        try {
            row.findViewById(R.id.sendRate).performClick();
            ServerHelper.await(() -> ShadowToast.getLatestToast() != null);
        } finally {
            ServerHelper.offline(false);
        }
        // The failed send shows the connection error, sets the spinner INVISIBLE rather than GONE,
        // and keeps the results hidden.
        assertEquals(quiz.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, quiz.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.panelResults).getVisibility());
    }

    @Test
    public void openTheJournalCommentAddAnImageAndRemoveTheEntry() throws Exception {
        JournalActivity journal = open(R.id.menu_journal, JournalActivity.class);
        ListView list = journal.findViewById(R.id.list);
        ServerHelper.await(() -> list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // On a journal row, txt_date shows the partner's name.
        assertEquals(DesireApp.getInstance().partnerName, ((TextView) row.findViewById(R.id.txt_date)).getText().toString());
        ((EditText) row.findViewById(R.id.writecomments)).setText("We danced for an hour");
        row.findViewById(R.id.sendButton).performClick();
        StartActivity.CompletedDaresClass dare = (StartActivity.CompletedDaresClass) list.getItemAtPosition(0);
        // The comment is sent asynchronously, so the test polls the row's comment list until it
        // holds one entry.
        ServerHelper.await(() -> dare.lc.size() == 1);

        shadowOf(rowMenu(list)).clickOnItem(0);
        // Item 0 of the row's menu asks for an image with ACTION_GET_CONTENT. The result handed
        // back is a file Uri to a drawable from the project's resources.
        Intent pick = shadowOf(journal).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(journal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("src/main/res/drawable/t1.png"))));
        // After the upload the entry's image address ends in ".jpg". Fetching it must answer 200,
        // and a fresh row must show the image.
        ServerHelper.await(() -> ((StartActivity.CompletedDaresClass) list.getItemAtPosition(0)).dareImageUrl.endsWith(".jpg"));
        StartActivity.CompletedDaresClass withImage = (StartActivity.CompletedDaresClass) list.getItemAtPosition(0);
        assertEquals("We danced for an hour", withImage.lc.get(0).text);
        // The comment written by a is marked isMine "False", and the partner sees it with toMe
        // True.
        assertEquals("False", withImage.lc.get(0).isMine);
        assertEquals(200, ((HttpURLConnection) new URL(withImage.dareImageUrl).openConnection()).getResponseCode());
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.dareimg).getVisibility());

        as(c, b);
        assertTrue(call(l -> new AppServerMethods().getCompletedDares(c, "0", withImage.ID, l)).contains("<comment><text>We danced for an hour</text><toMe>True</toMe></comment>"));
        as(c, a);
        // Item 2 of the row's menu removes the entry after a confirmation.
        shadowOf(rowMenu(list)).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerHelper.await(() -> list.getCount() == 0);
    }

    @Test
    public void serverRefusesBadDatesAnswersAndOtherCouplesDares() throws Exception {
        // A day of 30 in month 2 is refused with "nokDate", and a quiz answer of "0" with
        // "nokAnswer".
        assertTrue(call(l -> new AppServerMethods().addAnniversary(c, "Leap", "30", "2", "2024", l)).contains("nokDate"));
        assertTrue(call(l -> new AppServerMethods().setQuiz(c, "1", "0", "", l)).contains("nokAnswer"));
        String journal = call(l -> new AppServerMethods().getCompletedDares(c, "0", "", l));
        // The offset 4 is the length of "<ID>", so this takes the first journal entry's ID.
        String id = journal.substring(journal.indexOf("<ID>") + 4, journal.indexOf("</ID>"));
        // A new, unlinked user c is signed in. Commenting on the couple's dare is refused, and c's
        // own journal is the bare ok response.
        ServerHelper.newUser(c, "c");
        assertTrue(call(l -> new AppServerMethods().setComment(c, id, "Hello", l)).contains("nokDare"));
        assertTrue(call(l -> new AppServerMethods().getCompletedDares(c, "0", "", l)).endsWith("<desire response=\"ok\"></desire>"));
        as(c, a);
        // Once a removes the entry, commenting on its ID is refused as well.
        call(l -> new AppServerMethods().removeJournalEntry(c, id, l));
        assertTrue(call(l -> new AppServerMethods().setComment(c, id, "Hello", l)).contains("nokDare"));
    }

    /** Opens the screen from the home screen's menu. */
    private <T extends Activity> T open(int item, Class<T> type) {
        // The screen is built from the intent the home menu actually starts, not from a bare class
        // intent.
        return Robolectric.buildActivity(type, intent(item, type)).setup().get();
    }

    private static Intent intent(int item, Class<? extends Activity> type) {
        StartActivity home = Robolectric.setupActivity(StartActivity.class);
        shadowOf(home).clickMenuItem(item);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // This checks that the menu item leads to the expected screen before handing its intent
        // back.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Rates the day's question with stars and sends it; gives its row, showing the results. */
    private static View answer(ShowQuiz quiz, int stars) throws InterruptedException {
        ListView list = quiz.findViewById(R.id.list);
        ServerHelper.await(() -> list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        ((RotationRatingBar) row.findViewById(R.id.simpleRatingBar)).setRating(stars);
        row.findViewById(R.id.sendRate).performClick();
        // The row is returned only once its results panel is visible, meaning the server accepted
        // the answer.
        ServerHelper.await(() -> row.findViewById(R.id.panelResults).getVisibility() == View.VISIBLE);
        return row;
    }

    /** Opens the menu of the list's first row from its more button; gives the dialog showing it. */
    private static AlertDialog rowMenu(ListView list) {
        // Idling the main looper lets the list lay out its rows, so that child 0 exists.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.more_button).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String row(ListView list, int position) {
        // Stats items are String arrays, joined with spaces into one comparable line.
        return String.join(" ", (String[]) list.getItemAtPosition(position));
    }

    private static android.view.ViewGroup bind(RecyclerView view, int position) {
        RecyclerView.Adapter adapter = view.getAdapter();
        // View type 0 is used for every holder. Binding by hand gives the item's views without
        // scrolling or layout.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(view, 0);
        adapter.bindViewHolder(holder, position);
        return (android.view.ViewGroup) holder.itemView;
    }
}
