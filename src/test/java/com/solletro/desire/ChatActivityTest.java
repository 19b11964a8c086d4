/*
 * Exercises ChatActivity and its picker screens under Robolectric against the chat and upload
 * servers reached through ServerHelper. Each test first selects a user with ServerHelper.as (or
 * opens one through open), then builds the activity, because the chat reads that user when it is
 * created. All activities share the one Robolectric application, so a single DatabaseHelper
 * database holds every side's rows, distinguished only by partner JID, and rows written before the
 * chat is built appear in its grid. The helpers read the grid's last ChatClass, compare it by
 * regex, hand picker results back through receiveResult, and fetch uploaded files over HTTP.
 * ServerHelper.await carries each condition the tests need before they assert.
 */
package com.solletro.desire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.solletro.desire.util.DatabaseHelper;

import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import server.ChatPart;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts email and opens its chat, connected to the chat server. */
    static ChatActivity open(String email) throws Exception {
        ServerHelper.as(context(), email);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // Waiting for an authenticated connection lets callers send at once without racing the
        // login.
        ServerHelper.await(() -> chat.coupleChat != null && chat.connection != null && chat.connection.isAuthenticated());
        return chat;
    }

    static ChatActivity.ChatClass last(ChatActivity chat) {
        ListAdapter rows = ((GridView) chat.findViewById(R.id.grid_view)).getAdapter();
        // Returning null for an empty grid lets await conditions run before any row exists.
        return rows.getCount() == 0 ? null : (ChatActivity.ChatClass) rows.getItem(rows.getCount() - 1);
    }

    static void awaitLast(ChatActivity chat, String text) throws Exception {
        // String.matches must match the whole text, so callers escape "?" as "\\?" and use ".*"
        // for the variable parts of upload URLs.
        ServerHelper.await(() -> last(chat) != null && last(chat).text.matches(text));
    }

    /** Picks the picture in the device's Pictures folder with PickUpHeader and sends it (sendImage). */
    static void sendPicture(ChatActivity chat) throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // Writes a 40×30 JPEG named us.jpg into the public Pictures folder so the picker has a
        // picture to find.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(pictures, "us.jpg"));
        // Granting the permissions first means permission checks in the chat and the picker find
        // them already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        chat.sendImage(null);
        // Replaying the recorded intent into a real PickUpHeader keeps the request's extras, and
        // reusing the same request below matches the result to it.
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        PickUpHeader picker = Robolectric.buildActivity(PickUpHeader.class, request).setup().get();
        // Item 0 of the picker's latest choice dialog is tapped to pick the source.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ServerHelper.await(() -> ((ImageView) picker.findViewById(R.id.imageChat)).getDrawable() != null);
        picker.shoot(null);
        // The picker's result code and intent are delivered to the chat as the answer to the
        // original request.
        shadowOf(chat).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        awaitLast(chat, "https://img.host.example/getImageChat.ashx\\?.*\\.jpg");
    }

    /** The file at url, or null when the upload host refuses it. */
    static byte[] download(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 returns null; the test with a wrong token relies on this.
        if (c.getResponseCode() != 200) return null;
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static int led(ChatActivity chat) {
        // Returns the resource id the presence LED's current drawable was created from, so it can
        // be compared with R.drawable.led_on or led_off.
        return shadowOf(((ImageView) chat.findViewById(R.id.presenceLed)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void textGoesToThePartnerAndIntoBothHistories() throws Exception {
        String[] c = ServerHelper.couple(context());
        ChatActivity a = open(c[0]);
        // The partner has not connected yet, so the LED is off.
        assertEquals(R.drawable.led_off, led(a));
        ChatActivity b = open(c[1]);
        ServerHelper.await(() -> led(b) == R.drawable.led_on);
        ((EditText) b.findViewById(R.id.messageEdit)).setText("Hello you");
        b.sendChat((View) null);
        // The flag is already set right after sending, before the partner has received anything.
        assertTrue(last(b).sendingLoading);
        ServerHelper.await(() -> last(a) != null && "Hello you".equals(last(a).text) && !last(b).sendingLoading);
        assertTrue(last(b).isMe);
        assertFalse(last(a).isMe);

        DatabaseHelper db = new DatabaseHelper(context());
        // Each side's CHAT_PARTNER_ID names the other user, so b's sent row (type 0) and a's
        // received row (type 1) sit in the one shared table under different JIDs.
        ArrayList<DatabaseHelper.chatMsg> sent = db.getAllChatList(b.CHAT_PARTNER_ID.toString());
        ArrayList<DatabaseHelper.chatMsg> received = db.getAllChatList(a.CHAT_PARTNER_ID.toString());
        assertEquals("Hello you", sent.get(0).msg);
        assertEquals(0, sent.get(0).type);
        assertEquals("Hello you", received.get(0).msg);
        assertEquals(1, received.get(0).type);
    }

    @Test
    public void aMessageThatArrivesLaterKeepsTheTimeItWasSent() throws Exception {
        String[] c = ServerHelper.couple(context());
        ServerHelper.as(context(), c[1]);
        ChatActivity a = open(c[0]);
        ((EditText) a.findViewById(R.id.messageEdit)).setText("While you were away");
        a.sendChat((View) null);
        ServerHelper.await(() -> !last(a).sendingLoading);
        // The send time is taken before a 3 s wait, so the 2 s tolerance below passes only if the
        // stored date is the send time rather than the time of arrival.
        long sent = System.currentTimeMillis();
        Thread.sleep(3000);
        ChatActivity b = open(c[1]);
        awaitLast(b, "While you were away");
        String stored = new DatabaseHelper(context()).getAllChatList(b.CHAT_PARTNER_ID.toString()).get(0).date;
        assertEquals(stored, last(b).date);
        // The stored string must parse with the default locale's date-time format.
        assertTrue(Math.abs(DateFormat.getDateTimeInstance().parse(stored).getTime() - sent) < 2000);
    }

    @Test
    public void whileConnectingTypingOpensOneConnectionAndSendingKeepsTheText() throws Exception {
        ServerHelper.as(context(), ServerHelper.couple(context())[0]);
        List<Object> made = new CopyOnWriteArrayList<>();
        ConnectionCreationListener count = made::add;
        XMPPConnectionRegistry.addConnectionCreationListener(count);
        // One latch holds a task at the head of the serial AsyncTask executor, so any work the
        // chat queues there waits behind it while the test types and sends.
        CountDownLatch connecting = new CountDownLatch(1), queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { connecting.await(); } catch (InterruptedException e) { }
        });
        try {
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
            EditText edit = chat.findViewById(R.id.messageEdit);
            edit.setText("H");
            edit.setText("Hi");
            chat.sendChat((View) null);
            // Sending while the connection is still blocked leaves "Hi" in the box.
            assertEquals("Hi", edit.getText().toString());
            connecting.countDown();
            // Being serial, the executor runs this countdown only after everything queued earlier,
            // so the count below sees every connection the chat made.
            AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
            queued.await();
            assertEquals(1, made.size());
        } finally {
            // The latch is released here as well, so a failed assertion cannot leave the shared
            // serial executor blocked for later tests.
            connecting.countDown();
            XMPPConnectionRegistry.removeConnectionCreationListener(count);
        }
    }

    @Test
    public void leavingTheChatReleasesThePlayerOfAClip() throws Exception {
        String[] c = ServerHelper.couple(context());
        ServerHelper.as(context(), c[0]);
        String clip = "https://img.host.example/getAudioChat.ashx?id=clip.m4a";
        new DatabaseHelper(context()).addChatDetail(clip, 1, c[1].replace("@", "_at_").replace(".", "_dot_") + "@" + ChatActivity.SERVICE, "yesterday");
        // Registers a 60000 ms duration with no preparation delay for the clip URL, so the shadow
        // player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every player created from here on is recorded, so the last one is the clip's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class).setup();
        GridView grid = screen.get().findViewById(R.id.grid_view);
        // getView builds row 0 and its play button is clicked directly.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.playaudio).performClick();
        MediaPlayer player = players.get(players.size() - 1);
        ServerHelper.await(player::isPlaying);
        screen.pause().stop().destroy();
        // END is the state a player reaches once it has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void thePartnerSeesTheTypingNotice() throws Exception {
        String[] c = ServerHelper.couple(context());
        View typing = open(c[0]).findViewById(R.id.txtTyping);
        ChatActivity b = open(c[1]);
        // The notice stays hidden until the partner types.
        assertEquals(View.INVISIBLE, typing.getVisibility());
        ((EditText) b.findViewById(R.id.messageEdit)).setText("H");
        ServerHelper.await(() -> typing.getVisibility() == View.VISIBLE);
    }

    @Test
    public void imageAndAudioGoToTheUploadHostAndTheirUrlsToTheChat() throws Exception {
        ChatActivity chat = open(ServerHelper.couple(context())[1]);
        sendPicture(chat);
        String image = last(chat).text;
        assertTrue(download(image).length > 0);
        // Swapping the token query value for "wrong" must make the upload host refuse the file.
        assertEquals(null, download(image.replaceAll("token=[^&]*", "token=wrong")));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // External storage is reported as mounted before the recorder starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        chat.sendAudio(chat.findViewById(R.id.sendAudio));
        File voice = new File(Environment.getExternalStorageDirectory(), "voices/audiod42.m4a");
        // Known bytes are written to the recording path before the send tap, so the downloaded
        // upload can be compared with them.
        Files.write(voice.toPath(), "recorded voice".getBytes());
        ShadowDialog.getLatestDialog().findViewById(R.id.send_button).performClick();
        awaitLast(chat, "https://img.host.example/getAudioChat.ashx\\?.*\\.m4a");
        assertEquals("recorded voice", new String(download(last(chat).text)));
        // The local recording is gone once it has been sent.
        assertFalse(voice.exists());
    }

    @Test
    public void theVideoPickerWaitsForAPickAndBearsAnInterruptedPermissionRequest() throws Exception {
        PickUpHeader picker = Robolectric.buildActivity(PickUpHeader.class).setup().get();
        // Request code 1 with empty permission and result arrays is what an interrupted permission
        // request delivers.
        picker.onRequestPermissionsResult(1, new String[0], new int[0]);
        ShadowDialog.getLatestDialog().findViewById(R.id.select_video).performClick();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        picker.shoot(null);
        long until = System.currentTimeMillis() + 2000;
        // This condition turns into a plain wait of about 2 s, which leaves the picker time to
        // finish if it were going to.
        ServerHelper.await(() -> System.currentTimeMillis() > until);
        assertFalse(picker.isFinishing());
    }

    /** Opens what the chat started for a result, taps its first item, and hands the result back. */
    static void pickFirst(ChatActivity chat, Class<? extends Activity> screen, int item) throws Exception {
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(screen, request).setup().get();
        GridView grid = picker.findViewById(R.id.grid_view);
        // The adapter may fill after setup, so the first item is tapped only once the grid has
        // rows.
        ServerHelper.await(() -> grid.getAdapter().getCount() > 0);
        grid.getAdapter().getView(0, null, grid).findViewById(item).performClick();
        // A tap on an item must finish the picker with its result set.
        assertTrue(picker.isFinishing());
        shadowOf(chat).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void stickerGifAndQuestionAreSent() throws Exception {
        ChatActivity chat = open(ServerHelper.couple(context())[1]);
        chat.sendSticker(null);
        // Stickers and GIFs both use ShowStickers, so the same item id is clicked in both cases.
        pickFirst(chat, ShowStickers.class, R.id.sticker);
        awaitLast(chat, "https://img.host.example/stickers/heart.png");
        chat.sendGIF(null);
        pickFirst(chat, ShowStickers.class, R.id.sticker);
        awaitLast(chat, "https://img.host.example/gifs/hug.gif");
        chat.sendQuestions(null);
        pickFirst(chat, ShowQuestions.class, R.id.txt_text);
        awaitLast(chat, "What did you like most about our first date\\?");
    }

    @Test
    public void deletingTheChatClearsItsHistory() throws Exception {
        String[] c = ServerHelper.couple(context());
        ServerHelper.as(context(), c[0]);
        DatabaseHelper db = new DatabaseHelper(context());
        // A received row for the partner is stored before the chat is built, so the grid starts
        // with "Earlier".
        db.addChatDetail("Earlier", 1, c[1].replace("@", "_at_").replace(".", "_dot_") + "@" + ChatActivity.SERVICE, "yesterday");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertEquals("Earlier", last(chat).text);
        chat.deleteChat(null);
        // The delete takes effect only after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerHelper.await(() -> last(chat) == null);
        // The stored history for the partner must be empty as well as the grid.
        assertEquals(0, db.getAllChatList(chat.CHAT_PARTNER_ID.toString()).size());
    }

    @Test
    public void videoCallOpensTheConferenceAndIsRecorded() throws Exception {
        String[] c = ServerHelper.couple(context());
        ServerHelper.as(context(), c[0]);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        chat.goVideoCall(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_button).performClick();
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(JitsiMeetActivity.class.getName(), call.getComponent().getClassName());
        // The conference intent must carry the server, the app's current room and the caller's
        // display name as extras.
        assertEquals("https://meet.host.example", call.getStringExtra("server"));
        assertEquals(DesireApp.getInstance().videoConferenceRoom, call.getStringExtra("room"));
        assertEquals("Name of " + c[0], call.getStringExtra("name"));
        // The chat server must also record the call under the caller's address.
        ServerHelper.await(() -> ChatPart.videoCalls.containsKey(c[0]));
    }
}
