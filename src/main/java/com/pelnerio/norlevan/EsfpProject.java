/*
 * Sets the project and code names in a static block, then exposes build-flavour flags. Each flag
 * reduces to something inherited from NgnProject: the debug and enabled fields, isSupported, or
 * code-name checks. The constants are computed once during class initialization, after the static
 * block, because static initializers run in text order. Many methods are aliases of a single
 * check, so changing one base check changes every flag built on it.
 */
package com.pelnerio.norlevan;

import org.norlevan.wifi.NgnProject;

public class EsfpProject extends NgnProject {

	static {
		projectName = "esfp";
		codeName = CodeName.ESFP.getName();
	}

	// Build facts, fixed when this class is initialized.
	public static final boolean RELEASE_BUILD = !debug;
	public static final boolean release = RELEASE_BUILD;
	public static final boolean isRelease = RELEASE_BUILD;
	public static final boolean disableLogging = !enabled;
	public static final String project = projectName;
	public static final String appCode = codeName;
	public static final String buildName = codeName;
	public static final boolean hasNewBuildDate = isNewVersion();
	public static final boolean store = isNorlevanProject();
	public static final boolean showNewWsView = isNewVersion();

	// Each flag below follows the project and code name checks of NgnProject.
	public static boolean isDebugProject() { return debug; }
	public static boolean isReleaseMode() { return RELEASE_BUILD; }
	public static boolean isEnabled() { return enabled; }
	/**
	 * A build is limited when the base project reports it unsupported. This feeds the guest,
	 * logout, location and screen-off flags here, and the test, staging and offline flags in
	 * AppConfig.
	 */
	public static boolean isLimitedBuild() { return !isSupported(); }
	/**
	 * Calls back into AppConfig.isTrialMode, which returns false, so this is false and AppConfig's
	 * hidden-based switches depend only on the restricted checks.
	 */
	public static boolean isHiddenBuild() { return AppConfig.isTrialMode(); }
	public static boolean isEsfpBuild() { return isEsfpCode(); }
	public static boolean isExpertMode() { return isEsfpCode(); }
	public static boolean isExpertEnabled() { return isEsfpCode(); }
	public static boolean isMeetingMode() { return isEsfpCode(); }
	public static boolean isMcuMode() { return isEsfpCode(); }
	/**
	 * Also drives hasNewBuildDate, showNewWsView and isForceCreate, since these all read this
	 * method.
	 */
	public static boolean isNewVersion() { return isEsfpCode() || isOssnCode() || isHebeiPoliceCode(); }
	public static boolean isForceCreate() { return isNewVersion(); }
	public static boolean isChinaBuild() { return isChinaMobileCode(); }
	public static boolean isChinaEdition() { return isChinaMobileCode(); }
	public static boolean isDomesticBuild() { return isChinaMobileCode(); }
	public static boolean isBrandedFlavor() { return isChinaMobileCode(); }
	public static boolean useCmLayouts() { return isChinaMobileCode(); }
	public static boolean useAlternateLayout() { return isChinaMobileCode(); }
	public static boolean useInlineMessages() { return isChinaMobileCode(); }
	public static boolean useSystemSettings() { return isChinaMobileCode(); }
	public static boolean usePrioritySort() { return isChinaMobileCode(); }
	public static boolean isAccountBased() { return isChinaMobileCode(); }
	public static boolean showsAccountNameAsId() { return isChinaMobileCode(); }
	public static boolean hasPublicInformation() { return isChinaMobileCode(); }
	public static boolean isSwitchWarningOnPause() { return isChinaMobileCode(); }
	public static boolean isSwitchWarningOnFocus() { return isChinaMobileCode(); }
	/**
	 * Registration flags are true for two code names, while most of the flags above follow only
	 * one.
	 */
	public static boolean hasPhoneRegistration() { return isChinaMobileCode() || isSmartfrenCode(); }
	public static boolean isRegistrationEnabled() { return hasPhoneRegistration(); }
	public static boolean isOperatorFlavor() { return isOcnCode(); }
	public static boolean isCarrierFlavor() { return isViettelCode(); }
	public static boolean isPartnerFlavor() { return isLisaCode(); }
	public static boolean isSupplierBuild() { return isIsoftstoneCode(); }
	public static boolean isClosedBuild() { return isEPolice(); }
	public static boolean isPrivateNetworkBuild() { return isHebeiPoliceCode(); }
	public static boolean isCarrierEdition() { return isCarrierBuild(); }
	/**
	 * Carrier builds except the one code name that the layout flags above test;
	 * showsAccountNameWithId follows it.
	 */
	public static boolean isCustomEdition() { return isCarrierBuild() && !isChinaMobileCode(); }
	public static boolean showsAccountNameWithId() { return isCustomEdition(); }
	public static boolean isSimpleMode() { return isCarrierBuild(); }
	public static boolean isAddFriendDisabled() { return isCarrierBuild(); }
	public static boolean isUpdateHidden() { return isCarrierBuild(); }
	public static boolean usesReducedLogLevel() { return isCarrierBuild(); }
	public static boolean isRemote() { return isCarrierBuild(); }
	public static boolean shouldNotifySipService() { return !isCarrierBuild(); }
	/**
	 * The opposite of the group below it: a build is custom exactly when it is not the norlevan
	 * project.
	 */
	public static boolean isCustomBuild() { return !isNorlevanProject(); }
	public static boolean hasWelcomeHeader() { return isNorlevanProject(); }
	public static boolean hasGuestLogin() { return isNorlevanProject(); }
	public static boolean isReportOffenseEnabled() { return isNorlevanProject(); }
	public static boolean isClientCompanyHidden() { return isNorlevanProject(); }
	public static boolean isGuestLoginFlavor() { return isLimitedBuild(); }
	public static boolean isLogoutHidden() { return isLimitedBuild(); }
	public static boolean isLocationDisabled() { return isLimitedBuild(); }
	public static boolean isScreenOffIgnored() { return isLimitedBuild(); }
	public static boolean hasRelaxedCaptcha() { return debug; }
	
	public static String getProjectName() {
		return projectName;
	}
	
}
