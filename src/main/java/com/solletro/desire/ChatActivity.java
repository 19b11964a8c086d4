/*
 * Runs a one-to-one chat screen with a single partner over XMPP using Smack, keeping message
 * history in a local DatabaseHelper and showing it through an AdapterChat grid. onCreate builds
 * the user name and partner JID and loads stored history; onResume starts the initXMPP task, which
 * connects, logs in, adds the partner to the roster and opens coupleChat; onPause logs out unless
 * keepLogin was set before opening a picker screen. Incoming stanzas go through MMessageListener
 * to dispatchMessage, which stores and shows bodies or hands body-less stanzas to processChatState
 * for typing notices. Outgoing text goes through sendChat, while images and recorded audio are
 * uploaded over HTTPS on worker threads and, on HTTP 200, a download URL is sent as an ordinary
 * chat message.
 */
package com.solletro.desire;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.solletro.desire.cards.AdapterChat;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.solletro.desire.util.DatabaseHelper;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.jitsi.meet.sdk.JitsiMeet;
import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.sm.StreamManagementException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class ChatActivity extends AppCompatActivity {
    /**
     * Domain part of every JID built here: the partner JID is the mangled partner email plus "@"
     * and this value, and it is also the service name given to the connection builder.
     */
    public static final String SERVICE = "chat.service.example";
    /**
     * Host and port for the TCP connection; 5222 is the standard XMPP client port.
     */
    public static final String HOST = "chat.host.example";
    public static final int PORT = 5222;
    /**
     * Resource part bound at login, so this device's session shows up as
     * USERNAME@SERVICE/RESOURCE.
     */
    public static final String RESOURCE = "Desire";

    public String USERNAME = "" ;
    /**
     * Copied from DesireApp.xmppPassword in onCreate and read by initXMPP when it builds the
     * configuration.
     */
    public String PASSWORD = "";
    /**
     * onCreate resets this to false before any reader runs, so the "expert" roster name and the
     * early returns in sendNewMessage and chatLogin are skipped on this screen.
     */
    public Boolean isExpert = false;
    /**
     * Bare JID of the chat partner, built in onCreate; it is the roster entry, the chat target,
     * the filter for incoming messages and the key for stored history. If it cannot be built the
     * activity finishes.
     */
    public BareJid CHAT_PARTNER_ID;

    DatabaseHelper mydb;

    /**
     * Progress dialog shown while an image or audio upload runs; both upload methods dismiss it on
     * every outcome, success or failure.
     */
    ProgressDialog dialog=null;


    /**
     * Request code for ShowQuestions; its "text" result is sent as a chat message in
     * onActivityResult.
     */
    static int REQUEST_FROM_QUESTIONS = 4;
    /**
     * Random UUID picked for each image upload; the upload names the file with it and the download
     * URL sent afterwards repeats it.
     */
    String encodedImage = "";
    /**
     * Random UUID picked for each audio upload, used the same way as encodedImage for the
     * recording and its download URL.
     */
    String encodedAudio = "";
    /**
     * Set to true just before a picker activity is launched so the onPause that follows skips
     * chatLogOut and the XMPP session survives; onResume sets it back to false.
     */
    Boolean keepLogin = false;

    /**
     * Shared between the initXMPP worker and the UI thread. Every failure path sets it to null,
     * and a null value makes sendChat, sendTyping and onResume start a new initXMPP.
     */
    XMPPTCPConnection connection=null;
    /**
     * Last initXMPP started; sendChat and sendTyping check its status so a second connect task is
     * not started while one is still running.
     */
    initXMPP init=null;

    /**
     * Chat with the partner, created only after a successful login; sendChat and sendTyping treat
     * null as "not connected".
     */
    Chat coupleChat = null;


    /**
     * One row in the chat list. isMe is true for this user's own messages, sendingLoading is true
     * while an outgoing message waits for the server's acknowledgement, and ID holds the stanza id
     * of an outgoing message or an empty string for received and stored ones.
     */
    public class ChatClass{
        public Boolean isMe;
        public String text;
        public String date;
        public Boolean sendingLoading;
        public Boolean audioRead;
        public int audioStatus;
        public String ID;

        /**
         * Audio state values are per-instance fields; the constructor starts every row at
         * AUDIO_STATUS_NOT_PREPARED with audioRead false, and nothing in this file changes them
         * later.
         */
        public int AUDIO_STATUS_NOT_PREPARED = 0;
        public int AUDIO_STATUS_PREPARING = 1;
        public int AUDIO_STATUS_PLAYING = 2;
        public int AUDIO_STATUS_STOPPED = 3;

        public ChatClass(Boolean isMe, String text, String date, Boolean sendingLoading, String id){
            this.isMe = isMe;
            this.text = text;
            this.date = date;
            this.sendingLoading = sendingLoading;
            this.audioRead = false;
            this.audioStatus = AUDIO_STATUS_NOT_PREPARED;
            this.ID = id;
        }
    }


    /**
     * Connects and logs in off the UI thread, because network work on the main thread is refused
     * on Android. Its result is always null, so onPostExecute shows the input panel whether or not
     * login worked, and a failed session only shows up later when sendChat finds no connection.
     */
    private class initXMPP extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... str) {
            XMPPTCPConnectionConfiguration.Builder configBuilder = XMPPTCPConnectionConfiguration.builder();

            // With security mode "required" the connection fails instead of falling back to an
            // unencrypted stream when TLS cannot be negotiated.
            configBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            configBuilder.setUsernameAndPassword(USERNAME, PASSWORD);


            try {
                configBuilder.setResource(RESOURCE);
                // A stringprep failure here is only printed; the build goes on without a service
                // name and the problem surfaces later as a connect or login error.
                configBuilder.setServiceName(JidCreate.domainBareFrom(SERVICE));
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }

            configBuilder.setHost(HOST);
            configBuilder.setPort(PORT);
            configBuilder.setDebuggerEnabled(false);

            connection = new XMPPTCPConnection(configBuilder.build());

            if( connection==null ){
                chatLogOut();
                return null;
            }

            try {

                // Set up before connect so receipt handling is in place for the whole session;
                // auto receipt mode "always" makes the library answer every incoming delivery
                // receipt request on its own.
                DeliveryReceiptManager dm = DeliveryReceiptManager
                        .getInstanceFor(connection);
                dm.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
                dm.addReceiptReceivedListener(new ReceiptReceivedListener() {
                    public void onReceiptReceived(final Jid fromid,
                                                  final Jid toid, final String msgid,
                                                  final Stanza packet) {
                        runOnUiThread(new Runnable() {

                            public void run() {
                            }
                        });

                    }
                });

                // Stream management is switched on after connect but before login, where it is
                // negotiated; sendChat depends on it through isSmEnabled to learn when the server
                // has taken a sent message.
                connection.connect();
                XMPPTCPConnection.setUseStreamManagementDefault(true);
                XMPPTCPConnection.setUseStreamManagementResumptiodDefault(true);
                connection.setUseStreamManagement(true);

                try {
                    if( connection==null ){
                        chatLogOut();
                        return null;
                    }

                    ChatManager chatManager = ChatManager.getInstanceFor(connection);

                    // Registered before login so chats that the partner opens by messaging first
                    // are caught from the start of the session.
                    chatManager.addChatListener(new MMessageListener());

                    // Login uses the USERNAME and PASSWORD placed in the builder, so both must be
                    // filled before execute is called.
                    connection.login();
                    Roster roster = Roster.getInstanceFor(connection);

                    // The partner is added to the roster under the name "expert" or "partner"
                    // depending on isExpert.
                    if( isExpert ) {
                        roster.createEntry(CHAT_PARTNER_ID, "expert", null);
                    }else{
                        roster.createEntry(CHAT_PARTNER_ID, "partner", null);
                    }

                    // The cast holds because CHAT_PARTNER_ID comes from a "local@domain" string;
                    // had it failed, the generic catch below would log out like any other login
                    // error.
                    coupleChat = chatManager.createChat((EntityBareJid) CHAT_PARTNER_ID);

                } catch (XMPPException ex) {
                    Log.e("XMPPClient", "XMPP Failed to log in");
                    chatLogOut();
                }catch (Exception e){
                    Log.e("XMPPClient", "XMPP Failed to log in");
                    chatLogOut();
                }
            } catch (XMPPException ex) {
                Log.e("XMPPClient", "XMPP Error connection: " + ex.toString());
                chatLogOut();
            } catch (SmackException ex) {
                Log.e("XMPPClient", "XMPP Error connection: " + ex.toString());
                chatLogOut();
            } catch (IOException ex) {
                Log.e("XMPPClient", "XMPP Error connection: " + ex.toString());
                chatLogOut();
            }catch (Exception ex) {
                Log.e("XMPPClient", "XMPP Error connection: " + ex.toString());
                chatLogOut();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            RelativeLayout loadingLayout = findViewById(R.id.loadingLayout);
            loadingLayout.setVisibility(View.GONE);
            LinearLayout panelText = findViewById(R.id.panelText);
            panelText.setVisibility(View.VISIBLE);
            FloatingActionsMenu addActions = findViewById(R.id.addActions);
            addActions.setVisibility(View.VISIBLE);
            EditText messageEdit = findViewById(R.id.messageEdit);
            messageEdit.requestFocus();
        }
    }



    /**
     * One object serves as chat manager listener and as message listener; every route for an
     * incoming message ends in dispatchMessage, and chatCreated attaches a new listener to each
     * chat, whether this side or the partner opened it.
     */
    private class MMessageListener implements
            ChatMessageListener, MessageListener, ChatStateListener, ChatManagerListener {

        public MMessageListener(){

        }

        @Override
        public void processMessage(Chat chat, Message message)
        {
            dispatchMessage(message);
        }

        @Override
        public void processMessage(Message message) {
            dispatchMessage(message);
        }

        @Override
        public void stateChanged(Chat chat, ChatState chatState, Message message){
        }

        @Override
        public void chatCreated(Chat chat, boolean b) {

            chat.addMessageListener(new ChatMessageListener(){
                @Override
                public void processMessage(Chat chat, Message message)
                {
                    dispatchMessage(message);
                }});
        }
    }

    /**
     * Ignores stanzas from anyone but the partner, maps the chat state element name to a number
     * and acts only on 0 (composing). For example a "composing" element gives 0 and shows the
     * typing hint, while "paused" gives 1 and does nothing.
     */
    private void processChatState(Message message) {
        String partnerBare = message.getFrom().asBareJid().toString();
        if( !partnerBare.equals(CHAT_PARTNER_ID.toString()) )
            return;

        // The namespace is the XEP-0085 chat states namespace that ChatStateExtension uses when
        // sendTyping builds its notice.
        ExtensionElement chatStateExt = message.getExtension("http://jabber.org/protocol/chatstates");
        if (chatStateExt != null) {

            int type = -1;

            switch ( chatStateExt.getElementName() ) {
                case "active":
                    type = 2;
                    break;
                case "composing":
                    type = 0;
                    break;
                case "paused":
                    type = 1;
                    break;
                case "inactive":
                    type = 3;
                    break;
                case "gone":
                    type = 4;
                    break;
            }

            switch(type){
                case 0:   //COMPOSING
                    displayTyping();
                    return;
            }

        }
    }

    /**
     * Shows the typing hint for 3000 ms. While it is visible, further composing notices are
     * ignored, so rapid notices never stack timers and the hint disappears 3 seconds after the
     * first notice even if the partner keeps typing.
     */
    private void displayTyping(){
        runOnUiThread(new Runnable() {

            public void run() {

                final TextView txtTyping = findViewById(R.id.txtTyping);
                if( txtTyping.getVisibility() == View.INVISIBLE ){
                    txtTyping.setVisibility(View.VISIBLE);

                    txtTyping.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            txtTyping.setVisibility(View.INVISIBLE);
                        }
                    }, 3000);
                }
            }
        });
    }

    /**
     * A stanza with a body is a chat message; one without a body is treated as a chat state
     * notice. The shown date comes from a delay "stamp" attribute when the stanza carries one,
     * otherwise from the current time.
     */
    private void dispatchMessage(final Message message) {
        String msgBody = message.getBody();
        if (msgBody != null ) {

            final String partnerBare = message.getFrom().asBareJid().toString();

            String xml = message.toXML().toString();
            // Searches the serialized stanza for the delay stamp; an index of 0 cannot happen
            // because the XML starts with a tag, so begin > 0 means the attribute is present.
            int begin = xml.indexOf("stamp='");

            String date;

            if( begin>0 ) {
                    try{
                    // Skipping 7 characters moves past the text "stamp='" itself; the value then
                    // runs up to the next single quote.
                    xml = xml.substring( begin+7 );
                    int end = xml.indexOf("'");
                    xml = xml.substring(0,end);

                    // The pattern needs milliseconds and a zone offset; a stamp without the ".SSS"
                    // part fails to parse and the catch falls back to the current time.
                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                    Date d =  s.parse(xml);
                    date = d.toLocaleString();
                    }catch(Exception e){
                        date = new Date(System.currentTimeMillis()).toLocaleString();
                      }
            }else
                date = new Date(System.currentTimeMillis()).toLocaleString();

            final String dateChat = date;

            // Every message with a body is stored as type 1 (received) under the sender's bare
            // JID, including messages from senders other than the partner; only the partner's are
            // added to the list on screen.
            mydb.addChatDetail( msgBody, 1, partnerBare, dateChat );

            if( partnerBare.equals(CHAT_PARTNER_ID.toString()) ) {
                // Listener callbacks arrive on a Smack thread, so the adapter is only changed on
                // the UI thread.
                runOnUiThread(new Runnable() {

                    public void run() {
                        mAdapter.add(new ChatClass(false, msgBody, dateChat, false, ""));
                    }
                });
            }
        }else{
            processChatState(message);
        }
    }

    /**
     * Backs the chat grid; created in onCreate, filled from history there, and added to by
     * dispatchMessage and sendChat.
     */
    private AdapterChat mAdapter;

    /**
     * Switches the presence LED image; called from the app server callbacks in sendNewMessage and
     * chatLogin when the reply says whether the partner is online.
     */
    void setPresenceAvailable(Boolean isAvailable){
        ImageView presenceLed = findViewById(R.id.presenceLed);
        if( isAvailable )
            presenceLed.setImageDrawable(getResources().getDrawable(R.drawable.led_on));
        else
            presenceLed.setImageDrawable(getResources().getDrawable(R.drawable.led_off));
    }


    /**
     * Releases the adapter's player and logs out; any exception from chatLogOut is swallowed so
     * teardown always completes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null)
            mAdapter.releasePlayer();
        try {
            chatLogOut();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the adapter on first use, empties it and attaches it to the grid, the same setup
     * onCreate performs inline.
     */
    private void drawListData(){
        GridView gridView = findViewById(R.id.grid_view);

        if (mAdapter == null) {
            mAdapter = new AdapterChat(this, R.id.txt_text);
        }

        mAdapter.clear();
        gridView.setAdapter(mAdapter);
    }


    /**
     * Hides the soft keyboard using the window token of the focused view, or of a throwaway view
     * when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Order matters here: the theme is applied before setContentView, USERNAME and PASSWORD are
     * set before any initXMPP can run, and CHAT_PARTNER_ID must exist before history is loaded
     * because the database lookup is keyed on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        XMLParser.setUserTheme(ChatActivity.this);

        setContentView(R.layout.activity_chat);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));

        // chatID only decides whether the chat info dialog is shown further down.
        String chatID = getIntent().getStringExtra("expertChatID");
        String chatName = getIntent().getStringExtra("expertChatName");

        PASSWORD = DesireApp.getInstance().xmppPassword;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String login = prefs.getString("deviceid", "");
        // The same mangling is applied to the partner email below, so both sides map an address to
        // the same XMPP local part.
        String chatLogin = login.replace("@" , "_at_" );
        chatLogin  = chatLogin.replace("." , "_dot_" ).toLowerCase();
        USERNAME = chatLogin;

        EditText messageEdit = findViewById(R.id.messageEdit);

        RelativeLayout moreOptionButton = findViewById(R.id.moreOptionButton);

        isExpert = false;
        // With isExpert just set to false this block always runs; on a stringprep failure the
        // activity finishes and returns before any view listener or history load is set up.
        if( !isExpert ){
            try {
                CHAT_PARTNER_ID = (BareJid)JidCreate.from(  DesireApp.getInstance().partnerEmail.replace("@" , "_at_" ).replace("." , "_dot_" ).toLowerCase() + "@"+SERVICE);
            } catch (XmppStringprepException e) {
                finish();
                return;
            }
            moreOptionButton.setVisibility(View.VISIBLE);
        }


        FloatingActionButton sendAudio = findViewById(R.id.sendAudio);

        // The audio button is shown only when DesireApp.showAudioChat is true.
        if( DesireApp.getInstance().showAudioChat==false ){
            sendAudio.setVisibility(View.GONE);
        }else{
            sendAudio.setVisibility(View.VISIBLE);
        }

        GridView gridView = findViewById(R.id.grid_view);

        if (mAdapter == null) {
            mAdapter = new AdapterChat(this, R.id.txt_text);
        }

        mAdapter.clear();
        gridView.setAdapter(mAdapter);

        // Input stays hidden while the connection is made; initXMPP.onPostExecute shows it again.
        RelativeLayout loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.VISIBLE);
        LinearLayout panelText = findViewById(R.id.panelText);
        panelText.setVisibility(View.INVISIBLE);
        FloatingActionsMenu addActions = findViewById(R.id.addActions);
        addActions.setVisibility(View.GONE);


        messageEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter sends only on key-down and the event is consumed; key-up and every other
                // key pass through to the edit box.
                if ( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ){
                    sendChat( view );
                    return true;
                }
                return false;
            }
        });

        // Each text change calls sendTyping, which sends a composing notice on every keystroke
        // when the partner's protocol allows it.
        messageEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count){
                sendTyping();
            }
        });

        mydb = new DatabaseHelper(this);
        // Stored rows of type 0 are this user's own messages and everything else is the partner's;
        // history rows get no spinner and an empty ID.
        ArrayList<DatabaseHelper.chatMsg> list = mydb.getAllChatList(CHAT_PARTNER_ID.toString());

        for(int i=0; i<list.size(); i++){
            DatabaseHelper.chatMsg m = list.get(i);
            if( m.type==0 ){
                mAdapter.add(new ChatClass(true, m.msg , m.date, false, ""));
            }else{
                mAdapter.add(new ChatClass(false, m.msg , m.date, false, ""));
            }
        }

        // The info dialog appears only when no "expertChatID" extra came with the intent, or when
        // it was empty.
        if( chatID==null || chatID.equals("") )
            showInfo();

        {
            ImageButton moreButton = findViewById(R.id.more_button);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // The popup menu offers the chat gallery and clearing the chat; other item ids
                    // are not handled.
                    PopupMenu popupMenu = new PopupMenu(getApplicationContext(), v);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_gallery:
                                    goGallery(v);
                                    return true;
                                case R.id.action_clearMsg:
                                    deleteChat(v);
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    popupMenu.inflate(R.menu.chat_more_menu);
                    popupMenu.show();
                }
            });
        }

  }


    /**
     * Shows the chat info dialog unless the user ticked "don't show" earlier. The dialog cannot be
     * cancelled, so only the OK button closes it, and ticking the box then stores the preference
     * so later calls return at once.
     */
    public void showInfo(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean dontShow = prefs.getBoolean("key_dontshowchatinfo", false );
        if( dontShow )
            return;

        final Dialog infoDialog = new Dialog(this, R.style.FullHeightDialog);
        infoDialog.setContentView(R.layout.show_chat_dialog);
        infoDialog.setCancelable(false);
        final Button okButton = infoDialog.findViewById(R.id.ok_dialog_button);
        okButton.setEnabled(true);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CheckBox dontShowMore= infoDialog.findViewById(R.id.dontshowmore);
                if (dontShowMore.isChecked()) {
                    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(view.getContext()).edit();
                    e.putBoolean("key_dontshowchatinfo", true);
                    e.commit();
                }

                infoDialog.dismiss();
            }
        });
        infoDialog.show();

    }


    /**
     * Ignores null or empty text. Without a live session it shows an error, starts initXMPP unless
     * one is already running and drops the text; sendChat(View) then keeps the text in the edit
     * box because no row was added.
     */
    public void sendChat(String text){
        if( text==null )
            return;
        if( text.equals("") )
            return;

        if( connection==null || coupleChat==null || !connection.isConnected()  ){
            Toast.makeText(getApplicationContext(), getString(R.string.error_chat), Toast.LENGTH_SHORT).show();
            // A still-running connect task means a reconnect is already under way, so no second
            // task is started.
            if( init!=null && init.getStatus()!=AsyncTask.Status.FINISHED )
                return;
            init = new initXMPP();
            init.execute();
            return;
        }

        // Notifies the app server of a new message with an empty text; its reply updates the
        // presence LED.
        sendNewMessage("");

        try{
            Message msgToSend = new Message(CHAT_PARTNER_ID);
            msgToSend.setBody(text);

            // Asks the partner's client for a delivery receipt; receipts coming back reach the
            // listener registered in initXMPP.
            DeliveryReceiptRequest.addTo(msgToSend);

            // The acknowledgement listener is only registered when stream management is active;
            // without it the row added below keeps its loading spinner, and the message is not
            // written to history.
            if( connection.isSmEnabled() ) {

                try {
                    connection.addStanzaIdAcknowledgedListener(msgToSend.getStanzaId(), new StanzaListener() {

                        @Override
                        public void processStanza(final Stanza packet) throws SmackException.NotConnectedException {

                            // The sent message goes into local history as type 0 only once the
                            // server has acknowledged it, using the time of acknowledgement rather
                            // than the time of sending.
                            final String content = ((Message) packet).getBody();
                            final String dateChat = new Date(System.currentTimeMillis()).toLocaleString();
                            mydb.addChatDetail( content, 0, CHAT_PARTNER_ID.toString(), dateChat );

                            runOnUiThread(new Runnable() {

                                public void run() {
                                    String messageID = packet.getStanzaId();
                                    if( !messageID.equals("") ) {
                                        // Walks the list from the newest row backwards; setting i
                                        // to -1 ends the loop after the first row whose ID
                                        // matches.
                                        for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
                                            if (mAdapter.getItem(i).ID == messageID) {
                                                mAdapter.getItem(i).sendingLoading = false;
                                                mAdapter.notifyDataSetChanged();
                                                i = -1;
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    } );

                } catch (StreamManagementException.StreamManagementNotEnabledException sme) {
                    Log.e("XMPPClient", "Send Chat Error connection: " + sme.toString());
                    Toast.makeText(getApplicationContext(), getString(R.string.error_chat), Toast.LENGTH_SHORT).show();
                    init = new initXMPP();
                    init.execute();
                    connection = null;
                }

            }

            // The row is added only after sendStanza returns; if sending throws, no row is added
            // and sendChat(View) leaves the text in the edit box.
            connection.sendStanza(msgToSend);
            final String dateChat = new Date(System.currentTimeMillis()).toLocaleString();
            mAdapter.add(new ChatClass(true, text, dateChat, true, msgToSend.getStanzaId()));
        } catch (SmackException.NotConnectedException ex) {
            Log.e("XMPPClient", "Send Chat Error connection: " + ex.toString());
            Toast.makeText(getApplicationContext(), getString(R.string.error_chat), Toast.LENGTH_SHORT).show();
            init = new initXMPP();
            init.execute();
            connection = null;
        } catch (InterruptedException ex) {
            Log.e("XMPPClient", "Send Chat Error connection: " + ex.toString());
            Toast.makeText(getApplicationContext(), getString(R.string.error_chat), Toast.LENGTH_SHORT).show();
            init = new initXMPP();
            init.execute();
            connection = null;
        }
    }

    /**
     * Sends a composing notice to the partner. Partners whose partnerProtocol is below 20 get
     * nothing: "19" returns here, "20" goes on, and a missing or non-numeric value returns through
     * the catch.
     */
    public void sendTyping(){


        try{
            if( Integer.parseInt(DesireApp.getInstance().partnerProtocol)<20  )
                return;
        }catch (Exception e){
            return;
        }

        if( connection==null || coupleChat==null  ){
            // While a connect task is running this returns silently, so typing during a reconnect
            // does not show the error on every keystroke.
            if( init!=null && init.getStatus()!=AsyncTask.Status.FINISHED )
                return;
            Toast.makeText(getApplicationContext(), getString(R.string.error_chat), Toast.LENGTH_SHORT).show();
            init = new initXMPP();
            init.execute();
            return;
        }

        try{
            // A message with no body and a composing extension is exactly what the receiving
            // side's dispatchMessage routes to processChatState.
            Message msgTyping = new Message();
            msgTyping.setBody(null);
            msgTyping.addExtension(new ChatStateExtension(ChatState.composing));
            coupleChat.sendMessage(msgTyping);
        } catch (Exception ex) {
            Log.e("XMPPClient", "Send Chat Error connection: " + ex.toString());
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Tells the app server about a new message; a successful reply containing "online" turns the
     * presence LED on, any other successful reply turns it off, and a failure leaves it unchanged.
     */
    private void sendNewMessage( String message ){
        if( isExpert )
            return;

        AppServerMethods.OnFinishListener l = new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String data) {
                if (success) {
                    if( data.contains("online"))
                        setPresenceAvailable(true);
                    else
                        setPresenceAvailable(false);
                }
            }};


        new AppServerMethods().chatNewMessage(getApplicationContext(), message, l);

    }

    /**
     * Tells the app server the chat session ended, then closes the chat and disconnects. It is
     * called both from the initXMPP worker and from the UI thread, and if anything throws,
     * connection and coupleChat are both set to null so the next attempt starts fresh.
     */
    private void chatLogOut(){
        try {
            AppServerMethods.OnFinishListener l = new AppServerMethods.OnFinishListener() {
                @Override
                public void onData(boolean success, String data) {
                }
            };
            new AppServerMethods().chatLogOut(getApplicationContext(), l);

            if (coupleChat != null)
                coupleChat.close();
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }catch(Exception e){
            connection = null;
            coupleChat = null;
        }
    }

    /**
     * Tells the app server the user entered the chat, called on every onResume; the reply updates
     * the presence LED the same way as sendNewMessage.
     */
    private void chatLogin(){
        if( isExpert )
            return;

        AppServerMethods.OnFinishListener l = new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String data) {
                if (success) {
                    if( data.contains("online"))
                        setPresenceAvailable(true);
                    else
                        setPresenceAvailable(false);
                }
            }};

        new AppServerMethods().chatLogIn(getApplicationContext(), l);

    }


    /**
     * Reads the stream in 1024-byte pieces until read returns -1 and returns the whole content as
     * one array, so the full input is held in memory.
     */
    public byte[] toByteArray(InputStream in) throws IOException {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len=0;
        while (len != -1) {
            len = in.read(buffer);

            if (len != -1) {
                os.write(buffer, 0, len);
            }
        }
        os.close();
        return os.toByteArray();
    }


    /**
     * Full path of the current recording, set by initializeMediaRecord and deleted by
     * finishAudioRecording after a successful upload.
     */
    String voiceStoragePath;

    /**
     * Largest piece written to the upload stream in one step: 1 * 1024 * 1024 = 1,048,576 bytes.
     */
    static final int maxChunkSize = 1*1024*1024;
    /**
     * Every recording uses this one file name, so a new recording overwrites the previous one.
     */
    static final String fileAudioName = "audiod42";


    /**
     * Uploads the recording as a hand-built multipart POST with HTTP Basic auth from the device id
     * and DesireApp.token. It does network I/O, so it is only called from worker threads, and it
     * returns the HTTP status or 0 when an exception was caught.
     */
    public int uploadAudioFile(String id) {

        int serverResponseCode = 0;

        // path to voice on the phone
        String sourceFileUri = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "voices/" + fileAudioName +  ".m4a" ;

        // The uploaded file name is the UUID passed in plus ".m4a"; the recording on disk keeps
        // its fixed name.
        String audioName = id + ".m4a";

        File sourceFile = new File(sourceFileUri);

        try {
            URL url = new URL("https://img.host.example/audioUpload.aspx");
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");

            String boundary = "*****";

            connection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
            connection.setRequestProperty("uploaded_file", audioName);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String login = prefs.getString("deviceid", "");
            String pass  = DesireApp.getInstance().token ;
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString( (login+":"+pass).getBytes(), Base64.NO_WRAP));

            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            dos.writeBytes("--" + boundary + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=uploaded_file;filename="
                    + audioName + "\r\n");
            dos.writeBytes("\r\n");

            InputStream inputStream = getContentResolver().openInputStream(Uri.fromFile(sourceFile));

            // The whole recording is read into memory before the request body is written.
            byte[] allAudioBytes = toByteArray(inputStream);
            inputStream.close();

            ByteArrayInputStream bytein = new ByteArrayInputStream( allAudioBytes );

            // A 2.5 MiB recording goes out as 1 MiB, 1 MiB and 0.5 MiB. Once nothing remains,
            // bufferSize becomes 0, read returns 0 and the loop ends; bytesRead always equals
            // bufferSize because a ByteArrayInputStream fills each request in full.
            int bufferSize = Math.min(bytein.available(), maxChunkSize);

            byte[] buffer = new byte[bufferSize];

            int bytesRead = bytein.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                dos.write(buffer, 0, bufferSize);
                bufferSize = Math.min(bytein.available(), maxChunkSize);
                bytesRead = bytein.read(buffer, 0, bufferSize);
            }

            // The closing boundary adds "--" after the boundary string, which ends the multipart
            // body.
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + boundary + "--" + "\r\n");

            // Asking for the response code completes the request and blocks until the server
            // answers.
            serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();

            //response code of 200 is good

            if( serverResponseCode==HttpsURLConnection.HTTP_OK ){
                // sendChat touches views, so the URL is sent on the UI thread; the partner
                // receives it as plain chat text, and the local recording is deleted only after
                // this success.
                runOnUiThread(new Runnable() {
                    public void run() {
                        sendChat("https://img.host.example/getAudioChat.ashx?usr="+login+"&token="+pass+"&id="+encodedAudio+".m4a" );
                        dialog.dismiss();
                        finishAudioRecording();
                    }
                });
            } else {
                dialog.dismiss();
            }

            bytein.close();

            dos.flush();
            dos.close();

        } catch (MalformedURLException ex) {
            dialog.dismiss();
            ex.printStackTrace();

            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText( ChatActivity.this, "Audio upload failed",Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            dialog.dismiss();
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(ChatActivity.this, "Audio upload failed",Toast.LENGTH_SHORT).show();
                }
            });
        }
        return serverResponseCode;
    }

    /**
     * Same request shape as uploadAudioFile, but the content is DesireApp.headerBitmap compressed
     * to JPEG at quality 90 in memory, so nothing is read from disk.
     */
    public int uploadImgFile(String id) {

        int serverResponseCode = 0;
        String imageName = id+".jpg";

        try {
            URL url = new URL("https://img.host.example/chatUpload.aspx");
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");

            String boundary = "*****";

            connection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
            connection.setRequestProperty("uploaded_file", imageName);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String login = prefs.getString("deviceid", "");
            String pass  = DesireApp.getInstance().token ;
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((login+":"+pass).getBytes(), Base64.NO_WRAP));

            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            dos.writeBytes("--" + boundary + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=uploaded_file;filename="
                    + imageName + "\r\n");
            dos.writeBytes("\r\n");

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DesireApp.getInstance().headerBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            byte[] imageBytes = stream.toByteArray();
            ByteArrayInputStream bytein = new ByteArrayInputStream( imageBytes );

            int bufferSize = Math.min(bytein.available(), maxChunkSize);

            byte[] buffer = new byte[bufferSize];

            int bytesRead = bytein.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                dos.write(buffer, 0, bufferSize);
                bufferSize = Math.min(bytein.available(), maxChunkSize);
                bytesRead = bytein.read(buffer, 0, bufferSize);
            }

            dos.writeBytes("\r\n");
            dos.writeBytes("--" + boundary + "--" + "\r\n");

            serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();

            //response code of 200 is good

            if( serverResponseCode==HttpsURLConnection.HTTP_OK ){
                // On HTTP 200 a download URL naming encodedImage is sent as chat text on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        sendChat("https://img.host.example/getImageChat.ashx?usr="+login+"&token="+pass+"&id="+encodedImage+".jpg");
                        dialog.dismiss();
                    }
                });
            } else {
                dialog.dismiss();
            }

            bytein.close();

            dos.flush();
            dos.close();

        } catch (MalformedURLException ex) {
            dialog.dismiss();
            ex.printStackTrace();

            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText( ChatActivity.this, "Upload image failed",Toast.LENGTH_SHORT).show();
                }
            });

            Log.e("Upload file to server", "error: " + ex.getMessage(), ex);
        } catch (Exception e) {
            dialog.dismiss();
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(ChatActivity.this, "Upload image failed",Toast.LENGTH_SHORT).show();
                }
            });
        }
        return serverResponseCode;
    }


    /**
     * Deletes the recording file if a path was set and the file exists.
     */
    private void finishAudioRecording(){
        if(voiceStoragePath!=null ){
            File f = new File(voiceStoragePath);
            if(f.exists())
                f.delete();
        }
    }


    /**
     * Request codes 2, 3 and 4 plus 0 for the image picker; onActivityResult tells the picker
     * results apart by these values.
     */
    static int REQUEST_FROM_STICKER = 2;
    static int REQUEST_FROM_AUDIO = 3;
    /**
     * Non-null only between initializeMediaRecord and stopAudioRecording or a failed start.
     */
    private MediaRecorder mediaRecorder = null;

    /**
     * Runs before onResume when a picker screen returns. Each request code is checked on its own,
     * and nothing is sent unless the result is RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if( requestCode == 0 ){
            keepLogin = false;

            if (resultCode == RESULT_OK) {

                // A new UUID per image names the upload; the worker thread receives it as
                // finalEncoded.
                encodedImage = UUID.randomUUID().toString();

                final String finalEncoded = encodedImage;

                dialog = ProgressDialog.show(this, "", "Sending image...", true);
                // The upload runs on a new thread because network calls on the main thread are
                // refused; the progress dialog stays up until the upload method dismisses it.
                new Thread(new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                            }
                        });

                        uploadImgFile( finalEncoded );
                    }
                }).start();

            }
        }


        if( requestCode == REQUEST_FROM_STICKER) {

            if (resultCode == RESULT_OK) {
                // The picked sticker or GIF comes back in the "image" extra and is sent as
                // ordinary chat text.
                sendChat( data.getStringExtra("image") );
            }
        }
        if( requestCode == REQUEST_FROM_QUESTIONS) {

            if (resultCode == RESULT_OK) {
                sendChat(data.getStringExtra("text"));
            }
        }

        if( requestCode == REQUEST_FROM_AUDIO){
            if (resultCode == RESULT_OK){

                // Same flow as the send button in doShowRecordingDialog: new UUID, progress
                // dialog, and upload of the fixed recording file on a worker thread.
                encodedAudio = UUID.randomUUID().toString();

                final String finalEncoded = encodedAudio;

                dialog = ProgressDialog.show(this, "", "Sending audio...", true);
                new Thread(new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                            }
                        });

                        uploadAudioFile( finalEncoded );
                    }
                }).start();
            }

        }

    }

    /**
     * Collapses the action menu, sends a composing notice and sets keepLogin so the session
     * survives while ShowStickers is open; "isGIF" false asks for stickers.
     */
    public void sendSticker(View view){

        FloatingActionsMenu addActions = findViewById(R.id.addActions);
        addActions.collapse();

        sendTyping();

        keepLogin = true;
        Intent intent = new Intent(getApplicationContext(), ShowStickers.class);
        Bundle b = new Bundle();
        b.putBoolean("isGIF", false);
        intent.putExtras(b);

        startActivityForResult( intent, REQUEST_FROM_STICKER );
    }

    /**
     * Opens the chat gallery with startActivity and no request code, so keepLogin is not set and
     * onPause logs out.
     */
    public void goGallery(View view){

        Intent intent = new Intent(getApplicationContext(), ShowChatGallery.class);
        startActivity(intent);
    }


    /**
     * After confirmation, calls mydb.delete() and empties the list; the connection is not touched.
     */
    public void deleteChat(View view){

        new AlertDialog.Builder( ChatActivity.this )
                    .setMessage( getString(R.string.reallyDeleteChat) )
                    .setCancelable(false)
                    .setPositiveButton(  getString(R.string.YES), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mydb.delete();
                            mAdapter.clear();
                        }
                    })
                    .setNegativeButton(  getString(R.string.NO), null)
                    .show();

    }

    /**
     * Same pattern as sendSticker, with ShowQuestions returning the chosen text under
     * REQUEST_FROM_QUESTIONS.
     */
    public void sendQuestions(View view){

        FloatingActionsMenu addActions = findViewById(R.id.addActions);
        addActions.collapse();

        sendTyping();

        keepLogin = true;
        Intent intent = new Intent(getApplicationContext(), ShowQuestions.class);

        startActivityForResult( intent, REQUEST_FROM_QUESTIONS );
    }


    /**
     * Like the chat info dialog but for video calls: with the "don't show" preference set the
     * conference opens at once, otherwise it opens when OK is pressed.
     */
    public void showInfo( final String videoService, final String videoRoom ){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean dontShow = prefs.getBoolean("key_dontshowvideocallinfo", false );
        if( dontShow ){
            openJITVideoConference( videoService, videoRoom );
            return;
        }


        final Dialog infoDialog = new Dialog(this, R.style.FullHeightDialog);
        infoDialog.setContentView(R.layout.show_videocall_dialog);
        infoDialog.setCancelable(false);
        final Button okButton = infoDialog.findViewById(R.id.ok_dialog_button);
        okButton.setEnabled(true);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CheckBox dontShowMore= infoDialog.findViewById(R.id.dontshowmore);
                if (dontShowMore.isChecked()) {
                    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(view.getContext()).edit();
                    e.putBoolean("key_dontshowvideocallinfo", true);
                    e.commit();
                }

                openJITVideoConference( videoService, videoRoom );

                infoDialog.dismiss();
            }
        });
        infoDialog.show();

    }


    /**
     * Opens a Jitsi conference. A service string that is not a valid URL returns silently. The
     * server URL and feature flags are set as global defaults, then the room and the user's
     * display name from DesireApp.myName go into the options for this launch.
     */
    private void openJITVideoConference ( String service, String room){

        URL serverURL;
        try {
            serverURL = new URL( service );
        } catch (MalformedURLException e) {
            return;
        }

        JitsiMeetConferenceOptions defaultOptions
                = new JitsiMeetConferenceOptions.Builder()
                .setServerURL(serverURL)
                .setFeatureFlag("toolbox.enabled", true)
                .setFeatureFlag("filmstrip.enabled", true)
                .setFeatureFlag("welcomepage.enabled", false)
                .setFeatureFlag("add-people.enabled", false)
                .setFeatureFlag("conference-timer.enabled", false)
                .setFeatureFlag("kick-out.enabled", false)
                .setFeatureFlag("meeting-name.enabled", false)
                .setFeatureFlag("meeting-password.enabled", false)
                .setFeatureFlag("raise-hand.enabled", false)
                .setFeatureFlag("tile-view.enabled", false)
                .setFeatureFlag("invite.enabled", false)
                .setFeatureFlag("notifications.enabled", false)
                .setFeatureFlag("close-captions.enabled", false)
                .setFeatureFlag("pip.enabled", false)
                .setFeatureFlag("chat.enabled", false)
                .setFeatureFlag("live-streaming.enabled", false)
                .setFeatureFlag("recording.enabled", false)
                .setFeatureFlag("server-url-change.enabled", false)
                .setFeatureFlag("video-share.enabled", false)
                .setFeatureFlag("security-options.enabled", false)

                .setFeatureFlag("toolbox.alwaysVisible", true)
                .setFeatureFlag("android.screensharing.enabled", false)
                .build();


        // Conference options built after this start from these defaults, so every later launch in
        // the app gets this server and these flags.
        JitsiMeet.setDefaultConferenceOptions(defaultOptions);

        JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();
        userInfo.setDisplayName( DesireApp.getInstance().myName );

        JitsiMeetConferenceOptions options
                = new JitsiMeetConferenceOptions.Builder()
                .setRoom( room )
                .setUserInfo(userInfo)
                .build();

        // Launch the new activity with the given options. The launch() method takes care
        // of creating the required Intent and passing the options.
        JitsiMeetActivity.launch(this, options);

    }


    /**
     * Same as sendSticker but with "isGIF" true, sharing the REQUEST_FROM_STICKER result path.
     */
    public void sendGIF(View view){

        FloatingActionsMenu addActions = findViewById(R.id.addActions);
        addActions.collapse();

        sendTyping();

        keepLogin = true;

        Intent intent = new Intent(getApplicationContext(), ShowStickers.class);
        Bundle b = new Bundle();
        b.putBoolean("isGIF", true);
        intent.putExtras(b);

        startActivityForResult( intent, REQUEST_FROM_STICKER);

    }

    /**
     * Does nothing unless video calls are allowed and both server and room are non-empty. The app
     * server is told of the call without waiting for its reply, and the info dialog or the
     * conference follows at once.
     */
    public void goVideoCall(View view){


        if( DesireApp.getInstance().canMakeVideoConference == false )
            return;

        String videoService = DesireApp.getInstance().videoConferenceServer;
        String videoRoom = DesireApp.getInstance().videoConferenceRoom;

        if( videoService.equals("") )
            return;
        if( videoRoom.equals("") )
            return;

        AppServerMethods.OnFinishListener l = new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String data) {

            }};

        new AppServerMethods().logInVideoConference(getApplicationContext(), l);


        showInfo( videoService,videoRoom);
    }


    /**
     * Collapses the menu, sends a composing notice and opens the recording dialog, which starts
     * recording immediately.
     */
    public void sendAudio(View view){

        FloatingActionsMenu addActions = findViewById(R.id.addActions);
        addActions.collapse();

        sendTyping();

        doShowRecordingDialog(view.getContext());

    }

    /**
     * Opens PickUpHeader with request code 0 and videos hidden; keepLogin keeps the session alive
     * until the result returns.
     */
    public void sendImage(View view){

        FloatingActionsMenu addActions = findViewById(R.id.addActions);
        addActions.collapse();

        sendTyping();

        keepLogin = true;
        Intent intent = new Intent(getApplicationContext(), PickUpHeader.class);
        Bundle b = new Bundle();
        b.putBoolean("showVideos", false);
        intent.putExtras(b);

        startActivityForResult(intent, 0);
    }

    /**
     * Compares the row count before and after sending to see whether a row was added, and only
     * then clears the edit box, so unsent text stays for another try.
     */
    public void sendChat(View view){
        EditText messageBody = findViewById(R.id.messageEdit);
        int sent = mAdapter.getCount();
        sendChat(messageBody.getText().toString());

        if( mAdapter.getCount()>sent )
            messageBody.setText("");
    }


    /**
     * Leaving the screen ends the XMPP session unless a picker screen was launched with keepLogin
     * set.
     */
    @Override
    public void onPause(){
        super.onPause();


        if( keepLogin==true )
            return;

        chatLogOut();

    }

    /**
     * Runs after onCreate and after every return. It resets keepLogin, tells the app server the
     * user is in the chat and records the screen view with the analytics tracker.
     */
    @Override
    protected void onResume() {
        super.onResume();
        keepLogin = false;

        chatLogin();


        Tracker mTracker = ((DesireApp) getApplication()).getTracker( DesireApp.TrackerName.APP_TRACKER );
        mTracker.setScreenName("ChatScreen");
        mTracker.send(new HitBuilders.AppViewBuilder().build());


        // After onPause has logged out, connection is null, so each return to the screen
        // reconnects; when keepLogin skipped the logout the existing session is reused.
        if( connection == null ) {
            init = new initXMPP();
            init.execute();
        }

        // When DesireApp.redrawChat is set, the flag is cleared, a fresh "key_glide_timestamp" is
        // stored and the activity is recreated, which reruns onCreate and reloads history.
        if( DesireApp.getInstance().redrawChat ){

            DesireApp.getInstance().redrawChat = false;
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ChatActivity.this).edit();
            e.putString("key_glide_timestamp", String.valueOf(System.currentTimeMillis()));
            e.commit();

            recreate();
        }

    }


    /**
     * The null guard makes a second call harmless, for example when the ten-minute limit already
     * stopped the recorder before send or cancel is pressed.
     */
    private void stopAudioRecording(){
        if(mediaRecorder != null){
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }


    /**
     * Returns false without recording when a permission is missing; it only asks for it, so the
     * user has to try again after granting, and with both permissions missing two tries pass
     * before recording can start. Any exception releases the recorder and shows its message.
     */
    private Boolean startAudioRecording(){
        try {

            Boolean result = true;

            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                String[] array = {android.Manifest.permission.RECORD_AUDIO};
                ActivityCompat.requestPermissions(this, array, 10);
                return false;
            }

            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] array = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, array, 10);
                return false;
            }

            // After stopAudioRecording the recorder is null, so each recording gets a fresh,
            // freshly configured recorder.
            if( mediaRecorder == null )
                result = initializeMediaRecord();

            // When initialization fails (no mounted external storage) the recorder is neither
            // prepared nor started and false comes back.
            if( result==true ){
                mediaRecorder.prepare();
                mediaRecorder.start();
            }

            return result;

       }catch(Exception ex) {
           if( mediaRecorder != null ){
               mediaRecorder.release();
               mediaRecorder = null;
           }
           Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
           return false;
       }
    }


    /**
     * Points the recorder at the fixed file under the "voices" directory on external storage,
     * creating the directory if needed, and configures AAC in an ADTS stream, 44100 Hz stereo, bit
     * rate 44100. Returns false without creating a recorder when storage is not mounted.
     */
    private Boolean initializeMediaRecord(){
        if(hasSDCard()){
            voiceStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File dirtoSave = new File(voiceStoragePath + File.separator + "voices");
            if(!dirtoSave.exists())
                dirtoSave.mkdirs();

            voiceStoragePath = voiceStoragePath + File.separator + "voices/"+ fileAudioName +  ".m4a";
        }else{
            return false;
        }
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioEncodingBitRate(44100);
        mediaRecorder.setAudioSamplingRate(44100);
        mediaRecorder.setAudioChannels(2);

        mediaRecorder.setOutputFile(voiceStoragePath);
        // 600000 ms is 10 minutes; on reaching it the info listener stops and releases the
        // recorder, and the dialog stays open until the user presses send or cancel.
        mediaRecorder.setMaxDuration(600000); // 10 minutes
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
                    stopAudioRecording();
                }
            }
        });
        return true;
    }


    /**
     * External storage counts as usable only in the MEDIA_MOUNTED state; otherwise a toast
     * explains the failure.
     */
    private Boolean hasSDCard(){
        Boolean hasSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if(!hasSDCard)
            Toast.makeText(this, "Error: No SDCard", Toast.LENGTH_LONG).show();

        return hasSDCard;
    }



    /**
     * Recording starts before the dialog is shown; if it could not start, the method returns and
     * no dialog appears. Send stops recording and uploads the file under a new UUID on a worker
     * thread; cancel stops recording and keeps the file, which the next recording overwrites.
     */
    public void doShowRecordingDialog(Context context)
    {
        final Dialog recordingDialog = new Dialog( context, R.style.FullHeightDialog );
        recordingDialog.setContentView(R.layout.show_recording_dialog);
        // Not cancelable, so back cannot close the dialog while the recorder runs; only send or
        // cancel stop it.
        recordingDialog.setCancelable(false);
        final Button sendButton = recordingDialog.findViewById(R.id.send_button);
        final Button cancelButton = recordingDialog.findViewById(R.id.cancel_button);
        DilatingDotsProgressBar progress = recordingDialog.findViewById(R.id.progress);
        progress.showNow();

        sendButton.setEnabled(true);
        cancelButton.setEnabled(true);

        final Boolean recordingStarted = startAudioRecording();

        if( recordingStarted==false )
            return;

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                stopAudioRecording();
                recordingDialog.dismiss();

                encodedAudio = UUID.randomUUID().toString();
                final String finalEncoded = encodedAudio;

                dialog = ProgressDialog.show(ChatActivity.this, "", "Sending audio...", true);
                new Thread(new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                            }
                        });

                        uploadAudioFile( finalEncoded );
                    }
                }).start();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAudioRecording();
                recordingDialog.dismiss();
            }
        });

        recordingDialog.show();


    }

}
