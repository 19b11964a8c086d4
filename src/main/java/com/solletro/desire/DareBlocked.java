/*
 * Shows the title of a dare the user cannot open yet, taken from the "dareTitle" extra, above a
 * fixed text from a string resource.
 */
package com.solletro.desire;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.common.XMLParser;

/**
 * Shown in place of a dare above the user's level (cards/AdapterDares): its title and how to reach
 * it.
 */
public class DareBlocked extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The user's theme is set before super.onCreate and setContentView, so the layout inflates
        // with that theme.
        XMLParser.setUserTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dare_blocked);
        ((TextView) findViewById(R.id.txt_title)).setText(getIntent().getStringExtra("dareTitle"));
        ((TextView) findViewById(R.id.txt_text)).setText(R.string.dare_blocked);
    }
}
