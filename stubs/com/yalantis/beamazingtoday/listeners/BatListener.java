// Stand-in for BeAmazingToday (a to-do list widget no registry serves): told of an item added,
// swiped away or dragged to another place.
package com.yalantis.beamazingtoday.listeners;

public interface BatListener {
    void add(String text);

    void delete(int position);

    void move(int from, int to);
}
