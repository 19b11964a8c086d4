/*
 * Lays out a vertical list of category groups, where each row shows the group title and a
 * horizontal RecyclerView of its categories fed by a new AdapterCategories over the group's mData.
 * onCreateViewHolder always builds a ViewHolderGroup, which onBindViewHolder casts back. Each bind
 * also sets a scroll listener that shows an arrow while the nested list still has items past its
 * end.
 */
package com.solletro.desire.cards;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solletro.desire.R;
import com.solletro.desire.ShowCategories;

import java.util.ArrayList;

public class AdapterGroup extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "DESIRE42";
    private final Context myContext;
    private ArrayList<ShowCategories.GroupClass> clist = new ArrayList<ShowCategories.GroupClass>();
    private Typeface lightTypeFace = null;
    private Typeface oswald = null;

    public AdapterGroup(Context context, ArrayList<ShowCategories.GroupClass> clist) {
        myContext=context;

        // The list is kept by reference, so changes the caller makes to it appear here once the
        // adapter is notified.
        this.clist = clist;
        lightTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        oswald = Typeface.createFromAsset(context.getAssets(), "fonts/oswald.bold.ttf");

    }

    public class ViewHolderGroup extends RecyclerView.ViewHolder {
        TextView title;
        ImageView arrow;
        RecyclerView childRecyclerView;
        public ViewHolderGroup(View view) {
            super(view);
            this.title = view.findViewById(R.id.txt_title);
            this.arrow = view.findViewById(R.id.arrow);
            this.childRecyclerView = view.findViewById(R.id.grid_view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {

        final ViewHolderGroup vh = (ViewHolderGroup) holder;

        final ShowCategories.GroupClass groupC = clist.get(i);
        vh.title.setText(groupC.titleCat);

        vh.title.setTypeface(oswald);

        // Each bind builds a fresh layout manager and child adapter, so a recycled row never keeps
        // the previous group's categories or scroll position.
        LinearLayoutManager llm = new LinearLayoutManager(myContext, LinearLayoutManager.HORIZONTAL, false);

        vh.childRecyclerView.setLayoutManager(llm);
        final AdapterCategories mAdapter = new AdapterCategories(myContext, groupC.mData);
        vh.childRecyclerView.setAdapter(mAdapter);
        // The arrow starts hidden and is shown only from the scroll callback, so it appears only
        // after the nested list has been scrolled.
        vh.arrow.setVisibility(View.GONE);
        try {
            RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                }
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    RecyclerView.LayoutManager layoutManager = vh.childRecyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                        // Example: with 10 categories, first visible 6 and 4 children give 10,
                        // equal to the count, so the arrow hides; first visible 3 gives 7 and it
                        // shows. With no items the first position is -1 and there are 0 children,
                        // and Math.max lifts -1 to 0, which matches a count of 0.
                        int visibleItemCount = linearLayoutManager.getChildCount();
                        int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                        // hide the arrow once the last item is on screen
                        if (Math.max(0, firstVisibleItem + visibleItemCount) == mAdapter.getItemCount()) {
                            vh.arrow.setVisibility(View.GONE);

                        }else {
                            vh.arrow.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };

            // setOnScrollListener holds a single listener, so rebinding a recycled holder replaces
            // the old one instead of adding another.
            vh.childRecyclerView.setOnScrollListener(scrollListener);
        } catch (Exception e) {
        }
    }

    @Override
    public int getItemCount() {
        return clist.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_group_cardview, parent, false);
        RecyclerView.ViewHolder vh = new ViewHolderGroup(v);
        return vh;
    }



}
