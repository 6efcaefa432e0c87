/*
 * Supplies a fixed palette of nine ARGB colors to an AdapterView, one swatch row per color, with
 * getItem returning the color and getItemId its position.
 */
package com.pelnerio.norlevan.photoeditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelnerio.esfp.R;

import java.util.Arrays;
import java.util.List;

public class ColorPickerAdapter extends BaseAdapter {

	/**
	 * Fixed-size list from Arrays.asList; getColor throws for positions outside 0 to 8.
	 */
	private List<Integer> colors = Arrays.asList(0xFFF16364, 0xFFF58559, 0xFFF9A43E, 0xFFE4C62E, 0xFF67BF74,
			0xFF59A2BE, 0xFF2093CD, 0xFFAD62A7, 0xFF805781);

	private LayoutInflater inflater;

	public ColorPickerAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return colors.size();
	}

	@Override
	public Object getItem(int i) {
		return getColor(i);
	}

	public Integer getColor(int i) {
		return colors.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		ColorViewHolder holder;
		
		// Recycled rows reuse the ColorViewHolder kept in the view tag, so findViewById runs once
		// per inflated row.
		if (view == null) {

			view = inflater.inflate(R.layout.item_view_photo_editor_pick_color, viewGroup, false);

			holder = new ColorViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ColorViewHolder) view.getTag();
		}

		holder.setColor(getColor(i));

		return view;
	}

	private static class ColorViewHolder {

		private View swatch;

		public ColorViewHolder(View view) {

			swatch = view.findViewById(R.id.v);
		}

		public void setColor(Integer color) {
			swatch.setBackgroundColor(color);
		}

	}
}
