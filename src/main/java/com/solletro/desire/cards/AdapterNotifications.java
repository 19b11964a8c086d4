/*
 * Binds notification items to list rows and turns a tap on a row's title into navigation. getView
 * fills each row with the title, the "since" text and an optional image loaded through Glide. It
 * attaches a click handler that dispatches on the item's actionScreen and actionUrl: it opens a
 * browser or in-app web view, starts one of many screens, shows a share chooser, or finishes the
 * host activity after setting a tab value. Two branches first fetch XML from the server through
 * AppServerMethods and parse it with XMLParser. The "Memory" branch then shows a comment dialog
 * for a completed dare, and the "GoToDare" branch forwards the dare to a confirmation screen. The
 * context and typefaces captured by the constructor are shared by every row, dialog and launched
 * intent.
 */
package com.solletro.desire.cards;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.solletro.desire.ChatActivity;
import com.solletro.desire.CoinsActivity;
import com.solletro.desire.ConfirmSendDareActivity;
import com.solletro.desire.DesireApp;
import com.solletro.desire.InviteFriendsActivity;
import com.solletro.desire.JournalActivity;
import com.solletro.desire.LuckyWheelActivity;
import com.solletro.desire.R;
import com.solletro.desire.ShowAnniversaries;
import com.solletro.desire.ShowCategories;
import com.solletro.desire.ShowMessages;
import com.solletro.desire.ShowNotifications;
import com.solletro.desire.ShowQuiz;
import com.solletro.desire.ShowShop;
import com.solletro.desire.ShowStats;
import com.solletro.desire.ShowTrophies;
import com.solletro.desire.StartActivity;
import com.solletro.desire.TodoListActivity;
import com.solletro.desire.WebViewActivity;
import com.solletro.desire.WriteOwnDareActivity;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.jitsi.meet.sdk.JitsiMeet;
import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Array adapter over NotificationsClass items; callers fill it through the inherited add methods,
 * and each item's title, since, actionImg, actionScreen and actionUrl fields drive both display
 * and click behaviour.
 */
public class AdapterNotifications extends ArrayAdapter<ShowNotifications.NotificationsClass>
{
    private final static String TAG = "SampleAdapter";
    private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();
    private Activity parentActivity;
    private LayoutInflater mLayoutInflater;
    private Random mRandom;
    /**
     * Both typefaces stay null until the constructor loads them, and are then reused for every row
     * and every dialog instead of being read from assets on each bind.
     */
    private Typeface lightTypeFace = null;
    private Typeface oswald = null;
    /**
     * The Activity passed to the constructor, kept as a Context; it starts every intent and later
     * branches cast it back to Activity to finish it or to hand it on.
     */
    private Context myContext;

    /**
     * The resource id is passed to ArrayAdapter only; getView always inflates
     * R.layout.list_item_noti itself, so that id does not decide the row layout.
     */
    public AdapterNotifications(Activity context, int resource)
    {
        super(context, resource);
        myContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mRandom = new Random();
        // Fonts are read from the app's assets folder once here, so the file paths must match
        // assets bundled with the app.
        lightTypeFace = Typeface.createFromAsset(myContext.getAssets(), "fonts/Roboto-Light.ttf");
        oswald = Typeface.createFromAsset(myContext.getAssets(), "fonts/oswald.bold.ttf");
    }

