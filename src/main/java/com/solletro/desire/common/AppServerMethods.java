package com.solletro.desire.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solletro.desire.R;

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

    public interface OnFinishListener {
        /**
         * @param success true when the server answered; the reply may still say response="nok…"
         * @param xml     the reply, or "" when none came
         */
        void onData(boolean success, String xml);
    }

    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();

    public void doLogin(Context context, String password, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_LOGIN, listener, "psw", password);
    }

    public void register(Context context, String name, String gender, String password, String partnerName,
                         String partnerGender, String partnerEmail, OnFinishListener listener) {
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
        send(context, gifs ? XMLParser.REQUEST_GIFS : XMLParser.REQUEST_STICKERS, listener);
    }

    public void getQuestions(Context context, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_ALL_QUESTIONS, listener);
    }

    public void getChatGallery(Context context, String filter, String skip, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_CHATGALLERY, listener, XMLParser.KEY_OWN, filter, XMLParser.KEY_SKIP_ROWS, skip);
    }

    public void removeImage(Context context, String imageID, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_REMOVE_IMAGE, listener, XMLParser.KEY_ID, imageID);
    }

    public void getMessages(Context context, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_ALL_MESSAGES, listener);
    }

    public void sendMessage(Context context, String text, String messageID, OnFinishListener listener) {
        send(context, XMLParser.REQUEST_SEND_MESSAGE, listener, XMLParser.KEY_TEXT, text, XMLParser.KEY_ID, messageID);
    }

    /**
     * Sends request with the given name and value pairs as attributes of its data element (none
     * when there are no pairs).
     */
    private void send(Context context, String request, final OnFinishListener listener, String... namesAndValues) {
        List<XMLParser.NameValuePair> params = null;
        if (namesAndValues.length > 0) {
            params = new ArrayList<>();
            for (int i = 0; i < namesAndValues.length; i += 2)
                params.add(new XMLParser.NameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        final String body = XMLParser.buildRequest(context, request, params);
        final String url = context.getString(R.string.server_url);
        final Handler main = new Handler(Looper.getMainLooper());
        NETWORK.execute(() -> {
            String reply = null;
            try {
                reply = post(url, body);
            } catch (IOException e) {
                Log.d("desire", "Exception " + e.getMessage());
            }
            final String answer = reply;
            main.post(() -> listener.onData(answer != null, answer == null ? "" : answer));
        });
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    reply.write(buffer, 0, n);
            }
            return reply.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
