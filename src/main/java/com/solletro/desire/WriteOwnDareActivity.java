/*
 * Collects the title and text of a dare the user writes, and requires both to be non-blank after
 * trimming. The trimmed values are passed to ConfirmSendDareActivity with the other extras set to
 * fixed empty values. This screen then finishes.
 */
package com.solletro.desire;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.common.XMLParser;

/**
 * The user writes a dare's title and text; ConfirmSendDareActivity then sends it to the partner
 * like any other dare (dare ID "0", no points).
 */
public class WriteOwnDareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XMLParser.setUserTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_own_dare);
    }

    public void sendOwnDare(View v) {
        EditText title = findViewById(R.id.lblTitle), text = findViewById(R.id.lblText);
        boolean cancel = false;
        // Both fields are checked before leaving, so when both are blank both show an error at
        // once.
        for (EditText field : new EditText[]{title, text})
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(getString(R.string.error_field_required));
                cancel = true;
            }
        if (cancel) return;
        Intent i = new Intent(this, ConfirmSendDareActivity.class);
        // The extras are filled in as for any other dare: ID "0", points "0", and empty header
        // image, location and URL.
        i.putExtra("dareID", "0").putExtra("dareTitle", title.getText().toString().trim())
                .putExtra("dareText", text.getText().toString().trim()).putExtra("darePoints", "0")
                .putExtra("headerImg", "").putExtra("location", "").putExtra("url", "");
        startActivity(i);
        // Finishing here means going back from the confirmation screen skips this form.
        finish();
    }
}
