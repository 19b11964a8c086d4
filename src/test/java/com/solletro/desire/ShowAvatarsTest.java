/*
 * Drives the avatar picker to check two things. A tap on an avatar saves it on the server and
 * closes the screen. A tap made while the server is unreachable leaves the screen open and changes
 * nothing. The failed tap runs first, so its toast, the hidden spinner, the unchanged myAvatar and
 * the still-open screen are checked before the working tap finishes the activity.
 */
package com.solletro.desire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowAvatarsTest {

    @Test
    public void pickIsStoredAtTheServerAndCloses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServerHelper.newUser(context, "ava");
        ShowAvatars screen = Robolectric.setupActivity(ShowAvatars.class);
        GridView grid = screen.findViewById(R.id.grid);
        assertEquals(6, grid.getAdapter().getCount());
        String before = DesireApp.getInstance().myAvatar;
        // Offline is turned back off in finally, so a failing wait cannot leave later steps and
        // tests cut off from the server.
        ServerHelper.offline(true);
        try {
            grid.getAdapter().getView(0, null, grid).findViewById(R.id.panel_content).performClick();
            ServerHelper.await(() -> ShadowToast.getLatestToast() != null);
        } finally {
            ServerHelper.offline(false);
        }
        assertEquals(screen.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
        assertEquals(before, DesireApp.getInstance().myAvatar);
        assertFalse(screen.isFinishing());

        // The tap on position 2 is checked below against "3", so grid positions map to stored ids
        // one higher.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.panel_content).performClick();
        ServerHelper.await(screen::isFinishing);

        // The user is reloaded before the check, so the value compared is the one the server kept.
        ServerHelper.loadUser(context);
        assertEquals("3", DesireApp.getInstance().myAvatar);
    }
}
