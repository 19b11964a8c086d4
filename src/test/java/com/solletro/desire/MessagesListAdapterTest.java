/*
 * Checks that MessagesListAdapter shows messages kept in the static Conversation: "tx" messages on
 * the sent row layout and "rx" messages on the received one, including one appended through
 * refreshList. Conversation is shared and may already hold messages, so positions are counted from
 * its size before adding.
 */
package com.solletro.desire;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solletro.desire.util.Conversation;
import com.solletro.desire.util.TextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesListAdapterTest {

    /** Scrolls the list, one row high, to position and gives the text its row shows there. */
    static String shownAt(ListView list, int position, int textId) {
        list.setSelection(position);
        // Measuring at exactly 480x20 and laying out makes the list build the row at the selected
        // position as its first child, so child 0 is that row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20);
        return ((TextView) list.getChildAt(0).findViewById(textId)).getText().toString();
    }

    @Test
    public void sentAndReceivedMessagesShowOnTheirLayouts() {
        Context context = RuntimeEnvironment.getApplication();
        // Conversation is static and may keep messages from earlier tests, so the new ones start
        // at first, not 0.
        int first = Conversation.getCount();
        Conversation.add(new TextMessage("tx", "Hi"));
        Conversation.add(new TextMessage("rx", "Hello"));
        MessagesListAdapter adapter = new MessagesListAdapter(context);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        assertEquals("Hi", shownAt(list, first, R.id.editTextUserDetailInput_tx));
        assertEquals("Hello", shownAt(list, first + 1, R.id.editTextUserDetailInput_rx));
        // The message given to refreshList must show right after the two added directly, at first
        // + 2.
        adapter.refreshList(new TextMessage("tx", "How are you?"));
        assertEquals("How are you?", shownAt(list, first + 2, R.id.editTextUserDetailInput_tx));
    }
}
