package com.solletro.desire;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowMessagesTest {

    /** Opens the quickies and gives the first row of the first tab ("Love", two quickies). */
    static View firstQuickie(ShowMessages[] screen) throws Exception {
        screen[0] = Robolectric.buildActivity(ShowMessages.class).setup().get();
        ServerHelper.await(() -> screen[0].findViewById(R.id.grid_view) != null
                && ((GridView) screen[0].findViewById(R.id.grid_view)).getAdapter().getCount() == 2);
        GridView grid = screen[0].findViewById(R.id.grid_view);
        return grid.getAdapter().getView(0, null, grid);
    }

    @Test
    public void aQuickieIsSentAndCounted() throws Exception {
        ChatActivityTest.couple();
        ShowMessages[] screen = new ShowMessages[1];
        View row = firstQuickie(screen);
        assertEquals("I miss you", ((TextView) row.findViewById(R.id.txt_text)).getText().toString());
        assertEquals("0 times", ((TextView) row.findViewById(R.id.txt_usedtimes)).getText().toString());
        row.findViewById(R.id.txt_text).performClick();
        ServerHelper.await(screen[0]::isFinishing);
        row = firstQuickie(screen);
        assertEquals("1 times", ((TextView) row.findViewById(R.id.txt_usedtimes)).getText().toString());
    }
}
