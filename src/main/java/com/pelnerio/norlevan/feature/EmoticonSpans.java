package com.pelnerio.norlevan.feature;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.pelnerio.esfp.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmoticonSpans {
	/**
	 * A map that holds the registered mapping of emoticons to drawable resource ids.
	 */
	public static final Map<Pattern, Integer> emoticonPatterns = new HashMap<Pattern, Integer>();

	public static final Map<Pattern, Integer> emoticonIndex = new HashMap<Pattern, Integer>();

	private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

	/**
	 * Adds a mapping to the emoticon set.
	 * 
	 * @param str
	 * @param iconIndex
	 */
	private static void register(Map<Pattern, Integer> emoticons, String str, int iconIndex) {
		Pattern p = Pattern.compile(Pattern.quote(str));
		emoticons.put(p, iconIndex);
	}

	/**
	 * Maps emoticon codes like :smile: to their drawables
	 */
	static {
		register(emoticonPatterns, ":grinning:", R.drawable.smiley00);
		register(emoticonPatterns, ":grin:", R.drawable.smiley01);
		register(emoticonPatterns, ":joy:", R.drawable.smiley02);
		register(emoticonPatterns, ":smiley:", R.drawable.smiley03);
		register(emoticonPatterns, ":smile:", R.drawable.smiley04);
		register(emoticonPatterns, ":sweat_smile:", R.drawable.smiley05);
		register(emoticonPatterns, ":laughing:", R.drawable.smiley06);
		register(emoticonPatterns, ":innocent:", R.drawable.smiley07);
		register(emoticonPatterns, ":wink:", R.drawable.smiley09);
		register(emoticonPatterns, ":neutral_face:", R.drawable.smiley10);
		register(emoticonPatterns, ":expressionless:", R.drawable.smiley11);
		register(emoticonPatterns, ":unamused:", R.drawable.smiley12);
		register(emoticonPatterns, ":sweat:", R.drawable.smiley13);
		register(emoticonPatterns, ":pensive:", R.drawable.smiley14);
		register(emoticonPatterns, ":confused:", R.drawable.smiley15);
		register(emoticonPatterns, ":confounded:", R.drawable.smiley16);

		register(emoticonPatterns, ":kissing:", R.drawable.smiley17);
		register(emoticonPatterns, ":kissing_heart:", R.drawable.smiley18);
		register(emoticonPatterns, ":kissing_smiling_eyes:", R.drawable.smiley19);
		register(emoticonPatterns, ":angry:", R.drawable.smiley20);
		register(emoticonPatterns, ":rage:", R.drawable.smiley21);
		register(emoticonPatterns, ":cry:", R.drawable.smiley22);
		register(emoticonPatterns, ":persevere:", R.drawable.smiley23);
		register(emoticonPatterns, ":triumph:", R.drawable.smiley24);
		register(emoticonPatterns, ":cold_sweat:", R.drawable.smiley25);
		register(emoticonPatterns, ":frowning:", R.drawable.smiley26);
		register(emoticonPatterns, ":anguished:", R.drawable.smiley27);
		register(emoticonPatterns, ":fearful:", R.drawable.smiley28);
	}

	/**
	 * Adds ImageSpans to a Spannable to replace textual emoticons with graphics emoticons.
	 * 
	 * @param context
	 *            the context.
	 * @param text
	 *            the text to add the emoticons to.
	 * @return a boolean indicating whether the text contained any emoticons.
	 */
	public static boolean applySmileys(Context context, Spannable text) {
		boolean hasChanges = false;
		// check all possible emoticons contained in the text
		for (Entry<Pattern, Integer> entry : unmodifiablePatterns().entrySet()) {
			Matcher matcher = entry.getKey().matcher(text);
			while (matcher.find()) {
				boolean set = true;
				// check if there are any other emoticons within this one
				for (ImageSpan span : text.getSpans(matcher.start(), matcher.end(), ImageSpan.class))
					if (text.getSpanStart(span) >= matcher.start() && text.getSpanEnd(span) <= matcher.end())
						text.removeSpan(span);
					else {
						set = false;
						break;
					}
				// insert the emoticon
				if (set) {
					hasChanges = true;
					text.setSpan(new ImageSpan(context, entry.getValue()), matcher.start(), matcher.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return hasChanges;
	}

	/**
	 * Adds ImageSpans to CharSequence replace textual emoticons with graphics emoticons.
	 * 
	 * @param context
	 *            the context.
	 * @param chs
	 *            the CharSequence add the emoticons to.
	 * @return Spannable with ImageSpans.
	 */
	public static Spannable toSmileySpannable(Context context, CharSequence chs) {
		Spannable spannable = spannableFactory.newSpannable(chs);
		applySmileys(context, spannable);
		return spannable;
	}

	/**
	 * Returns an unmodifiable map of emoticon mappings.
	 * 
	 * @return a map that maps Pattern objects to drawable resource ids for the emoticons.
	 */
	private static Map<Pattern, Integer> unmodifiablePatterns() {
		return Collections.unmodifiableMap(emoticonPatterns);
	}

	/**
	 * Find a emoticon by the emoticon resource id. Returns null if reference cannot be found.
	 * 
	 * @param id
	 * @return
	 */
	public static String findEmoticon(Integer id) {
		for (Entry<Pattern, Integer> entry : emoticonPatterns.entrySet()) {
			if (id.equals(entry.getValue())) {
				String pattern = entry.getKey().toString();
				// strip the \Q and \E quoting of the pattern
				return pattern.substring(2, pattern.length() - 2);
			}
		}
		return null;
	}

}