    /**
     * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {

        RelativeLayout panel;
        TextView txtTitle;
        TextView txtSince;
        ImageView imgNoti;
    }

    /**
     * Returns a recycled or newly inflated row, rebinds its text, image and click listener to the
     * item at position, and returns that same view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Inflate a new view if necessary.
        AdapterNotifications.ViewHolder holder;
        // A null convertView means the list has no row to recycle, so a new one is inflated and
        // its holder is built and stored.
        if (convertView == null)
        {
            // Passing false keeps the inflated row out of parent; the list attaches it itself
            // after getView returns.
            convertView = mLayoutInflater.inflate(R.layout.list_item_noti, parent, false);
            holder = new AdapterNotifications.ViewHolder();
            holder.panel = convertView.findViewById(R.id.panel_content);
            holder.txtTitle = convertView.findViewById(R.id.txt_title);
            holder.txtSince = convertView.findViewById(R.id.txt_since);
            holder.imgNoti = convertView.findViewById(R.id.imgNoti);
            // Storing the holder in the tag is what lets the else branch recover it when this row
            // is recycled.
            convertView.setTag(holder);
        }
        else
        {
            // A recycled row always carries a holder, because every row this adapter creates gets
            // one in the branch above.
            holder = (AdapterNotifications.ViewHolder)convertView.getTag();
        }
        Log.d(TAG, "getView position:" + position + " h:" + 0.0);

        // The item is read fresh on each call, so a recycled row is fully rebound to its new
        // position.
        final ShowNotifications.NotificationsClass notification = getItem(position);
        holder.txtTitle.setText(notification.title);
        holder.txtSince.setText(notification.since);
        // Typefaces are set on every bind, not only at inflation, so they hold regardless of which
        // branch produced the row.
        holder.txtTitle.setTypeface(lightTypeFace);
        holder.txtSince.setTypeface(lightTypeFace);

        // The image is loaded only for a non-empty actionImg, and cleared otherwise, so a recycled
        // row shows no earlier image. A null actionImg throws here.
        // Loading through the application context ties the request to the app rather than this
        // activity.
        if (!notification.actionImg.equals(""))
        {
            RequestOptions options = new RequestOptions()
                    .fitCenter();
            Glide.with(myContext.getApplicationContext())
                    .load(notification.actionImg)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(options)
                    .into(holder.imgNoti);
        }
        else
        {
            Glide.with(myContext.getApplicationContext()).clear(holder.imgNoti);
        }
        // The listener is replaced on every bind, so a recycled row always acts on the item it
        // currently shows. notification is final so the anonymous class can capture it.
        holder.txtTitle.setOnClickListener(
                new View.OnClickListener()
                {
                    // The checks run top to bottom and the first match wins. Any non-empty
                    // actionUrl whose screen is not OutsideWeb, Memory, GoToDare or LuckyWheel
                    // opens the web view, so the screen-only branches below run only when
                    // actionUrl is empty. For example, actionScreen "Coins" with actionUrl "x"
                    // opens WebViewActivity with "x", while "Coins" with "" opens CoinsActivity. A
                    // null actionScreen or actionUrl throws on the first equals call.
                    public void onClick(View v)
                    {
                        String actionScreen = notification.actionScreen;
                        String actionUrl = notification.actionUrl;
                        // OutsideWeb hands the URL to whatever app handles ACTION_VIEW for it,
                        // typically a browser, rather than the in-app web view.
                        if(actionScreen.equals("OutsideWeb") && !actionUrl.equals(""))
                        {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
                            myContext.startActivity(viewIntent);
                        }
                        else if(actionScreen.equals("Memory") && !actionUrl.equals(""))
                        {
                            // For Memory, actionUrl carries the dare ID, not a web address; the
                            // dialog appears only after the server replies.
                            getCompletedDare(myContext, actionUrl);
                        }
                        else if(actionScreen.equals("GoToDare") && !actionUrl.equals(""))
                        {
                            // For GoToDare, actionUrl is likewise a dare ID, which is looked up
                            // before the confirmation screen opens.
                            goToDare(myContext, actionUrl);
                        }
                        else if(actionScreen.equals("LuckyWheel") && !actionUrl.equals(""))
                        {
                            Intent intent = new Intent(myContext, LuckyWheelActivity.class);
                            Bundle bundle = new Bundle();
                            // LuckyWheel passes actionUrl through untouched under the "params" key
                            // for that activity to read.
                            bundle.putString("params", actionUrl);
                            intent.putExtras(bundle);
                            myContext.startActivity(intent);
                        }
                        else if(!actionUrl.equals(""))
                        {
                            // Fallback for any other screen that has a URL: the URL is shown
                            // inside the app's own WebViewActivity under the "url" key.
                            Intent intent = new Intent(myContext, WebViewActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", actionUrl);
                            intent.putExtras(bundle);
                            myContext.startActivity(intent);
                        }
                        else if(actionScreen.equals("Quickies"))
                        {
                            openQuickieActivity();
                        }
                        else if(actionScreen.equals("Trophies"))
                        {
                            openTrophiesActivity();
                        }
                        else if(actionScreen.equals("Coins"))
                        {
                            openCoinsActivity();
                        }
                        else if(actionScreen.equals("DesireAuthors"))
                        {

                        }
                        else if(actionScreen.equals("Invite"))
                        {
                            openInviteActivity();
                        }
                        else if(actionScreen.equals("Share"))
                        {
                            // Builds a plain-text send intent with the shareText string and wraps
                            // it in a chooser titled with the share string.
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, myContext.getResources().getText(R.string.shareText));
                            sendIntent.setType("text/plain");
                            myContext.startActivity(Intent.createChooser(sendIntent, myContext.getResources().getText(R.string.share)));
                        }
                        else if(actionScreen.equals("Cast"))
                        {
                            openCastActivity();
                        }
                        else if(actionScreen.equals("Chat"))
                        {
                            openChatActivity();
                        }
                        else if(actionScreen.equals("VideoConference"))
                        {
                            // May return without doing anything if video conferencing is disabled
                            // or not configured; see openVideoConference.
                            openVideoConference();
                        }
                        else if(actionScreen.equals("Journal"))
                        {
                            Intent intent = new Intent(myContext, JournalActivity.class);
                            myContext.startActivity(intent);
                        }
                        else if(actionScreen.equals("Stats"))
                        {
                            Intent intent = new Intent(myContext, ShowStats.class);
                            myContext.startActivity(intent);
                        }
                        else if(actionScreen.equals("WriteDare"))
                        {
                            Intent intent = new Intent(myContext, WriteOwnDareActivity.class);
                            myContext.startActivity(intent);
                        }
                        else if(actionScreen.equals("Category"))
                        {
                            Intent intent = new Intent(myContext, ShowCategories.class);
                            myContext.startActivity(intent);
                        }
                        else if(actionScreen.equals("Quiz"))
                        {
                            Intent intent = new Intent(myContext, ShowQuiz.class);
                            myContext.startActivity(intent);
                        }
                        else if(actionScreen.equals("TodoList"))
                        {
                            Intent intent = new Intent(myContext, TodoListActivity.class);
                            myContext.startActivity(intent);
                        }
                        else if(actionScreen.equals("Anniversary"))
                        {
                            Intent intent = new Intent(myContext, ShowAnniversaries.class);
                            myContext.startActivity(intent);
                        }
                        else if(actionScreen.equals("DaresSent"))
                        {
                            // Stores the tab index 1 in the app-wide gotoTab field and then
                            // finishes the host activity, so the screen shown next can read which
                            // tab to open. The cast holds because the constructor only accepts an
                            // Activity.
                            DesireApp.getInstance().gotoTab = 1;
                            ((Activity)myContext).finish();
                        }
                        else if(actionScreen.equals("DaresReceived"))
                        {
                            // Same as DaresSent but stores tab index 2.
                            DesireApp.getInstance().gotoTab = 2;
                            ((Activity)myContext).finish();
                        }
                    }
                }
        );

        return convertView;
    }

    /**
     * Asks the server for one completed dare by ID and, when the reply parses to exactly one dare
     * element, shows it in a dialog. On a failed request, or on zero or several dare elements,
     * nothing is shown.
     */
    void getCompletedDare(Context context, String dareID)
    {
        new AppServerMethods().getCompletedDares(context, "0", dareID, new AppServerMethods.OnFinishListener()
        {
            @Override
            public void onData(boolean success, String result)
            {
                if (success)
                {
                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement(result); // getting DOM element
                    NodeList nl = doc.getElementsByTagName("dare");
                    // The count check below makes the loop body run at most once, for the single
                    // dare element.
                    int cnt = nl.getLength();
                    if(cnt != 1)return;
                    for (int i = 0; i < cnt; i++)
                    {
                        Element e = (Element) nl.item(i);
                        String title = parser.getValue(e, "title");
                        String text = parser.getValue(e, "text");
                        String points = parser.getValue(e, "points");
                        String date = parser.getValue(e, "date");
                        String toMe = parser.getValue(e, "toMe");
                        String imageUrl = parser.getValue(e, "imageUrl");
                        String headerImg = parser.getValue(e, "headerImg");
                        String calendarDay = parser.getValue(e, "calendarDay");
                        String ID = parser.getValue(e, "ID");
                        // The comment elements are taken from inside this dare element and passed
                        // on whole, so showCompletedDare builds their views itself.
                        NodeList nodecomments = e.getElementsByTagName("comment");
                        showCompletedDare(context, ID, title, text, points, date, toMe, imageUrl, headerImg, calendarDay, nodecomments);
                    }
                }
            }
        });
    }

