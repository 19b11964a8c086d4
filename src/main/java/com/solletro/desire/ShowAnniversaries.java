/*
 * Lists the couple's anniversaries from one server request and rebuilds the list after each
 * change. Adding one goes through a dialog with a title and a DatePicker. Removing one goes
 * through a one-item context menu on the row. Both changes call the server and then reload the
 * full list with prepareListData, so the list always shows the server's state, not a local edit.
 */
package com.solletro.desire;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.cards.AdapterAnniversarie;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The couple's anniversaries (getAnniversaries), each with the days since it
 * (cards/AdapterAnniversarie); one is added with its title and date, and removed from its menu.
 */
public class ShowAnniversaries extends AppCompatActivity {

    /** An anniversary: month is 1 to 12. */
    public static class AnniversaryClass {
        /**
         * All parts are kept as the strings read from the reply.
         */
        public String ID, title, day, month, year;
    }

    private AdapterAnniversarie mAdapter;
    /** The row whose menu is open. */
    private int positionMenuClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XMLParser.setUserTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_anniversaries);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        mAdapter = new AdapterAnniversarie(this, R.layout.list_item_anniversary);
        ListView list = findViewById(R.id.list);
        list.setAdapter(mAdapter);
        registerForContextMenu(list);
        prepareListData();
    }

    private void prepareListData() {
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        new AppServerMethods().getAnniversaries(this, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String xml) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                XMLParser parser = new XMLParser();
                Document doc = success ? parser.getDomElement(xml) : null;
                // A failed or unparsable reply leaves the current rows in place.
                if (doc == null) return;
                // Cleared before refilling, so each reload after an add or remove replaces the
                // list instead of adding to it.
                mAdapter.clear();
                NodeList nl = doc.getElementsByTagName("anniversary");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    AnniversaryClass a = new AnniversaryClass();
                    a.ID = parser.getValue(e, XMLParser.KEY_ID);
                    a.title = parser.getValue(e, XMLParser.KEY_TITLE);
                    // Read from child elements with these literal tag names, not from XMLParser
                    // keys.
                    a.day = parser.getValue(e, "day");
                    a.month = parser.getValue(e, "month");
                    a.year = parser.getValue(e, "year");
                    mAdapter.add(a);
                }
            }
        });
    }

    /** Asks for the title and the date of a new anniversary, and adds it. */
    public void addAnniversary(View v) {
        final View form = getLayoutInflater().inflate(R.layout.dialog_anniversary, null);
        new AlertDialog.Builder(this).setTitle(R.string.addAnniversary).setView(form).setNegativeButton(R.string.NO, null)
                .setPositiveButton(R.string.OK, (dialog, which) -> {
                    String title = ((EditText) form.findViewById(R.id.lblTitle)).getText().toString().trim();
                    DatePicker date = form.findViewById(R.id.date);
                    // An empty or whitespace-only title closes the dialog without sending
                    // anything.
                    if (title.isEmpty()) return;
                    // DatePicker.getMonth counts from 0, so 1 is added to match the class's 1 to
                    // 12: picking March gives 2, which is sent as "3".
                    new AppServerMethods().addAnniversary(this, title, "" + date.getDayOfMonth(), "" + (date.getMonth() + 1),
                            "" + date.getYear(), (success, xml) -> prepareListData());
                }).show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu has one item, so onContextItemSelected does not check which item was picked.
        menu.add(R.string.removeAnniversary);
        positionMenuClick = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Removes the anniversary of the row recorded when the menu opened, then reloads the list
        // when the server replies.
        new AppServerMethods().removeAnniversary(this, mAdapter.getItem(positionMenuClick).ID, (success, xml) -> prepareListData());
        return true;
    }
}
