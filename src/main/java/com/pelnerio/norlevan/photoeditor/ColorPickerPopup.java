/*
 * Provides a color picker that drops down under an anchor view and shows a horizontal strip of
 * colors. The colors come from ColorPickerAdapter, and a swatch shows the current choice. Tapping
 * a color records it in selectedColor, paints the swatch and passes the color to the registered
 * ColorSelectedListener. initViews runs once, from the constructor, and sets the popup's content
 * and size before the first show.
 */
package com.pelnerio.norlevan.photoeditor;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.customview.HorizontalListView;

public class ColorPickerPopup extends PopupWindow {
	ColorSelectedListener colorSelectedListener;
	private Context context;
	DismissListener dismissListener;
	private View selectedColorView;
	private int selectedColor;

	public ColorPickerPopup(Context context) {
		// The empty View and zero size given to the superclass are replaced in initViews, which
		// sets the real content, width and height.
		super(new View(context), 0, 0, false);
		this.context = context;
		initViews();
	}

	public void showAtAnchor(View v) {
		// The gravity overload of showAsDropDown exists only from API 19. Older devices shift the
		// popup right by 30% of the screen width instead, so a 1080 px wide screen gives an offset
		// of 324 px.
		if (Build.VERSION.SDK_INT < 19) {
			showAsDropDown(v, (int) (getScreenWidth() * 0.3f), 0);
		} else {
			showAsDropDown(v, 0, 0, Gravity.TOP | Gravity.LEFT);
		}
	}

	public void setSelectedColor(int color, float opacity) {
		selectedColorView.setBackgroundColor(color);
		selectedColor = color;
	}

	private void initViews() {
		View v = LayoutInflater.from(context).inflate(R.layout.view_photo_editor_pick_color, null);
		selectedColorView = v.findViewById(R.id.vSelectedColor);
		HorizontalListView hlvColor = (HorizontalListView) v.findViewById(R.id.hlvColor);
		final ColorPickerAdapter adapter = new ColorPickerAdapter(context);
		hlvColor.setAdapter(adapter);
		hlvColor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The recorded color and the swatch change only when a listener is registered.
				if (colorSelectedListener != null) {
					selectedColor = adapter.getColor(position);
					colorSelectedListener.onColorSelected(adapter.getColor(position));
					selectedColorView.setBackgroundColor(adapter.getColor(position));
				}

			}
		});
		setContentView(v);
		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		// The height is 8% of the screen height, so a 1920 px screen gives 153.6, rounded to 154
		// px.
		setHeight(Math.round(getScreenHeight() * 0.08f));

		setOutsideTouchable(true);
		// Touches outside the popup are reported to it, but it takes no focus, so the window
		// beneath keeps key input.
		setFocusable(false);
	}

	private int getScreenHeight() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getHeight();
	}

	private int getScreenWidth() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getWidth();
	}

	public static interface ColorSelectedListener {
		public void onColorSelected(int color);
	}

	public void setOnColorSelectedListener(ColorSelectedListener colorSelectedListener) {
		this.colorSelectedListener = colorSelectedListener;
	}

	public static interface DismissListener {

	}

	public void setDismissListener(DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	public int getSelectedColor() {
		return selectedColor;
	}
}
