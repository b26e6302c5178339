/*
 * Stand-in for MPAndroidChart 3.1.0's XAxis (com.github.mikephil.charting), which no registry here
 * serves: a plain stand-in written from this app's callers. The position says where the labels go:
 * above the plot, below it, or inside its top edge.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP, BOTTOM, TOP_INSIDE }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
