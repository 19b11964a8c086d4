// Stand-in for BeAmazingToday (a to-do list widget no registry serves): shows the items as rows of
// a check box (ticking it checks the item, whose text is then struck through) and the text (a tap
// tells the item click listener); a tap beside the rows tells the outside click listener.
package com.yalantis.beamazingtoday.ui.adapter;

import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yalantis.beamazingtoday.interfaces.BatModel;
import com.yalantis.beamazingtoday.listeners.BatListener;
import com.yalantis.beamazingtoday.listeners.OnItemClickListener;
import com.yalantis.beamazingtoday.listeners.OnOutsideClickedListener;
import com.yalantis.beamazingtoday.ui.animator.BatItemAnimator;

import java.util.List;

public class BatAdapter extends RecyclerView.Adapter<BatAdapter.Row> {
    /** The types of notify: an item added, removed, moved. */
    private static final int ADD = 0, REMOVE = 1, MOVE = 2;

    private final List<BatModel> items;
    private OnItemClickListener clickListener;
    private OnOutsideClickedListener outsideListener;

    public BatAdapter(List<BatModel> items, BatListener listener, BatItemAnimator animator) {
        this.items = items;
    }

    public BatAdapter setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public BatAdapter setOnOutsideClickListener(OnOutsideClickedListener listener) {
        outsideListener = listener;
        return this;
    }

    /** Shows the change of the given type at position. */
    public void notify(int type, int position) {
        if (type == ADD) notifyItemInserted(position);
        else if (type == REMOVE) notifyItemRemoved(position);
        else notifyItemChanged(position);
    }

    public void notify(int type, int from, int to) {
        if (type == MOVE) notifyItemMoved(from, to);
        else notify(type, from);
    }

    static class Row extends RecyclerView.ViewHolder {
        final CheckBox check;
        final TextView text;

        Row(LinearLayout row) {
            super(row);
            check = (CheckBox) row.getChildAt(0);
            text = (TextView) row.getChildAt(1);
        }
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(new CheckBox(parent.getContext()));
        TextView text = new TextView(parent.getContext());
        text.setTextSize(18);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return new Row(row);
    }

    @Override
    public void onBindViewHolder(final Row row, int position) {
        final BatModel item = items.get(position);
        row.text.setText(item.getText());
        row.check.setOnCheckedChangeListener(null);
        row.check.setChecked(item.isChecked());
        strike(row.text, item.isChecked());
        row.check.setOnCheckedChangeListener((button, checked) -> {
            item.setChecked(checked);
            strike(row.text, checked);
        });
        row.text.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onClick(item, row.getAdapterPosition());
        });
    }

    private static void strike(TextView text, boolean on) {
        text.setPaintFlags(on ? text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG : text.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView view) {
        final GestureDetector taps = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        view.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (taps.onTouchEvent(e) && rv.findChildViewUnder(e.getX(), e.getY()) == null && outsideListener != null)
                    outsideListener.onOutsideClicked();
                return false;
            }
        });
    }
}
