package com.solletro.desire;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.solletro.desire.util.Goal;
import com.yalantis.beamazingtoday.interfaces.BatModel;
import com.yalantis.beamazingtoday.listeners.BatListener;
import com.yalantis.beamazingtoday.listeners.OnItemClickListener;
import com.yalantis.beamazingtoday.listeners.OnOutsideClickedListener;
import com.yalantis.beamazingtoday.ui.adapter.BatAdapter;
import com.yalantis.beamazingtoday.ui.animator.BatItemAnimator;
import com.yalantis.beamazingtoday.ui.callback.BatCallback;
import com.yalantis.beamazingtoday.ui.widget.BatRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TodoListActivity extends AppCompatActivity implements BatListener, OnItemClickListener, OnOutsideClickedListener {
    private static ArrayList<String> tags;
    /**
     * Filled by prepareListData and changed by add, delete and move. It is null until the first
     * successful load.
     */
    private List<BatModel> mGoals;
    private BatRecyclerView mRecyclerView;
    private BatAdapter mAdapter;
    private BatItemAnimator mAnimator;

    static {
        tags = new ArrayList<String>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_todolist);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));
        mRecyclerView = findViewById(R.id.bat_recycler_view);
        // A single animator is shared by the adapter and the recycler view, and move sets its
        // target position.
        mAnimator = new BatItemAnimator();
        mRecyclerView.getView().setLayoutManager(new LinearLayoutManager(this));
        prepareListData();

    }


    /**
     * Creates a new adapter on each load and attaches an ItemTouchHelper driven by BatCallback. It
     * also makes a tap on the root view revert the recycler view's animation.
     */
    public void drawListData() {
        this.mAdapter = new BatAdapter(mGoals, this, mAnimator);
        this.mAdapter.setOnItemClickListener(this).setOnOutsideClickListener(this);

        mRecyclerView.getView().setAdapter(mAdapter);
        ItemTouchHelper.Callback callback = new BatCallback(this);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(mRecyclerView.getView());

        mRecyclerView.getView().setItemAnimator(mAnimator);
        mRecyclerView.setAddItemListener(this);
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecyclerView.revertAnimation();
            }
        });

        // An empty list shows a hint toast, posted through runOnUiThread.
        if (mGoals.size() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TodoListActivity.this, getString(R.string.todo_info), Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    @Override

    public void add(String text) {

        // New goals go in at index 0, at the top of the list. The full list is then sent after the
        // change.
        mGoals.add(0, new Goal(text));
        // animation type 0: add
        mAdapter.notify(0, 0);

        sendNewList();

    }

    @Override

    public void delete(int position) {

        // Removes by index, so position must lie between 0 and size minus 1.
        mGoals.remove(position);
        // animation type 1: remove
        mAdapter.notify(1, position);
        sendNewList();

    }

    @Override

    public void move(int from, int to) {

        // If either position is negative the reorder is skipped, but the list is still sent.
        if (from >= 0 && to >= 0) {
            mAnimator.setPosition(to);
            BatModel item = mGoals.get(from);
            // The item is taken out and reinserted at the new index: for example, [A,B,C] with
            // from 2 and to 0 becomes [C,A,B].
            mGoals.remove(item);
            mGoals.add(to, item);
            // animation type 2: move
            mAdapter.notify(2, from, to);
            // When the move involves the top row, the view scrolls to the smaller index. For
            // example, moving from 3 to 0 scrolls to row 0, so the top stays visible.
            if (from == 0 || to == 0) {
                mRecyclerView.getView().scrollToPosition(Math.min(from, to));
            }
        }

        sendNewList();

    }


    @Override

    public void onClick(BatModel item, int position) {

        Toast.makeText(this, item.getText(), Toast.LENGTH_SHORT).show();

    }


    @Override

    public void onOutsideClicked() {

        mRecyclerView.revertAnimation();

    }

    private void prepareListData() {

        // Show a progress spinner, and kick off a background task to
        // load the todo list.
        final ProgressBar pb = findViewById(R.id.loading);
        if (pb != null)
            pb.setVisibility(View.VISIBLE);
        AppServerMethods xmlserver = new AppServerMethods();
        xmlserver.getTodoList(getApplicationContext(), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean result, String xml) {
                // Replies that arrive after the activity has started finishing are dropped.
                if (TodoListActivity.this.isFinishing())
                    return;

                // On failure the spinner stays visible, nothing is drawn, and mGoals keeps its
                // previous value, which is null on the first load.
                if (result) {
                    final ProgressBar pb = findViewById(R.id.loading);
                    if (pb != null)
                        pb.setVisibility(View.GONE);
                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement(xml);
                    mGoals = new ArrayList<>();
                    NodeList nl = doc.getElementsByTagName("todo");
                    int length = nl.getLength();
                    for (int i = 0; i < length; i++) {
                        Element e = (Element) nl.item(i);
                        String textS = parser.getValue(e, "text");
                        String checkedS = parser.getValue(e, "done");
                        Goal goal = new Goal(textS);
                        // A goal is checked only when "done" equals "true" in any letter case. A
                        // null value would throw here.
                        goal.setChecked(checkedS.toLowerCase().equals("true"));
                        mGoals.add(goal);
                    }

                    drawListData();

                }

            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any exception from sendNewList is caught and ignored, so onPause always completes.
        try {
            sendNewList();
        } catch (Exception e) {

        }

    }

    /**
     * Sends the whole of mGoals, not just the change. The reply is ignored apart from the
     * finishing check.
     */
    private void sendNewList() {

        AppServerMethods xmlserver = new AppServerMethods();
        xmlserver.sendTodoList(getApplicationContext(), mGoals, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean result, String xml) {
                if (isFinishing())
                    return;

            }
        });

    }
}
