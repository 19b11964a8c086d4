/*
 * Shows the six avatar choices in a grid through AdapterAvatars and adds an empty placeholder
 * fragment to the container.
 */
package com.solletro.desire;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solletro.desire.cards.AdapterAvatars;
import com.solletro.desire.common.XMLParser;

/**
 * The avatars to pick from: drawables a1 to a6. A pick is stored at the server and closes the
 * screen (AdapterAvatars).
 */
public class ShowAvatars extends AppCompatActivity {

    /**
     * Passed to the adapter as strings; the adapter maps each one to its drawable.
     */
    static final String[] AVATARS = {"1", "2", "3", "4", "5", "6"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XMLParser.setUserTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_avatars);
        setTitle(R.string.choose_avatar);
        // Added only on first creation; after a recreation the fragment manager restores the
        // fragment, so adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment()).commit();
        }
        AdapterAvatars adapter = new AdapterAvatars(this, R.layout.list_item_avatar);
        adapter.addAll(AVATARS);
        ((GridView) findViewById(R.id.grid)).setAdapter(adapter);
    }

    /**
     * An empty fragment that the screens put in their container.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A bare FrameLayout with no content.
            return new FrameLayout(inflater.getContext());
        }
    }
}
