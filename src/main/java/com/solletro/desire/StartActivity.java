/*
 * Home screen. Every onResume reloads the user with getStart. When DesireApp.loadUser accepts the
 * reply, the couple header is shown, and the same XML is parsed into the sent and received dare
 * lists. The tab field chooses which list is displayed. It can be set by the "goToTab" extra on
 * create or on a new intent, by DesireApp.gotoTab on resume, or by the tab buttons. Tapping a
 * pending received dare opens ScratchDareActivity. The static PlaceholderFragment carries image
 * picking and journal removal for other screens.
 */
package com.solletro.desire;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The home screen: loads the signed-in user from the server and shows the couple, and the tabs of
 * the dares the user sent (1) and received (2).
 */
public class StartActivity extends AppCompatActivity {

    /** A dare between the partners; status "0" waits for an answer, "1" accepted, "2" denied. */
    public static class MyDareClass {
        /**
         * Filled from the reply's own children. status is later used as an index into STATUS, so
         * it must hold "0", "1" or "2".
         */
        public String ID, title, text, points, status, periodText;
    }

    /**
     * A dare of the couple's journal, one the partner who got it did. isMine "True": the dare was
     * sent to this user; dayMonth: "month_day_year" of the day it was done.
     */
    public static class CompletedDaresClass {
        /**
         * All values are kept as the reply's strings.
         */
        public String ID, title, text, points, date, promotedUrl, isMine, dayMonth, dareImageUrl;
        /**
         * Starts as an empty list, so code reading it never meets null even when a dare has no
         * comments.
         */
        public ArrayList<DaresCommentsClass> lc = new ArrayList<>();
    }

    /** A comment on a completed dare; isMine "False": this user wrote it. */
    public static class DaresCommentsClass {
        public String text, isMine;
    }

    /**
     * Does the journal's work for the screens that show a completed dare (JournalActivity, the
     * notifications): lets the user pick an image for one, and removes one.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * Request code of the image pick. Only one request is started from this fragment, so
         * onActivityResult does not check it.
         */
        private static final int PICK_IMAGE = 1;

