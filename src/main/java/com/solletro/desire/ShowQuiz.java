/*
 * Lists the couple's quiz questions. onCreate themes the screen, attaches an empty AdapterQuiz and
 * asks getAllQuiz, passing on the "showAll" extra (null becomes "" in send). On the main thread
 * the reply hides the spinner. If it succeeded and parses, each quiz element is copied field by
 * field into a QuizClass and added to the adapter in document order. Nothing is added on failure.
 */
package com.solletro.desire;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.cards.AdapterQuiz;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The couple's quiz (getAllQuiz): today's question, or with the "showAll" extra "true" the ones
 * answered before too; each answered with stars or words, beside the partner's answer
 * (cards/AdapterQuiz).
 */
public class ShowQuiz extends AppCompatActivity {

    /** A question; type "0" is answered with stars, "1" with words. */
    public static class QuizClass {
        /**
         * Every value is kept exactly as the reply's text, including the type flag and both
         * ratings. This user's answer sits in ratingYou and textYou, the partner's in
         * ratingPartner and textPartner.
         */
        public String ID, text, type, imageUrl, ratingYou, ratingPartner, textYou, textPartner;
        /**
         * Filled from the reply by Boolean.parseBoolean, so only a value of "true" (any case) sets
         * it.
         */
        public boolean showHistoricalButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XMLParser.setUserTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins_list);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        final AdapterQuiz adapter = new AdapterQuiz(this, R.layout.list_item_quiz);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        // A null showAll, from a missing extra, reaches the server as an empty attribute.
        new AppServerMethods().getAllQuiz(this, getIntent().getStringExtra("showAll"), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String xml) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                XMLParser parser = new XMLParser();
                Document doc = success ? parser.getDomElement(xml) : null;
                if (doc == null) return;
                NodeList nl = doc.getElementsByTagName("quiz");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    QuizClass q = new QuizClass();
                    q.ID = parser.getValue(e, XMLParser.KEY_ID);
                    q.text = parser.getValue(e, XMLParser.KEY_TEXT);
                    q.type = parser.getValue(e, XMLParser.KEY_TYPE);
                    q.imageUrl = parser.getValue(e, XMLParser.KEY_IMAGE_URL);
                    q.ratingYou = parser.getValue(e, XMLParser.KEY_RATING_YOU);
                    q.ratingPartner = parser.getValue(e, XMLParser.KEY_RATING_PARTNER);
                    q.textYou = parser.getValue(e, XMLParser.KEY_TEXT_YOU);
                    q.textPartner = parser.getValue(e, XMLParser.KEY_TEXT_PARTNER);
                    // Boolean.parseBoolean gives false for a null, empty or absent value, so a
                    // missing flag hides the button rather than failing.
                    q.showHistoricalButton = Boolean.parseBoolean(parser.getValue(e, XMLParser.KEY_SHOWHISTORICALBUTTON));
                    adapter.add(q);
                }
            }
        });
    }
}
