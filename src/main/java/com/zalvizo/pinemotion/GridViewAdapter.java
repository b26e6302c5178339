package com.zalvizo.pinemotion;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Tiles of the Live scene grid, one per scene of LiveObject.LiveSzenes_LIST up to the last set
 * one, so that position + 1 is the scene number. A tile shows the number, the description and
 * the picture PINE/Live/<index>.jpg. The scene being moved to has an orange number and a progress
 * bar, the scene reached a green number.
 */
public class GridViewAdapter extends BaseAdapter {

	private Context mContext;
	private int count = 0;

	public GridViewAdapter(Context context) {
		mContext = context;
		refill();
	}

	/**
	 * Re-reads the scene list and the move progress and redraws the tiles.
	 */
	public void refill() {
		// Scenes 1 and 2 always exist but may be unset; tiles end with the last set scene. Only
		// scene 1 set gives 1 tile, neither set gives none, as Live's column count assumes.
		count = 0;
		for(int i = 0; i < LiveObject.LiveSzenes_LIST.size(); i++) {
			if(LiveObject.LiveSzenes_LIST.get(i).is_set) count = i + 1;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return LiveObject.LiveSzenes_LIST.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View tile = convertView;
		if(tile == null) {
			tile = LayoutInflater.from(mContext).inflate(R.layout.live_grid_item, parent, false);
		}
		LiveObject scene = LiveObject.LiveSzenes_LIST.get(position);
		int scene_number = position + 1;

		TextView number = (TextView) tile.findViewById(R.id.grid_item_number);
		TextView description = (TextView) tile.findViewById(R.id.grid_item_description);
		ImageView image = (ImageView) tile.findViewById(R.id.grid_item_image);
		ProgressBar progress = (ProgressBar) tile.findViewById(R.id.grid_item_progress);

		number.setText(Integer.toString(scene_number));
		description.setText(scene.description == null ? "" : scene.description);
		tile.setAlpha(scene.is_set ? 1f : 0.4f);

		if(scene_number == Live.moving_to_scene) {
			number.setTextColor(Color.parseColor("#FFFF8C00"));
			progress.setVisibility(View.VISIBLE);
			progress.setProgress(LiveObject.progress_percent);
		} else {
			if(scene_number == Live.is_at_scene) number.setTextColor(Color.parseColor("#FF0DB30D"));
			else number.setTextColor(Color.WHITE);
			progress.setVisibility(View.INVISIBLE);
		}

		File file = new File(mContext.getExternalFilesDir(null) + "/PINE/Live/", position + ".jpg");
		if(file.exists()) {
			int size = Utils.pxFromDp(mContext, 100);
			Picasso.with(mContext).load(file).resize(size, size).centerCrop().into(image);
		} else {
			Picasso.with(mContext).cancelRequest(image);
			image.setImageDrawable(null);
		}
		return tile;
	}
}
