/*
 * Static helpers for Android screens that turn contacts, presence states, messages, meetings and
 * file data into views, resource ids, strings and intents. Most methods stand alone, but the
 * larger flows chain them together. showShareMeetingDialog routes its buttons through
 * buildSmsIntent, checkSimReady, findWeChatActivity and buildWeChatShareIntent; showAvatarStack
 * lays out circles through loadAvatarOrLetter and the dp conversions; formatFileSize hands large
 * sizes to formatFileSizeMb; and getGridColumnCount feeds a width to getWidthTier. The only shared
 * state is the cached ScreenSize, which the first getScreenInfo call fills and later calls reuse.
 * Several methods choose a platform API by build version, so one call serves both old and new
 * platform levels.
 */
package com.pelnerio.norlevan.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.image.ImageLoader;
import com.pelnerio.norlevan.customview.LetterAvatarFactory;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;
import com.pelnerio.norlevan.feature.EmoticonSpans;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.screen.ui.ContactItemBinder;
import com.pelnerio.norlevan.screen.ui.ScreenSize;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.model.NgnMeetingGroup;
import org.norlevan.ngn.sip.NgnPresenceStatus;
import org.norlevan.ngn.utils.StringUtils2;

/**
 * Every member is static and no instance data is kept, so the methods are called through the class
 * name.
 */
public class UiHelper {
	
	/** Returns whether airplane mode is on, using the settings table of the OS version */
    /**
     * Registers a receiver that only this app and the system can deliver to: NOT_EXPORTED from
     * API 33, and before that the app's signature permission.
     */
    public static Intent registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        // The permission name is built from the package name at run time, so it follows the
        // application id. The null scheduler argument makes onReceive run on the main thread.
        return context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    public static boolean isAirplaneModeOn(Context context) {
    	int sdk = Build.VERSION.SDK_INT;
        // Below API 17 the flag is read from Settings.System, and from 17 on from Settings.Global.
        // In both cases a missing entry reads as the default 0, so the method returns false.
        boolean result = (sdk < 17)
        		? Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0
        		: Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        return result;
    }
    
	/**
	 * Get the proper settings intent according to the build version of OS
	 */
    public static Intent getAirplaneModeSettingsIntent() {
    	Intent intent;
    	// Below API 17 the intent opens the airplane-mode screen itself; from 17 on it opens the
    	// wireless settings screen instead.
    	if (Build.VERSION.SDK_INT < 17) {
	        intent = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
    	} else {
	        intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
    	}
        return intent;
    }
    
    /**
     * Filled lazily by getScreenInfo and never reset, so the width, height and status bar height
     * seen on the first call are returned for the rest of the process, even after a rotation.
     */
    private static ScreenSize screenInfo;

    
    /** Search WeChat activity */
	public static ActivityInfo findWeChatActivity(Context context) {
		// Asks the package manager for every activity that accepts a plain-text ACTION_SEND and
		// returns the first one whose package equals the fixed package string. Null means no such
		// app is installed, which showShareMeetingDialog turns into a toast.
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        
	    PackageManager pm = context.getPackageManager();
	    List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
	    if (!activityList.isEmpty()) {
	        for (ResolveInfo app : activityList) {
	            if ("com.tencent.mm".equals(app.activityInfo.packageName)) {
	                return app.activityInfo;
	            }
	        }
	    }
	    return null;
	}
    
