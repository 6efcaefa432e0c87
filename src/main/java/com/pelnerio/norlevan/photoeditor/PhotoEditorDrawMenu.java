/*
 * Six-button menu of stroke colors (red, yellow, white) and sizes (2, 4, 8) that toasts each
 * choice and reports the current color and size to a listener on every click. Only the
 * two-argument constructor inflates the layout and wires the buttons. Color and size persist
 * between clicks, so picking a size keeps the earlier color.
 */
package com.pelnerio.norlevan.photoeditor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.util.UiHelper;

public class PhotoEditorDrawMenu extends LinearLayout implements View.OnClickListener{

	TextView redButton;
	TextView yellowButton;
	TextView whiteButton;

	TextView smallButton;
	TextView mediumButton;
	TextView largeButton;

	/**
	 * Both start at 0, meaning unset; onClick substitutes defaults before notifying the listener.
	 */
	private int strokeColor;
	private int strokeSize;
	
	private OnDrawMenuClickListener listener;
	
	public PhotoEditorDrawMenu(Context context) {
		super(context);
	}

	public PhotoEditorDrawMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.view_photo_editor_draw_menu, this, true);

        initViews();
	}

	public PhotoEditorDrawMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PhotoEditorDrawMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}	

	@Override
	public void onClick(View v) {

		int id = v.getId();
		// Sizes are plain integers passed to the listener without unit conversion.
		switch (id) {
		case R.id.tvSizeSmall:
			UiHelper.showToast(v.getContext(), "small", Toast.LENGTH_SHORT);
			strokeSize = 2;
			break;
		case R.id.tvSizeMedium:
			UiHelper.showToast(v.getContext(), "meidum", Toast.LENGTH_SHORT);
			strokeSize = 4;
			break;
		case R.id.tvSizeLarge:
			UiHelper.showToast(v.getContext(), "large", Toast.LENGTH_SHORT);
			strokeSize = 8;
			break;

		case R.id.tvColorRed:
			UiHelper.showToast(v.getContext(), "red", Toast.LENGTH_SHORT);
			strokeColor = Color.RED;
			break;
		case R.id.tvColorYellow:
			UiHelper.showToast(v.getContext(), "yellow", Toast.LENGTH_SHORT);
			strokeColor = Color.YELLOW;
			break;
		case R.id.tvColorWhite:
			UiHelper.showToast(v.getContext(), "white", Toast.LENGTH_SHORT);
			strokeColor = Color.WHITE;
			break;

		// Unknown ids change nothing but still notify the listener with the current values.
		default:
			break;
		}
		
		// Example: tapping Large first sets strokeSize to 8, and with no color chosen strokeColor
		// becomes black, so the listener gets (BLACK, 8). Defaults are written back only when a
		// listener is set.
		if (listener != null) {
			if (strokeColor == 0)
				strokeColor = Color.BLACK;
			if (strokeSize == 0)
				strokeSize = 2;
			listener.onChange(strokeColor, strokeSize);
		}
		
	}

	private void initViews() {

		redButton = (TextView)findViewById(R.id.tvColorRed);
		yellowButton = (TextView)findViewById(R.id.tvColorYellow);
		whiteButton = (TextView)findViewById(R.id.tvColorWhite);

		smallButton = (TextView)findViewById(R.id.tvSizeSmall);
		mediumButton = (TextView)findViewById(R.id.tvSizeMedium);
		largeButton = (TextView)findViewById(R.id.tvSizeLarge);

		redButton.setOnClickListener(this);
		yellowButton.setOnClickListener(this);
		whiteButton.setOnClickListener(this);

		smallButton.setOnClickListener(this);
		mediumButton.setOnClickListener(this);
		largeButton.setOnClickListener(this);
	}
	

    public void setOnDrawMenuClickListener(OnDrawMenuClickListener onDrawMenuClickListener) {
    	this.listener = onDrawMenuClickListener;
    }

    public interface OnDrawMenuClickListener {
		void onChange(int strokeColor, int strokeSize);
	}

}
