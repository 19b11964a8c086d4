// Stand-in for BeAmazingToday (a to-do list widget no registry serves): the list's item animator,
// told where a moved item lands.
package com.yalantis.beamazingtoday.ui.animator;

import androidx.recyclerview.widget.DefaultItemAnimator;

public class BatItemAnimator extends DefaultItemAnimator {
    private int position = -1;

    public void setPosition(int position) {
        this.position = position;
    }
}
