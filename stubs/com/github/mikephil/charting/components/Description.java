/*
 * Stand-in for MPAndroidChart 3.1.0's chart description (com.github.mikephil.charting), which no
 * registry here serves: a plain stand-in written from this app's callers. The app only switches it
 * off and sets no text, so this stand-in has nothing to draw.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
