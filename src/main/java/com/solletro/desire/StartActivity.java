package com.solletro.desire;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;

/**
 * The home screen: loads the signed-in user from the server and shows the couple.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XMLParser.setUserTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new AppServerMethods().getStart(this, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String xml) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                if (success && DesireApp.getInstance().loadUser(xml))
                    showUser();
            }
        });
    }

    private void showUser() {
        DesireApp app = DesireApp.getInstance();
        ((TextView) findViewById(R.id.txt_couple)).setText(getString(R.string.hello_couple, app.myName, app.partnerName));
        ((TextView) findViewById(R.id.txt_coins)).setText(getString(R.string.coins_points, app.myCoins, app.myPoints));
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
        int id = item.getItemId();
        if (id == R.id.menu_avatars)
            goAvatars(null);
        else if (id == R.id.menu_chat)
            startActivity(new Intent(this, ChatActivity.class));
        else if (id == R.id.menu_quickies)
            startActivity(new Intent(this, ShowMessages.class));
        else
            return super.onOptionsItemSelected(item);
        return true;
    }
}
