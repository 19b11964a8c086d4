/*
 * Reads the category's title, text, image and optional link from String extras and shows them in a
 * header. It then fetches that category's dares once and appends each one to an AdapterDares as a
 * DaresClass. The category ID and the title are both sent to the server, so for a search the title
 * doubles as the keyword. Long-pressing a row offers one action: opening TranslateDareActivity
 * with that dare's original and translated texts. Slide animations play on entry and on finishing.
 */
package com.solletro.desire;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.solletro.desire.cards.AdapterDares;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kohii.v1.exoplayer.Kohii;

/**
 * The dares of a category, of a keyword search (categoryID "-3") or of an author (categoryID "0"
 * with "@name" or the author's ID), from the server, in cards/AdapterDares.
 */
public class ShowDares extends AppCompatActivity {

    /** One dare as the server sends it; flags and counts stay text. */
    public static class DaresClass {
        public String ID, title, text, points, headerImg, isNew, minutesOld, hoursOld, daysOld, isCompleted, minlevel,
                tags, viewTimes, favTimes, usedTimes, contributor, level, contributorID, author, address, url, promoted,
                flag, masterTitle, masterText;
        /**
         * The one field converted to a number, parsed from the favorite-status value.
         */
        public int statusFavorite;
    }

    private AdapterDares mAdapter;
    /** The row whose menu is open. */
    private int positionMenuClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
        // Unlike the other screens, the theme is set after super.onCreate here, though still
        // before setContentView.
        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_show_dares);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));

        // extra turns missing extras into "", so the isEmpty checks below do not need null checks.
        String categoryText = extra("categoryText"), catImg = extra("catImg"), link = extra("link");
        setTitle(categoryText);
        ((TextView) findViewById(R.id.txt_title)).setText(categoryText);
        ((TextView) findViewById(R.id.txt_text)).setText(extra("categoryInfo"));
        // With no image URL the load is skipped, and the view keeps whatever the layout gives it.
        if (!catImg.isEmpty()) Glide.with(this).load(catImg).into((ImageView) findViewById(R.id.catImg));
        // The link image stays hidden unless a link was passed. Tapping it opens the link with
        // ACTION_VIEW, which uses whatever app handles that URI.
        if (!link.isEmpty()) {
            ImageView linkImg = findViewById(R.id.linkImg);
            linkImg.setVisibility(View.VISIBLE);
            Glide.with(this).load(extra("linkImg")).into(linkImg);
            linkImg.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
        }
        mAdapter = new AdapterDares(this, Kohii.get(this), R.id.txt_text);
        ListView list = findViewById(R.id.list);
        list.setAdapter(mAdapter);
        registerForContextMenu(list);
        // The category text is passed as the keyword, which is what makes a search by keyword
        // work.
        prepareListData(extra("categoryID"), categoryText);
    }

    /** A String extra; callers leave out the ones they do not know, which read as "". */
    private String extra(String name) {
        String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }

    private void prepareListData(String categoryID, String keyword) {
        new AppServerMethods().getDaresFromCategory(getApplicationContext(), categoryID, keyword, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String xml) {
                // Stops a late reply from updating views after the screen has started closing.
                if (isFinishing()) return;
                findViewById(R.id.loading).setVisibility(View.GONE);
                XMLParser parser = new XMLParser();
                Document doc = success ? parser.getDomElement(xml) : null;
                // A failed request leaves the list empty with no retry, though the spinner is
                // already hidden.
                if (doc == null) return;
                NodeList nl = doc.getElementsByTagName(XMLParser.KEY_DARE);
                // Rows are appended without clearing, because this request runs only once per
                // screen.
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    DaresClass d = new DaresClass();
                    d.ID = parser.getValue(e, XMLParser.KEY_ID);
                    d.title = parser.getValue(e, XMLParser.KEY_TITLE);
                    d.text = parser.getValue(e, XMLParser.KEY_TEXT);
                    d.masterTitle = parser.getValue(e, XMLParser.KEY_MASTERTITLE);
                    d.masterText = parser.getValue(e, XMLParser.KEY_MASTERTEXT);
                    d.points = parser.getValue(e, XMLParser.KEY_POINTS);
                    d.headerImg = parser.getValue(e, XMLParser.KEY_HEADER_IMG);
                    d.isNew = parser.getValue(e, XMLParser.KEY_ISNEW);
                    d.minutesOld = parser.getValue(e, XMLParser.KEY_MINUTES_OLD);
                    d.hoursOld = parser.getValue(e, XMLParser.KEY_HOURS_OLD);
                    d.daysOld = parser.getValue(e, XMLParser.KEY_DAYS_OLD);
                    d.isCompleted = parser.getValue(e, XMLParser.KEY_ISCOMPLETED);
                    d.minlevel = parser.getValue(e, XMLParser.KEY_MINLEVEL);
                    d.level = parser.getValue(e, XMLParser.KEY_LEVEL);
                    d.tags = parser.getValue(e, XMLParser.KEY_TAGS);
                    d.viewTimes = parser.getValue(e, XMLParser.KEY_VIEW_TIMES);
                    d.favTimes = parser.getValue(e, XMLParser.KEY_FAV_TIMES);
                    d.usedTimes = parser.getValue(e, XMLParser.KEY_USED_TIMES);
                    d.statusFavorite = Integer.parseInt(parser.getValue(e, XMLParser.KEY_FAVORITESTATUS));
                    d.contributor = parser.getValue(e, XMLParser.KEY_CONTRIBUTOR_NAME);
                    d.contributorID = parser.getValue(e, XMLParser.KEY_CONTRIBUTOR_ID);
                    d.author = parser.getValue(e, XMLParser.KEY_GUIDES_AUTHOR);
                    d.address = parser.getValue(e, XMLParser.KEY_GUIDES_ADDRESS);
                    d.url = parser.getValue(e, XMLParser.KEY_GUIDES_URL);
                    d.promoted = parser.getValue(e, XMLParser.KEY_PROMOTED);
                    // The flag field is read from the KEY_TOBETRANSLATEDIMG element.
                    d.flag = parser.getValue(e, XMLParser.KEY_TOBETRANSLATEDIMG);
                    mAdapter.add(d);
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(R.string.suggestTranslation);
        // One item only, so onContextItemSelected treats any pick as that item.
        positionMenuClick = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
    }

    /** The more button's one item: TranslateDareActivity suggests a better translation of the row's dare. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        DaresClass d = mAdapter.getItem(positionMenuClick);
        // The master fields are the dare's original texts, and title and text are the shown
        // translation. "suggest" is passed as true.
        startActivity(new Intent(this, TranslateDareActivity.class).putExtra("dareID", d.ID).putExtra("dareTitle", d.masterTitle)
                .putExtra("dareText", d.masterText).putExtra("dareTitleTranslated", d.title)
                .putExtra("dareTextTranslated", d.text).putExtra("suggest", true));
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The reverse slide plays only when the screen is closing, not when another screen covers
        // it.
        if (isFinishing()) overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }
}