    /** Build WeChat share intent */
	public static Intent buildWeChatShareIntent(ActivityInfo activity, String content) {
        // Setting both the package and the explicit component pins delivery to the single activity
        // found by findWeChatActivity, so no chooser appears. A null content is sent as an empty
        // string rather than as a missing extra.
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, content == null? "": content);
        share.setPackage(activity.packageName);
        share.setComponent(new ComponentName(activity.packageName, activity.name));
        return share;
	}
	
    
    /** Build SMS intent */
    public static Intent buildSmsIntent(String phone, String content) {
    	// Uses the MMS/SMS directory MIME type so a messaging app opens with the body and address
    	// prefilled. A null argument leaves its extra out entirely; showShareMeetingDialog passes
    	// a null phone, so the user picks the recipient.
    	Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.setType("vnd.android-dir/mms-sms");
		if (content != null) {
			smsIntent.putExtra("sms_body", content);
		}
		if (phone != null) {
			smsIntent.putExtra("address", phone);
		}
        return smsIntent;
    }
	
    public static void moveCursorToEnd(EditText editText) {
    	String str = editText.getText().toString();
    	// With empty text no selection is set, so the cursor stays where it is.
    	if (!TextUtils.isEmpty(str)) {
    		editText.setSelection(str.length());
    	}
    }
	
	
	/**
	 * Resolves the string resource and shows it through showToast, so resource-based toasts are
	 * centered too.
	 */
	public static void showToastById(Context context, int id, int duration) {
		String msg = context.getString(id);
		showToast(context, msg, duration);
	}
	
	public static void showToast(Context context, CharSequence msg, int duration) {
		Toast toast = Toast.makeText(context, msg, duration);
		// Centers the toast on screen instead of using the default bottom position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	
	/**
	 * Binds the avatar and name through ContactItemBinder and puts the contact's display name into
	 * the remove-member confirmation text, then returns the view for the caller to place.
	 */
	public static View createConfirmContactView(Activity context, NgnContact contact) {
		LayoutInflater layoutInflater = context.getLayoutInflater();
		// With a null parent the root view's XML layout params are not applied, so whoever adds
		// the view must supply them.
		View view = layoutInflater.inflate(R.layout.view_confirm_action_1, null);
		
		ContactItemBinder binder = new ContactItemBinder();
		binder.avatarView = (ImageView) view.findViewById(R.id.contact_item_avatar);
		binder.nameView =  (TextView) view.findViewById(R.id.contact_item_name);
		binder.setContact(contact);

		TextView messageView = (TextView) view.findViewById(R.id.message);
		String message = context.getString(R.string.confirm_remove_member, contact.getDisplayName());
		messageView.setText(message);
		
		return view;
	}
	
	/**
	 * Uses the same layout as createConfirmContactView, but with a fixed meeting icon and the
	 * group name. isDestroyItself picks between the leave-and-delete message and the plain leave
	 * message.
	 */
	public static View createConfirmGroupView(Activity context, NgnMeetingGroup contact, boolean isDestroyItself) {
		LayoutInflater layoutInflater = context.getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.view_confirm_action_1, null);
		
		((ImageView) view.findViewById(R.id.contact_item_avatar)).setImageResource(R.drawable.ic_meeting_blue);
		((TextView) view.findViewById(R.id.contact_item_name)).setText(contact.getName());

		TextView messageView = (TextView) view.findViewById(R.id.message);
		String message;
		if (isDestroyItself) {
			message = context.getString(R.string.confirm_leave_and_delete_meeting_group);
		} else {
			message = context.getString(R.string.confirm_leave_meeting_group);
		}
		messageView.setText(message);
		
		return view;
	}
	
	
	public static String getMeetingStatusText(MCUMeeting.Status status) {
		// Reads resources from the application context, so no Activity is needed. Cancelled,
		// Ongoing and Incoming get their own labels; every other status, null included, falls
		// through to the history label.
		Resources resources = AppConfig.getAppContext().getResources();
        if (status == MCUMeeting.Status.Cancelled) {
        	return resources.getString(R.string.cancelled);
        } else if (status == MCUMeeting.Status.Ongoing) {
        	return resources.getString(R.string.string_ongoing_meeting);
        } else if (status == MCUMeeting.Status.Incoming) {
        	return resources.getString(R.string.string_incoming_meeting);
        } else {
        	return resources.getString(R.string.string_history_meeting);
        }
	}
	
	/* 
	 * format "AAA>BBB>CCC>....." to "AAA | BBB | CCC | ....."
	 * */
	public static String formatBreadcrumb(String str) {
		// Null and empty input both give "". The first piece is kept untrimmed while later pieces
		// are trimmed, so "AAA > BBB>CCC" becomes "AAA  | BBB | CCC". String.split drops trailing
		// empty pieces, so a trailing ">" adds nothing.
		if (TextUtils.isEmpty(str)) {
			return "";
		}
		String[] arr = str.split(">");
		StringBuilder sb = new StringBuilder();
		sb.append(arr[0]);
		for (int i = 1; i < arr.length; i++) {
			sb.append(" | ").append(arr[i].trim());
		}
		return sb.toString();
	}
	
	public static String joinNonEmpty(String s1, String s2, String s3) {
		StringBuilder sb = new StringBuilder();
		// The separate flag records whether anything has been written yet, so ", " goes only
		// between present parts. For example, ("a", null, "c") gives "a, c" and (null, "", "c")
		// gives "c".
		boolean separate = false;
		
		if (!TextUtils.isEmpty(s1)) {
			sb.append(s1);
			separate = true;
		}
		
		if (!TextUtils.isEmpty(s2)) {
			if (separate) {
				sb.append(", ");
			} else {
				separate = true;
			}
			sb.append(s2);
		}
		
		if (!TextUtils.isEmpty(s3)) {
			if (separate) {
				sb.append(", ");
			}
			sb.append(s3);
		}
		
		return sb.toString();
	}
	
	
	public static int getPresenceIconRes(NgnPresenceStatus status) {
		int presenseResId;
		
		// Switching on a null status throws NullPointerException. BeRightBack, OutToLunch and Busy
		// share the busy icon, PhoneOnline reuses the online icon, and Invisible plus any status
		// not listed end on the invisible icon.
		switch (status) {
		case Online:
			presenseResId = R.drawable.presence_online;
			break;
		case Away:
			presenseResId = R.drawable.presence_away;
			break;
		case BeRightBack:
			presenseResId = R.drawable.presence_busy;
			break;
		case OutToLunch:
			presenseResId = R.drawable.presence_busy;
			break;
		case Busy:
			presenseResId = R.drawable.presence_busy;
			break;
		case OnThePhone:
			presenseResId = R.drawable.presence_incall;
			break;
		case PhoneOnline:
			presenseResId = R.drawable.presence_online;
			break;
		case Invisible:
		default:
			presenseResId = R.drawable.presence_invisible;
			break;
		}
		
		return presenseResId;
	}
	
	public static int getPresenceLabelRes(NgnPresenceStatus status) {
		int presenseResId;
		
		// Unlike the icon mapping, Invisible has its own label here, and only statuses not listed
		// fall to the offline label. An unlisted status therefore shows the invisible icon next to
		// the offline text.
		switch (status) {
		case Online:
			presenseResId = R.string.label_online;
			break;
		case Away:
			presenseResId = R.string.label_away;
			break;
		case BeRightBack:
			presenseResId = R.string.string_be_right_back;
			break;
		case OutToLunch:
			presenseResId = R.string.string_out_to_lunch;
			break;
		case Busy:
			presenseResId = R.string.label_busy;
			break;
		case OnThePhone:
			presenseResId = R.string.string_on_the_phone;
			break;
		case PhoneOnline:
			presenseResId = R.string.string_hyper_available;
			break;
		case Invisible:
			presenseResId = R.string.label_invisible;
			break;
		default:
			presenseResId = R.string.label_offline;
			break;
		}
		
		return presenseResId;
	}

	/** Bolds and colors the first case-insensitive occurrence of the keyword */
	public static Spanned highlightMatch(String str, String keyword, Bundle config) {
		int len;
		
		len = str.length();
		// Both strings are lowercased only for the search; the substring cut from str keeps its
		// own casing. So "Hello World" with "wor" yields "Hello ", then a bold colored "Wor", then
		// "ld". An empty keyword matches at index 0 and wraps an empty run. The whole string is
		// parsed as HTML, so markup characters in str are interpreted.
		int positiveIndex = str.toLowerCase().indexOf(keyword.toLowerCase());
		String suffix;
		
		if (positiveIndex != -1) {
			// When the match ends exactly at the end of str, the suffix is "" and no substring
			// call is made.
			suffix = keyword.length() + positiveIndex < len? str.substring(keyword.length() + positiveIndex): "";
			return Html.fromHtml(
				str.substring(0, positiveIndex) + "<b><font color=\"#FFCC00\">" +
				str.substring(positiveIndex, keyword.length() + positiveIndex) +
				"</font></b>" + suffix
			);
		} else {
			return Html.fromHtml(str);
		}
	}
	
	public static void loadContactAvatarWithSize(NgnContact contact, ImageView view, int size1, int size2) {
		loadContactAvatar(contact, view);
	}

	@SuppressWarnings("deprecation")
	public static void loadContactAvatar(NgnContact contact, ImageView view) {
		// The contact is stored as the view's tag before loading starts, so code that reads the
		// tag later sees the last contact requested for this view.
		view.setTag(contact);
		
		Context context = AppConfig.getAppContext();
		String imageUrl;
		
		// Phone contacts test the URL only for null, while other contacts use TextUtils.isEmpty.
		// For a phone contact, an empty URL therefore still takes the remote-load path with the
		// placeholder. With no URL, both branches show the generic contact drawable.
		if (contact.getType() == NgnContact.Type.Phone) {
			imageUrl = contact.getAvatarRemoteUrl();
			if (imageUrl != null) {
				ImageLoader.with(context).load(imageUrl).placeholder(R.drawable.call_user_contact).into(view);
			} else {
				ImageLoader.with(context).load(R.drawable.call_user_contact).into(view);
			}
		} else {
			imageUrl = contact.getAvatarRemoteUrl();
			if (!TextUtils.isEmpty(imageUrl)) {
				ImageLoader.with(context).load(imageUrl).placeholder(R.drawable.call_user_contact).into(view);
			} else {
				ImageLoader.with(context).load(R.drawable.call_user_contact).into(view);
			}
		}
	}
	
	/**
	 * Only A–Z and a–z pass. Digits, punctuation and non-Latin letters fail, and
	 * loadAvatarOrLetter then shows the generic placeholder.
	 */
	private static boolean isAsciiLetter(char ch) {
		return ('A' <= ch && ch <= 'Z' || 'a' <= ch && ch <= 'z');
	}
	
	/**
	 * Picks one of three sources. A remote URL loads through ImageLoader with a placeholder. With
	 * no URL, a trimmed display name that starts with an ASCII letter gets a generated letter
	 * drawable, so "  alice" shows "A". Anything else gets the generic contact drawable.
	 */
	private static void loadAvatarOrLetter(Activity context, NgnContact contact, CircularImageView view) {
		String imageUrl;
        imageUrl = contact.getAvatarRemoteUrl();
      
        if (TextUtils.isEmpty(imageUrl)) 
        {
			// Every letter avatar uses this same default color, whatever the letter.
			int bgLetterColor = LetterColors.DEFAULT.getColor();
			String trimedName = contact.getDisplayName().trim();
			if (!TextUtils.isEmpty(trimedName)) 
			{
				char c = trimedName.charAt(0);
				
				if (isAsciiLetter(c)) {
					Drawable drawable = LetterAvatarFactory.getInstance().buildDrawable(String.valueOf(c).toUpperCase(), bgLetterColor);
					view.setImageDrawable(drawable);
				} else {
					Picasso.with(context).load(R.drawable.call_user_contact).into(view);
				}
			} else {
				Picasso.with(context).load(R.drawable.call_user_contact).into(view);
			}
		} else {
			ImageLoader.with(context).load(imageUrl).placeholder(R.drawable.call_user_contact).into(view);
		}
	}
	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before the int cast. Density 1.5 and 3 dp give 4.5
	 * + 0.5 = 5, whereas dpToPx truncates the same input to 4.
	 */
	public static int dpToPxWithMetrics(DisplayMetrics metrics, int dp) {
		return (int) (metrics.density * dp + 0.5);
	}
	
	/**
	 * Builds up to four circles in two rows: two contacts put one in each box, and three put the
	 * third in bottomBox. Four add the third to topBox and the fourth to bottomBox. Five or more
	 * replace the fourth circle with a "+N" badge, where N is the count minus three, so seven
	 * contacts show "+4". Views are only added here, never removed, so existing children stay in
	 * place.
	 */
	@SuppressLint("ResourceAsColor")
	public static void showAvatarStack(Activity context, int size, List<NgnContact> contacts, ViewGroup topBox, ViewGroup bottomBox) {
		// A null or empty list returns without touching either box, and a single contact hides
		// both boxes.
		if (contacts == null || contacts.size() < 1) {
			return;
		}
		
		if(contacts.size()==1)
		{
			topBox.setVisibility(View.INVISIBLE);
			bottomBox.setVisibility(View.INVISIBLE);
			return;
		}
	
		// Only lists of four or more are sorted, and the sort reorders the caller's list in place.
		// The first pass orders by avatar URL descending, with null treated as "", so contacts
		// with URLs come first. The second pass orders by display name descending; since
		// Collections.sort is stable, equal names keep the URL order.
		if(contacts.size()>3){
		
		Collections.sort(contacts, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareByAvatarUrl((NgnContact) o1, (NgnContact) o2);
			}
			
			public int compareByAvatarUrl(NgnContact o1, NgnContact o2) {
				String url1 = o1.getAvatarRemoteUrl() == null ? "" : o1.getAvatarRemoteUrl();
				String url2 = o2.getAvatarRemoteUrl() == null ? "" : o2.getAvatarRemoteUrl();
				return url2.compareTo(url1);
			}
			});
		Collections.sort(contacts, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareByDisplayName((NgnContact) o1, (NgnContact) o2);
			}
	
			public int compareByDisplayName(NgnContact o1, NgnContact o2) {
				return o2.getDisplayName().compareTo(o1.getDisplayName());
			}
	
		});
		}
		// Two dp in real pixels from the activity's display. Each circle is size minus this margin
		// on a side, and the margin also spaces neighbouring circles.
		int margin = dpToPxOfActivity(context, 2);
		//get size contact list
		int countContact=contacts.size();
		//layout params first avatar
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(size - margin, size - margin);
		layoutParams1.gravity = Gravity.CENTER;
		CircularImageView imageView1 = new CircularImageView(context);
		imageView1.setBorderRadius(1);
		imageView1.setBorderColor(context.getResources().getColor(android.R.color.white));
		// With more than three contacts the first circle gets a right margin, matching the gap to
		// the circle placed beside it in topBox.
		if (countContact > 3) {
			layoutParams1.setMargins(0, 0, margin, 0);
		}
		imageView1.setLayoutParams(layoutParams1);
		imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
		topBox.addView(imageView1);
		loadAvatarOrLetter(context, contacts.get(0), imageView1);
		//layout params second avatar
		CircularImageView imageView2 = new CircularImageView(context);
		imageView2.setBorderRadius(1);
		imageView2.setBorderColor(context.getResources().getColor(R.color.color_white));
		layoutParams1 = newAvatarLayoutParams(size - margin);
		layoutParams1.setMargins(0, 0, margin, 0);
		imageView2.setLayoutParams(layoutParams1);
		imageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
		bottomBox.addView(imageView2);
		loadAvatarOrLetter(context, contacts.get(1), imageView2);
		// A new params object is made because the previous one is still attached to the second
		// circle, and changing its margins would shift that circle too.
		layoutParams1 = newAvatarLayoutParams(size - margin);
		
		if (countContact == 3) 
		{
			CircularImageView imageView3 = new CircularImageView(context);
			imageView3.setBorderRadius(1);
			imageView3.setBorderColor(context.getResources().getColor(R.color.color_white));
			layoutParams1.setMargins(margin, 0, 0, 0);
			imageView3.setLayoutParams(layoutParams1);
			imageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			bottomBox.addView(imageView3);
			loadAvatarOrLetter(context, contacts.get(2), imageView3);
		}
		else if (countContact == 4) 
		{
			CircularImageView imageView3 = new CircularImageView(context);
			imageView3.setBorderRadius(1);
			imageView3.setBorderColor(context.getResources().getColor(R.color.color_white));
			layoutParams1.setMargins(margin, 0, 0, 0);
			imageView3.setLayoutParams(layoutParams1);
			imageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			topBox.addView(imageView3);
			loadAvatarOrLetter(context, contacts.get(2), imageView3);
			CircularImageView imageView4 = new CircularImageView(context);
			
			layoutParams1 = newAvatarLayoutParams(size - margin);
			layoutParams1.setMargins(margin, 0, 0, 0);
			imageView4.setLayoutParams(layoutParams1);
			imageView4.setScaleType(ImageView.ScaleType.CENTER_CROP);
			bottomBox.addView(imageView4);
			loadAvatarOrLetter(context, contacts.get(3), imageView4);
		} 
		else if (countContact >= 5) 
		{
			CircularImageView imageView3 = new CircularImageView(context);
			imageView3.setBorderRadius(1);
			imageView3.setBorderColor(context.getResources().getColor(R.color.color_white));
			layoutParams1.setMargins(margin, 0, 0, 0);
			imageView3.setLayoutParams(layoutParams1);
			imageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			topBox.addView(imageView3);
			loadAvatarOrLetter(context, contacts.get(2), imageView3);

			// The badge takes the fourth slot in bottomBox. Its text size is a dimension already
			// in pixels and is set with COMPLEX_UNIT_PX, so it is not scaled a second time.
			TextView textView3 = new TextView(context);
			textView3.setText("+" + (countContact - 3));
			textView3.setTextColor(context.getResources().getColor(R.color.color_white));
			textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int) context.getResources().getDimension(
							R.dimen.list_item_third_text));
			textView3.setBackgroundResource(R.drawable.bg_object_count);
			layoutParams1 = newAvatarLayoutParams(size - margin);
			layoutParams1.setMargins(margin, 0, 0, 0);
			textView3.setLayoutParams(layoutParams1);
			imageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			textView3.setGravity(Gravity.CENTER);
			bottomBox.addView(textView3);
		}
	}
	
	/**
	 * Square params of the given side, centered within the LinearLayout.
	 */
	private static LinearLayout.LayoutParams newAvatarLayoutParams(int side) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
		params.gravity = Gravity.CENTER;
		return params;
	}
	
	/**
	 * Uses the resource density and truncates, unlike dpToPxWithMetrics, which rounds.
	 */
	public static int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dp * scale);
	}
	
	/**
	 * Reads metrics from the activity window's default display and rounds through
	 * dpToPxWithMetrics. dpToPxOfWindow does the same from a WindowManager alone.
	 */
	public static int dpToPxOfActivity(Activity context, int dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return dpToPxWithMetrics(metrics, dp);
	}
	
	public static int dpToPxOfWindow(WindowManager context, int dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getDefaultDisplay().getMetrics(metrics);
        return dpToPxWithMetrics(metrics, dp);
	}
	
	public static void showEmptyState(Activity activity, AbsListView listView, String emptyMsg, int imageResource) {
		inflateEmptyState(activity.getLayoutInflater(), listView, emptyMsg, imageResource);
	}
	
	public static void inflateEmptyState(LayoutInflater layoutInflater,
			AbsListView listView, String emptyMsg, int imageResource) {
		View emptyView = layoutInflater.inflate(R.layout.view_simple_list_empty, null);
		
		((TextView) emptyView.findViewById(R.id.empty_view_text)).setText(emptyMsg);
		
		ImageView imageView = (ImageView) emptyView.findViewById(R.id.empty_view_image);
		// The image falls back to the empty-messages drawable when imageResource is zero or
		// negative.
		if (imageResource > 0) {
			imageView.setImageResource(imageResource);
		} else {
			imageView.setImageResource(R.drawable.empty_messages);
		}
		
		// Keeps only the parent's first child, removes every later one (such as an empty view
		// added by an earlier call) and appends the new empty view to fill the parent.
		// setEmptyView then lets the list swap visibility with this view as its adapter empties or
		// fills.
		ViewGroup parent = (ViewGroup) listView.getParent();

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
		if (parent.getChildCount() > 1) {
			parent.removeViews(1, parent.getChildCount() - 1);
		}
		parent.addView(emptyView, layoutParams);
		
		listView.setEmptyView(emptyView);
	}
	
	/**
	 * Same as inflateEmptyState, but keeps the parent's first two children, so a view placed
	 * before the list survives the cleanup.
	 */
	public static void inflateEmptyStateKeepHeader(LayoutInflater layoutInflater,
			AbsListView listView, String emptyMsg, int imageResource) {
		View emptyView = layoutInflater.inflate(R.layout.view_simple_list_empty, null);
		
		((TextView) emptyView.findViewById(R.id.empty_view_text)).setText(emptyMsg);
		
		ImageView imageView = (ImageView) emptyView.findViewById(R.id.empty_view_image);
		if (imageResource > 0) {
			imageView.setImageResource(imageResource);
		} else {
			imageView.setImageResource(R.drawable.empty_messages);
		}
		
		ViewGroup parent = (ViewGroup) listView.getParent();
		
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
		if (parent.getChildCount() > 2) {
			parent.removeViews(2, parent.getChildCount() - 2);
		}
		parent.addView(emptyView, layoutParams);
		
		listView.setEmptyView(emptyView);
	}
	
	/**
	 * Variant for a caller-supplied layout with no text or image binding. It clears the parent
	 * down to its first child, like inflateEmptyState, and returns the view so the caller can fill
	 * it.
	 */
	public static View inflateEmptyLayout(LayoutInflater layoutInflater,
			AbsListView listView, int layoutRes) {
		View emptyView = layoutInflater.inflate(layoutRes, null);
		
		ViewGroup parent = (ViewGroup) listView.getParent();

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		if (parent.getChildCount() > 1) {
			parent.removeViews(1, parent.getChildCount() - 1);
		}
		parent.addView(emptyView, layoutParams);
		
		listView.setEmptyView(emptyView);
		
		return emptyView;
	}
	
    /**
     * From API 13 the width comes from the configuration in dp; below that, the same thresholds
     * are applied to the raw pixel width. The result is clamped to at least 4, so it lies between
     * 4 and 6: a 320 dp width gives tier 3, which becomes 4.
     */
    public static int getGridColumnCount(Activity context) {
        int columnCount;
    	if (Build.VERSION.SDK_INT >= 13) {
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            columnCount = getColumnCountForConfig(config);
    	} else {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            int widthMetric = metrics.widthPixels;
            columnCount = getWidthTier(widthMetric);
    	}
    	if (columnCount < 4) {
    		columnCount = 4;
    	}
		return columnCount;
    }
    
    /**
     * screenWidthDp is the current available width, so the tier follows orientation changes.
     */
    public static int getColumnCountForConfig(Configuration config) {
        return getWidthTier(config.screenWidthDp);
    }
	
	
	/**
	 * An empty remote party or an outgoing event replaces the name with the "from you" string.
	 */
	public static CharSequence formatMessageHighlight(Context context, NgnHistorySMSEvent event, String remotePartyStr) {
		CharSequence text;
		
		if (StringUtils2.isEmpty(remotePartyStr) || NgnHistoryEvent.StatusType.Outgoing == event.getStatus()) {
			remotePartyStr = context.getString(R.string.message_highlight_from_you);
		}
		
		switch (event.getImType()) {
		case 0:
		case 1:
			// The placeholder is passed as the literal "%2$s" so it survives formatting.
			// TextUtils.replace then swaps it for the spannable content, keeping emoticon spans
			// that a plain format call would flatten into a String. Content containing
			// "<html><body>" is parsed as HTML first. This branch returns at once; the other types
			// reach the shared return with a plain formatted string, and unknown types show the
			// raw content.
			text = context.getString(R.string.message_highlight_received_text, remotePartyStr, "%2$s");
			
			SpannableString ss1 = new SpannableString(text);
			String[] sourceStrArray = new String[] {"%2$s"};
			
			CharSequence[] destStrArray;
			String content = event.getContent();
			if (content.contains("<html><body>")) {
				destStrArray = new CharSequence[] {EmoticonSpans.toSmileySpannable(context, Html.fromHtml(content))};
			} else {
				destStrArray = new CharSequence[] {EmoticonSpans.toSmileySpannable(context, content)};
			}
			
			CharSequence destStr;
			destStr = TextUtils.replace(ss1, sourceStrArray, destStrArray);
			return destStr;
		case 10:
			text = context.getString(R.string.message_highlight_received_file, remotePartyStr);
			break;
		case 2:
			text = context.getString(R.string.message_highlight_received_photo, remotePartyStr);
			break;
		case 4:
			text = context.getString(R.string.message_highlight_received_video, remotePartyStr);
			break;
		case 9:
			text = context.getString(R.string.message_highlight_group_name_changed, remotePartyStr, event.getContent());
			break;
		case 3:
			text = context.getString(R.string.message_highlight_received_audio, remotePartyStr);
			break;
		case 5:
			text = context.getString(R.string.message_highlight_received_location, remotePartyStr);
			break;
		case 6:
			text = context.getString(R.string.message_highlight_received_contact, remotePartyStr);
			break;
		default:
			text = event.getContent();
		}
		
		return text;
	}
	
	/**
	 * Types 0, 1 and 5 show the message content itself with emoticon spans. Each other listed type
	 * picks its own resource formatted with the "from you" string, and unknown types fall back to
	 * the raw content.
	 */
	public static CharSequence formatMessageNotification(Context context, NgnHistorySMSEvent event) {
		CharSequence text;
		
		final String youStr = context.getString(R.string.message_highlight_from_you);
		
		switch (event.getImType()) {
		case 0:
		case 1:
		case 5:
			String content = event.getContent();
			if (content.contains("<html><body>")) {
				text = EmoticonSpans.toSmileySpannable(context, Html.fromHtml(content));
			} else {
				text = EmoticonSpans.toSmileySpannable(context, content);
			}
			break;
		case 10:
			text = context.getString(R.string.message_notification_received_file, youStr);
			break;
		case 2:
			text = context.getString(R.string.message_notification_received_photo, youStr);
			break;
		case 4:
			text = context.getString(R.string.message_notification_received_video, youStr);
			break;
		case 3:
			text = context.getString(R.string.message_notification_received_audio, youStr);
			break;
		case 6:
			text = context.getString(R.string.message_notification_received_contact, youStr);
			break;
		default:
			text = event.getContent();
		}
		
		return text;
	}
	
	public static String formatFileSizeMb(Context context, long bs) {
        Resources resources = context.getResources();
        // Sizes under 0.1 MB are reported as "0.1". Otherwise the value is truncated, not rounded,
        // to two decimals: 1,572,864 bytes shows "1.5", and 1,053,000 bytes (about 1.0042 MB)
        // shows "1.0". Both inner branches produce the same text.
        final float mbs = ((float) bs) / (1024.0f * 1024.0f);
        String str;
        if (mbs < 0.1f) {
        	str = resources.getString(R.string.x_mbs, "0.1");
        	return str;
        } else {
        	float mbsFractionalPart = ((int) (mbs * 100)) / 100.0f;
        	if (mbsFractionalPart * 100 % 100 == 0) {
        		str = String.valueOf(mbsFractionalPart);
        		str = resources.getString(R.string.x_mbs, str);
        	} else {
        		str = String.valueOf(mbsFractionalPart);
        		str = resources.getString(R.string.x_mbs, str);
        	}
        	return str;
        }
	}
	
	public static String formatFileSize(Context context, long bs) {
        Resources resources = context.getResources();
        // Below 1 KB the raw byte count is shown, and from 1000 KB (1,024,000 bytes) on,
        // formatting moves to formatFileSizeMb. In between, integer division keeps whole kilobytes
        // only, so 2,560 bytes (2.5 KB) shows "2".
        final float kbs = ((float) bs) / 1024.0f;
        String str;
        if (kbs < 1) {
        	str = String.valueOf(bs);
        	str = resources.getString(R.string.x_bs, str);
        	return str;
        } else if (kbs >= 1000) {
        	return formatFileSizeMb(context, bs);
        } else {
        	int kbsFractionalPart = ((int) (kbs * 100)) / 100;
        	if (kbsFractionalPart * 100 % 100 == 0) {
        		str = String.valueOf(kbsFractionalPart);
        		str = resources.getString(R.string.x_kbs, str);
        	} else {
        		str = String.valueOf(kbsFractionalPart);
        		str = resources.getString(R.string.x_kbs, str);
        	}
        	return str;
        }
	}
	
	/**
	 * Combines the display rotation with the current width and height to find the device's natural
	 * orientation. It then maps the rotation to an ActivityInfo screen orientation code matching
	 * how the screen is held right now.
	 */
	public static int getScreenOrientationCode(Activity activity) {
	    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
	    
	    DisplayMetrics metrics = new DisplayMetrics();
	    
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int width = metrics.widthPixels;
	    int height = metrics.heightPixels;
	    
	    // Devices whose natural orientation is landscape
	    if (!(((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
	        ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height))) {
	        // The test negates the natural-portrait case, where height exceeds width at 0 or 180
	        // degrees or width exceeds height at 90 or 270, so a square display also lands here.
	        // In this branch ROTATION_0 is landscape and ROTATION_90 is portrait.
	        switch (rotation) {
	        case Surface.ROTATION_0:
	            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	        case Surface.ROTATION_90:
	            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        case Surface.ROTATION_180:
	            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	        case Surface.ROTATION_270:
	            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	        default:
	        	Log.e("UIHelper", "Unknown screen orientation. Defaulting to " +
	                "landscape.");
	            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	        }
	    }
	    else {
	    	// For natural-portrait devices ROTATION_0 is portrait and ROTATION_90 is landscape. An
	    	// unknown rotation value logs an error and falls back to portrait.
	    	switch (rotation) {
	        case Surface.ROTATION_0:
	            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        case Surface.ROTATION_90:
	            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	        case Surface.ROTATION_180:
	            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	        case Surface.ROTATION_270:
	            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	        default:
	        	Log.e("UIHelper", "Unknown screen orientation. Defaulting to " +
	                "portrait.");
	            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        }
	    }
	}
	
	/**
	 * Reads the SIM state through the application context. Any state other than SIM_STATE_READY
	 * shows a one-button dialog on the given activity and returns false, so the caller can stop.
	 */
	public static boolean checkSimReady(final Activity context) {
		TelephonyManager tm = (TelephonyManager) AppConfig.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		boolean ok = (tm.getSimState() == TelephonyManager.SIM_STATE_READY);
		if (!ok) {
			DialogHelper.showTwoButtonDialog(context,
				0,
				context.getString(R.string.app_name),
				context.getString(R.string.simcard_not_ready),
				context.getString(R.string.string_back),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				},
				null, null);
		}
		return ok;
	}
	
	/**
	 * Builds a no-title dialog whose four buttons share one listener that branches on the clicked
	 * view's id. Any other id, the back button included, only reaches the dismiss at the end. The
	 * share text embeds the meeting id.
	 */
	public static void showShareMeetingDialog(final Activity activity, final MCUMeeting meeting) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog);
        View view = layoutInflater.inflate(R.layout.view_dialog_share_meeting_actions, null);
        final String shareText = activity.getString(R.string.share_meeting_content, String.valueOf(meeting.getId()));
        
        View.OnClickListener listener = new View.OnClickListener() {
    		@Override
    		public void onClick(View arg) {
    			int id = arg.getId();
    			if (id == R.id.share_email) {
    				// ACTION_SENDTO with mailto: data narrows the chooser to email apps. Any
    				// failure to start is caught and only printed.
    				Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
    				emailIntent.setType("message/rfc822");
    				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
    				emailIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    				emailIntent.setData(Uri.parse("mailto:"));
    				emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				
    				try {
    	   				activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.string_choose_email_client)));
       				} catch(Exception ex) {
       					ex.printStackTrace();
       				}
    			} else if (id == R.id.share_sms) {
    				// Without a ready SIM, the share dialog is dismissed and the dialog from
    				// checkSimReady is left showing.
    				if (!checkSimReady(activity)) {
    					dialog.dismiss();
    					return;
    				}
    				try {
    					activity.startActivity(buildSmsIntent(null, shareText));
    				} catch (ActivityNotFoundException e) {
    					// When no app handles the SMS intent, a dialog reports it instead of
    					// letting ActivityNotFoundException escape.
    					DialogHelper.showTwoButtonDialog(activity,
						    0,
						    activity.getString(R.string.app_name),
						    activity.getString(R.string.no_sms_app_available),
						    activity.getString(R.string.string_back),
						    new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {
								    dialog.dismiss();
							    }
						    },
						null, null);
					}
    			} else if (id == R.id.share_wechat) {
    				// Falls back to a short toast when findWeChatActivity finds no matching app.
    				ActivityInfo activityInfo = findWeChatActivity(activity);
    				if (activityInfo != null) {
    					Intent shareIntent = buildWeChatShareIntent(activityInfo, shareText);
    					activity.startActivity(shareIntent);
    				} else {
    					showToastById(activity, R.string.wechat_not_installed, Toast.LENGTH_SHORT);
    				}
    			}
    			// Every path that does not return early ends here, so the dialog closes after any
    			// button press.
    			dialog.dismiss();
    		}
    	};
    	
    	((TextView) view.findViewById(R.id.tvMeetingId)).setText("ID: " + meeting.getId());
    	view.findViewById(R.id.share_email).setOnClickListener(listener);
    	view.findViewById(R.id.share_sms).setOnClickListener(listener);
    	view.findViewById(R.id.share_wechat).setOnClickListener(listener);
    	view.findViewById(R.id.btnback).setOnClickListener(listener);
		
		// requestWindowFeature has to run before setContentView, because the platform throws if
		// content has already been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.show();
	}
	
	
	/**
	 * Accepts either a MIME type or a bare file extension, compared without regard to case, and
	 * anything not listed returns the unknown-file icon. A null argument throws
	 * NullPointerException at the first equalsIgnoreCase.
	 */
	public static int getFileIconForMime(String mime) {
		int icon = R.drawable.ic_unkown;

		/* Common format */
		if (mime.equalsIgnoreCase("text/plain") || mime.equalsIgnoreCase("txt")) {
			icon = R.drawable.ic_txt;
		} else if (mime.equalsIgnoreCase("text/xml")) {
			icon = R.drawable.ic_xml;
		}
		/*Microsoft Office format*/
		else if (mime.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document") || mime.equalsIgnoreCase("application/msword") || mime.equalsIgnoreCase("doc") || mime.equalsIgnoreCase("docx")) {
			icon = R.drawable.ic_doc;
		} else if (mime.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") || mime.equalsIgnoreCase("application/vnd.ms-excel") || mime.equalsIgnoreCase("xls") || mime.equalsIgnoreCase("xlsx")) {
			icon = R.drawable.ic_xls;
		} else if (mime.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation") || mime.equalsIgnoreCase("application/vnd.ms-powerpoint") || mime.equalsIgnoreCase("ppt") || mime.equalsIgnoreCase("pptx")) {
			icon = R.drawable.ic_ppt;
		} else if (mime.equalsIgnoreCase("application/pdf") || mime.equalsIgnoreCase("pdf")) {
			icon = R.drawable.ic_pdf;
		} else if (mime.equalsIgnoreCase("text/csv") || mime.equalsIgnoreCase("text/comma-separated-values") || mime.equalsIgnoreCase("csv")) {
			icon = R.drawable.ic_csv;
		} else if (mime.equalsIgnoreCase("application/x-rar-compressed") || mime.equalsIgnoreCase("application/x-rar") || mime.equalsIgnoreCase("rar")) {
			icon = R.drawable.ic_rar;
		} else if (mime.equalsIgnoreCase("application/zip") || mime.equalsIgnoreCase("application/x-7z-compressed") || mime.equalsIgnoreCase("zip") || mime.equalsIgnoreCase("7z")) {
			icon = R.drawable.ic_zip;
		} else if (mime.equalsIgnoreCase("image/vnd.adobe.photoshop") || mime.equalsIgnoreCase("application/photoshop") || mime.equalsIgnoreCase("application/psd") || mime.equalsIgnoreCase("image/x-photoshop") || mime.equalsIgnoreCase("application/x-photoshop") || mime.equalsIgnoreCase("psd")) {
			icon = R.drawable.ic_psd;
		}
		/*Audio and video formats*/
		else if (mime.equalsIgnoreCase("audio/mpeg") || mime.equalsIgnoreCase("audio/mp4") || mime.equalsIgnoreCase("audio/amr") || mime.equalsIgnoreCase("audio/x-ms-wma") || mime.equalsIgnoreCase("audio/amr-wb") || mime.equalsIgnoreCase("audio/x-wav") || mime.equalsIgnoreCase("audio/ogg") || mime.equalsIgnoreCase("audio/aac") || mime.equalsIgnoreCase("audio/aac-adts") || mime.equalsIgnoreCase("audio/x-wavpack")) {
			icon = R.drawable.ic_audio_file;
		} else if (mime.equalsIgnoreCase("video/mpeg") || mime.equalsIgnoreCase("video/mp2p") || mime.equalsIgnoreCase("video/mp4") || mime.equalsIgnoreCase("video/3gpp") || mime.equalsIgnoreCase("video/3gpp2") || mime.equalsIgnoreCase("video/x-matroska") || mime.equalsIgnoreCase("video/x-ms-wmv") || mime.equalsIgnoreCase("video/x-msvideo") || mime.equalsIgnoreCase("video/x-flv") || mime.equalsIgnoreCase("application/x-shockwave-flash")) {
			icon = R.drawable.ic_video_file;
		}

		return icon;
	}

   
    
    /**
     * Treats url as a file path. With an extension, the type comes from MimeTypeMap. Without one,
     * the file is opened for MimeDetector to read, MediaMetadataRetriever is tried for a media
     * type, and only if that throws is the detector's result looked up as an extension. Any null
     * or empty result becomes the string "File".
     */
    public static String getMimeType(Context c, String url) {

		File file = new File(url);
		String type = "";
       
        Uri uriFile= Uri.fromFile(file);
		// getFileExtensionFromUrl returns "" for a path without an extension, which sends the path
		// into content detection.
		String extension = MimeTypeMap.getFileExtensionFromUrl(uriFile.toString().toLowerCase());
        extension = extension.toLowerCase();
        if(TextUtils.isEmpty(extension)){
            FileInputStream is = null;
            try {
                is = new FileInputStream(file);
                String mimeType = MimeDetector.getinstance().detector(is);
                MediaMetadataRetriever retriever = null;
                try {
                    retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(c, uriFile);
                    type = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                } catch (Exception e) {
                    e.printStackTrace();
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    type = mime.getMimeTypeFromExtension(mimeType);
                } finally {
                    // The retriever is released here and the stream closed in the outer finally,
                    // however detection ends.
                    if (retriever != null) {
                        retriever.release();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }catch(Exception ex){
                ex.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        
       if(TextUtils.isEmpty(type))
        return "File";
        else return type;
	}


	

	public static String stripLeadingZero(String phone) {
		if (!TextUtils.isEmpty(phone)) {
			// Only in debug mode does "0123" become "123". In other builds, and for null or empty
			// input, the number comes back unchanged.
			if (AppConfig.debugMode && phone.startsWith("0")) {
				phone = phone.substring(1);
			}
		}
		return phone;
	}
	
	/**
	 * The first call fixes the cached size, and later calls ignore their argument. The status bar
	 * height comes from the platform's status_bar_height dimension and stays 0 when that resource
	 * is missing or the lookup throws.
	 */
	public static ScreenSize getScreenInfo(Context appContext) {
		if (screenInfo == null) {
			WindowManager window = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
			Display d = window.getDefaultDisplay();
			int width = d.getWidth();
			int height = d.getHeight();
			
			int statusBarHeight = 0;
			try {
				int resourceId = appContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					statusBarHeight = appContext.getResources().getDimensionPixelSize(resourceId);
				}
			} catch (Exception e) {
			}
			
			screenInfo = new ScreenSize(width, height, statusBarHeight);
		}
		return screenInfo;
	}
	
	/** Maps a screen width to a column tier from 3 to 6 */
	public static int getWidthTier(int widthMetric) {
		// Thresholds are exclusive lower bounds: 721 and above give 6, 481–720 give 5, 361–480
		// give 4, and 360 or less gives 3.
		if (widthMetric > 720) {
			return 6;
		}
		else if (widthMetric > 480) {
			return 5;
		}
		else if (widthMetric > 360) {
			return 4;
		}
		else {
			return 3;
		}
	}
	
}
