/*
 * Shows a fixed preview graphic: a red cubic curve from the bottom left to near the top right of
 * the view, with a white dot drawn on its first control point. The shape depends only on the
 * view's current size.
 */
package com.zalvizo.pinemotion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class TimelapseCanvas extends View {

    Paint paint = new Paint();
    Path path;
    Paint paintDots = new Paint();

    public TimelapseCanvas(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        path = new Path();

        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);

        path.moveTo(10, canvas.getHeight());
        // The first control point, (50, height - 50), is also where the dot is drawn.
        path.cubicTo(50, canvas.getHeight() - 50, canvas.getWidth() - 50, 200, canvas.getWidth(), 70);

        canvas.drawPath(path, paint);

        paintDots.setColor(Color.WHITE);
        paintDots.setStyle(Paint.Style.FILL);

        canvas.drawCircle(50, canvas.getHeight() - 50, 20, paintDots);
    }
}
