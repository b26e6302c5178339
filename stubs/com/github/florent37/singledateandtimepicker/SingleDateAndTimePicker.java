/*
 * Stand-in for SingleDateAndTimePicker of singledateandtimepicker 2.2.7 (com.github.florent37),
 * which no registry here serves: a plain stand-in written from this app's callers. Three plain
 * inputs, for the day (today and the next six), the hour and the minute, set to now when made;
 * getDate() returns the time they show.
 */
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SingleDateAndTimePicker extends LinearLayout {

    private static final int DAYS = 7;

    /** Today at midnight. */
    private final Calendar today = Calendar.getInstance();
    private final NumberPicker day;
    private final NumberPicker hour;
    private final NumberPicker minute;

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        Calendar now = (Calendar) today.clone();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        String[] days = new String[DAYS];
        Calendar c = (Calendar) today.clone();
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        for (int i = 0; i < DAYS; i++) {
            days[i] = format.format(c.getTime());
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        day = addPicker(DAYS - 1, 0);
        day.setDisplayedValues(days);
        hour = addPicker(23, now.get(Calendar.HOUR_OF_DAY));
        minute = addPicker(59, now.get(Calendar.MINUTE));
        minute.setFormatter(value -> String.format(Locale.US, "%02d", value));
    }

    private NumberPicker addPicker(int max, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        addView(picker);
        return picker;
    }

    /** The chosen day at the chosen hour and minute, to the minute. */
    public Date getDate() {
        Calendar c = (Calendar) today.clone();
        c.add(Calendar.DAY_OF_MONTH, day.getValue());
        c.set(Calendar.HOUR_OF_DAY, hour.getValue());
        c.set(Calendar.MINUTE, minute.getValue());
        return c.getTime();
    }
}
