/*
 * Checks the chat gallery against a real pair of users. One partner sends a picture, and the other
 * sees it listed, can delete it, and leaves the gallery with the chat marked for redraw. A second
 * test fires overlapping refreshes and then a refresh that fails. It checks that no image is
 * listed twice and that the failure still clears loadingMore and hides the spinner.
 */
package com.solletro.desire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;

import com.solletro.desire.cards.AdapterChatGallery;
import com.solletro.desire.common.AppServerMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowChatGalleryTest {

    /** How many images the signed-in user's gallery lists with filter. */
    static int listed(String filter) {
        // Counts entries by splitting the raw reply on "<ID>": n entries give n+1 pieces. A reply
        // with two entries splits into 3 pieces and yields 2, and a reply with none is 1 piece and
        // yields 0.
        return ServerHelper.call(l -> new AppServerMethods().getChatGallery(RuntimeEnvironment.getApplication(), filter, "0", l))
                .split("<ID>").length - 1;
    }

    @Test
    public void listsThePartnersImageAndRemovesIt() throws Exception {
        // c[1] sends the picture, then the test switches to c[0], so the gallery is viewed by the
        // partner who received it.
        String[] c = ServerHelper.couple(RuntimeEnvironment.getApplication());
        ChatActivityTest.sendPicture(ChatActivityTest.open(c[1]));
        ServerHelper.as(RuntimeEnvironment.getApplication(), c[0]);
        // The picture must be absent under filter "1" and present under "0"; only these counts are
        // relied on.
        assertEquals(0, listed("1"));
        assertEquals(1, listed("0"));
        ShowChatGallery gallery = Robolectric.buildActivity(ShowChatGallery.class).setup().get();
        GridView grid = gallery.findViewById(R.id.grid_view);
        ServerHelper.await(() -> grid.getAdapter().getCount() == 1);
        View row = grid.getAdapter().getView(0, null, grid);
        // The delete button is awaited because it turns visible only after the row's data has
        // loaded.
        ServerHelper.await(() -> row.findViewById(R.id.deleteImage).getVisibility() == View.VISIBLE);
        ((AdapterChatGallery) grid.getAdapter()).add(gallery.new ChatGalleryClass("0", "", false));
        // Rebinding the same row to an entry built with false must hide the button, so a recycled
        // row never keeps the previous entry's delete control.
        assertEquals(View.GONE, grid.getAdapter().getView(1, row, grid).findViewById(R.id.deleteImage).getVisibility());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.deleteImage).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerHelper.await(gallery::isFinishing);
        // Deleting sets redrawChat, so the chat is drawn again without the removed picture.
        assertTrue(DesireApp.getInstance().redrawChat);
        assertEquals(0, listed("2"));
    }

    @Test
    public void aRefreshListsEachImageOnceAndAFailedPageEndsTheLoading() throws Exception {
        String[] c = ServerHelper.couple(RuntimeEnvironment.getApplication());
        ChatActivityTest.sendPicture(ChatActivityTest.open(c[1]));
        ServerHelper.as(RuntimeEnvironment.getApplication(), c[0]);
        ShowChatGallery gallery = Robolectric.buildActivity(ShowChatGallery.class).setup().get();
        gallery.refreshGallery(null); // twice before any reply comes
        gallery.refreshGallery(null);
        // A fixed two-second wait lets both replies arrive, since no single event marks that
        // moment. One listed image then shows the second reply appended no duplicate.
        long until = System.currentTimeMillis() + 2000;
        ServerHelper.await(() -> System.currentTimeMillis() > until);
        assertEquals(1, ((GridView) gallery.findViewById(R.id.grid_view)).getAdapter().getCount());
        ServerHelper.offline(true);
        try {
            gallery.refreshGallery(null);
            // Awaiting loadingMore rather than the spinner checks that the failed page releases
            // the loading guard, so a later refresh can still start.
            ServerHelper.await(() -> !gallery.loadingMore);
            assertEquals(View.INVISIBLE, gallery.findViewById(R.id.loading).getVisibility());
        } finally {
            ServerHelper.offline(false);
        }
    }
}
