/*
 * Shows, in a one-column grid, the questions the server offers to ask in the chat. onCreate themes
 * the screen, attaches an empty AdapterQuestions and calls getQuestions. The reply is handled on
 * the main thread: the spinner is hidden, then each message element's text child is wrapped in a
 * QuestionsClass and added to the adapter in order. On failure or unparseable XML the grid stays
 * empty.
 */
package com.solletro.desire;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.cards.AdapterQuestions;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The questions the server offers to ask the partner in the chat. A pick goes back to the caller
 * as the "text" extra (AdapterQuestions).
 */
public class ShowQuestions extends AppCompatActivity {

    /**
     * A non-static inner class, so each instance holds a reference to this activity. It keeps only
     * the question's text.
     */
    public class QuestionsClass {
        public String text;

        public QuestionsClass(String text) {
            this.text = text;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XMLParser.setUserTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_stickers);
        ((GridView) findViewById(R.id.grid_view)).setNumColumns(1);
        final AdapterQuestions adapter = new AdapterQuestions(this, R.id.txt_text);
        ((GridView) findViewById(R.id.grid_view)).setAdapter(adapter);
        new AppServerMethods().getQuestions(this, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String xml) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                XMLParser parser = new XMLParser();
                Document doc = success ? parser.getDomElement(xml) : null;
                if (doc == null) return;
                // Questions come as message elements, not question elements, each with a text
                // child.
                NodeList nl = doc.getElementsByTagName(XMLParser.KEY_MESSAGE);
                for (int i = 0; i < nl.getLength(); i++)
                    adapter.add(new QuestionsClass(parser.getValue((Element) nl.item(i), XMLParser.KEY_TEXT)));
            }
        });
    }
}
