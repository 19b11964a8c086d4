/*
 * Client for the app server. Each public method maps its arguments to a request name and
 * name/value pairs, then calls send. send builds the XML body with XMLParser.buildRequest on the
 * calling thread and queues the HTTP POST on a single background thread. It then posts the outcome
 * back to the main looper, so every listener runs on the UI thread exactly once per request. A
 * network or HTTP failure reaches the listener as success false with an empty string. No other
 * state is shared between calls.
 */
package com.solletro.desire.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solletro.desire.R;
import com.yalantis.beamazingtoday.interfaces.BatModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app server's client. Each call builds its request with XMLParser.buildRequest, posts it off
 * the main thread to the URL in R.string.server_url, and hands the reply to the listener on the
 * main thread.
 */
public class AppServerMethods {

    /**
     * Called once per request, always on the main thread, after the spinner-hiding code in callers
     * may touch views.
     */
    public interface OnFinishListener {
        /**
         * @param success true when the server answered; the reply may still say response="nok…"
         * @param xml     the reply, or "" when none came
         */
        void onData(boolean success, String xml);
    }

    /** One thread, so requests reach the server in the order they were sent (a later to-do list upload never lands before an earlier one). */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

    public void doLogin(Context context, String password, OnFinishListener listener) {
        // The password goes under the attribute name "psw", not under a KEY_ constant.
        send(context, XMLParser.REQUEST_LOGIN, listener, "psw", password);
    }

    public void register(Context context, String name, String gender, String password, String partnerName,
                         String partnerGender, String partnerEmail, OnFinishListener listener) {
        // Pairs are passed as name, value, name, value. For example, name "Ann" becomes the
        // attribute KEY_NAME="Ann" in the request.
        send(context, XMLParser.REQUEST_REGISTER, listener, XMLParser.KEY_NAME, name, XMLParser.KEY_MYGENDER, gender,
                "psw", password, XMLParser.KEY_PARTNERNAME, partnerName, XMLParser.KEY_PARTNERGENDER, partnerGender,
                XMLParser.KEY_PARTNEREMAIL, partnerEmail);
    }

