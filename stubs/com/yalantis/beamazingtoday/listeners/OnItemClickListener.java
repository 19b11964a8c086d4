// Stand-in for BeAmazingToday (a to-do list widget no registry serves): told of a tap on an item.
package com.yalantis.beamazingtoday.listeners;

import com.yalantis.beamazingtoday.interfaces.BatModel;

public interface OnItemClickListener {
    void onClick(BatModel item, int position);
}
