/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.mikephil.charting), which no registry here serves:
 * a plain stand-in written from this app's callers. The part shared by the description, legend and
 * axes: whether it is shown, and its text colour.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor = Color.GRAY;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
