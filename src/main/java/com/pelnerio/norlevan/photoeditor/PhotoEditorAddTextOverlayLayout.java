/*
 * Lets the user place text labels on the frame by tapping. Each touch-down records the point and
 * opens PhotoEditorAddTextPopup, and the popup's add callback creates a PhotoEditorAddTextView at
 * that point, then reports text, position, color and size to the save listener. Only the
 * two-argument constructor wires the touch listener and creates the popup. Color and size set
 * through setTextStyle apply to labels added afterwards.
 */
package com.pelnerio.norlevan.photoeditor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.pelnerio.norlevan.util.UiHelper;

public class PhotoEditorAddTextOverlayLayout extends FrameLayout implements View.OnTouchListener {

    PhotoEditorAddTextPopup popup;

    private int textColor = Color.BLACK;
    /**
     * Initial size in pixels; after the first label it is replaced by that label's EditText size.
     */
    private float textSize = UiHelper.dpToPx(getContext(), 2);
    
    private float touchX;
    private float touchY;
    
    private OnSaveTextListener saveListener;
    private OnPopupShowListener popupListener;
    
	public PhotoEditorAddTextOverlayLayout(Context context) {
		super(context);
	}

	public PhotoEditorAddTextOverlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOnTouchListener(this);

		popup = new PhotoEditorAddTextPopup(context);
		popup.setListener(new PhotoEditorAddTextPopup.OnTextAddListener() {
			
			@Override
			public void onAdd(String text) {

				LayoutParams layoutParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The top and left margins put the label's top-left corner at the tapped point.
				layoutParams.setMargins(Math.round(touchX), Math.round(touchY), 0, 0);
				
				PhotoEditorAddTextView addTextView = new PhotoEditorAddTextView(getContext(), textColor, textSize);
				addTextView.getEditText().setText(text);
				addTextView.setLayoutParams(layoutParams);
				addView(addTextView);

				// PhotoEditorAddTextView does not apply the size it is given, so this reads the
				// EditText's own size, which then replaces textSize for later labels and for the
				// listener.
				textSize = addTextView.getEditText().getTextSize();
				if (saveListener != null) {
					saveListener.onSave(text, touchX, touchY, textColor, textSize);
				}

			}

			@Override
			public void onCancel() {
				if (popupListener != null)
					popupListener.onDismiss();
			}
		});
	}

	public PhotoEditorAddTextOverlayLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PhotoEditorAddTextOverlayLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Zero leaves the current value; a non-zero textSizeDp is stored as given, without dp-to-pixel
	 * conversion.
	 */
	public void setTextStyle(int colorCode, int textSizeDp) {
		if(colorCode != 0)
			textColor = colorCode;
		if(textSizeDp != 0)
			textSize = textSizeDp;
	}

	public void finishEditing() {

		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			// Only added labels lose their cursor; other children are skipped.
			if (child instanceof PhotoEditorAddTextView) {
				((PhotoEditorAddTextView) child).hideCursor();
			}
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
        // Only ACTION_DOWN opens the popup, but returning true consumes every event on this
        // layout.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                        
			int x = (int) event.getX();
			int y = (int) event.getY();
			touchX = x;
			touchY = y;
			
			popup.showAt(this);
			// The popup's shared EditText is recolored and cleared for each new label.
			popup.editText.setTextColor(textColor);
			popup.editText.setText("");
			if (popupListener != null)
				popupListener.onShow();
        }
        
        
		return true;
	}
	
    public void setOnSaveTextListener(OnSaveTextListener onSaveTextListener) {
    	this.saveListener = onSaveTextListener;
    }
    
    public void setOnPopupShowListener(OnPopupShowListener onPopupShowListener) {
    	this.popupListener = onPopupShowListener;
    }

    public interface OnSaveTextListener {
		void onSave(String text, float touchX, float touchY, int textColor, float textSize);
	}
    
    public interface OnPopupShowListener {
    	void onShow();
    	void onDismiss();
    }

}
