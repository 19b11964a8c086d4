/*
 * Shows the couple's stats as rows of title, this user's value and the partner's value. Headers
 * come from the names held by DesireApp. An anonymous ArrayAdapter of String[3] renders rows
 * itself, and getStats fills it on the main thread once the spinner is hidden. A failed or
 * unparseable reply leaves the list empty.
 */
package com.solletro.desire;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The couple's stats (getStats): each one's count for the user and for the partner. */
public class ShowStats extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XMLParser.setUserTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_stats);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        ((TextView) findViewById(R.id.txt_you)).setText(DesireApp.getInstance().myName);
        ((TextView) findViewById(R.id.txt_partner)).setText(DesireApp.getInstance().partnerName);
        // The resource id passed is 0 because getView inflates list_item_stat itself and never
        // uses the adapter's default row.
        final ArrayAdapter<String[]> adapter = new ArrayAdapter<String[]>(this, 0) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // Recycled rows are reused as they are, and only their three texts are replaced.
                if (row == null) row = getLayoutInflater().inflate(R.layout.list_item_stat, parent, false);
                // Each item is a String[3]: index 0 is the title, 1 is this user's value and 2 is
                // the partner's value, matching how onData builds it.
                String[] stat = getItem(position);
                ((TextView) row.findViewById(R.id.txt_title)).setText(stat[0]);
                ((TextView) row.findViewById(R.id.txt_you)).setText(stat[1]);
                ((TextView) row.findViewById(R.id.txt_partner)).setText(stat[2]);
                return row;
            }
        };
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        new AppServerMethods().getStats(this, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String xml) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                XMLParser parser = new XMLParser();
                Document doc = success ? parser.getDomElement(xml) : null;
                if (doc == null) return;
                NodeList nl = doc.getElementsByTagName("stat");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    // The array order must match getView. For example, a stat element with title
                    // "Dares", you "4" and partner "7" shows as Dares | 4 | 7.
                    adapter.add(new String[]{parser.getValue(e, XMLParser.KEY_TITLE), parser.getValue(e, "you"), parser.getValue(e, "partner")});
                }
            }
        });
    }
}
