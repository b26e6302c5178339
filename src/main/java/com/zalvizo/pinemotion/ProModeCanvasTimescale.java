/*
 * Draws the time ruler above the pro-mode graph as a custom View. Each redraw reads the display
 * width and the zoom index from static ProModeObject state and turns them into a pixel step per
 * half second. It then walks from 0 to maxGraphTime seconds in half-second steps. At intervals
 * chosen by the zoom index it draws full-height labelled lines and shorter unlabelled ones. Labels
 * show seconds, or frame numbers when recordingMode is set.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.View;

public class ProModeCanvasTimescale extends View {

    /**
     * Width of the gray strip at the left; every tick is shifted right by it, so second 0 sits at
     * the strip's right edge.
     */
    float offsetHorizontal;

    public ProModeCanvasTimescale(Context context) {
        super(context);
        offsetHorizontal = Utils.pxFromDp(getContext(), 15);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The context must be an Activity, otherwise the cast below throws ClassCastException.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The screen width minus 32dp padding and the horizontal offset.
        float width = metrics.widthPixels - Utils.pxFromDp(getContext(), 32) - offsetHorizontal;

        int height = canvas.getHeight();

        // Pixels per half second, since the loop steps in halves. Example: 1000 px at 10 seconds
        // per screen gives 50 px, so i = 4 (2 s) lands at 200 px plus the offset.
        float widthSteps = width / (ProModeObject.secondsPerScreenWidthArray[ProModeObject.secondsPerScreenWidthIndex]*2);

        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStrokeWidth(3.0f);

        Paint borderText = new Paint();
        borderText.setColor(Color.GRAY);
        borderText.setStyle(Paint.Style.FILL);
        borderText.setTextSize(Utils.pxFromDp(getContext(), 11));

        // Fill the left offset area.
        canvas.drawRect(0, 0, offsetHorizontal, height, borderPaint);
        // Switched after the fill so the tick lines are drawn as 3-pixel strokes.
        borderPaint.setStyle(Paint.Style.STROKE);

        for (int i = 0; i <= ProModeObject.maxGraphTime*2; i++) {

            Path graph = new Path();

            // Integer division turns the half-second index into whole seconds, so i = 3 labels as
            // 1; with recordingMode and an fps of 25 that becomes 25.
            int text = i/2;

            if (ProModeObject.recordingMode){
                text = (int) (text * ProModeObject.fps);
            }

            // Tick spacing and labels depend on the zoom level.
            if (ProModeObject.secondsPerScreenWidthIndex < 2){
                // Zoom indexes 0 and 1: a labelled full line every second and a third-height line
                // on each half second.
                if (i%2==0){
                    canvas.drawLine(i*widthSteps+offsetHorizontal, 0, i*widthSteps+offsetHorizontal, height, borderPaint);
                    // The label sits 8 px right of its line and 5 px above the bottom edge.
                    canvas.drawText(Integer.toString(text), 8+i*widthSteps+offsetHorizontal, height-5, borderText);
                } else {
                    canvas.drawLine(i*widthSteps+offsetHorizontal, 0, i*widthSteps+offsetHorizontal, height/3, borderPaint);
                }
            } else if (ProModeObject.secondsPerScreenWidthIndex < 3){
                // Index 2: labelled every 2 seconds, with a short line on the odd seconds.
                if (i%4==0){
                    canvas.drawLine(i*widthSteps+offsetHorizontal, 0, i*widthSteps+offsetHorizontal, height, borderPaint);
                    canvas.drawText(Integer.toString(text), 8+i*widthSteps+offsetHorizontal, height-5, borderText);
                } else if (i%2==0){
                    canvas.drawLine(i*widthSteps+offsetHorizontal, 0, i*widthSteps+offsetHorizontal, height/3, borderPaint);
                }
            } else if (ProModeObject.secondsPerScreenWidthIndex < 4){
                // Index 3: only a labelled line every 4 seconds; index 4 below adds short lines at
                // the 2-second marks between them.
                if (i%8==0){
                    canvas.drawLine(i*widthSteps+offsetHorizontal, 0, i*widthSteps+offsetHorizontal, height, borderPaint);
                    canvas.drawText(Integer.toString(text), 8+i*widthSteps+offsetHorizontal, height-5, borderText);
                }
            } else if (ProModeObject.secondsPerScreenWidthIndex < 5){
                if (i%8==0){
                    canvas.drawLine(i*widthSteps+offsetHorizontal, 0, i*widthSteps+offsetHorizontal, height, borderPaint);
                    canvas.drawText(Integer.toString(text), 8+i*widthSteps+offsetHorizontal, height-5, borderText);
                } else if (i%4==0){
                    canvas.drawLine(i*widthSteps+offsetHorizontal, 0, i*widthSteps+offsetHorizontal, height/3, borderPaint);
                }
            }else if (ProModeObject.secondsPerScreenWidthIndex < 6){
                // Index 5: labelled every 5 seconds only.
                if (i%10==0){
                    canvas.drawLine(i*widthSteps+offsetHorizontal, 0, i*widthSteps+offsetHorizontal, height, borderPaint);
                    canvas.drawText(Integer.toString(text), 8+i*widthSteps+offsetHorizontal, height-5, borderText);
                }
            }else if (ProModeObject.secondsPerScreenWidthIndex < 7){
                // Index 6 and every higher index: labelled every 10 seconds, with a short line at
                // the 5-second marks.
                if (i%20==0){
                    canvas.drawLine(i*widthSteps+offsetHorizontal, 0, i*widthSteps+offsetHorizontal, height, borderPaint);
                    canvas.drawText(Integer.toString(text), 8+i*widthSteps+offsetHorizontal, height-5, borderText);
                } else if (i%10==0){
                    canvas.drawLine(i*widthSteps+offsetHorizontal, 0, i*widthSteps+offsetHorizontal, height/3, borderPaint);
                }
            }else {
                if (i%20==0){
                    canvas.drawLine(i*widthSteps+offsetHorizontal, 0, i*widthSteps+offsetHorizontal, height, borderPaint);
                    canvas.drawText(Integer.toString(text), 8+i*widthSteps+offsetHorizontal, height-5, borderText);
                }else if (i%10==0){
                    canvas.drawLine(i*widthSteps+offsetHorizontal, 0, i*widthSteps+offsetHorizontal, height/3, borderPaint);
                }
            }
        }
    }
}
