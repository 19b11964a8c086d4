// Stand-in for BeAmazingToday (a to-do list widget no registry serves): the list's item animator,
// the default one: it does not need to know where a moved item lands.
package com.yalantis.beamazingtoday.ui.animator;

import androidx.recyclerview.widget.DefaultItemAnimator;

public class BatItemAnimator extends DefaultItemAnimator {

    public void setPosition(int position) {
    }
}
