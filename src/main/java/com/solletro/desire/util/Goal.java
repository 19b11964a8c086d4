/*
 * Holds one to-do entry for the BatModel list widget: the text is fixed at construction, and the
 * done flag starts false and changes only through setChecked.
 */
package com.solletro.desire.util;

import com.yalantis.beamazingtoday.interfaces.BatModel;

/** An item of the couple's to-do list (TodoListActivity): its text, and whether it is done. */
public class Goal implements BatModel {
    private final String text;
    private boolean checked;

    public Goal(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
