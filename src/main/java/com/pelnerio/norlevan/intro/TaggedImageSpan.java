/*
 * An ImageSpan carrying an arbitrary tag object, set once in the constructor and read back through
 * getTag().
 */
package com.pelnerio.norlevan.intro;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class TaggedImageSpan extends ImageSpan {

	private Object tag;

	public TaggedImageSpan(Drawable image, Object tag) {
		super(image);

		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
}
