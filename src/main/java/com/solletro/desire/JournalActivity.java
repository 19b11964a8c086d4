/*
 * Loads the couple's completed dares in one request and rebuilds the list from scratch each time.
 * Each dare element becomes a StartActivity.CompletedDaresClass, with its nested comment elements
 * gathered into its lc list. Long-pressing a row opens the memories menu and records the row
 * position. The item chosen then acts on that row's dare ID, either through
 * StartActivity.PlaceholderFragment helpers or by removing the image on the server and reloading.
 */
package com.solletro.desire;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.cards.AdapterCompletedDares;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kohii.v1.exoplayer.Kohii;

/**
 * The couple's journal: the dares they did (getCompletedDares), with their comments and each
 * one's image or video (cards/AdapterCompletedDares). A dare's menu adds or removes its image, or
 * removes it from the journal.
 */
public class JournalActivity extends AppCompatActivity {
    private AdapterCompletedDares mAdapter;
    /** The row whose menu is open. */
    private int positionMenuClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XMLParser.setUserTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins_list);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        mAdapter = new AdapterCompletedDares(this, Kohii.get(this), R.layout.list_item_completeddares);
        ListView list = findViewById(R.id.list);
        list.setAdapter(mAdapter);
        // Without this, long presses give no menu and onCreateContextMenu is never called.
        registerForContextMenu(list);
        loadJournal();
    }

    /**
     * Called on open and again after an image is removed. The "0" and "" are passed to
     * getCompletedDares unchanged.
     */
    void loadJournal() {
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        new AppServerMethods().getCompletedDares(this, "0", "", new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String xml) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                XMLParser parser = new XMLParser();
                Document doc = success ? parser.getDomElement(xml) : null;
                // On failure the rows already shown stay as they were.
                if (doc == null) return;
                // Cleared only once a reply has parsed, so a reload replaces the rows instead of
                // adding duplicates.
                mAdapter.clear();
                NodeList nl = doc.getElementsByTagName(XMLParser.KEY_DARE);
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    StartActivity.CompletedDaresClass d = new StartActivity.CompletedDaresClass();
                    d.ID = parser.getValue(e, XMLParser.KEY_ID);
                    d.title = parser.getValue(e, XMLParser.KEY_TITLE);
                    d.text = parser.getValue(e, XMLParser.KEY_TEXT);
                    d.points = parser.getValue(e, XMLParser.KEY_POINTS);
                    d.date = parser.getValue(e, XMLParser.KEY_DATE);
                    d.isMine = parser.getValue(e, XMLParser.KEY_ISMINE);
                    d.dayMonth = parser.getValue(e, XMLParser.KEY_DAY_MONTH);
                    d.dareImageUrl = parser.getValue(e, XMLParser.KEY_IMAGE_URL);
                    d.promotedUrl = parser.getValue(e, XMLParser.KEY_PROMOTED_URL);
                    // Called on the dare element, so only that dare's own comments are collected,
                    // not those of the whole reply.
                    NodeList comments = e.getElementsByTagName(XMLParser.KEY_COMMENT);
                    for (int j = 0; j < comments.getLength(); j++) {
                        StartActivity.DaresCommentsClass c = new StartActivity.DaresCommentsClass();
                        c.text = parser.getValue((Element) comments.item(j), XMLParser.KEY_TEXT);
                        c.isMine = parser.getValue((Element) comments.item(j), XMLParser.KEY_ISMINE);
                        d.lc.add(c);
                    }
                    mAdapter.add(d);
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.memoriesmenu, menu);
        // Kept because onContextItemSelected receives only the MenuItem, not the row position.
        positionMenuClick = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reads the row recorded when the menu opened; the item IDs below choose the action.
        String dareID = mAdapter.getItem(positionMenuClick).ID;
        if (item.getItemId() == R.id.action_addImage)
            StartActivity.PlaceholderFragment.addImageDare(dareID, this);
        else if (item.getItemId() == R.id.action_removeImage)
            new AppServerMethods().removeMemoryImg(this, dareID, (success, xml) -> loadJournal());
        else if (item.getItemId() == R.id.action_removeEnrty)
            StartActivity.PlaceholderFragment.removeJournalEntry(dareID, this, null);
        else
            return super.onContextItemSelected(item);
        // true tells the framework the item was handled, so it is not passed on.
        return true;
    }
}
