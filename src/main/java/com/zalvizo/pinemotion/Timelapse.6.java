package com.zalvizo.pinemotion;
import android.graphics.Color;

import androidx.fragment.app.FragmentActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;

public class Timelapse extends FragmentActivity {

    /**
     * The caller must create this list first. This method only appends to it, so sets from earlier
     * calls stay unless the list is cleared.
     */
    public static ArrayList<ILineDataSet> dataSets;
    public static boolean show_frames = true;
  public static void setDataMotionGraph(LineChart mChart, int posneg){

            // Motors are looked up by the string keys "1" up to the map size, so the keys are
            // expected to run without gaps from 1.
            for (int key = 0; key < MotorObject.MOTORS_MAP.size(); key++) {

                // Only motors that are flagged for drawing and whose state is on get a line.
                if (MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).draw_graph && MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getState()) {
                    ArrayList<Entry> MotorValues = new ArrayList<Entry>();

                    int easein_p1 = MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getTimelapseEaseIn();
                    int easeout_p2 = MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getTimelapseEaseOut();

                    // Keyframe positions and static flags are keyed by "box.motor".
                    String mNumber = MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getBoxNumber() + "." + MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getMotorNumber();

                    // each segment runs from the previous static keyframe to the current one
                    int lastStatic = 0;

                    //get entries from all mk/sj objects
                    for (int i = 2; i <= TimelapseObject.getCount(); i++) {

                            // Only static keyframes end a segment. Moving keyframes in between are
                            // passed over, so each curve runs from the last static keyframe to
                            // this one. Every keyframe must hold an is_static and position entry
                            // for mNumber, or unboxing the null throws.
                            if (TimelapseObject.TLKeyFrames_LIST.get(i - 1).is_static.get(mNumber)) {
                                double steps = TimelapseObject.TLKeyFrames_LIST.get(i - 1).positions.get(mNumber) - TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber);
                                double time = TimelapseObject.TLKeyFrames_LIST.get(i - 1).time - TimelapseObject.TLKeyFrames_LIST.get(lastStatic).time;
                                // Ease-in and ease-out are percentages of the segment's steps.
                                // With steps 1000, ease-in 20 and ease-out 20, this gives 200
                                // steps for acceleration, 200 for deceleration and 600 for
                                // cruising.
                                double steps_p1 = steps * easein_p1 / 100;
                                double steps_p2 = steps * easeout_p2 / 100;
                                double steps_p3 = steps - steps_p1 - steps_p2;
                                // Ramping from rest to speed v over s steps takes 2s/v, so at unit
                                // speed a ramp costs twice its steps, while cruising costs its
                                // steps once.
                                double time_p1 = 2 * steps_p1;
                                double time_p2 = 2 * steps_p2;
                                double time_p3 = steps_p3;
                                // The cruise speed in steps per second that fits all three phases
                                // into the segment time. In the example over 10 s, v = (400 + 400
                                // + 600) / 10 = 140.
                                double v = (time_p1 + time_p2 + time_p3) / time;
                                double v_end = 0;
                                double t_p1 = 0;
                                double t_p2 = 0;
                                // v is zero only when the segment has no steps. The ramp times
                                // then stay 0 and the whole segment is cruise, so the position
                                // curve stays flat at the start position.
                                if (v != 0) {
                                    // In the example, t_p1 = t_p2 = 400 / 140 ≈ 2.857 s and
                                    // time_p3 ≈ 4.286 s. Cruising that long at 140 covers the 600
                                    // cruise steps.
                                    t_p1 = time_p1 / v;
                                    t_p2 = time_p2 / v;
                                    v_end = v;
                                    time_p3 = time - t_p1 - t_p2;
                                } else {
                                    time_p3 = time;
                                }

                                // d counts hundredths of a second from the segment start. Steps of
                                // 10 sample every 0.1 s, and the end of the segment is included.
                                for (int d = 0; d <= ((TimelapseObject.TLKeyFrames_LIST.get(i - 1).time - TimelapseObject.TLKeyFrames_LIST.get(lastStatic).time) * 100); d = d + 10) {

                                    float x;
                                    // show_frames puts the x axis in frames (seconds times fps),
                                    // otherwise in seconds. Both are offset by the segment's start
                                    // time.
                                    if(show_frames) {
                                        x = Float.valueOf(Double.toString((d / 100.d * TimelapseObject.fps + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).time * TimelapseObject.fps)));
                                    }else{
                                        x = Float.valueOf(Double.toString((d / 100.d + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).time)));
                                    }

                                    float y = 0;
                                    // posneg picks the curve: 1 is position, 2 is velocity, any
                                    // other value is acceleration.
                                    if (posneg == 1) {


                                        // Ease 0 uses constant acceleration, ease 1 splits each
                                        // ramp into a rising and a falling half, and any other
                                        // value uses a smooth ramp.
                                        if(MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getEase() == 0) {
                                            //beschleunigen
                                            if (d < t_p1 * 100) {
                                                // Constant acceleration v_end / t_p1 from the start
                                                // position. The deceleration branch mirrors it back
                                                // from the end position.
                                                y = Float.valueOf(Double.toString(v_end / t_p1 * Math.pow(d / 100.d, 2) / 2 + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber)));
                                            } else if (d > (time - t_p2) * 100) {
                                                y = Float.valueOf(Double.toString(TimelapseObject.TLKeyFrames_LIST.get(i - 1).positions.get(mNumber) - v_end / t_p2 * Math.pow(time - d / 100.d, 2) / 2));
                                            } else {
                                                // While cruising, position grows linearly from the
                                                // end of the ease-in distance.
                                                y = Float.valueOf(Double.toString(steps_p1 + (d / 100.d - t_p1) * v_end + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber)));
                                            }
                                        }else if(MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getEase() == 1){
                                            //schlitten / trapez
                                            if (d < t_p1 / 2 * 100) {
                                                y = Float.valueOf(Double.toString(v_end * 2 * Math.pow(d / 100.d, 3) / (3 * Math.pow(t_p1, 2)) + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber)));
                                            } else if (d < t_p1*100) {
                                                y = Float.valueOf(Double.toString(v_end * (d / 100.d) - v_end * 2 * Math.pow(d / 100.d - t_p1, 3) / (3 * Math.pow(t_p1, 2)) - steps_p1 + (TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber))));
                                            } else if (d > (time - t_p2)*100 && d < (time - t_p2 / 2)*100) {
                                                y = Float.valueOf(Double.toString(v_end * (d / 100.d) - v_end * 2 * Math.pow(d / 100.d - t_p1 - time_p3, 3) / (3 * Math.pow(t_p2, 2)) + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber) - steps_p2));
                                            } else if (d >= (time - t_p2 / 2)*100) {
                                                y = Float.valueOf(Double.toString((TimelapseObject.TLKeyFrames_LIST.get(i - 1).positions.get(mNumber) - (v_end * 2 * Math.pow(time - d / 100.d, 3) - t_p1 - time_p3) / (3 * Math.pow(t_p2, 2)))));
                                            } else {
                                                y = Float.valueOf(Double.toString((steps_p1 + (d / 100.d - t_p1) * v_end + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber))));
                                            }
                                        }else {
                                            //smooth compute easeINOUT
                                            if (d < t_p1 * 100) {
                                                double time_t = (d / 100.d / t_p1);
                                                y = Float.valueOf(Double.toString((Math.pow(time_t, 4) * (-0.5) + Math.pow(time_t, 3)) * (v_end * (d / 100.d)) + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber)));
                                            } else if (d > (time - t_p2) * 100) {
                                                double time_t = ((time - d / 100.d) / t_p2);
                                                y = Float.valueOf(Double.toString(TimelapseObject.TLKeyFrames_LIST.get(i - 1).positions.get(mNumber) - (Math.pow(time_t, 4) * (-0.5) + Math.pow(time_t, 3) * (1)) * (v_end * (time - d / 100.d))));
                                            } else {
                                                y = Float.valueOf(Double.toString((steps_p1 + (d / 100.d - t_p1) * v_end + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber))));
                                            }
                                        }
                                    } else if (posneg == 2) {

                                        if(MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getEase() == 0) {
                                            //beschleunigen
                                            if (d < t_p1 * 100) {
                                                // Velocity climbs linearly from 0 to v_end over t_p1
                                                // and falls back to 0 over the last t_p2.
                                                y = Float.valueOf(Double.toString(v_end / t_p1 * (d / 100.d)));
                                            } else if (d > (time - t_p2) * 100) {
                                                y = Float.valueOf(Double.toString(v_end / t_p2 * (time - d / 100.d)));
                                            } else {
                                                y = Float.valueOf(Double.toString(v_end));
                                            }
                                        }else if(MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getEase() == 1){
                                            //schlitten / trapez
                                            if (d < t_p1 / 2 * 100) {
                                                y = Float.valueOf(Double.toString(v_end * 2 * Math.pow(d / 100.d, 2) / (Math.pow(t_p1, 2))));
                                            } else if (d < t_p1*100) {
                                                y = Float.valueOf(Double.toString((v_end - v_end * 2 * Math.pow(d / 100.d - t_p1, 2) / (Math.pow(t_p1, 2)))));
                                            } else if (d > (time - t_p2)*100 && d <= (time - t_p2 / 2)*100) {
                                                y = Float.valueOf(Double.toString((v_end - v_end * 2 * Math.pow(d / 100.d - t_p1 - time_p3, 2) / (Math.pow(t_p2, 2)))));
                                            } else if (d > (time - t_p2 / 2)*100) {
                                                y = Float.valueOf(Double.toString(((v_end * 2 * Math.pow(time - d / 100.d, 2) - t_p1 - time_p3) / (Math.pow(t_p2, 2)))));
                                            } else {
                                                y = Float.valueOf(Double.toString((v_end)));
                                            }
                                        }else{
                                            //smooth compute easeINOUT
                                            if (d < t_p1 * 100) {
                                                // The ramp 3u² − 2u³ with u = t / t_p1 goes from 0
                                                // to v_end with zero slope at both ends.
                                                y = Float.valueOf(Double.toString(( -2 * Math.pow(d / 100.d / t_p1, 3) + Math.pow(d / 100.d / t_p1, 2)*3) * v_end));
                                            } else if (d > (time - t_p2) * 100) {
                                                // The same ramp is subtracted from v_end, with u
                                                // measured from the start of the ease-out.
                                                y = Float.valueOf(Double.toString((v_end - (-2 * Math.pow((d / 100.d - time_p3 - t_p1) / t_p2, 3) + Math.pow((d / 100.d - time_p3 - t_p1) / t_p2, 2)*3) * v_end)));
                                            } else {
                                                y = Float.valueOf(Double.toString((v_end)));
                                            }
                                        }
                                    } else {
                                        if(MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getEase() == 0) {
                                            //beschleunigen
                                            if (d < t_p1 * 100) {
                                                // Acceleration is constant in each ramp and zero
                                                // while cruising.
                                                y = Float.valueOf(Double.toString(v_end / t_p1));
                                            } else if (d > (time - t_p2) * 100) {
                                                y = Float.valueOf(Double.toString((-v_end / t_p2)));
                                            } else {
                                                y = Float.valueOf(Double.toString((0)));
                                            }
                                        }else if(MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getEase() == 1){
                                            //schlitten / trapez
                                            if (d < t_p1 / 2 * 100) {
                                                y = Float.valueOf(Double.toString((v_end * 4 * Math.pow(d / 100.d, 1) / (Math.pow(t_p1, 2)))));
                                            } else if (d < t_p1*100) {
                                                y = Float.valueOf(Double.toString((-4 * v_end * Math.pow(d / 100.d - t_p1, 1) / (Math.pow(t_p1, 2)))));
                                            } else if (d > (time - t_p2)*100 && d < (time - t_p2 / 2)*100) {
                                                y = Float.valueOf(Double.toString(-4 * v_end * Math.pow(d / 100.d - t_p1 - time_p3, 1) / (Math.pow(t_p2, 2))));
                                            } else if (d >= (time - t_p2 / 2)*100) {
                                                y = Float.valueOf(Double.toString(((-4 * v_end * Math.pow(time - d / 100.d, 1) - t_p1 - time_p3) / Math.pow(t_p2, 2))));
                                            } else {
                                                y = Float.valueOf(Double.toString((0)));
                                            }
                                        }else{
                                            //smooth compute easeINOUT
                                            if (d < t_p1 * 100) {
                                                // This uses the 6u − 6u² shape of the smooth
                                                // velocity ramp, scaled by v_end.
                                                y = Float.valueOf(Double.toString(( -6 * Math.pow(d / 100.d / t_p1, 2) + 6 * Math.pow(d / 100.d / t_p1, 1)) * v_end));
                                            } else if (d > (time - t_p2) * 100) {
                                                y = Float.valueOf(Double.toString(-(( -6 * Math.pow((d / 100.d - time_p3 - t_p1) / t_p2, 2) + 6 * Math.pow((d / 100.d - time_p3 - t_p1) / t_p2, 1)) * v_end)));
                                            } else {
                                                y = Float.valueOf(Double.toString((0)));
                                            }
                                        }
                                    }

                                    MotorValues.add(new Entry(x, y));

                                }
                                // The next segment starts from this static keyframe.
                                lastStatic = i - 1;
                            }

                    }

                    LineDataSet set1 = new LineDataSet(MotorValues, MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getName());
                    // Colors repeat every five motors, so motor 6 gets the same color as motor 1.
                    switch ((key + 1) % 5) {
                        case 1:
                            set1.setColor(Color.parseColor("#FF0D37F3"));
                            break;
                        case 2:
                            set1.setColor(Color.parseColor("#FFF77D02"));
                            break;
                        case 3:
                            set1.setColor(Color.parseColor("#FFFA01D5"));
                            break;
                        case 4:
                            set1.setColor(Color.parseColor("#FF07F44A"));
                            break;
                        case 0:
                            set1.setColor(Color.parseColor("#FF07F6F6"));
                    }
                    set1.setDrawCircles(false);
                    set1.setDrawValues(false);
                    set1.setLineWidth(2);
                    set1.setHighlightEnabled(false);
                    dataSets.add(set1);
                    set1.setHighlightEnabled(true);
                    set1.setHighLightColor(Color.YELLOW); // color for highlight indicator
                    set1.setDrawHorizontalHighlightIndicator(false);


                }
            }

            // All motors' sets share one LineData, so they appear together on the chart.
            LineData data = new LineData(dataSets);
            mChart.setData(data);
    }

    public static void setDataIntervalGraph(PieChart mChart){

        ArrayList<PieEntry> entries = new ArrayList<>();

        // Only positive durations get a slice, so zero parts of the interval have no slice and no
        // label.
        if (TimelapseObject.t_focus>0)
            entries.add(new PieEntry(TimelapseObject.t_focus, "Focus"));
        if (TimelapseObject.t_shutter>0)
            entries.add(new PieEntry(TimelapseObject.t_shutter, "Shutter"));
        if (TimelapseObject.t_delay>0)
            entries.add(new PieEntry(TimelapseObject.t_delay, "Delay"));
        if (TimelapseObject.t_motor>0)
            entries.add(new PieEntry(TimelapseObject.t_motor, "Motor"));
        if (TimelapseObject.t_static>0)
            entries.add(new PieEntry(TimelapseObject.t_static, "Static"));
        if (TimelapseObject.t_buffer>0)
            entries.add(new PieEntry(TimelapseObject.t_buffer, "Excess"));

        PieDataSet dataSet = new PieDataSet(entries, "Interval");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        // add a lot of colors

        ArrayList<Integer> colors = new ArrayList<Integer>();

        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);

        // Appended after the template colors, so it is used once those colors run out.
        colors.add(ColorTemplate.getHoloBlue());

        dataSet.setColors(colors);
        PieData data = new PieData(dataSet);
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.BLACK);
        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);

        // Redraws the chart with the new data.
        mChart.invalidate();
    }
}
