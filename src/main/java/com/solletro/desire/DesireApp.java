/*
 * Holds the state that every screen reads and writes through the single instance saved in
 * onCreate: the signed-in user's profile, the partner, the account flags, the promotion data and
 * the flags that ask screens to redraw. loadUser fills most of that profile from the start reply's
 * first user element. Fields it does not touch, such as gotoTab, the redraw flags and the
 * promotion strings, keep their defaults until other screens set them. Analytics trackers are
 * built lazily, one per TrackerName, and kept for the life of the process.
 */
package com.solletro.desire;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.solletro.desire.common.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.HashMap;

/**
 * The application: the analytics trackers and the signed-in user's state that the screens share.
 */
public class DesireApp extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Set in onCreate, so getInstance returns null only before the system has created the
     * application.
     */
    private static DesireApp instance;
    /**
     * Filled on first request by getTracker, which is synchronized so two threads can't build two
     * trackers for one key.
     */
    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * The "" and "0" defaults are what screens see until loadUser succeeds; a failed loadUser
     * leaves these untouched.
     */
    public String myName = "", myNickName = "", myPassword = "", myCoins = "0", myPoints = "0";
    public String myAvatar = "", myImg = "";
    public String partnerName = "", partnerEmail = "", partnerAvatar = "", partnerImg = "", partnerProtocol = "0";
    public boolean partnerInstalledApp, platinumAccount, showAds, showAudioChat, canMakeVideoConference;
    public String xmppPassword = "", token = "", videoConferenceServer = "", videoConferenceRoom = "";
    public String storeURL = "", promoCodeRedemeed = "";
    public String promotionSKU = "", promotionText = "", promotionImg = "";
    /**
     * Starts as an empty array rather than null, so code can loop over it before it is filled.
     */
    public String[] cities = new String[0];
    public int numDaresSent;
    /** The tab StartActivity shows when it resumes: 1 the dares sent, 2 the dares received. */
    public int gotoTab;
    public boolean redrawChat, redrawCategoriesNextTime, redrawDaresNextTime;
    /**
     * Boxed Boolean starting at false; unboxing it is safe only while nothing assigns null.
     */
    public Boolean showAsImages = false;
    public Bitmap headerBitmap;

    public static DesireApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public synchronized Tracker getTracker(TrackerName trackerId) {
        // Every key gets a tracker for the same tracking ID resource; later calls return the
        // cached one.
        if (!mTrackers.containsKey(trackerId))
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id)));
        return mTrackers.get(trackerId);
    }

    /**
     * Fills the signed-in user's fields from the server's reply to the start request. Returns false
     * when the reply holds no user.
     */
    public boolean loadUser(String xml) {
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(xml);
        // Both a reply that doesn't parse and one without a user element return false before any
        // field is changed.
        if (doc == null || doc.getElementsByTagName(XMLParser.KEY_USER).getLength() == 0) return false;
        // Only the first user element is read; any further ones are ignored.
        Element e = (Element) doc.getElementsByTagName(XMLParser.KEY_USER).item(0);
        myName = parser.getValue(e, XMLParser.KEY_NAME);
        myNickName = parser.getValue(e, XMLParser.KEY_NICKNAME);
        myPassword = parser.getValue(e, XMLParser.KEY_P);
        myCoins = parser.getValue(e, XMLParser.KEY_COINS);
        myPoints = parser.getValue(e, XMLParser.KEY_MYPOINTS);
        myAvatar = parser.getValue(e, XMLParser.KEY_AVATAR);
        myImg = parser.getValue(e, XMLParser.KEY_MY_IMG);
        partnerName = parser.getValue(e, XMLParser.KEY_PARTNERNAME);
        partnerEmail = parser.getValue(e, XMLParser.KEY_PARTNEREMAIL);
        partnerAvatar = parser.getValue(e, XMLParser.KEY_PARTNERAVATAR);
        partnerImg = parser.getValue(e, XMLParser.KEY_PARTNER_IMG);
        partnerProtocol = parser.getValue(e, XMLParser.KEY_PARTNERPROTOCOL);
        // Boolean.parseBoolean gives true only for "true" in any case, so a missing or empty value
        // turns each of these flags off.
        partnerInstalledApp = Boolean.parseBoolean(parser.getValue(e, XMLParser.KEY_PARTNERINSTALLEDAPP));
        platinumAccount = Boolean.parseBoolean(parser.getValue(e, XMLParser.KEY_ISPLATINUM));
        showAds = Boolean.parseBoolean(parser.getValue(e, XMLParser.KEY_SHOWADS));
        showAudioChat = Boolean.parseBoolean(parser.getValue(e, XMLParser.KEY_SHOWAUDIOCHAT));
        canMakeVideoConference = Boolean.parseBoolean(parser.getValue(e, XMLParser.KEY_CANMAKEVIDEOCONFERENCE));
        xmppPassword = parser.getValue(e, XMLParser.KEY_XMPP_P);
        token = parser.getValue(e, XMLParser.KEY_TOKEN);
        videoConferenceServer = parser.getValue(e, XMLParser.KEY_VIDEOCONFERENCESERVER);
        videoConferenceRoom = parser.getValue(e, XMLParser.KEY_VIDEOCONFERENCEROOM);
        storeURL = parser.getValue(e, XMLParser.KEY_STORE);
        promoCodeRedemeed = parser.getValue(e, XMLParser.KEY_PROMOCODEREDEEMED);
        // The leading "0" lets an empty value parse as zero: "" becomes "0" → 0, and "12" becomes
        // "012" → 12.
        numDaresSent = Integer.parseInt("0" + parser.getValue(e, XMLParser.KEY_NUM_DARES));
        return true;
    }
}
