/*
 * Checks the quickies screen in four cases. A tap sends a quickie and raises its usage count. A
 * list that fails to load still hides the spinner. A row reused for a picture quickie no longer
 * sends from its text. An own quickie keeps its text after a failed send. Every test first creates
 * a coupled pair, and firstQuickie opens the screen and waits for the first tab's two entries.
 */
package com.solletro.desire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.solletro.desire.cards.AdapterMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowMessagesTest {

    /** Opens the quickies and gives the first row of the first tab ("Love", two quickies). */
    static View firstQuickie(ShowMessages[] screen) throws Exception {
        // screen is a one-element array, so the helper can return the row and also hand the
        // activity back to the caller.
        screen[0] = Robolectric.buildActivity(ShowMessages.class).setup().get();
        // The grid may be absent until the list arrives, so its presence is checked before its
        // count.
        ServerHelper.await(() -> screen[0].findViewById(R.id.grid_view) != null
                && ((GridView) screen[0].findViewById(R.id.grid_view)).getAdapter().getCount() == 2);
        GridView grid = screen[0].findViewById(R.id.grid_view);
        return grid.getAdapter().getView(0, null, grid);
    }

    @Test
    public void aQuickieIsSentAndCounted() throws Exception {
        ServerHelper.couple(RuntimeEnvironment.getApplication());
        ShowMessages[] screen = new ShowMessages[1];
        View row = firstQuickie(screen);
        assertEquals("I miss you", ((TextView) row.findViewById(R.id.txt_text)).getText().toString());
        assertEquals("0 times", ((TextView) row.findViewById(R.id.txt_usedtimes)).getText().toString());
        // The tap sends the quickie and closes the screen; reopening it must then show the count
        // raised from 0 to 1.
        row.findViewById(R.id.txt_text).performClick();
        ServerHelper.await(screen[0]::isFinishing);
        row = firstQuickie(screen);
        assertEquals("1 times", ((TextView) row.findViewById(R.id.txt_usedtimes)).getText().toString());
    }

    @Test
    public void aListThatCannotBeLoadedHidesTheSpinner() throws Exception {
        ServerHelper.couple(RuntimeEnvironment.getApplication());
        // Offline is set before the screen is built, so that its first load fails.
        ServerHelper.offline(true);
        try {
            ShowMessages screen = Robolectric.setupActivity(ShowMessages.class);
            ServerHelper.await(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE);
        } finally {
            ServerHelper.offline(false);
        }
    }

    @Test
    public void aRowReboundToAPictureQuickieSendsOnlyFromThePicture() throws Exception {
        ServerHelper.couple(RuntimeEnvironment.getApplication());
        ShowMessages[] screen = new ShowMessages[1];
        View row = firstQuickie(screen);
        GridView grid = screen[0].findViewById(R.id.grid_view);
        ((AdapterMessages) grid.getAdapter()).add(screen[0].new MessagesClass("5", "Look", "0", "Love",
                "https://img.host.example/stickers/heart.png", ""));
        // Passing row as the convertView rebinds that existing row to the picture quickie at
        // position 2, as the grid does when it recycles views.
        grid.getAdapter().getView(2, row, grid);
        // performClick returns false when no click listener is set, so after rebinding the text
        // must no longer send; only the picture may.
        assertFalse(row.findViewById(R.id.txt_text).performClick());
    }

    @Test
    public void anOwnQuickieKeepsItsTextUntilSentAndItsReplyMayComeAfterLeaving() throws Exception {
        ServerHelper.couple(RuntimeEnvironment.getApplication());
        ActivityController<ShowMessages> screen = Robolectric.buildActivity(ShowMessages.class).setup();
        ServerHelper.await(() -> screen.get().findViewById(R.id.lblQuickie) != null);
        EditText quickie = screen.get().findViewById(R.id.lblQuickie);
        quickie.setText("See you soon");
        ServerHelper.offline(true);
        try {
            // Enter sends the typed quickie; while offline the send fails with the connection
            // toast.
            quickie.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            ServerHelper.await(() -> screen.get().getString(R.string.error_connection).equals(ShadowToast.getTextOfLatestToast()));
            // The text stays in the field after the failure, so the user can send again.
            assertEquals("See you soon", quickie.getText().toString());
        } finally {
            ServerHelper.offline(false);
        }
        // Back online, the quickie is sent again and the screen is destroyed right away, before
        // the reply can come.
        quickie.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screen.pause().stop().destroy();
        // The two-second wait lets that reply arrive after the activity is gone; the test makes no
        // assertion after it.
        long until = System.currentTimeMillis() + 2000;
        ServerHelper.await(() -> System.currentTimeMillis() > until);
    }
}
