/*
 * Stand-in for MPAndroidChart 3.1.0's legend (com.github.mikephil.charting), which no registry here
 * serves: a plain stand-in written from this app's callers. When enabled, the chart draws one colour
 * box and label per labelled data set below the plot, wrapping rows only if word wrap is on.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    private boolean wordWrap;

    public void setWordWrapEnabled(boolean enabled) {
        wordWrap = enabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrap;
    }
}
