/*
 * Text label inflated from a layout holding an EditText and a delete TextView. The first
 * constructor applies its color to the EditText and sets input type TYPE_NULL, which keeps the
 * keyboard from opening for it.
 */
package com.pelnerio.norlevan.photoeditor;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnerio.esfp.R;

public class PhotoEditorAddTextView extends RelativeLayout {

    EditText editText;
	TextView deleteButton;
	float textSize;
	int textColor;

	public PhotoEditorAddTextView(Context context, int color, float size) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_photo_editor_add_text, this, true);
		
		this.textColor = color;
		// textSize is stored but never applied to the EditText.
		this.textSize = size;
		
		initViews();
	}

    /**
     * The XML constructors skip inflation and initViews, so editText stays null and getEditText
     * and hideCursor need the first constructor.
     */
    public PhotoEditorAddTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoEditorAddTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

	private void initViews() {
		editText = (EditText) findViewById(R.id.edtAddText);
        deleteButton = (TextView)findViewById(R.id.tvDelete);
        editText.setTextColor(textColor);
        editText.setInputType(InputType.TYPE_NULL);
	}

	public EditText getEditText() {
		return editText;
	}
	
	public void hideCursor() {
		editText.setCursorVisible(false);
	}


}
