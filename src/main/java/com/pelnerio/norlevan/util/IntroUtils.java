/*
 * Builds the in-app introduction for a named feature, as a titled group of pages that each carry a
 * caption and, for image pages, a drawable. getIntro matches the name against the IntroName
 * strings and knows only the MCU meeting walkthrough of three image pages; any other name gives
 * null. IntroGroup.markSeen records a boolean in the app's preferences.
 */
package com.pelnerio.norlevan.util;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.NorleVan;

import java.util.ArrayList;
import java.util.List;

import org.norlevan.ngn.utils.secure.PreferenceBuilder;

public class IntroUtils {

	private static IntroUtils instance;
	
	public static IntroUtils getInstance(){
		if(instance == null){
			instance = new IntroUtils();
		}
		return instance;
	}
	
	/**
	 * Calls createMcuIntro on the static instance, so getInstance must have run before this. A
	 * null name throws from equals.
	 */
	public IntroGroup getIntro(String name){
		IntroGroup g = null;
		if(name.equals(IntroName.CREATE_MCU.toString()))
			g = instance.createMcuIntro();
		
		return g;
	}
	
	/**
	 * toString returns the key string, which is the value callers must pass to getIntro.
	 */
	public static enum IntroName{
		CREATE_MCU("com.norlevan.intro.create_mcu"); 
		
	    private final String name;       

	    private IntroName(String s) {
	        name = s;
	    }

	    @Override
	    public String toString(){
	       return name;
	    }		
	}
	
	public static enum IntroPageType{
		TEXT,
		IMAGE
	}
	
	public class IntroGroup{
		private String title;
		private List<IntroPage> pages;
		
		public IntroGroup(String title){
			setTitle(title);			
		}
		
		public String getTitle() {
			return title;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}		
		
		public List<IntroPage> getPages() {
			return pages;
		}
		public void setPages(List<IntroPage> pages) {
			this.pages = pages;
		}
		
		/**
		 * The preference file name and the key are both the package name, so one flag is shared by
		 * every IntroGroup.
		 */
		public void markSeen(boolean value){
			String name = NorleVan.getInstance().getPackageName(); 
			PreferenceBuilder builder = new PreferenceBuilder(NorleVan.getInstance().getApplicationContext(), name);			
            PreferenceBuilder.PreferenceEditor prefs = builder.edit();
            prefs.putBoolean(name, value);
            prefs.commit();
		}
		
	}
	
	public class IntroPage{
		private IntroPageType type;
		private String title;
		private int imageResId;
				
		/**
		 * resId is stored only for IMAGE pages; TEXT pages keep imageResId at 0.
		 */
		public IntroPage(IntroPageType type, String title, int resId){
			setTitle(title);
			setType(type);			
			if(type == IntroPageType.IMAGE)
				setImageResId(resId);
		}
		
		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getImageResId() {
			return imageResId;
		}

		public void setImageResId(int imageResId) {
			this.imageResId = imageResId;
		}

		public IntroPageType getType() {
			return type;
		}

		public void setType(IntroPageType type) {
			this.type = type;
		}
		
	}
	
	/**
	 * Each call builds a new group with new page objects, reading titles from the current string
	 * resources.
	 */
	IntroGroup createMcuIntro(){
		IntroGroup group = null;
		
		String title = NorleVan.getInstance().getString(R.string.how_to_create_mcu_meeting);
		group = new IntroGroup(title);		
		
		List<IntroPage> pages = new ArrayList<IntroUtils.IntroPage>();
		pages.add(new IntroPage(IntroPageType.IMAGE, NorleVan.getInstance().getString(R.string.create_mcu_step_1), R.drawable.create_mcu_step1));
		pages.add(new IntroPage(IntroPageType.IMAGE, NorleVan.getInstance().getString(R.string.create_mcu_step_2), R.drawable.create_mcu_step2));
		pages.add(new IntroPage(IntroPageType.IMAGE, NorleVan.getInstance().getString(R.string.create_mcu_step_3), R.drawable.create_mcu_step3));
		group.setPages(pages);
		
		return group;
	}
	
}