        /** Lets the user pick an image, then keeps it on the completed dare (setMemoryImg). */
        public static void addImageDare(String dareID, Activity activity) {
            // A headless fragment is used so the picker's result comes back to its
            // onActivityResult. The dare ID travels in its arguments rather than in a field.
            PlaceholderFragment picker = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putString(XMLParser.KEY_ID, dareID);
            picker.setArguments(args);
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(picker, null).commitNow();
            picker.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The activity is taken before the fragment removes itself, and it is used for the
            // content resolver, the toast and the reload.
            final Activity activity = getActivity();
            // The fragment removes itself on every result, including a cancelled pick, so no
            // picker fragment is left behind.
            getFragmentManager().beginTransaction().remove(this).commit();
            // A cancelled pick, or one that returns no URI, ends here and sends nothing.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
                // decodeStream returns null for data it cannot decode, and the resulting exception
                // is caught below just like a failed open, so the user gets the unreadable-image
                // toast. Quality 90 of 100 is used for the JPEG.
                BitmapFactory.decodeStream(in).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            } catch (Exception e) {
                Toast.makeText(activity, R.string.imageUnreadable, Toast.LENGTH_LONG).show();
                return;
            }
            // NO_WRAP keeps the Base64 text on one line so it fits in a single request attribute.
            // The journal reloads only when the host is JournalActivity.
            new AppServerMethods().setMemoryImg(activity, getArguments().getString(XMLParser.KEY_ID),
                    Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), new AppServerMethods.OnFinishListener() {
                        @Override
                        public void onData(boolean success, String xml) {
                            if (success && activity instanceof JournalActivity) ((JournalActivity) activity).loadJournal();
                        }
                    });
        }

        /** Asks, then takes the completed dare out of the journal and closes dialog (when one shows it). */
        public static void removeJournalEntry(final String dareID, final Context context, final Dialog dialog) {
            // The confirmation dialog comes first; choosing NO simply closes it and sends nothing.
            new AlertDialog.Builder(context).setMessage(R.string.removeJournalEntry).setNegativeButton(R.string.NO, null)
                    .setPositiveButton(R.string.YES, (d, which) -> new AppServerMethods().removeJournalEntry(context, dareID, new AppServerMethods.OnFinishListener() {
                        @Override
                        public void onData(boolean success, String xml) {
                            // On failure the dialog showing the dare stays open and the journal is
                            // left as it was.
                            if (!success) return;
                            if (dialog != null) dialog.dismiss();
                            // Only JournalActivity reloads, because other callers just close their
                            // dialog.
                            if (context instanceof JournalActivity) ((JournalActivity) context).loadJournal();
                        }
                    })).show();
        }
    }

    /**
     * Indexed by Integer.parseInt of a dare's status: for example, "1" shows
     * R.string.dare_status_1.
     */
    private static final int[] STATUS = {R.string.dare_status_0, R.string.dare_status_1, R.string.dare_status_2};
    /**
     * Both lists are owned by this activity. loadDares refills them in place, and showDares wraps
     * one of them in a new adapter.
     */
    private final ArrayList<MyDareClass> sentDares = new ArrayList<>(), receivedDares = new ArrayList<>();
    /**
     * 1 means the sent tab and 2 means the received tab; it starts on the sent tab.
     */
    private int tab = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XMLParser.setUserTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // The extra is read before any reply arrives, so the first showDares already uses the
        // requested tab.
        readTab(getIntent());
        ((ListView) findViewById(R.id.list_dares)).setOnItemClickListener((parent, view, position, id) -> {
            MyDareClass dare = (MyDareClass) parent.getItemAtPosition(position);
            // Only a received dare that is still waiting (tab 2, status "0") opens
            // ScratchDareActivity with its fields. Taps on any other row do nothing.
            if (tab == 2 && dare.status.equals("0")) {
                Intent i = new Intent(this, ScratchDareActivity.class);
                i.putExtra("myDareID", dare.ID).putExtra("myDareStatus", dare.status).putExtra("myDareTitle", dare.title)
                        .putExtra("myDareText", dare.text).putExtra("myDarePoints", dare.points).putExtra("myDarePeriod", dare.periodText);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent, not the one the activity was
        // started with.
        setIntent(intent);
        readTab(intent);
    }

    /** The goToTab extra: 1 or 2 picks a tab, any other value keeps the one shown. */
    private void readTab(Intent intent) {
        // -1 marks an absent extra, and readTab then leaves tab unchanged.
        int t = intent.getIntExtra("goToTab", -1);
        if (t == 1 || t == 2) tab = t;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // DesireApp.gotoTab is set by the notifications before they close over this screen.
        if (DesireApp.getInstance().gotoTab != 0) {
            tab = DesireApp.getInstance().gotoTab;
            DesireApp.getInstance().gotoTab = 0;
        }
        // The request is sent on every resume, so coming back from another screen shows fresh
        // coins and dare statuses.
        new AppServerMethods().getStart(this, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String xml) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                // Nothing on screen changes unless the request succeeded and loadUser accepts the
                // reply. The same XML then feeds both the header and the lists.
                if (success && DesireApp.getInstance().loadUser(xml)) {
                    showUser();
                    loadDares(xml);
                }
            }
        });
    }

    private void loadDares(String xml) {
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(xml);
        // mydare elements go to sentDares and partnerdare elements go to receivedDares.
        for (String tag : new String[]{XMLParser.KEY_MYDARE, XMLParser.KEY_PARTNERDARE}) {
            ArrayList<MyDareClass> list = tag.equals(XMLParser.KEY_MYDARE) ? sentDares : receivedDares;
            // The list is cleared before refilling so that repeated resumes do not duplicate
            // dares.
            list.clear();
            NodeList nl = doc.getElementsByTagName(tag);
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                MyDareClass d = new MyDareClass();
                d.ID = parser.getValue(e, XMLParser.KEY_ID);
                d.title = parser.getValue(e, XMLParser.KEY_TITLE);
                d.text = parser.getValue(e, XMLParser.KEY_TEXT);
                d.points = parser.getValue(e, XMLParser.KEY_POINTS);
                d.status = parser.getValue(e, XMLParser.KEY_STATUS);
                d.periodText = parser.getValue(e, XMLParser.KEY_DARE_PERIOD_TEXT);
                list.add(d);
            }
        }
        showDares();
    }

    public void showTab(View v) {
        // Any view other than tab_received selects tab 1, so the sent button needs no id check.
        tab = v.getId() == R.id.tab_received ? 2 : 1;
        showDares();
    }

    /** Lists the dares of the tab shown; its button is the one disabled. */
    private void showDares() {
        // The disabled button marks the tab being shown; the other one stays clickable.
        findViewById(R.id.tab_sent).setEnabled(tab != 1);
        findViewById(R.id.tab_received).setEnabled(tab != 2);
        ((ListView) findViewById(R.id.list_dares)).setAdapter(new ArrayAdapter<MyDareClass>(this, 0, tab == 1 ? sentDares : receivedDares) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) row = getLayoutInflater().inflate(R.layout.list_item_mydare, parent, false);
                MyDareClass d = getItem(position);
                ((TextView) row.findViewById(R.id.txt_title)).setText(d.title);
                ((TextView) row.findViewById(R.id.txt_text)).setText(d.text);
                ((TextView) row.findViewById(R.id.txt_status)).setText(STATUS[Integer.parseInt(d.status)]);
                return row;
            }
        });
    }

    public void goCategories(View v) {
        startActivity(new Intent(this, ShowCategories.class));
    }

    private void showUser() {
        DesireApp app = DesireApp.getInstance();
        ((TextView) findViewById(R.id.txt_couple)).setText(getString(R.string.hello_couple, app.myName, app.partnerName));
        ((TextView) findViewById(R.id.txt_coins)).setText(getString(R.string.coins_points, app.myCoins, app.myPoints));
        // getIdentifier returns 0 when no drawable exists by that name. For example, myAvatar "3"
        // looks up a3, and if a3 is missing the image already shown is kept.
        int avatar = getResources().getIdentifier("a" + app.myAvatar, "drawable", getPackageName());
        if (avatar > 0)
            ((ImageView) findViewById(R.id.avatar)).setImageResource(avatar);
    }

    public void goAvatars(View v) {
        startActivity(new Intent(this, ShowAvatars.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_start, menu);
        return true;
    }

    /** Opens the screens that nothing else leads to. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled in the chain fall through to super, which returns its own result;
        // every handled item returns true.
        int id = item.getItemId();
        if (id == R.id.menu_avatars)
            goAvatars(null);
        else if (id == R.id.menu_write_dare)
            startActivity(new Intent(this, WriteOwnDareActivity.class));
        else if (id == R.id.menu_coins)
            startActivity(new Intent(this, CoinsActivity.class));
        else if (id == R.id.menu_shop)
            startActivity(new Intent(this, ShowShop.class));
        else if (id == R.id.menu_promocode)
            startActivity(new Intent(this, PromoCodeActivity.class));
        else if (id == R.id.menu_luckywheel)
            startActivity(new Intent(this, LuckyWheelActivity.class));
        else if (id == R.id.menu_levels)
            startActivity(new Intent(this, ShowLevels.class));
        else if (id == R.id.menu_invite)
            startActivity(new Intent(this, InviteFriendsActivity.class));
        else if (id == R.id.menu_championships)
            startActivity(new Intent(this, ShowChampionships.class));
        else if (id == R.id.menu_follows)
            startActivity(new Intent(this, ShowFollowsActivity.class));
        else if (id == R.id.menu_therapists)
            startActivity(new Intent(this, ShowTherapistsEvents.class));
        else if (id == R.id.menu_map) {
            // The map opens where the device last was, when it may tell; else at the map's own place.
            String coarse = Manifest.permission.ACCESS_COARSE_LOCATION;
            // here stays null when the permission is missing or the provider knows no last fix,
            // and the map then gets empty lat and lon.
            Location here = null;
            if (ContextCompat.checkSelfPermission(this, coarse) == PackageManager.PERMISSION_GRANTED)
                here = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            else
                ActivityCompat.requestPermissions(this, new String[]{coarse}, 0);
            // Coordinates go as strings, for example "45.4" and "9.2", and "" when no location is
            // known.
            startActivity(new Intent(this, MapsActivity.class).putExtra("lat", here == null ? "" : "" + here.getLatitude())
                    .putExtra("lon", here == null ? "" : "" + here.getLongitude()));
        }
        else if (id == R.id.menu_journal)
            startActivity(new Intent(this, JournalActivity.class));
        else if (id == R.id.menu_trophies)
            startActivity(new Intent(this, ShowTrophies.class));
        else if (id == R.id.menu_stats)
            startActivity(new Intent(this, ShowStats.class));
        else if (id == R.id.menu_anniversaries)
            startActivity(new Intent(this, ShowAnniversaries.class));
        else if (id == R.id.menu_todolist)
            startActivity(new Intent(this, TodoListActivity.class));
        else if (id == R.id.menu_quiz)
            startActivity(new Intent(this, ShowQuiz.class));
        else if (id == R.id.menu_chat)
            startActivity(new Intent(this, ChatActivity.class));
        else if (id == R.id.menu_quickies)
            startActivity(new Intent(this, ShowMessages.class));
        else if (id == R.id.menu_notifications)
            startActivity(new Intent(this, ShowNotifications.class));
        else
            return super.onOptionsItemSelected(item);
        return true;
    }
}
