// Stand-in for BeAmazingToday (a to-do list widget no registry serves): told of a tap on the list
// beside its items.
package com.yalantis.beamazingtoday.listeners;

public interface OnOutsideClickedListener {
    void onOutsideClicked();
}