    public void getStart(Context context, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_START, listener);
    }

    public void setAvatar(Context context, String avatarID, OnFinishListener listener) {
        send(context, XMLParser.SET_AVATAR, listener, XMLParser.KEY_AVATAR, avatarID);
    }

    public void getAllCategories(Context context, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_ALL_CATEGORIES, listener);
    }

    public void getNextCategory(Context context, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_NEXT_CATEGORY, listener);
    }

    public void coinsXCategory(Context context, String categoryID, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_COINS_X_CATEGORY, listener, XMLParser.KEY_ID, categoryID);
    }

    /** The dares of a category, of a keyword search (CATEGORY_SEARCH_KEYWORD) or of an author (CATEGORY_SEARCH_USER). */
    public void getDaresFromCategory(Context context, String categoryID, String keyword, OnFinishListener listener) {
        // An empty keyword still goes out as an empty attribute, as does a null keyword, because
        // send maps null to "".
        send(context, XMLParser.REQUEST_DARES_FROM_CATEGORY, listener, XMLParser.KEY_CATEGORY, categoryID, XMLParser.KEY_KEYWORD, keyword);
    }

    public void addFavorite(Context context, String dareID, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_ADD_FAVORITE, listener, XMLParser.KEY_ID, dareID);
    }

    public void removeFavorite(Context context, String dareID, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_REMOVE_FAVORITE, listener, XMLParser.KEY_ID, dareID);
    }

    public void promotionClick(Context context, String dareID, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_PROMOTION_CLICK, listener, XMLParser.KEY_ID, dareID);
    }

    public void sendDare(Context context, String title, String text, String comment, String points, String dareTableID,
                         String periodText, String hours, boolean forCommunity, String editDareID, String headerImg,
                         String location, String url, OnFinishListener listener) {
        // forCommunity is sent as the text "true" or "false". editDareID and every other null
        // argument become "".
        send(context, XMLParser.REQUEST_SEND_DARE, listener, XMLParser.KEY_TITLE, title, XMLParser.KEY_TEXT, text,
                XMLParser.KEY_COMMENT, comment, XMLParser.KEY_POINTS, points, XMLParser.KEY_DARE_TABLE_ID, dareTableID,
                XMLParser.KEY_DARE_PERIOD_TEXT, periodText, XMLParser.KEY_DARE_PERIOD_VALUE, hours,
                XMLParser.KEY_FOR_COMMUNITY, "" + forCommunity, XMLParser.KEY_EDIT_ID, editDareID,
                XMLParser.KEY_HEADER_IMG, headerImg, XMLParser.KEY_LOCATION, location, XMLParser.KEY_GUIDES_URL, url);
    }

    public void acceptDare(Context context, String dareID, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_ACCEPT_DARE, listener, XMLParser.KEY_ID, dareID);
    }

    public void denyDare(Context context, String dareID, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_DENY_DARE, listener, XMLParser.KEY_ID, dareID);
    }

    public void translateDare(Context context, String title, String text, String dareTableID, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_TRANSLATE_DARE, listener, XMLParser.KEY_TITLE, title, XMLParser.KEY_TEXT, text,
                XMLParser.KEY_DARE_TABLE_ID, dareTableID);
    }

    /** unknown: "0" always (AdapterNotifications), of no known use, so not sent. */
    public void getDare(Context context, String unknown, String dareID, OnFinishListener listener) {
        // Only dareID is sent.
        send(context, XMLParser.REQUEST_GET_DARE, listener, XMLParser.KEY_ID, dareID);
    }

    /** The notifications from the skip-th on. */
    public void getNotifications(Context context, String skip, OnFinishListener listener) {
        // skip is the count of rows already loaded, passed as a string so callers can page.
        send(context, XMLParser.REQUEST_GET_NOTIFICATIONS, listener, XMLParser.KEY_SKIP_ROWS, skip);
    }

    public void getEmailStatus(Context context, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_GET_EMAIL_STATUS, listener);
    }

    public void doValidateEmail(Context context, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_VALIDATEEMAIL, listener);
    }

    public void rewardVideoAd(Context context, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_REWARD_VIDEO_AD, listener);
    }

    public void subscriptionStatus(Context context, String subscribed, OnFinishListener listener) {
        // subscribed is passed through as given under the status attribute.
        send(context, XMLParser.REQUEST_SUBSCRIPTION_STATUS, listener, XMLParser.KEY_STATUS, subscribed);
    }

    public void subscription2Status(Context context, String subscribed, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_SUBSCRIPTION2_STATUS, listener, XMLParser.KEY_STATUS, subscribed);
    }

    public void purchaseCoins(Context context, String sku, String token, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_PURCHASE_COINS, listener, XMLParser.KEY_SKU, sku, XMLParser.KEY_TOKEN, token);
    }

    public void getInvites(Context context, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_GET_INVITES, listener);
    }

    public void getShopItems(Context context, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_SHOP_ITEMS, listener);
    }

    public void buyShopItem(Context context, String itemID, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_BUY_ITEM, listener, XMLParser.KEY_ID, itemID);
    }

    public void promoCode(Context context, String code, OnFinishListener listener) {
        send(context, XMLParser.SET_PROMO_CODE, listener, XMLParser.KEY_PROMOCODE, code);
    }

    /** wheel: the question, the six options and the target, joined by '@'. */
    public void sendLuckyWheel(Context context, String wheel, OnFinishListener listener) {
        // The whole wheel travels in a single text attribute, and the server splits it at the '@'
        // signs.
        send(context, XMLParser.SEND_WHEEL, listener, XMLParser.KEY_TEXT, wheel);
    }

    public void getAllLuckyWheel(Context context, String showAll, OnFinishListener listener) {
        // A null showAll goes out as an empty attribute.
        send(context, XMLParser.REQUEST_ALL_LW, listener, XMLParser.KEY_SHOWALL, showAll);
    }

    /** The dares with a place within radius metres of lat, lon. */
    public void getDaresFromCategoryMap(Context context, String lat, String lon, String radius, String orderBy, String minLevel, OnFinishListener listener) {
        // Uses the same request as getDaresFromCategory but with map="true" and a location filter
        // in place of a category; "radius" has no KEY_ constant.
        send(context, XMLParser.REQUEST_DARES_FROM_CATEGORY, listener, XMLParser.KEY_MAP, "true", XMLParser.KEY_LAT, lat,
                XMLParser.KEY_LON, lon, "radius", radius, XMLParser.KEY_ORDERBY, orderBy, XMLParser.KEY_MINLEVEL, minLevel);
    }

    public void getLocalEvents(Context context, String city, String skip, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_LOCAL_EVENTS, listener, "city", city, XMLParser.KEY_SKIP_ROWS, skip);
    }

    public void getTherapistsEvents(Context context, String skip, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_THERAPISTS_EVENTS, listener, XMLParser.KEY_SKIP_ROWS, skip);
    }

    public void getLeaderboardsFromUser(Context context, String skip, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_LEADERBOARDS_FROM_USER, listener, XMLParser.KEY_SKIP_ROWS, skip);
    }

    /** unknown: a fourth value ShowChampionships always leaves "", of no known use, so not sent. */
    public void addLeaderboard(Context context, String title, String description, String unknown, OnFinishListener listener) {
        // Only title and description are sent.
        send(context, XMLParser.ADD_LEADERBOARD, listener, XMLParser.KEY_TITLE, title, XMLParser.KEY_DESCRIPTION, description);
    }

    /** code: the leaderboard's ID, which ShareLeaderboardActivity shares. */
    public void joinLeaderboard(Context context, String code, OnFinishListener listener) {
        send(context, XMLParser.JOIN_LEADERBOARD, listener, XMLParser.KEY_ID, code);
    }

    public void leaveLeaderboard(Context context, String leaderboardID, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_LEAVE_LEADERBOARD, listener, XMLParser.KEY_ID, leaderboardID);
    }

    public void getRanking(Context context, String leaderboardID, String skip, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_RANKING, listener, XMLParser.KEY_ID, leaderboardID, XMLParser.KEY_SKIP_ROWS, skip);
    }

    public void getCouplesRanking(Context context, String orderBy, String onlyCountry, String onlyGender, String skip, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_LEADERBOARD, listener, XMLParser.KEY_ORDERBY, orderBy, XMLParser.KEY_FILTERCOUNTRY, onlyCountry,
                XMLParser.KEY_FILTERGENDER, onlyGender, XMLParser.KEY_SKIP_ROWS, skip);
    }

    public void addFollow(Context context, String userID, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_ADD_FOLLOW, listener, XMLParser.KEY_ID, userID);
    }

    public void removeFollow(Context context, String userID, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_REMOVE_FOLLOW, listener, XMLParser.KEY_ID, userID);
    }

    public void getTrophies(Context context, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_TROPHIES, listener);
    }

    public void getStats(Context context, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_GET_STATS, listener);
    }

    public void getAnniversaries(Context context, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_GET_ANNIVERSARIES, listener);
    }

    /** month: 1 to 12. */
    public void addAnniversary(Context context, String title, String day, String month, String year, OnFinishListener listener) {
        // The day, month and year strings go out unchanged under plain names, with no check on
        // their values here.
        send(context, XMLParser.ADD_ANNIVERSARY, listener, XMLParser.KEY_TITLE, title, "day", day, "month", month, "year", year);
    }

    public void removeAnniversary(Context context, String anniversaryID, OnFinishListener listener) {
        send(context, XMLParser.REMOVE_ANNIVERSARY, listener, XMLParser.KEY_ID, anniversaryID);
    }

    public void getTodoList(Context context, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_TODOLIST, listener);
    }

    /** The whole list, in its order: item i as the attributes text&lt;i&gt; and done&lt;i&gt;. */
    public void sendTodoList(Context context, List<BatModel> goals, OnFinishListener listener) {
        // Four slots per item: for two goals the array is text0, the first text, done0, "true" or
        // "false", then text1 and so on. An empty list gives a zero-length array, so send attaches
        // no parameters.
        String[] pairs = new String[goals.size() * 4];
        for (int i = 0; i < goals.size(); i++) {
            pairs[4 * i] = XMLParser.KEY_TEXT + i;
            pairs[4 * i + 1] = goals.get(i).getText();
            pairs[4 * i + 2] = XMLParser.KEY_DONE + i;
            // isChecked is written as "true" or "false".
            pairs[4 * i + 3] = "" + goals.get(i).isChecked();
        }
        send(context, XMLParser.SET_TODOLIST, listener, pairs);
    }

    /** showAll "true": the questions answered before too (the history). */
    public void getAllQuiz(Context context, String showAll, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_ALL_QUIZ, listener, XMLParser.KEY_SHOWALL, showAll);
    }

    public void setQuiz(Context context, String quizID, String rating, String text, OnFinishListener listener) {
        send(context, XMLParser.SET_QUIZ, listener, XMLParser.KEY_ID, quizID, XMLParser.KEY_RATING, rating, XMLParser.KEY_TEXT, text);
    }

    /** The couple's completed dares from the skip-th on, or only the one of dareID when it is not empty. */
    public void getCompletedDares(Context context, String skip, String dareID, OnFinishListener listener) {
        // An empty dareID still goes out, as an empty id attribute, alongside skip.
        send(context, XMLParser.REQUEST_COMPLETED_DARES, listener, XMLParser.KEY_SKIP_ROWS, skip, XMLParser.KEY_ID, dareID);
    }

    public void setComment(Context context, String dareID, String comment, OnFinishListener listener) {
        send(context, XMLParser.SET_ADDCOMMENT, listener, XMLParser.KEY_ID, dareID, XMLParser.KEY_COMMENT, comment);
    }

    /** image: a JPEG in Base64, kept on the completed dare. */
    public void setMemoryImg(Context context, String dareID, String image, OnFinishListener listener) {
        // The Base64 image is sent inline as an attribute named "image", so the whole picture is
        // in the request body.
        send(context, XMLParser.SET_MEMORY_IMG, listener, XMLParser.KEY_ID, dareID, "image", image);
    }

    public void removeMemoryImg(Context context, String dareID, OnFinishListener listener) {
        send(context, XMLParser.REMOVE_MEMORY_IMG, listener, XMLParser.KEY_ID, dareID);
    }

    /** Takes the completed dare out of the couple's journal. */
    public void removeJournalEntry(Context context, String dareID, OnFinishListener listener) {
        send(context, XMLParser.REMOVE_DARE, listener, XMLParser.KEY_ID, dareID);
    }

    public void chatLogIn(Context context, OnFinishListener listener) {
        send(context, XMLParser.CHAT_LOGIN, listener);
    }

    public void chatLogOut(Context context, OnFinishListener listener) {
        send(context, XMLParser.CHAT_LOGOUT, listener);
    }

    public void chatNewMessage(Context context, String message, OnFinishListener listener) {
        send(context, XMLParser.CHAT_NEW_MESSAGE, listener, XMLParser.KEY_MESSAGE, message);
    }

    public void logInVideoConference(Context context, OnFinishListener listener) {
        send(context, XMLParser.LOGIN_VIDEOCONFERENCE, listener);
    }

    public void getStickers(Context context, boolean gifs, OnFinishListener listener) {
        // The flag only changes the request name; neither request carries any pairs.
        send(context, gifs ? XMLParser.REQUEST_GIFS : XMLParser.REQUEST_STICKERS, listener);
    }

    public void getQuestions(Context context, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_ALL_QUESTIONS, listener);
    }

    public void getChatGallery(Context context, String filter, String skip, OnFinishListener listener) {
        // filter goes under KEY_OWN, and skip pages through the gallery.
        send(context, XMLParser.REQUEST_CHATGALLERY, listener, XMLParser.KEY_OWN, filter, XMLParser.KEY_SKIP_ROWS, skip);
    }

    public void removeImage(Context context, String imageID, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_REMOVE_IMAGE, listener, XMLParser.KEY_ID, imageID);
    }

    public void getMessages(Context context, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_ALL_MESSAGES, listener);
    }

    public void sendMessage(Context context, String text, String messageID, OnFinishListener listener) {
        // messageID is sent with the text; a null ID becomes "".
        send(context, XMLParser.REQUEST_SEND_MESSAGE, listener, XMLParser.KEY_TEXT, text, XMLParser.KEY_ID, messageID);
    }

    /**
     * Sends request with the given name and value pairs as attributes of its data element (none
     * when there are no pairs).
     */
    private void send(Context context, String request, final OnFinishListener listener, String... namesAndValues) {
        // With no pairs, params stays null and buildRequest receives null rather than an empty
        // list.
        List<XMLParser.NameValuePair> params = null;
        if (namesAndValues.length > 0) {
            params = new ArrayList<>();
            // Values are read two at a time, so namesAndValues must have an even length; an odd
            // length throws on the last name.
            for (int i = 0; i < namesAndValues.length; i += 2)
                params.add(new XMLParser.NameValuePair(namesAndValues[i], namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1]));
        }
        // The body and URL are built on the caller's thread because they need the context; only
        // the network round trip runs on NETWORK.
        final String body = XMLParser.buildRequest(context, request, params);
        final String url = context.getString(R.string.server_url);
        // The handler is bound to the main looper so the listener runs on the UI thread even
        // though the reply arrives on the worker.
        final Handler main = new Handler(Looper.getMainLooper());
        NETWORK.execute(() -> {
            // reply stays null if post throws, and the listener then gets success false with "".
            String reply = null;
            try {
                reply = post(url, body);
            } catch (IOException e) {
                Log.d("desire", "Exception " + e.getMessage());
            }
            final String answer = reply;
            // A reply of any content, even an empty body, counts as success; callers must still
            // check what it says.
            main.post(() -> listener.onData(answer != null, answer == null ? "" : answer));
        });
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect waits up to 15 seconds and reads up to 30; a timeout throws
            // SocketTimeoutException, an IOException, so it ends as a failed request.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The body is declared as UTF-8 XML, matching the bytes written below.
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 is turned into an IOException, so the listener cannot tell
            // it apart from a network error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; )
                    reply.write(buffer, 0, n);
            }
            // The reply is decoded as UTF-8, the same charset the request used.
            return reply.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }
}
