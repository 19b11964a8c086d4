// Stand-in for BeAmazingToday (a to-do list widget no registry serves): a field to write a new item
// (the keyboard's Done adds it through the add listener) above the list of items.
package com.yalantis.beamazingtoday.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.yalantis.beamazingtoday.listeners.BatListener;

public class BatRecyclerView extends LinearLayout {
    private final EditText add;
    private final RecyclerView list;

    public BatRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        add = new EditText(context);
        add.setHint("+");
        add.setSingleLine(true);
        add.setImeOptions(EditorInfo.IME_ACTION_DONE);
        addView(add, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        list = new RecyclerView(context);
        addView(list, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    public RecyclerView getView() {
        return list;
    }

    public void setAddItemListener(final BatListener listener) {
        add.setOnEditorActionListener((v, actionId, event) -> {
            String text = add.getText().toString().trim();
            if (actionId != EditorInfo.IME_ACTION_DONE || text.isEmpty()) return false;
            add.setText("");
            listener.add(text);
            return true;
        });
    }

    /** Leaves writing: the field loses its focus and the keyboard hides. */
    public void revertAnimation() {
        add.clearFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(add.getWindowToken(), 0);
    }
}
