/*
 * Shows a fixed palette of colors as circles in a RecyclerView and marks the one selected color
 * with a visible border. Taps and setSelectedColor both change the shared selectedColor field and
 * redraw every row so the border moves. Only taps notify the ColorChagedListener.
 */
package com.velderex.mobile.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.R;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ViewHolder> {

	private ColorChagedListener colorChagedListener;
	/**
	 * Opaque ARGB values whose index is the adapter position, so reordering changes what
	 * setSelectedColor returns.
	 */
	private int[] colors = new int[]{Color.WHITE, Color.BLACK, 0xfff44336, 0xffe91e63, 0xff9c27b0,
			0xff673ab7, 0xff3f51b5, 0xff2196f3, 0xff03a9f4, 0xff00bcd4, 0xff009688, 0xff4caf50,
			0xff8bc34a, 0xffcddc39, 0xffffeb3b, 0xffffc107, 0xffff9800, 0xffff5722, 0xff795548,0xff9e9e9e,0xff607d8b};
	private int selectedColor = colors[0];

	public void setOnColorChangedListener(ColorChagedListener colorChagedListener) {
		this.colorChagedListener = colorChagedListener;
	}

	/**
	 * Returns the palette index of the color, or 0 when it is not in the palette; e.g. Color.BLACK
	 * returns 1. An unlisted color is still stored, so no row shows a border even though 0 is
	 * returned.
	 */
	public int setSelectedColor(int color) {
		selectedColor = color;
		notifyDataSetChanged();
		for (int i = 0; i < colors.length; i++) {
			if (colors[i] == selectedColor) {
				return i;
			}
		}
		return 0;
	}

	@Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_color, parent, false);
		return new ViewHolder(view);
	}

	@Override public void onBindViewHolder(ViewHolder holder, int position) {
		holder.color = colors[position];
		Drawable bg = holder.circleView.getBackground();
		if (bg instanceof GradientDrawable) {
			((GradientDrawable) bg.mutate()).setColor(holder.color);
		}
		else {
			Log.e(getClass().getName(), "bg:" + bg);
		}
		holder.borderView.setVisibility(holder.color == selectedColor ? View.VISIBLE : View.INVISIBLE);
	}

	@Override public int getItemCount() {
		return colors.length;
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		View circleView;
		View borderView;
		int color;

		public ViewHolder(View itemView) {
			super(itemView);
			circleView = itemView.findViewById(R.id.circleView);
			borderView = itemView.findViewById(R.id.borderView);
			circleView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// Tapping the already selected color does nothing, so the listener fires only
					// on a real change.
					if (color != selectedColor) {
						selectedColor = color;
						if (colorChagedListener != null) {
							colorChagedListener.onColorChanged(selectedColor);
						}
						notifyDataSetChanged();
					}
				}
			});
		}
	}

	public interface ColorChagedListener {
		void onColorChanged(int color);
	}
}
