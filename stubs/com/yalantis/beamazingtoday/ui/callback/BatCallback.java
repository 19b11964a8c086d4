// Stand-in for BeAmazingToday (a to-do list widget no registry serves): dragging an item up or down
// moves it, swiping it aside deletes it; the listener does the work.
package com.yalantis.beamazingtoday.ui.callback;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.yalantis.beamazingtoday.listeners.BatListener;

public class BatCallback extends ItemTouchHelper.SimpleCallback {
    private final BatListener listener;

    public BatCallback(BatListener listener) {
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView view, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        listener.move(from.getAdapterPosition(), to.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        listener.delete(holder.getAdapterPosition());
    }
}
