/*
 * Holds the app's static build and storage settings. Storage paths are built once, when the class
 * loads, from the external storage root. Most boolean switches forward to EsfpProject or
 * NgnProject build checks, so they follow the build rather than runtime state. Some switches are
 * built from others (restricted, unrestricted, open), a group returns constants, and
 * getScreenRotation turns the default display's rotation into degrees.
 */
package com.pelnerio.norlevan;

import android.content.Context;
import android.os.Environment;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import org.norlevan.wifi.NgnProject;

public class AppConfig {

	public static final boolean debugMode = EsfpProject.isDebugProject();
	/**
	 * These paths are computed once, when the class is first loaded, from the external storage
	 * directory reported at that moment.
	 */
	public static final String storageRoot = String.format("%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), "norlevan");
	public static final String legacyDataDir = String.format("%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.pelnerio.facepro/files");
	
	public static final String chatDir = String.format("%s/%s", storageRoot, "chat");
	public static final String uploadFile = String.format("%s/%s", chatDir, "upload.dat");
	
	public static final String noMediaFile = String.format("%s/%s", chatDir, ".nomedia");
	/**
	 * Unlike the other directory paths, this one ends with a slash, so a file name can be appended
	 * directly.
	 */
	public static final String documentDir = String.format("%s/%s/", storageRoot, "document");
	public static final String framesDirectory = String.format("%s/%s", storageRoot, "frames");
	public static final String thumbnailsDirectory = String.format("%s/%s", storageRoot, "thumbnails");

	public static boolean isDebugBuild() {
		return EsfpProject.isEsfpCode();
	}
	
	public static boolean isReleaseBuild() {
		return !EsfpProject.isEsfpCode();	
	}
	
    public static int getLogLevel() {
    	// usesReducedLogLevel is true for carrier builds, so carrier builds get 8 and every other
    	// build gets 15.
    	return (EsfpProject.usesReducedLogLevel()) ? 8 : 15;
	}
	
	public static boolean isTestMode() {
		return EsfpProject.isLimitedBuild();
	}
	
	public static boolean isOfflineOnly() {
		// True only for a limited build that is not a supplier build, so a supplier build is never
		// offline-only.
		return !EsfpProject.isSupplierBuild() && EsfpProject.isLimitedBuild();
	}
	
	public static boolean isNotProjectMode() {
		return !NgnProject.isCarrierBuild();
	}
	
	public static boolean isStaging() {
		return EsfpProject.isLimitedBuild();
	}
	
	public static boolean isNotStaging() {
		return !EsfpProject.isLimitedBuild();
	}
	
	public static boolean isRestricted() {
		return (EsfpProject.isClosedBuild() || EsfpProject.isPrivateNetworkBuild());
	}
	
	public static boolean isNotHidden() {
		return !EsfpProject.isHiddenBuild();
	}
	
	public static boolean isHiddenOrLocked() {
		// isUnrestricted already requires not hidden, so this reduces to not restricted or hidden;
		// it is false only for a restricted build that is not hidden.
		return (isUnrestricted() || EsfpProject.isHiddenBuild());
	}
	
	public static boolean isUnrestricted() {
		return (!isRestricted() && !EsfpProject.isHiddenBuild());
	}

	public static boolean isOpenMode() {
		return (isUnrestricted());
	}

	public static boolean isNotRestricted() {
		return !isRestricted();
	}

	public static boolean isOpenAlias(){
		return isOpenMode();
	}

	public static boolean isMcuEnabled() {
		return isNotHidden();
	}

	public static boolean isStandupEnabled() {
		return isMcuEnabled();
	}

	public static boolean isAdvancedVersion() {
		return isPremium();
	}

	public static boolean hasLocationServices() {
		return !EsfpProject.isLocationDisabled();
	}

	/**
	 * These switches return constants whatever the build; isDebugMode does not read the debugMode
	 * field, which comes from the project's debug flag.
	 */
	public static boolean isDebugMode() {
		return false;
	}

	public static boolean isFeatureDisabled() {
		return false;
	}
	
	public static boolean isFeatureEnabled() {
		return true;
	}
	
	public static boolean isLegacyMode() {
		return false;
	}
	
	public static boolean isSandbox() {
		return false;
	}
	
	public static boolean isTrialMode() {
		return false;
	}
	
	/**
	 * Because this is constant false, isAdvancedVersion is false as well.
	 */
	public static boolean isPremium() {
		return false;
	}
    
	public static Context getAppContext() {
    	return NorleVan.getContext();
    }

	public static Context getContext() {
		return getAppContext();
	}
    
	public static int getMinPasswordLength() {
		// Both branches give 8, so carrier and other builds share the same minimum.
		if (NgnProject.isCarrierBuild())
			return 8;
		return 8;
	}
	
	public static int getScreenRotation(Context context) {
	    Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    int rotation = display.getRotation();
	    int degrees = 0;
	    // Maps each Surface constant to degrees, e.g. ROTATION_90 gives 90; any other value leaves
	    // degrees at 0.
	    switch (rotation) {
	        case Surface.ROTATION_0:
	        	degrees = 0;
	        	break;
	        case Surface.ROTATION_90:
	        	degrees = 90;
	        	break;
	        case Surface.ROTATION_180:
	        	degrees = 180;
	        	break;
	        case Surface.ROTATION_270:
	        	degrees = 270;
	        	break;
    	}
    	return degrees;
	}
}
