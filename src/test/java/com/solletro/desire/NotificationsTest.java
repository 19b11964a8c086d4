/*
 * Exercises ShowNotifications against the server with a linked couple. Actions are made through
 * AppServerMethods as one partner, and the list is then opened from StartActivity's menu as the
 * other. The tests check which notifications each user gets and in what order (newest first), that
 * paging loads all of them, that each notification opens its screen, and that a memory's image can
 * be removed from its dialog. as switches the signed-in user, send makes a dare from whoever is
 * signed in, open scrolls until the screen reports paging done, and titles reads the row texts.
 */
package com.solletro.desire;

import static com.solletro.desire.ServerHelper.as;
import static com.solletro.desire.ServerHelper.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solletro.desire.common.AppServerMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The notifications the couple's actions make, their pages, and the screen each opens. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Context c;
    /**
     * The couple's e-mails, which are also their sign-in ids.
     */
    private String a, b;

    /** A linked couple (b registered second), b signed in. */
    @Before
    public void couple() throws Exception {
        c = RuntimeEnvironment.getApplication();
        // couple registers a, then b naming a, leaving b signed in.
        String[] couple = ServerHelper.couple(c);
        a = couple[0];
        b = couple[1];
    }

    @Test
    public void listShowsOnlyTheCouplesNotificationsOfWhatTheyDid() throws Exception {
        // Both dares go from b to a.
        send("Slow dance");
        send("Blindfold");
        as(c, a);
        // The greedy leading .* makes the regex capture the last partnerDare ID in the reply, here
        // Blindfold's; (?s) lets it span lines.
        String id = call(l -> new AppServerMethods().getStart(c, l)).replaceAll("(?s).*<partnerDare><ID>(\\d+)</ID>.*", "$1");
        call(l -> new AppServerMethods().acceptDare(c, id, l));
        // Accepting the same dare twice still yields one acceptance and one trophy in the lists
        // below, so the repeat adds no notification.
        call(l -> new AppServerMethods().acceptDare(c, id, l));
        String by = "Name of " + b;
        // a's list, newest first: its own trophy for accepting, b's second dare, b's trophy for
        // the first dare, the first dare, and the notice from when b joined.
        assertEquals(List.of("You earned the trophy Dare taken", by + " sent you a dare: Blindfold", by + " earned the trophy First dare",
                by + " sent you a dare: Slow dance", by + " joined you: tell your friends about Desire"), titles(open()));
        as(c, b);
        // b sees a's acceptance and trophy and its own trophy, but never the dares b sent.
        assertEquals(List.of("Name of " + a + " earned the trophy Dare taken", "Name of " + a + " accepted your dare: Blindfold",
                "You earned the trophy First dare"), titles(open()));
        ServerHelper.newUser(c, "c");
        // A fresh, unlinked user sees none of the couple's notifications.
        assertEquals(List.of(), titles(open()));
    }

    @Test
    public void pagesWithAnOffset() throws Exception {
        // Twelve dares, more than one page, so open must page with an offset to get them all.
        for (int i = 0; i < 12; i++) send("Dare " + i);
        as(c, a);
        String by = "Name of " + b;
        List<String> expected = new ArrayList<>();
        for (int i = 11; i >= 0; i--) expected.add(by + " sent you a dare: Dare " + i);
        // The trophy came with Dare 0, so inserting it at 11 places it between Dare 1 and Dare 0,
        // pushing Dare 0 to 12; the join notice is oldest and goes last.
        expected.add(11, by + " earned the trophy First dare");
        expected.add(by + " joined you: tell your friends about Desire");
        assertEquals(expected, titles(open()));
    }

    @Test
    public void eachNotificationOpensItsScreen() throws Exception {
        as(c, a);
        send("Slow dance");
        send("Candle dinner");
        as(c, b);
        String start = call(l -> new AppServerMethods().getStart(c, l));
        List<String> ids = new ArrayList<>();
        // Splitting on the tag leaves pieces that start with a digit, one per dare; the text up to
        // the next '<' is its ID, kept in reply order.
        for (String part : start.split("<partnerDare><ID>")) if (Character.isDigit(part.charAt(0))) ids.add(part.substring(0, part.indexOf('<')));
        call(l -> new AppServerMethods().acceptDare(c, ids.get(0), l));
        call(l -> new AppServerMethods().denyDare(c, ids.get(1), l));
        send("Love letter");
        as(c, a);
        // b's only dare to a is Love letter, so the last-ID regex picks it.
        String love = call(l -> new AppServerMethods().getStart(c, l)).replaceAll("(?s).*<partnerDare><ID>(\\d+)</ID>.*", "$1");
        call(l -> new AppServerMethods().acceptDare(c, love, l));
        // a's invite code; the fresh user redeeming it below is one more action behind a's list.
        String code = call(l -> new AppServerMethods().getInvites(c, l)).replaceAll("(?s).*<promoCode>(\\w+)</promoCode>.*", "$1");
        ServerHelper.newUser(c, "c");
        call(l -> new AppServerMethods().promoCode(c, code, l));
        as(c, b);
        // Each call from here on is another action by b; with those above, they must produce every
        // key in the map below, as the final loop checks.
        call(l -> new AppServerMethods().setComment(c, ids.get(0), "We danced for an hour", l));
        call(l -> new AppServerMethods().setMemoryImg(c, love, "AAAA", l));
        call(l -> new AppServerMethods().removeJournalEntry(c, love, l));
        call(l -> new AppServerMethods().addFavorite(c, "102", l));
        call(l -> new AppServerMethods().promotionClick(c, "301", l));
        call(l -> new AppServerMethods().purchaseCoins(c, "20_coins", "t1" + b, l));
        call(l -> new AppServerMethods().purchaseCoins(c, "250_gift", "t2" + b, l));
        call(l -> new AppServerMethods().buyShopItem(c, "3", l));
        call(l -> new AppServerMethods().coinsXCategory(c, "2", l));
        call(l -> new AppServerMethods().sendLuckyWheel(c, "Who cooks@A@B@C@D@E@F@2", l));
        call(l -> new AppServerMethods().chatNewMessage(c, "Hello", l));
        call(l -> new AppServerMethods().logInVideoConference(c, l));
        call(l -> new AppServerMethods().sendMessage(c, "I miss you", "1", l));
        call(l -> new AppServerMethods().addAnniversary(c, "First kiss", "1", "2", "2020", l));
        call(l -> new AppServerMethods().sendTodoList(c, new ArrayList<>(), l));
        call(l -> new AppServerMethods().setQuiz(c, "1", "4", "", l));
        as(c, a);

        // Maps each notification key (actionScreen, plus "+url" when it carries a URL) to a regex
        // over "component-or-action data extras" of the intent it starts.
        Map<String, String> opens = new HashMap<>();
        opens.put("Share", "android.intent.action.CHOOSER .*");
        opens.put("WriteDare", "WriteOwnDareActivity .*");
        opens.put("Trophies", "ShowTrophies .*");
        opens.put("Stats", "ShowStats .*");
        opens.put("Invite", "InviteFriendsActivity .*");
        opens.put("Journal+url", "WebViewActivity .*url=http://localhost:8581/desire/files/memory.*\\.jpg.*");
        opens.put("Journal", "JournalActivity .*");
        opens.put("GoToDare+url", "ConfirmSendDareActivity .*dareTitle=Love letter.*");
        opens.put("OutsideWeb+url", "android.intent.action.VIEW https://shop.host.example/picnic.*");
        opens.put("Coins", "CoinsActivity .*");
        opens.put("Cast", "ShowShop .*");
        opens.put("Category", "ShowCategories .*");
        opens.put("LuckyWheel+url", "LuckyWheelActivity .*params=Who cooks@A@B@C@D@E@F@2.*");
        opens.put("Chat", "ChatActivity .*");
        opens.put("VideoConference", "JitsiMeetActivity .*room=.+");
        opens.put("Quickies", "ShowMessages .*");
        opens.put("Anniversary", "ShowAnniversaries .*");
        opens.put("TodoList", "TodoListActivity .*");
        opens.put("Quiz", "ShowQuiz .*");
        List<String> seen = new ArrayList<>();
        ShowNotifications screen = open();
        GridView grid = screen.findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getCount(); i++) {
            ShowNotifications.NotificationsClass n = (ShowNotifications.NotificationsClass) grid.getItemAtPosition(i);
            // For example, a LuckyWheel notification with a URL gives "LuckyWheel+url".
            String key = n.actionScreen + (n.actionUrl.isEmpty() ? "" : "+url");
            seen.add(key);
            // Keeps the current latest dialog, so a Memory click is detected by a different dialog
            // appearing.
            Dialog before = ShadowDialog.getLatestDialog();
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.txt_title).performClick();
            // Memory opens a dialog loaded from the server, holding the dare's text and its single
            // comment.
            if (key.equals("Memory+url")) {
                ServerHelper.await(() -> ShadowDialog.getLatestDialog() != before);
                Dialog memory = ShadowDialog.getLatestDialog();
                assertEquals("Slow dance", ((TextView) memory.findViewById(R.id.txt_text)).getText().toString());
                assertEquals(1, ((LinearLayout) memory.findViewById(R.id.containerComments)).getChildCount());
            } else if (key.startsWith("Dares")) {
                // Dares notifications set DesireApp.gotoTab (1 for sent, 2 for received) and
                // finish this screen instead of starting another.
                assertEquals(key.equals("DaresSent") ? 1 : 2, DesireApp.getInstance().gotoTab);
                assertTrue(screen.isFinishing());
            } else {
                // Some screens start only after a server reply, so this waits for the intent.
                Intent next = ServerHelper.awaitStarted(screen);
                // Intents without a component (share, view) are described by their action; the
                // rest by the class name with its package stripped.
                String opened = (next.getComponent() == null ? next.getAction() : next.getComponent().getClassName().replaceAll(".*\\.", ""))
                        + " " + next.getDataString() + " " + next.getExtras();
                assertTrue(key + " opened " + opened, opened.matches(opens.get(key)));
            }
        }
        // Every mapped key must have appeared at least once, and the three handled apart are
        // checked next.
        for (String key : opens.keySet()) assertTrue(key, seen.contains(key));
        assertTrue(seen.contains("Memory+url") && seen.contains("DaresSent") && seen.contains("DaresReceived"));
    }

    @Test
    public void removeTheImageInAMemorysDialog() throws Exception {
        // b sends, a accepts and adds an image and a comment to the memory, then b opens the list.
        send("Slow dance");
        as(c, a);
        String id = call(l -> new AppServerMethods().getStart(c, l)).replaceAll("(?s).*<partnerDare><ID>(\\d+)</ID>.*", "$1");
        call(l -> new AppServerMethods().acceptDare(c, id, l));
        call(l -> new AppServerMethods().setMemoryImg(c, id, "AAAA", l));
        call(l -> new AppServerMethods().setComment(c, id, "We danced for an hour", l));
        as(c, b);
        GridView grid = open().findViewById(R.id.grid_view);
        int memory = 0;
        while (!((ShowNotifications.NotificationsClass) grid.getItemAtPosition(memory)).actionScreen.equals("Memory")) memory++;
        grid.getAdapter().getView(memory, null, grid).findViewById(R.id.txt_title).performClick();
        ServerHelper.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View image = dialog.findViewById(R.id.dareimg);
        assertEquals(View.VISIBLE, image.getVisibility());
        dialog.findViewById(R.id.more_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calling the listener directly takes the place of a tap on the remove-image item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_removeImage));
        // The image hides only after the server confirms, so this waits.
        ServerHelper.await(() -> image.getVisibility() == View.GONE);
        // The completed dare fetched by id now has an empty image URL on the server.
        assertTrue(call(l -> new AppServerMethods().getCompletedDares(c, "0", id, l)).contains("<imageUrl></imageUrl>"));
    }

    private void send(String title) {
        // Only the title and its derived text vary; every other argument is fixed.
        call(l -> new AppServerMethods().sendDare(c, title, "Text of " + title, "", "10", "0", "", "24", false, "", "", "", "", l));
    }

    /** Opens the notifications from the home screen's menu, and scrolls down until all are loaded. */
    private static ShowNotifications open() throws InterruptedException {
        StartActivity home = Robolectric.setupActivity(StartActivity.class);
        shadowOf(home).clickMenuItem(R.id.menu_notifications);
        // next checks the menu click started ShowNotifications and builds it from that intent.
        ShowNotifications screen = ServerHelper.next(home, ShowNotifications.class);
        GridView grid = screen.findViewById(R.id.grid_view);
        // Each round scrolls to the last row, which makes the screen ask for the next page, then
        // runs the looper; it ends once stopPaging is set.
        ServerHelper.await(() -> {
            grid.setSelection(grid.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            return screen.stopPaging;
        });
        return screen;
    }

    private static List<String> titles(ShowNotifications screen) {
        GridView grid = screen.findViewById(R.id.grid_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++)
            titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.txt_title)).getText().toString());
        return titles;
    }
}
