/*
 * Offers stickers or GIFs for the chat in a grid. The "isGIF" extra, false by default, chooses
 * both the request getStickers sends and the mode the AdapterStickers is built in. On the main
 * thread the reply hides the spinner. Each sticker element's image URL is wrapped in a
 * StickersClass and added in order; nothing is added on failure.
 */
package com.solletro.desire;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.cards.AdapterStickers;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The stickers, or the GIFs with the "isGIF" extra, that the server offers for the chat. A pick
 * goes back to the caller as the "image" extra (AdapterStickers).
 */
public class ShowStickers extends AppCompatActivity {

    /**
     * A non-static inner class holding one image URL from the reply.
     */
    public class StickersClass {
        public String imageUrl;

        public StickersClass(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XMLParser.setUserTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_stickers);
        // One flag drives both the request (GIFs or stickers) and the adapter, so the two always
        // agree.
        boolean isGif = getIntent().getBooleanExtra("isGIF", false);
        final AdapterStickers adapter = new AdapterStickers(this, R.id.sticker, isGif);
        ((GridView) findViewById(R.id.grid_view)).setAdapter(adapter);
        new AppServerMethods().getStickers(this, isGif, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String xml) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                XMLParser parser = new XMLParser();
                Document doc = success ? parser.getDomElement(xml) : null;
                if (doc == null) return;
                // Both kinds of reply use the same sticker element name with an image URL child.
                NodeList nl = doc.getElementsByTagName(XMLParser.KEY_STICKER);
                for (int i = 0; i < nl.getLength(); i++)
                    adapter.add(new StickersClass(parser.getValue((Element) nl.item(i), XMLParser.KEY_IMAGE_URL)));
            }
        });
    }
}
