/*
 * Lists the lucky wheels the server returns for this user. onCreate applies the theme, attaches an
 * empty AdapterLW to the list and asks getAllLuckyWheel, passing on the "showAll" extra. The reply
 * arrives on the main thread. It always hides the spinner, and when the request succeeded and the
 * XML parses, each wheel element becomes a LuckyWheelClass appended to the adapter in document
 * order.
 */
package com.solletro.desire;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.cards.AdapterLW;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The wheels sent before (getAllLuckyWheel; the couple's when the "showAll" extra is "true"). A
 * tap on one hands it back to LuckyWheelActivity (cards/AdapterLW).
 */
public class ShowLuckyWheels extends AppCompatActivity {

    /**
     * One wheel as the reply gives it: the question in the text child and its six options in op1
     * to op6, all kept as strings.
     */
    public static class LuckyWheelClass {
        public String text, op1, op2, op3, op4, op5, op6;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the window and views built next use
        // it.
        XMLParser.setUserTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins_list);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        final AdapterLW adapter = new AdapterLW(this, R.layout.list_item_lw);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        // When the extra is absent, getStringExtra gives null, and send turns a null value into
        // "", so the request then carries an empty showAll.
        new AppServerMethods().getAllLuckyWheel(this, getIntent().getStringExtra("showAll"), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String xml) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                XMLParser parser = new XMLParser();
                // A failed request yields no document and so does a reply that getDomElement
                // cannot parse; either way the list stays empty and only the spinner is gone.
                Document doc = success ? parser.getDomElement(xml) : null;
                if (doc == null) return;
                NodeList nl = doc.getElementsByTagName("wheel");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    LuckyWheelClass wheel = new LuckyWheelClass();
                    wheel.text = parser.getValue(e, XMLParser.KEY_TEXT);
                    wheel.op1 = parser.getValue(e, "op1");
                    wheel.op2 = parser.getValue(e, "op2");
                    wheel.op3 = parser.getValue(e, "op3");
                    wheel.op4 = parser.getValue(e, "op4");
                    wheel.op5 = parser.getValue(e, "op5");
                    wheel.op6 = parser.getValue(e, "op6");
                    adapter.add(wheel);
                }
            }
        });
    }
}
