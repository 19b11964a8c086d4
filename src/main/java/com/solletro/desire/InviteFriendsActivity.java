/*
 * Loads the user's invite code and the list of friends who used it in a single server call,
 * filling a text view and an AdapterInvites list from the reply. The code is kept in a field so
 * the share button can put it into the invite message. If the request fails, the code stays empty
 * and the list stays empty.
 */
package com.solletro.desire;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.cards.AdapterInvites;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The user's invite code, to share with friends who redeem it as a promo code, and the friends
 * who did (getInvites).
 */
public class InviteFriendsActivity extends AppCompatActivity {

    private AdapterInvites mAdapter;
    /**
     * Stays "" until the reply arrives, so tapping invite before then shares the message with an
     * empty code.
     */
    private String code = "";

    /**
     * One friend who used the code; num holds the value of the coins element.
     */
    public static class InvitesClass {
        public String name, date, num, avatar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XMLParser.setUserTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitefriends);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        mAdapter = new AdapterInvites(this, R.layout.list_item_invites);
        ((ListView) findViewById(R.id.list)).setAdapter(mAdapter);
        new AppServerMethods().getInvites(this, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String xml) {
                // The spinner is hidden before any check, so it also goes away when the request
                // fails.
                findViewById(R.id.loading).setVisibility(View.GONE);
                XMLParser parser = new XMLParser();
                // A failed request is treated like a reply that doesn't parse: nothing is shown.
                Document doc = success ? parser.getDomElement(xml) : null;
                if (doc == null) return;
                code = parser.getValue(doc.getDocumentElement(), XMLParser.KEY_PROMOCODE);
                ((TextView) findViewById(R.id.code)).setText(code);
                // Matches invite elements at any depth in the reply, in document order.
                NodeList nl = doc.getElementsByTagName("invite");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    InvitesClass invite = new InvitesClass();
                    invite.name = parser.getValue(e, XMLParser.KEY_NAME);
                    invite.date = parser.getValue(e, XMLParser.KEY_DATE);
                    invite.num = parser.getValue(e, XMLParser.KEY_COINS);
                    invite.avatar = parser.getValue(e, XMLParser.KEY_AVATAR);
                    mAdapter.add(invite);
                }
            }
        });
    }

    /** Shares the invite message with the user's code. */
    public void invite(View v) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.inviteMessage, code));
        // createChooser always shows the app picker, even when a default app for text is set.
        startActivity(Intent.createChooser(send, getText(R.string.inviteFriends)));
    }
}