    /**
     * Builds and shows a full-height, cancelable dialog for one completed dare. It shows the
     * header image, calendar day, points and existing comments. It lets the user post a new
     * comment and offers a menu to add or remove an image, or remove the entry.
     */
    public void showCompletedDare(final Context context, final String ID, String title, String text, String points, String date, String toMe, String imageUrl, String headerImg, String calendarDay, NodeList nodecomments)
    {
        // The dialog is built on myContext, while views created later inside it use the context
        // argument; both come from this adapter's activity in the shown callers.
        final Dialog dareDialog = new Dialog(myContext, R.style.FullHeightDialog);
        dareDialog.setContentView(R.layout.list_item_completeddares_scroll);
        dareDialog.setCancelable(true);

        ImageButton more_button = dareDialog.findViewById(R.id.more_button);

        TextView txttitle = dareDialog.findViewById(R.id.txt_title);
        TextView txttext = dareDialog.findViewById(R.id.txt_text);
        TextView txtdate = dareDialog.findViewById(R.id.txt_date);
        TextView txtpoints = dareDialog.findViewById(R.id.txt_points);
        TextView txtpointswhom = dareDialog.findViewById(R.id.txt_pointswhom);
        TextView txttoDay = dareDialog.findViewById(R.id.txt_day);
        TextView txttoMonth = dareDialog.findViewById(R.id.txt_month);
        TextView txttoYear = dareDialog.findViewById(R.id.txt_year);

        // Declared final so the editor listener can read and clear the text and add comment views
        // after a server reply.
        final EditText txtcomments = dareDialog.findViewById(R.id.writecomments);
        final LinearLayout containerComments = dareDialog.findViewById(R.id.containerComments);
        RelativeLayout border = dareDialog.findViewById(R.id.borderimg);
        ImageView dareimgc = dareDialog.findViewById(R.id.dareimg);

        // A raw text input type with the Done action gives a plain keyboard whose Done key ends
        // the entry, which the listener below handles.
        txtcomments.setRawInputType(InputType.TYPE_CLASS_TEXT);
        txtcomments.setImeOptions(EditorInfo.IME_ACTION_DONE);
        txtcomments.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        boolean handled = false;
                        // Only the Done action is consumed; any other action returns false and is
                        // left to the default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            // An empty field sends nothing but still consumes the Done action, so
                            // the keyboard behaves the same either way.
                            if(!v.getText().toString().equals(""))
                            {
                                // save the changes
                                final String _comment = v.getText().toString();
                                // The field is cleared before the server replies, and the text
                                // lives on in _comment for the request and the view added on
                                // success.
                                v.setText("");
                                new AppServerMethods().setComment(context, ID, _comment, new AppServerMethods.OnFinishListener()
                                {
                                    @Override
                                    public void onData(boolean success, String result)
                                    {
                                        // The new comment view is added only on success; a failed
                                        // request adds nothing and the field stays cleared.
                                        if(success)
                                        {
                                            TextView t = new TextView(context);
                                            t.setTextColor(Color.WHITE);
                                            t.setTextSize(14);
                                            t.setGravity(Gravity.LEFT);
                                            // The user's name is set in bold italics and the
                                            // comment is HTML-escaped, so markup typed in a
                                            // comment shows as literal text.
                                            t.setText(Html.fromHtml("<b><i>" + DesireApp.getInstance().myName + "</i></b>&nbsp;&nbsp;&nbsp;" + Html.escapeHtml(_comment)));
                                            containerComments.addView(t);
                                        }
                                    }
                                });
                            }
                            handled = true;
                        }
                        return handled;
                    }
                });

        txtpoints.setTypeface(oswald);
        txtpointswhom.setTypeface(lightTypeFace);
        txtdate.setTypeface(lightTypeFace);
        txttitle.setTypeface(lightTypeFace);
        txttext.setTypeface(lightTypeFace);
        txttoMonth.setTypeface(oswald);
        txttoDay.setTypeface(oswald);
        txttoYear.setTypeface(lightTypeFace);

        txttitle.setText(text);
        txttext.setText(title);
        txtdate.setText(date);
        txtpoints.setText(points);

        // Points show only when they are neither "0" nor empty; for example "15" shows both point
        // views, while "0" or "" hides them. A null points value throws here.
        if(!points.equals("0") && !points.equals(""))
        {
            txtpoints.setVisibility(View.VISIBLE);
            txtpointswhom.setVisibility(View.VISIBLE);
        }
        else
        {
            txtpoints.setVisibility(View.GONE);
            txtpointswhom.setVisibility(View.GONE);
        }

        // Only the exact string "True" counts as true, so "true" or "1" take the else branch.
        Boolean tome = toMe.equals("True");
        String avatarURL = "";

        // When the dare was addressed to this user the date view shows the partner's name;
        // otherwise it shows the user's own name, overwriting the date set above.
        if(tome)
        {
            txtdate.setText(DesireApp.getInstance().partnerName);
            avatarURL = DesireApp.getInstance().partnerAvatar;
        }
        else
        {
            txtdate.setText(DesireApp.getInstance().myName);
            avatarURL = DesireApp.getInstance().myAvatar;
        }

        // calendarDay is split on underscores as month_day_year; for example "A_B_C" puts A in the
        // month view, B in the day view and C in the year view. A value with fewer than two
        // underscores throws ArrayIndexOutOfBoundsException.
        if(calendarDay != null && calendarDay != "")
        {
            String toMonth = calendarDay.split("_")[0];
            String toDay = calendarDay.split("_")[1];
            String toYear = calendarDay.split("_")[2];
            txttoDay.setText(toDay);
            txttoMonth.setText(toMonth);
            txttoYear.setText(toYear);
        }

        // loop through all comments
        XMLParser parser = new XMLParser();
        // Clears any comment views left in the layout before the server's comments are added, so
        // each comment appears once.
        containerComments.removeAllViews();

        if(nodecomments != null)
        {
            int cnt = nodecomments.getLength();
            for(int p=0; p<cnt; p++)
            {
                Element element = (Element) nodecomments.item(p);
                String comment = parser.getValue(element, "text");

                TextView t = new TextView(context);
                t.setTextColor(Color.WHITE);
                t.setTextSize(14);
                t.setTypeface(lightTypeFace);
                t.setGravity(Gravity.LEFT);
                // The tome variable is reused here per comment: "False" marks a comment written by
                // this user and shows myName, and any other value shows partnerName.
                tome = parser.getValue(element, "toMe").equals("False");
                if(tome)
                    t.setText(Html.fromHtml("<b><i>" + DesireApp.getInstance().myName + "</i></b>&nbsp;&nbsp;&nbsp;" + Html.escapeHtml(comment)));
                else
                    t.setText(Html.fromHtml("<b><i>" + DesireApp.getInstance().partnerName + "</i></b>&nbsp;&nbsp;&nbsp;" + Html.escapeHtml(comment)));
                containerComments.addView(t);
            }
        }

        // SIZE_ORIGINAL makes Glide load the header at its full size, and fitCenter then scales it
        // into the view.
        RequestOptions options = new RequestOptions()
                .fitCenter()
                .override(Target.SIZE_ORIGINAL);

        if(headerImg != null && headerImg != "")
        {
            // With a null context Glide is skipped, but the image and border views are still made
            // visible below.
            if(context != null)
            {
                try
                {
                    Glide.with(context.getApplicationContext())
                            .load(headerImg)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(options)
                            .into(dareimgc);
                }
                catch(Exception e)
                {
                    // A Glide setup failure is logged and the dialog still opens without the
                    // header image.
                    Log.e("GLIDE", e.getMessage());
                }
            }
            dareimgc.setVisibility(View.VISIBLE);
            border.setVisibility(View.VISIBLE);
        }
        else
        {
            // Without a header image the view is emptied and both the image and its border are
            // hidden, so the dialog collapses that area.
            dareimgc.setImageBitmap(null);
            dareimgc.setVisibility(View.GONE);
            border.setVisibility(View.GONE);
        }

        // The overflow button opens the memoriesmenu popup, whose handler acts on this dare's ID.
        more_button.setOnClickListener(new View.OnClickListener()
                                       {
                                           @Override
                                           public void onClick(View v)
                                           {
                                               PopupMenu popupMenu = new PopupMenu(context, v);
                                               popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                                               {
                                                   public boolean onMenuItemClick(MenuItem item)
                                                   {
                                                       switch (item.getItemId())
                                                       {
                                                           case R.id.action_addImage:
                                                               // The dialog is dismissed before addImageDare runs,
                                                               // and the context is cast to Activity for that call.
                                                               dareDialog.dismiss();
                                                               StartActivity.PlaceholderFragment.addImageDare(ID, (Activity)context);
                                                               return true;
                                                           case R.id.action_removeImage:
                                                               // The dialog stays open; on success the header image
                                                               // and border are hidden in place, and on failure
                                                               // nothing changes.
                                                               new AppServerMethods().removeMemoryImg(context, ID, (success, xml) -> {
                                                                   if (success) { dareimgc.setImageBitmap(null); dareimgc.setVisibility(View.GONE); border.setVisibility(View.GONE); }
                                                               });
                                                               return true;

                                                           case R.id.action_removeEnrty:
                                                               // The dialog itself is passed along with the ID and
                                                               // context; the dialog is not dismissed here.
                                                               StartActivity.PlaceholderFragment.removeJournalEntry(ID, context, dareDialog);
                                                               return true;

                                                           default:
                                                               // Returning false leaves any other menu item
                                                               // unhandled by this listener.
                                                               return false;
                                                       }
                                                   }
                                               });
                                               popupMenu.inflate(R.menu.memoriesmenu);
                                               popupMenu.show();
                                           }
                                       }
        );
        // Everything is bound before show, so the dialog first appears fully filled.
        dareDialog.show();
    }

    /**
     * Fetches one dare by ID and, when the reply holds exactly one dare element, opens
     * ConfirmSendDareActivity with its ID, title, text, points and header image. Failed requests
     * or other counts open nothing.
     */
    private void goToDare(Context context, String dareID)
    {
        new AppServerMethods().getDare(context, "0", dareID, new AppServerMethods.OnFinishListener()
        {
            @Override
            public void onData(boolean success, String result)
            {
                if (success)
                {
                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement(result); // getting DOM element
                    NodeList nl = doc.getElementsByTagName("dare");
                    int cnt = nl.getLength();
                    if(cnt != 1)return;
                    for (int i = 0; i < cnt; i++)
                    {
                        Element e = (Element) nl.item(i);
                        String ID = parser.getValue(e, "ID");
                        String title = parser.getValue(e, "title");
                        String text = parser.getValue(e, "text");
                        String points = parser.getValue(e, "points");
                        String headerImg = parser.getValue(e, "headerImg");

                        Intent intent = new Intent(context, ConfirmSendDareActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("dareID", ID);
                        bundle.putString("dareTitle", title);
                        bundle.putString("dareText", text);
                        bundle.putString("darePoints", points);
                        bundle.putString("headerImg", headerImg);
                        // location and url are sent as empty strings, so the confirmation screen
                        // always receives those keys.
                        bundle.putString("location", "");
                        bundle.putString("url", "");

                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Starts ShowMessages; the Quickies branch in getView calls this.
     */
    public void openQuickieActivity()
    {
        Intent intent = new Intent(myContext, ShowMessages.class);
        myContext.startActivity(intent);
    }

    public void openChatActivity()
    {
        Intent intent = new Intent(myContext, ChatActivity.class);
        myContext.startActivity(intent);
    }

    /**
     * Starts LuckyWheelActivity without extras, unlike the LuckyWheel branch in getView, which
     * passes actionUrl under "params".
     */
    public void openLuckyWheelActivity()
    {
        Intent intent = new Intent(myContext, LuckyWheelActivity.class);
        myContext.startActivity(intent);
    }

    public void openTrophiesActivity()
    {
        Intent intent = new Intent(myContext, ShowTrophies.class);
        myContext.startActivity(intent);
    }

    public void openInviteActivity()
    {
        Intent intent = new Intent(myContext, InviteFriendsActivity.class);
        myContext.startActivity(intent);
    }

    /**
     * Starts ShowShop; the Cast branch in getView calls this.
     */
    public void openCastActivity()
    {
        Intent intent = new Intent(myContext, ShowShop.class);
        myContext.startActivity(intent);
    }

    public void openCoinsActivity()
    {
        Intent intent = new Intent(myContext, CoinsActivity.class);
        myContext.startActivity(intent);
    }

    /**
     * Joins the Jitsi room on the given server as this user. A server string that is not a valid
     * URL returns silently without launching anything.
     */
    private void openJITVideoConference(String server, String room)
    {
        URL serverURL;
        try
        {
            serverURL = new URL(server);
        }
        catch (MalformedURLException e)
        {
            return;
        }

        // Turns on the toolbox, filmstrip and always-visible toolbox, and turns off the other
        // listed features such as chat, invites, recording, tile view and picture-in-picture.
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

        // Sets these options as the SDK-wide defaults, so they also apply to any later launch that
        // does not override them.
        JitsiMeet.setDefaultConferenceOptions(defaultOptions);

        JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();
        // The user's own name becomes their display name in the conference.
        userInfo.setDisplayName(DesireApp.getInstance().myName);

        // Build options object for joining the conference. The SDK will merge the default
        // one we set earlier and this one when joining.
        JitsiMeetConferenceOptions options
                = new JitsiMeetConferenceOptions.Builder()
                .setRoom(room)
                .setUserInfo(userInfo)
                .build();
        // Launch the new activity with the given options. The launch() method takes care
        // of creating the required Intent and passing the options.
        JitsiMeetActivity.launch(myContext, options);
    }

    /**
     * Joins the app's video conference only when canMakeVideoConference is set and both the server
     * and room strings are non-empty; otherwise it returns quietly. A null server or room throws
     * on equals.
     */
    public void openVideoConference()
    {
        if(!DesireApp.getInstance().canMakeVideoConference)return;
        String server = DesireApp.getInstance().videoConferenceServer;
        String room = DesireApp.getInstance().videoConferenceRoom;

        if(server.equals(""))return;
        if(room.equals(""))return;

        // The login request's reply is ignored, and the conference is launched right after the
        // request is sent, whatever its outcome.
        new AppServerMethods().logInVideoConference(myContext, new AppServerMethods.OnFinishListener()
        {
            @Override
            public void onData(boolean success, String result)
            {
            }
        });

        openJITVideoConference(server, room);
    }
}
