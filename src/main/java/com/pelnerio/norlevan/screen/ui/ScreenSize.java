package com.pelnerio.norlevan.screen.ui;

/**
 * Display size in pixels and the status bar height, as measured by UiHelper.getScreenInfo.
 */
public class ScreenSize {
	public final int width;
	public final int height;
	public final int statusBarHeight;

	public ScreenSize(int width, int height, int statusBarHeight) {
		this.width = width;
		this.height = height;
		this.statusBarHeight = statusBarHeight;
	}
}
