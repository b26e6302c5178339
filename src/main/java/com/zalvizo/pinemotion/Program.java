/*
 * Sets up the program editing screen: a vertical list of steps whose rows can be dragged and
 * swiped through an ItemTouchHelper attached to the RecyclerView. onCreate publishes the activity
 * and the adapter in static fields. The adapter's time dialog uses those fields to build its views
 * and to refresh the list after an edit. The list given to the adapter comes from getArrayList and
 * is the shared static list in ProgramData.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.os.Bundle;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class Program extends Activity {

    public static Activity context;
    public static boolean activity_active = false;

    private RecyclerView recyclerView;
    /**
     * Static so the Time dialog in the adapter can call notifyDataSetChanged after writing a new
     * value; replaced on every onCreate.
     */
    public static ProgramRecyclerViewAdapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private ItemTouchHelper mItemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_screen);

        // Initiate action bar with title and return arrow
        getActionBar().setTitle("Program");
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Must be set before any edit dialog opens, since the adapter builds every dialog view
        // from Program.context.
        context = this;

        recyclerView = (RecyclerView) findViewById(R.id.program_recyclerview);
        // Not fixed size, since dismissing a row changes the row count.
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter holds the same list object as ProgramData.items, so removals and moves made
        // through it change the shared list directly.
        mAdapter = new ProgramRecyclerViewAdapter(getArrayList());
        recyclerView.setAdapter(mAdapter);

        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

    }

    /**
     * Fills the static list with its 27 entries only while it is empty, so a reopened screen keeps
     * the steps as they were left.
     */
    private ArrayList<Object> getArrayList() {
        if (!ProgramData.items.isEmpty()) return ProgramData.items;
        // Each block has nine steps: loop start, then on port 1 focus on, 500 ms, trigger on, 500
        // ms, focus off, 500 ms, trigger off, then a loop end of 10 repetitions.
        ProgramData.items.add(new ProgramData.LoopStart());
            ProgramData.items.add(new ProgramData.Focus(1,1));
            ProgramData.items.add(new ProgramData.Time(500));
            ProgramData.items.add(new ProgramData.Trigger(1,1));
            ProgramData.items.add(new ProgramData.Time(500));
            ProgramData.items.add(new ProgramData.Focus(1,0));
            ProgramData.items.add(new ProgramData.Time(500));
            ProgramData.items.add(new ProgramData.Trigger(1,0));
        ProgramData.items.add(new ProgramData.LoopEnd(10));

        ProgramData.items.add(new ProgramData.LoopStart());
            ProgramData.items.add(new ProgramData.Focus(1,1));
            ProgramData.items.add(new ProgramData.Time(500));
            ProgramData.items.add(new ProgramData.Trigger(1,1));
            ProgramData.items.add(new ProgramData.Time(500));
            ProgramData.items.add(new ProgramData.Focus(1,0));
            ProgramData.items.add(new ProgramData.Time(500));
            ProgramData.items.add(new ProgramData.Trigger(1,0));
        ProgramData.items.add(new ProgramData.LoopEnd(10));

        ProgramData.items.add(new ProgramData.LoopStart());
            ProgramData.items.add(new ProgramData.Focus(1,1));
            ProgramData.items.add(new ProgramData.Time(500));
            ProgramData.items.add(new ProgramData.Trigger(1,1));
            ProgramData.items.add(new ProgramData.Time(500));
            ProgramData.items.add(new ProgramData.Focus(1,0));
            ProgramData.items.add(new ProgramData.Time(500));
            ProgramData.items.add(new ProgramData.Trigger(1,0));
        ProgramData.items.add(new ProgramData.LoopEnd(10));

        return ProgramData.items;
    }
}
