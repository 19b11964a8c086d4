// Stand-in for BeAmazingToday (a to-do list widget no registry serves): an item of the list.
package com.yalantis.beamazingtoday.interfaces;

public interface BatModel {
    String getText();

    boolean isChecked();

    void setChecked(boolean checked);
}
