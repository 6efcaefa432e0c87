/*
 * Background colours for letter avatars; the only colour, DEFAULT, is an opaque blue built from
 * RGB components.
 */
package com.pelnerio.norlevan.util;

import android.graphics.Color;

/**
 * Background colours for letter avatars.
 */
public enum LetterColors {
	DEFAULT(Color.rgb(0x4f, 0x9b, 0xd9));

	private final int color;

	LetterColors(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
