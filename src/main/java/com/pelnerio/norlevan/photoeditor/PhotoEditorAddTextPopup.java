/*
 * Full-width, focusable popup pinned to the top of a target view, holding an EditText with add and
 * cancel buttons. Add trims the text and, if anything remains, passes it to the listener and
 * dismisses; cancel notifies the listener and always dismisses. setupViews replaces the
 * placeholder view given to the super constructor with the inflated content.
 */
package com.pelnerio.norlevan.photoeditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.pelnerio.esfp.R;

public class PhotoEditorAddTextPopup extends PopupWindow {

	private Context context;

	EditText editText;

	private OnTextAddListener listener;

	public PhotoEditorAddTextPopup(Context context) {
		super(new View(context), 0, 0, false);

		this.context = context;

		setupViews();
	}

	private void setupViews() {

		// Requests the soft keyboard whenever the popup's window takes focus.
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		View contentView = LayoutInflater.from(context).inflate(R.layout.photo_editor_add_text_popup, null);
		editText = (EditText) contentView.findViewById(R.id.edt);
		contentView.findViewById(R.id.btAdd).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = editText.getText().toString().trim();
				// Blank or whitespace-only input keeps the popup open and calls nothing.
				if (!TextUtils.isEmpty(text)) {
					if (listener != null)
						listener.onAdd(text);
					dismiss();
				}
			}
		});

		contentView.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onCancel();
				dismiss();
			}
		});

		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Outside touches dismiss the popup directly, which calls neither onAdd nor onCancel.
		setOutsideTouchable(true);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void showAt(View targetView) {

		showAtLocation(targetView, Gravity.TOP, 0, 0);
	}

	public void setListener(OnTextAddListener listener) {
		this.listener = listener;
	}

	public interface OnTextAddListener {
		void onAdd(String text);

		void onCancel();
	}

}
