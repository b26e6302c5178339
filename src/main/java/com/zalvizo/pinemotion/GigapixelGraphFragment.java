/*
 * Draws a capture grid whose size, frame count, traversal type and current frame come from static
 * fields of GigapixelObject. onStart stores the activity and grid in static fields, then draws
 * once; drawGraph is static so it can be called again, but only after onStart has set both fields.
 * Each cell is added in grid order, mapped by indexFromInterval to its position in the traversal,
 * and colored against frame_count_variable.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

public class GigapixelGraphFragment extends Fragment {

    /**
     * True between onStart and onStop.
     */
    static boolean isActive = false;

    /**
     * Used by drawGraph for dp conversion and for creating cell views.
     */
    public static Activity context;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // build the view
        return inflater.inflate(R.layout.gigapixel_graph_fragment, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    public void onStart() {
        super.onStart();


        // get the main activity context
        context = getActivity();
        isActive = true;
        gridLayout = (GridLayout) getActivity().findViewById(R.id.gigapixel_gridlayout);
        drawGraph();
    }

    /**
     * Set in onStart; drawGraph throws if it runs before then.
     */
    public static GridLayout gridLayout;

    public static void drawGraph() {
        // Clears old cells so a redraw does not append to the previous grid.
        gridLayout.removeAllViews();

        gridLayout.setRowCount(GigapixelObject.num_rows);
        gridLayout.setColumnCount(GigapixelObject.num_columns);

        // Cells are 80% of an equal share of the screen width or of a 180 dp height, whichever is
        // smaller, so they stay square. Example: width 1080 px and 4 columns give 216; if 180 dp
        // is 540 px and there are 3 rows, height is 144, so cells are 144 px. Zero rows or columns
        // throw ArithmeticException.
        final int width = ((Resources.getSystem().getDisplayMetrics().widthPixels / GigapixelObject.num_columns) * 8) / 10;
        final int height = ((Utils.pxFromDp(context, 180) / GigapixelObject.num_rows) * 8) / 10;
        int cell_size;
        if (width >= height)
            cell_size = height;
        else
            cell_size = width;


        // Cells are numbered from 1 in grid order, one per frame.
        for (int i = 1; i <= GigapixelObject.num_frames; i++) {

            final GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.height = cell_size;
            params.width = cell_size;
            params.leftMargin = Utils.pxFromDp(context, 1);
            params.rightMargin = Utils.pxFromDp(context, 1);
            params.topMargin = Utils.pxFromDp(context, 1);
            params.bottomMargin = Utils.pxFromDp(context, 1);

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setLayoutParams(params);

            // Cells past the current frame are grey, the cell at frame_count_variable - 1 is
            // orange, and earlier cells are green.
            if (indexFromInterval(i, GigapixelObject.num_columns, GigapixelObject.num_rows, GigapixelObject.traversal_type) >= GigapixelObject.frame_count_variable)
                // grey
                linearLayout.setBackgroundColor(Color.parseColor("#FF474747"));

            else if (indexFromInterval(i, GigapixelObject.num_columns, GigapixelObject.num_rows, GigapixelObject.traversal_type) == GigapixelObject.frame_count_variable - 1)
                // orange
                linearLayout.setBackgroundColor(Color.parseColor("#FFFF8C00"));

            else
                // green
                linearLayout.setBackgroundColor(Color.parseColor("#FF0DB30D"));

            gridLayout.addView(linearLayout);

        }
    }

    /**
     * Maps a 1-based cell number in grid order to its 0-based step in the traversal; traversal 0
     * or 2 is row by row with alternating direction, any other value walks the diagonals.
     */
    public static int indexFromInterval(int interval, int columns, int rows, int traversal) {
        int index = 0;

        // serpentine row traversal
        if (traversal == 0 || traversal == 2) {

            interval -= 1;
            int ii = interval / columns;
            int jj = interval % columns;

            // Odd rows run right to left. Example: 4 columns and interval 6 give row 1, column 1,
            // reversed to 2, so index 6.
            if (ii % 2 != 0)
                jj = (columns - 1) - jj;

            index = (ii * columns) + jj;
            // bidirectional diagonal traversal
        } else {

            // helpers
            // interval has to be converted to a 0-based index

            // 0-based row and column of the interval
            interval -= 1;
            int ii = interval / columns;
            int jj = interval % columns;

            // traversal variables
            int u = 1;
            int v = 1;

            // Walks the diagonal order step by step until it reaches the cell; if it is never
            // reached the index stays 0.
            for (int i = 0; i < columns * rows; i++) {
                // 1-based indices
                if ((u - 1) == ii && (v - 1) == jj) {
                    index = i;
                    break;
                }

                // add to the index for traversal
                if ((u + v) % 2 == 0) {
                    // up-right direction
                    if (v < columns)
                        v++;
                    else
                        u += 2;

                    // After u += 2 at the right edge this decrement leaves a net move of one row
                    // down.
                    if (u > 1)
                        u--;
                } else {
                    // down-left direction
                    if (u < rows)
                        u++;
                    else
                        v += 2;

                    // After v += 2 at the bottom edge this decrement leaves a net move of one
                    // column right.
                    if (v > 1)
                        v--;
                }
            }
        }

        return index;
    }

}
