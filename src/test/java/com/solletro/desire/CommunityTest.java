/*
 * Walks the community screens end to end under Robolectric, with each test starting from a freshly
 * registered, linked couple. The screens covered are the dare map, local and therapists' events,
 * championships, and followed authors. Screens are opened from the home menu or directly, and
 * their lists are polled through ServerHelper.await until the asynchronous server pages arrive.
 * Rows are then built with the adapter's getView and read by view ID. Several tests also call
 * AppServerMethods directly through ServerHelper.call to confirm what the server stored. Others
 * check how the server refuses bad input, how offline failures leave the screens, and how recycled
 * rows are rebound.
 */
package com.solletro.desire;

import static com.solletro.desire.ServerHelper.call;
import static com.solletro.desire.ServerHelper.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.solletro.desire.cards.AdapterTherapistsEvents;
import com.solletro.desire.common.AppServerMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

/** The map of dares, local and therapists' events, championships and authors to follow, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    /**
     * The application context, shared by every helper and server call in a test.
     */
    private Context c;
    /**
     * The first partner's email, which the tests use to build the expected display name "Name of "
     * + a.
     */
    private String a;

    /** A linked couple, a signed in. */
    @Before
    public void couple() throws Exception {
        c = RuntimeEnvironment.getApplication();
        // The server helper is started before couple registers the accounts, because registration
        // goes through it.
        ServerHelper.start();
        a = couple("a");
    }

    @Test
    public void mapShowsTheDaresNearThePlaceAndSendsOne() throws Exception {
        // Granting the permission and setting a last known network location gives the map a place
        // to search around; the fallback test omits both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(41.3851);
        here.setLongitude(2.1734);
        shadowOf(c.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        StartActivity home = Robolectric.setupActivity(StartActivity.class);
        shadowOf(home).clickMenuItem(R.id.menu_map);
        MapsActivity maps = next(home, MapsActivity.class);
        ViewGroup map = (ViewGroup) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Each nearby dare becomes a child view of the map, with its title as content description.
        // Exactly two are expected, in this order.
        ServerHelper.await(() -> map.getChildCount() == 2);
        assertEquals("Kiss on the bridge", map.getChildAt(0).getContentDescription());
        assertEquals("Sunset on the hill", map.getChildAt(1).getContentDescription());
        map.getChildAt(0).performClick();
        // Clicking a marker adds its info window as a third child, whose text starts with the
        // dare's title, a blank line and its description.
        View window = map.getChildAt(2);
        assertTrue(((TextView) window.findViewById(R.id.text)).getText().toString().startsWith("Kiss on the bridge\n\nKiss your partner"));
        window.performClick();
        // Clicking the window starts the send screen, passing the dare's ID, here "501", as the
        // dareID extra.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("501", send.getStringExtra("dareID"));
        ConfirmSendDareActivity confirm = ServerHelper.hold(send);
        // The wait ends when the confirm screen either shows a dialog or finishes. After that, the
        // start data fetched for the signed-in user must contain the dare's title.
        ServerHelper.await(() -> ShadowDialog.getLatestDialog() != null || confirm.isFinishing());
        assertTrue(call(l -> new AppServerMethods().getStart(c, l)).contains("<title>Kiss on the bridge</title>"));
    }

    @Test
    public void mapWithoutAPlaceStartsAtTheFallbackPoint() throws Exception {
        // With no permission or location set, the screen must still reach the end of paging
        // (stopPaging) and place no marker.
        MapsActivity maps = Robolectric.setupActivity(MapsActivity.class);
        ServerHelper.await(() -> maps.stopPaging);
        assertEquals(0, ((ViewGroup) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getChildCount());
    }

    @Test
    public void localEventsOfTheChosenCityAndOneOpened() throws Exception {
        ShowCategories categories = Robolectric.setupActivity(ShowCategories.class);
        // The city list is loaded into DesireApp.cities asynchronously. The menu is built only
        // once all three are there, so that item 2, the third city, exists.
        ServerHelper.await(() -> DesireApp.getInstance().cities.length == 3);
        RoboMenu menu = new RoboMenu(categories);
        categories.onCreateOptionsMenu(menu);
        MenuItem barcelona = menu.getItem(2);
        assertEquals("Barcelona", barcelona.getTitle());
        categories.onOptionsItemSelected(barcelona);
        ShowLocalEvents events = next(categories, ShowLocalEvents.class);
        AdapterView<?> grid = events.findViewById(R.id.grid_view);
        ServerHelper.await(() -> grid.getCount() == 2);
        View jazz = row(grid, 0);
        assertEquals("Jazz by the sea", text(jazz, R.id.txt_title));
        // The first event lies three days ahead (3 × 86,400,000 ms), so its day of month and
        // weekday are computed from the current time in the same way.
        Date day = new Date(System.currentTimeMillis() + 3 * 86400000L);
        assertEquals(DateFormat.format("dd", day), text(jazz, R.id.txt_text_d));
        assertEquals("212 reviews", text(row(grid, 1), R.id.txt_review_count));
        // Tapping the content panel starts the invitation. It carries the venue as location and
        // the tickets address as url, plus a dareText that joins the title with the event's
        // weekday.
        jazz.findViewById(R.id.panel_content).performClick();
        Intent invite = shadowOf(events).getNextStartedActivity();
        assertEquals("Moll de la Fusta 3", invite.getStringExtra("location"));
        assertEquals("https://tickets.host.example/jazz", invite.getStringExtra("url"));
        assertTrue(invite.getStringExtra("dareText").startsWith("Shall we go to Jazz by the sea together? " + DateFormat.format("EEEE", day)));
    }

    @Test
    public void therapistsEventsListedAndOneOpened() throws Exception {
        StartActivity home = Robolectric.setupActivity(StartActivity.class);
        shadowOf(home).clickMenuItem(R.id.menu_therapists);
        ShowTherapistsEvents events = next(home, ShowTherapistsEvents.class);
        AdapterView<?> grid = events.findViewById(R.id.grid_view);
        ServerHelper.await(() -> grid.getCount() == 2);
        View workshop = row(grid, 0);
        // The workshop is seven days ahead, so its day of month is computed from now plus 7 ×
        // 86,400,000 ms.
        assertEquals(DateFormat.format("dd", new Date(System.currentTimeMillis() + 7 * 86400000L)), text(workshop, R.id.txt_text_d));
        assertEquals("Sessions for couples, online or in person.", text(row(grid, 1), R.id.txt_venue));
        workshop.findViewById(R.id.panel_content).performClick();
        // A therapist's event opens the dare confirmation directly, passing the event title as
        // dareTitle.
        ConfirmSendDareActivity invite = next(events, ConfirmSendDareActivity.class);
        assertEquals("Talking as a couple", invite.getIntent().getStringExtra("dareTitle"));
    }

    @Test
    public void createJoinRankLeaveAndShareAChampionship() throws Exception {
        // nanoTime keeps the title unique across runs. The server refuses a name already taken, as
        // the next test shows.
        String title = "Cup " + System.nanoTime();
        ShowChampionships boards = Robolectric.setupActivity(ShowChampionships.class);
        // A null view is enough to open the create dialog, and its search_dialog_button submits
        // the title and description.
        boards.onCreateLeaderboard(null);
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.title)).setText(title);
        ((EditText) create.findViewById(R.id.description)).setText("Summer");
        create.findViewById(R.id.search_dialog_button).performClick();
        AdapterView<?> list = boards.findViewById(R.id.grid_view);
        ServerHelper.await(() -> list.getCount() == 1);
        row(list, 0).findViewById(R.id.panel_content).performClick();
        ShowChampionship board = next(boards, ShowChampionship.class);
        board.onShare(null);
        ShareLeaderboardActivity share = next(board, ShareLeaderboardActivity.class);
        // The code shown on the share screen must appear in the text of the intent wrapped inside
        // the chooser that getbonus starts.
        String code = text(share.getWindow().getDecorView(), R.id.code);
        share.getbonus(null);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(code));

        // A second couple is registered and its first partner signed in, so the join below is made
        // by another couple.
        couple("c");
        ActivityController<ShowChampionships> controller = Robolectric.buildActivity(ShowChampionships.class).setup();
        boards = controller.get();
        boards.onJoinLeaderboard(null);
        Dialog join = ShadowDialog.getLatestDialog();
        ((EditText) join.findViewById(R.id.title)).setText(code.toLowerCase());
        join.findViewById(R.id.search_dialog_button).performClick();
        AdapterView<?> joined = boards.findViewById(R.id.grid_view);
        ServerHelper.await(() -> joined.getCount() == 1);
        row(joined, 0).findViewById(R.id.panel_content).performClick();
        board = next(boards, ShowChampionship.class);
        AdapterView<?> ranking = board.findViewById(R.id.grid_view);
        // The ranking lists both couples. The creator's couple is first, and the joiner's is "#2"
        // and marked own.
        ServerHelper.await(() -> ranking.getCount() == 2);
        assertEquals("Name of " + a, text(row(ranking, 0), R.id.lblName));
        assertEquals("#2", text(row(ranking, 1), R.id.Rank));
        assertTrue(((ShowChampionship.CoupleClass) ranking.getItemAtPosition(1)).own);
        // Leaving asks for confirmation; only after the positive button does the board screen
        // finish.
        board.onLeave(board.findViewById(R.id.grid_view));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerHelper.await(board::isFinishing);
        // Cycling the list screen through stop and restart makes it reload. Once its spinner is
        // gone, the left championship must no longer be listed.
        controller.pause().stop().restart().start().resume();
        ShowChampionships back = boards;
        ServerHelper.await(() -> back.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(0, joined.getCount());
    }

    @Test
    public void championshipNamesAreOnceAndCodesMustExist() throws Exception {
        String title = "Cup " + System.nanoTime();
        // The name is created through the server first. Resubmitting it in upper case must then
        // raise the leaderboardused toast, so name checks ignore case.
        call(l -> new AppServerMethods().addLeaderboard(c, title, "one", "", l));
        ShowChampionships boards = Robolectric.setupActivity(ShowChampionships.class);
        boards.onCreateLeaderboard(null);
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.title)).setText(title.toUpperCase());
        ((EditText) create.findViewById(R.id.description)).setText("two");
        create.findViewById(R.id.search_dialog_button).performClick();
        ServerHelper.await(() -> c.getString(R.string.leaderboardused).equals(ShadowToast.getTextOfLatestToast()));
        boards.onJoinLeaderboard(null);
        Dialog join = ShadowDialog.getLatestDialog();
        ((EditText) join.findViewById(R.id.title)).setText("NOSUCH");
        join.findViewById(R.id.search_dialog_button).performClick();
        ServerHelper.await(() -> c.getString(R.string.leaderboarddoesnotexist).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(call(l -> new AppServerMethods().leaveLeaderboard(c, "NOSUCH", l)).contains("nokLeaderboard"));
    }

    @Test
    public void followAnAuthorSeeItListedUnfollowAndOpenTheAuthorsDares() throws Exception {
        ShowFollowsActivity authors = Robolectric.setupActivity(ShowFollowsActivity.class);
        // The first page is awaited before the tuning dialog opens, so the reordered load starts
        // from a settled screen.
        ServerHelper.await(() -> authors.findViewById(R.id.loading).getVisibility() == View.GONE);
        authors.tune(null);
        Dialog tune = ShadowDialog.getLatestDialog();
        // Ordering by most followers puts "The dare makers" first, with 3 shared dares.
        tune.findViewById(R.id.orderbyMoreFollowers).performClick();
        tune.findViewById(R.id.search_dialog_button).performClick();
        AdapterView<?> grid = authors.findViewById(R.id.grid_view);
        ServerHelper.await(() -> grid.getCount() > 0 && authors.findViewById(R.id.loading).getVisibility() == View.GONE);
        View author = row(grid, 0);
        assertEquals("The dare makers", text(author, R.id.txt_text));
        assertEquals("3", text(author, R.id.num_dares));
        // Following raises the row's count from 120 to 121 at once, before the server's answer is
        // awaited.
        author.findViewById(R.id.followaction).performClick();
        assertEquals("121", text(author, R.id.num_followers));
        ServerHelper.await(() -> authors.findViewById(R.id.loading).getVisibility() == View.GONE);

        // A new screen must now show the author with the unfollow label and 121 followers.
        ShowFollowsActivity again = Robolectric.setupActivity(ShowFollowsActivity.class);
        AdapterView<?> followed = again.findViewById(R.id.grid_view);
        ServerHelper.await(() -> followed.getCount() > 0);
        author = row(followed, 0);
        assertEquals(c.getString(R.string.unfollow), text(author, R.id.followaction));
        assertEquals("121", text(author, R.id.num_followers));
        // Unfollowing and waiting for the spinner must bring the server's ranking back to 120
        // followers for that author.
        author.findViewById(R.id.followaction).performClick();
        ServerHelper.await(() -> again.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertTrue(call(l -> new AppServerMethods().getCouplesRanking(c, "1", "false", "false", "0", l))
                .contains("<name>The dare makers</name><userName>@desire</userName><country>US</country><avatar>1</avatar><preview>A new dare every day.</preview><sharedDares>3</sharedDares><followers>120</followers>"));

        // Tapping the author's name opens their dares, and the list must hold their three, with
        // "Candle dinner" first.
        author.findViewById(R.id.txt_text).performClick();
        ShowDares dares = next(again, ShowDares.class);
        AdapterView<?> list = dares.findViewById(R.id.list);
        ServerHelper.await(() -> list.getCount() == 3);
        assertEquals("Candle dinner", ((ShowDares.DaresClass) list.getItemAtPosition(0)).title);
    }

    @Test
    public void authorsOfTheUsersCountryAndGenderOnlyWhenAsked() throws Exception {
        String all = call(l -> new AppServerMethods().getCouplesRanking(c, "1", "false", "false", "0", l));
        // With the two filter flags set to "true", "@paula" drops out while "@desire" and the
        // user's own couple remain; the ampersand arrives escaped as "&amp;".
        String mine = call(l -> new AppServerMethods().getCouplesRanking(c, "1", "true", "true", "0", l));
        assertTrue(all.contains("@paula") && all.contains("@desire"));
        assertTrue(mine.contains("@desire") && !mine.contains("@paula"));
        assertTrue(mine.contains("<name>Name of " + a + " &amp; Partner</name>"));
        // Splitting on "<user>" gives one more piece than there are users, so at most 11 pieces
        // means at most ten users per page.
        assertTrue(mine.split("<user>").length <= 10 + 1);
    }

    @Test
    public void aFailedPageHidesTheSpinnerAndTheNextScrollAsksAgain() throws Exception {
        // A leaderboard is created first so that the championships screen has a row to find once
        // it retries.
        call(l -> new AppServerMethods().addLeaderboard(c, "Cup " + System.nanoTime(), "one", "", l));
        for (Class<? extends Activity> type : Arrays.asList(ShowChampionships.class, ShowTherapistsEvents.class, ShowFollowsActivity.class)) {
            // Each list screen is set up while offline, so its first load fails and only the
            // spinner is checked. Offline is switched off in finally so that a failed wait cannot
            // leave later tests without a server.
            ServerHelper.offline(true);
            Activity screen;
            try {
                screen = Robolectric.setupActivity(type);
                ServerHelper.await(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE);
            } finally {
                ServerHelper.offline(false);
            }
            AbsListView grid = screen.findViewById(R.id.grid_view);
            // A touch-scroll state change alone must ask for the page again, now online, and fill
            // the grid.
            shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            ServerHelper.await(() -> grid.getCount() > 0);
        }
    }

    @Test
    public void therapistsEventRowsRecycledAcrossTypesAndOneWithNoDate() throws Exception {
        ShowTherapistsEvents events = Robolectric.setupActivity(ShowTherapistsEvents.class);
        AdapterView<?> grid = events.findViewById(R.id.grid_view);
        ServerHelper.await(() -> grid.getCount() == 2);
        View recycled = row(grid, 0);
        // Binding row 1 into a view last bound for row 0, and then back again, must empty
        // whichever field the new row lacks instead of keeping the old row's text.
        grid.getAdapter().getView(1, recycled, grid);
        assertEquals("", text(recycled, R.id.txt_categories));
        grid.getAdapter().getView(0, recycled, grid);
        assertEquals("", text(recycled, R.id.txt_venue));
        ((AdapterTherapistsEvents) grid.getAdapter()).add(events.new TherapistsEventsClass("tickets", "Open day", "Come along", "", "", null));
        assertEquals("", text(row(grid, 2), R.id.txt_text_d));
    }

    @Test
    public void ownRowRecycledFromAnAuthorsLeavesTheAuthorsFollowAlone() throws Exception {
        // The key_order_by preference set to "1" is what makes the signed-in couple's own entry
        // land at position 1.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("key_order_by", "1").commit();
        ShowFollowsActivity authors = Robolectric.setupActivity(ShowFollowsActivity.class);
        AdapterView<?> grid = authors.findViewById(R.id.grid_view);
        ServerHelper.await(() -> grid.getCount() > 1);
        assertTrue(((ShowFollowsActivity.FollowsClass) grid.getItemAtPosition(1)).own);
        View recycled = row(grid, 0);
        // The own row is bound into a view first built for the author and its follow button
        // clicked. The author at position 0 must keep statusFollow 0.
        grid.getAdapter().getView(1, recycled, grid).findViewById(R.id.followaction).performClick();
        assertEquals(0, ((ShowFollowsActivity.FollowsClass) grid.getItemAtPosition(0)).statusFollow);
    }

    /** Registers a linked couple, who + "1" and who + "2", and signs in the first. */
    private String couple(String who) throws InterruptedException {
        // The second partner is registered naming the first, then the first naming the second, so
        // the last registration made is the first partner's.
        String first = ServerHelper.newEmail(who + "1"), second = ServerHelper.newEmail(who + "2");
        ServerHelper.register(c, second, first);
        ServerHelper.register(c, first, second);
        return first;
    }

    private static View row(AdapterView<?> grid, int position) {
        // Passing a null convert view builds a fresh row on each call, so what is read does not
        // depend on which rows the list has drawn.
        Adapter adapter = grid.getAdapter();
        return adapter.getView(position, null, grid);
    }

    private static String text(View row, int id) {
        // Reads a TextView's text by ID from a row or any other view.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
