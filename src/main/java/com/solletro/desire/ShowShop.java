/*
 * Shows the shop's items. onCreate themes the screen, attaches an empty AdapterShop and calls
 * getShopItems. When the reply comes back on the main thread, the spinner is hidden. If the
 * request succeeded and the XML parses, each item element becomes a ShopClass added in order;
 * otherwise the list stays empty.
 */
package com.solletro.desire;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.cards.AdapterShop;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The shop: items the server offers for coins (getShopItems), bought through cards/AdapterShop.
 */
public class ShowShop extends AppCompatActivity {

    /**
     * One shop item as sent by the server. The price stays a string, and nothing here checks it
     * against the user's coins.
     */
    public static class ShopClass {
        public String ID, title, price, text, imageUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XMLParser.setUserTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins_list);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        // The adapter is attached empty, and rows appear only when the reply adds items.
        final AdapterShop adapter = new AdapterShop(this, R.layout.list_item_shop);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        new AppServerMethods().getShopItems(this, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String xml) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                XMLParser parser = new XMLParser();
                Document doc = success ? parser.getDomElement(xml) : null;
                if (doc == null) return;
                // Items are read from the elements named by KEY_ITEM, each with its own ID, title,
                // price, text and image URL children.
                NodeList nl = doc.getElementsByTagName(XMLParser.KEY_ITEM);
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    ShopClass item = new ShopClass();
                    item.ID = parser.getValue(e, XMLParser.KEY_ID);
                    item.title = parser.getValue(e, XMLParser.KEY_TITLE);
                    item.price = parser.getValue(e, XMLParser.KEY_PRICE);
                    item.text = parser.getValue(e, XMLParser.KEY_TEXT);
                    item.imageUrl = parser.getValue(e, XMLParser.KEY_IMAGE_URL);
                    adapter.add(item);
                }
            }
        });
    }
}
