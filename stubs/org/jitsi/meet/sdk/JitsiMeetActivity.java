// Stand-in for the Jitsi Meet SDK (not served): launch opens this plain screen, whose intent
// carries the conference's server ("server", the default options' when the given have none), room
// ("room") and display name ("name"), and which shows them. No call is made.
package org.jitsi.meet.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class JitsiMeetActivity extends Activity {

    public static void launch(Context context, JitsiMeetConferenceOptions options) {
        JitsiMeetConferenceOptions defaults = JitsiMeet.defaults;
        Object server = options.serverURL != null ? options.serverURL : defaults == null ? null : defaults.serverURL;
        JitsiMeetUserInfo user = options.userInfo != null ? options.userInfo : defaults == null ? null : defaults.userInfo;
        Intent intent = new Intent(context, JitsiMeetActivity.class)
                .putExtra("server", String.valueOf(server))
                .putExtra("room", options.room)
                .putExtra("name", user == null ? "" : user.displayName);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("name") + " @ " + getIntent().getStringExtra("server") + "/"
                + getIntent().getStringExtra("room"));
        setContentView(text);
    }
}
