package com.zalvizo.pinemotion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * On-screen joystick: draws a knob into a layout where the finger is, no further from the
 * layout's centre than half the layout width less the offset, and reports the knob's offset from
 * the centre in pixels. The knob disappears again on release.
 */
public class JoyStickClass {

	public boolean touched = false;
	public int xAxisThreshold = 0, yAxisThreshold = 0;

	private ViewGroup mLayout;
	private ViewGroup.LayoutParams params;
	private Drawable stick;
	private DrawCanvas draw;

	private int stick_width, stick_height;
	private int position_x = 0, position_y = 0;
	private int min_distance = 0;
	private int offset = 0;
	private double distance = 0;

	public JoyStickClass(Context context, ViewGroup layout, int stick_res_id) {
		mLayout = layout;
		params = mLayout.getLayoutParams();
		stick = context.getResources().getDrawable(stick_res_id, null);
		stick_width = stick.getIntrinsicWidth();
		stick_height = stick.getIntrinsicHeight();
		draw = new DrawCanvas(context);
	}

	/**
	 * Down and move place the knob at the finger, pulled back onto the allowed circle when the
	 * finger is outside it. Up and cancel remove the knob and reset the offsets to 0.
	 */
	public void drawStick(MotionEvent event) {
		int action = event.getAction();
		if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			position_x = (int) (event.getX() - params.width / 2);
			position_y = (int) (event.getY() - params.height / 2);
			distance = Math.sqrt(Math.pow(position_x, 2) + Math.pow(position_y, 2));
			int radius = params.width / 2 - offset;
			if(distance > radius) {
				// Same direction, shortened to the radius: (300, 400) with radius 100 gives (60, 80).
				position_x = (int) (position_x * radius / distance);
				position_y = (int) (position_y * radius / distance);
				distance = radius;
			}
			if(draw.getParent() == null) {
				mLayout.addView(draw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			draw.invalidate();
		} else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mLayout.removeView(draw);
			position_x = 0;
			position_y = 0;
			distance = 0;
		}
	}

	/**
	 * Horizontal offset in pixels, right positive; 0 while the knob is within the minimum
	 * distance of the centre.
	 */
	public int getX() {
		return distance > min_distance ? position_x : 0;
	}

	/**
	 * Vertical offset in pixels, down positive; 0 while the knob is within the minimum distance
	 * of the centre.
	 */
	public int getY() {
		return distance > min_distance ? position_y : 0;
	}

	public void setMinimumDistance(int minDistance) {
		min_distance = minDistance;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setStickAlpha(int alpha) {
		stick.setAlpha(alpha);
	}

	public void setLayoutAlpha(int alpha) {
		if(mLayout.getBackground() != null) mLayout.getBackground().setAlpha(alpha);
	}

	public void setStickSize(int width, int height) {
		stick_width = width;
		stick_height = height;
	}

	public void setLayoutSize(int width, int height) {
		params.width = width;
		params.height = height;
		mLayout.setLayoutParams(params);
	}

	private class DrawCanvas extends View {

		DrawCanvas(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int x = params.width / 2 + position_x - stick_width / 2;
			int y = params.height / 2 + position_y - stick_height / 2;
			stick.setBounds(x, y, x + stick_width, y + stick_height);
			stick.draw(canvas);
		}
	}
}
