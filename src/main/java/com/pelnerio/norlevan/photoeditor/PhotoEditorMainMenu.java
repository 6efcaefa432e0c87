/*
 * Toolbar of image buttons for insert text, pen, save, cancel, send, clear, undo and redo,
 * inflated only by the two-argument constructor. A single click listener is passed to every
 * button, and selectTool highlights one tool by its view id. The cancel button starts hidden, and
 * save visibility can be changed from outside.
 */
package com.pelnerio.norlevan.photoeditor;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnerio.esfp.R;

public class PhotoEditorMainMenu extends LinearLayout{

	ImageView insertTextButton;
	ImageView penToolButton;

	ImageView saveButton;
	ImageView cancelButton;
	ImageView sendButton;
	ImageView clearButton;
	ImageView undoButton;
	ImageView redoButton;

	public PhotoEditorMainMenu(Context context) {
		super(context);
	}

	public PhotoEditorMainMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.view_photo_editor_main_menu, this, true);

		
        initViews();
 
	}

	public PhotoEditorMainMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PhotoEditorMainMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private void initViews() {

		insertTextButton = (ImageView)findViewById(R.id.vInsertText);
		penToolButton = (ImageView)findViewById(R.id.vPentool);

		saveButton = (ImageView)findViewById(R.id.vSave);
		cancelButton = (ImageView)findViewById(R.id.vCancel);
		sendButton = (ImageView)findViewById(R.id.vSend);
		clearButton = (ImageView)findViewById(R.id.vClear);
		undoButton = (ImageView)findViewById(R.id.vUndo);
		redoButton = (ImageView)findViewById(R.id.vRedo);

        // Cancel is wired to the listener like the others but starts out hidden.
        cancelButton.setVisibility(View.GONE);
	}

	public ImageView getInsertText() {
		return insertTextButton;
	}

	public ImageView getPentool() {
		return penToolButton;
	}

	/**
	 * Overrides View.setOnClickListener so the menu itself gets no listener while each of the
	 * eight buttons gets the same one.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener onClickListener) {

		insertTextButton.setOnClickListener(onClickListener);
        penToolButton.setOnClickListener(onClickListener);
		
		saveButton.setOnClickListener(onClickListener);
		cancelButton.setOnClickListener(onClickListener);
		sendButton.setOnClickListener(onClickListener);
		clearButton.setOnClickListener(onClickListener);
		undoButton.setOnClickListener(onClickListener);
		redoButton.setOnClickListener(onClickListener);
	}
	
	/**
	 * Takes a View visibility constant such as View.VISIBLE or View.GONE.
	 */
	public void setVisibilitySaveButton(int visible){
		saveButton.setVisibility(visible);
	}

    /**
     * Walks only the direct children of the first child layout; each ImageView is selected and
     * pressed when its id matches and cleared otherwise, so an id matching no button clears them
     * all.
     */
    public void selectTool(int id) {

        ViewGroup horizontal = (ViewGroup) getChildAt(0);
        for (int count = 0; count < horizontal.getChildCount(); count++) {
            View imageView = horizontal.getChildAt(count);
            if (imageView instanceof ImageView) {
                ImageView button = (ImageView) imageView;

                button.setSelected(imageView.getId() == id);
                button.setPressed(imageView.getId() == id);
            }
        }
    }

}
