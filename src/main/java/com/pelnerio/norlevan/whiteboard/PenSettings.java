/*
 * Holds pen state for drawing (size in points, fill mode, opacity), fixed size label tables, the
 * font files found under the "font" asset folder and two shared mask filters. Fonts are listed
 * once in the constructor, and getTypeface loads one by its index in that list.
 */
package com.pelnerio.norlevan.whiteboard;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;

public class PenSettings
{
	private final String[] fontSizeLabels = new String[] { "1pt", "3pt", "5pt", "8pt", "10pt", "12pt", "14pt", "16pt", "20pt", "22pt", "24pt", "26pt", "28pt", "30pt",
			"32pt", "36pt", "40pt", "48pt", "56pt", "64pt", "72pt" };

	private final int[] fontSizeValues = new int[] { 1, 3, 5, 8, 10, 12, 14, 16, 20, 22, 24, 26, 28, 30, 32, 36, 40, 48, 56, 64, 72 };

	private final String[] ptSizeLabels = new String[] { "10pt", "12pt", "14pt", "16pt", "18pt", "20pt", "22pt", "24pt", "26pt", "28pt", "30pt", "32pt", "36pt",
			"40pt", "48pt", "56pt", "64pt", "72pt" };

	private final int[] ptSizeValues = new int[] { 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 36, 40, 48, 56, 64, 72 };

	/**
	 * The default size of 3 matches the "3pt" label.
	 */
	private int size = 3;
	private int fillMode = 0;
	private Context context;
	private String[] fontFiles;
	private MaskFilter embossFilter = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
	private MaskFilter blurFilter = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
	private final String[] maskNames = new String[] { "Normal", "Emboss", "Blur" };
	private final String[] fillModeNames = new String[] { "Stroke", "Fill", "Fill & Stroke" };
	private int opacity = 0;

	public PenSettings(Context context)
	{
		this.context = context;
		try
		{
			// On IOException fontFiles stays null, which hasFonts reports as having no fonts.
			fontFiles = context.getAssets().list("font");
		}
		catch (IOException e)
		{
			Log.e("DRAWING-PEN", "No font found !");
		}
	}

	public boolean hasFonts()
	{
		return fontFiles != null && fontFiles.length > 0;
	}

	public String[] getFontFiles()
	{
		return fontFiles;
	}

	public String[] getFontSizeLabels()
	{
		return fontSizeLabels;
	}

	public Typeface getTypeface(int fileIndex)
	{
		if (!hasFonts())
			return Typeface.DEFAULT;

		String[] fonts = getFontFiles();
		// Out-of-range indexes fall back to the default typeface instead of throwing.
		if (fileIndex >= fonts.length || fileIndex < 0)
			return Typeface.DEFAULT;
		else
			return Typeface.createFromAsset(context.getAssets(), "font/" + fonts[fileIndex]);
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSize()
	{
		return size;
	}

	public String getSizeLabel()
	{
		// e.g. size 12 gives "12pt".
		return size + "pt";
	}

	public void setFillMode(int fillMode)
	{
		this.fillMode = fillMode;
	}

	public int getFillMode()
	{
		return fillMode;
	}

	public MaskFilter getMaskFilter(int style)
	{
		// Style numbers follow maskNames order: 1 is Emboss, 2 is Blur, and anything else is
		// Normal, returned as null for no filter. The same filter instances are returned on each
		// call.
		if (style == 1)
			return embossFilter;
		else if (style == 2)
			return blurFilter;
		else
			return null;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public int getOpacity()
	{
		return opacity;
	}
}
