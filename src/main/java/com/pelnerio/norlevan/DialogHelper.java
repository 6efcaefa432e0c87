/*
 * Builds and shows AlertDialogs of three kinds: a text message with up to three buttons, a custom
 * view with up to two buttons, and a plain item list taken from a CharSequence array or an array
 * resource id. Each public method creates a builder, applies title, icon and content through the
 * private setters, adds buttons or items, and passes the builder to showBuilder. showBuilder
 * creates the dialog, shows it unless the host activity is finishing, and returns it. A null
 * return means creation failed, for instance when the context is not an Activity.
 */
package com.pelnerio.norlevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

public class DialogHelper {

	/**
	 * A button is added only when its label is non-null, so null text with a listener omits that
	 * button. An empty title or message is simply not set.
	 */
	public static Dialog showThreeButtonDialog(Context context, int icon, String title, CharSequence message, String textPositive,
			DialogInterface.OnClickListener onPositiveClickListener, String textNegative, DialogInterface.OnClickListener onNegativeClickListener,
			String textNeutral, DialogInterface.OnClickListener onNeutralClickListener) {
		AlertDialog.Builder builder = DialogHelper.createBuilder(context);
		DialogHelper.setTitleIconMessage(context, builder, icon, title, message);
        DialogHelper.setButtons(builder,
        		textPositive, onPositiveClickListener,
        		textNegative, onNegativeClickListener,
        		textNeutral, onNeutralClickListener);

        return DialogHelper.showBuilder(context, builder);
	}

	public static Dialog showTwoButtonDialog(Context context, int icon, String title, CharSequence message, String textPositive,
			DialogInterface.OnClickListener onPositiveClickListener, String textNegative, DialogInterface.OnClickListener onNegativeClickListener) {
		// A null neutral label makes setButtons skip the third button.
		return DialogHelper.showThreeButtonDialog(context, icon, title, message, textPositive, onPositiveClickListener, textNegative, onNegativeClickListener, null, null);
	}

	public static Dialog showViewDialog(Context context, int icon, String title, View view, String textPositive,
			DialogInterface.OnClickListener onPositiveClickListener, String textNegative, DialogInterface.OnClickListener onNegativeClickListener) {
		AlertDialog.Builder builder = DialogHelper.createBuilder(context);
		// Unlike the message variants, this path skips the icon only when it is -1 or 0.
		DialogHelper.setTitleIconView(builder, icon, title, view);
        DialogHelper.setButtons(builder,
        		textPositive, onPositiveClickListener,
        		textNegative, onNegativeClickListener,
        		null, null);

        return DialogHelper.showBuilder(context, builder);
	}

	public static Dialog showListDialog(Context context, int icon, String title, CharSequence[] items, DialogInterface.OnClickListener onItemClickListener) {
		AlertDialog.Builder builder = DialogHelper.createBuilder(context);
		// The empty message is skipped by setTitleAndMessage, so only the title, icon and item
		// list reach the builder.
		DialogHelper.setTitleAndMessage(builder, icon, title, "");
        DialogHelper.setItems(builder, items, onItemClickListener);
        
        return DialogHelper.showBuilder(context, builder);
	}
	
	/**
	 * items is an array resource id handed to AlertDialog.Builder.setItems(int, ...), and the
	 * listener receives the index of the tapped row.
	 */
	public static Dialog showItemsDialog(Context context, int icon, String title, int items, DialogInterface.OnClickListener onItemClickListener) {
		AlertDialog.Builder builder = DialogHelper.createBuilder(context);
		DialogHelper.setTitleAndMessage(builder, icon, title, "");
        DialogHelper.setItemsByResource(builder, items, onItemClickListener);
        return DialogHelper.showBuilder(context, builder);
	}
	
	private static AlertDialog.Builder createBuilder(Context context) {
		return new AlertDialog.Builder(context);
	}
	
	private static AlertDialog.Builder setTitleAndMessage(AlertDialog.Builder builder, int icon, String title, CharSequence message) {
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		
		if (!TextUtils.isEmpty(message)) {
			builder.setMessage(message);
		}
		
		// Only positive resource ids are applied; 0 or any negative value leaves the dialog
		// without an icon.
		if (icon > 0) {
            builder.setIcon(icon);
		}
		
		return builder;
	}
	
	/**
	 * Follows the same rules as setTitleAndMessage: an empty title or message is skipped, and the
	 * icon is set only when positive.
	 */
	private static AlertDialog.Builder setTitleIconMessage(Context context, AlertDialog.Builder builder, int icon, String title, CharSequence message) {
		
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		
		if (icon > 0) {
            builder.setIcon(icon);
		}
		if (!TextUtils.isEmpty(message)) {
			builder.setMessage(message);
		}
		
		return builder;
	}
	
	private static AlertDialog.Builder setTitleIconView(AlertDialog.Builder builder, int icon, String title, View view) {
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		
		if (icon != -1 && icon != 0) {
            builder.setIcon(icon);
		}

        builder.setView(view);

		return builder;
	}
	
	/**
	 * Each button depends only on its label being non-null, so an empty string still produces a
	 * button and a null listener is passed through unchanged.
	 */
	private static AlertDialog.Builder setButtons(AlertDialog.Builder builder,
			String textPositive, DialogInterface.OnClickListener onPositiveClickListener,
			String textNegative, DialogInterface.OnClickListener onNegativeClickListener,
			String textNeutral, DialogInterface.OnClickListener onNeutralClickListener) {
		// positive
		if (textPositive != null) {
			builder.setPositiveButton(textPositive, onPositiveClickListener);
		}

		// negative
		if (textNegative != null) {
			builder.setNegativeButton(textNegative, onNegativeClickListener);
		}

		// neutral
		if (textNeutral != null) {
			builder.setNeutralButton(textNeutral, onNeutralClickListener);
		}
		
		return builder;
	}
	
	private static AlertDialog.Builder setItemsByResource(AlertDialog.Builder builder, int items, DialogInterface.OnClickListener onItemClickListener) {
		return builder.setItems(items, onItemClickListener);
	}
	
	private static AlertDialog.Builder setItems(AlertDialog.Builder builder, CharSequence[] items, DialogInterface.OnClickListener onItemClickListener) {
		return builder.setItems(items, onItemClickListener);
	}
	
	private static Dialog showBuilder(Context context, AlertDialog.Builder builder) {
		try {
            // create the dialog
            AlertDialog dialog = builder.create();
            // The cast needs an Activity context; any other context throws, and the catch below
            // turns that into a null return. A finishing activity still gets a created dialog, but
            // it is not shown.
            if (!((Activity) context).isFinishing()) {
            	dialog.show();
            }
	        // Runs after the show decision, so tapping outside cancels the dialog whether or not
	        // it was shown.
	        dialog.setCanceledOnTouchOutside(true);
	        
	        return dialog;
        } catch (Exception e) { }
        
        return null;
	}
	
}
