/*
 * Selects build variants through two public static strings, codeName and projectName, both set to
 * the Norlevan values by default. Each predicate compares the current value against a name held in
 * one of the two enums, mostly ignoring case, so reassigning a field changes every later check.
 * Several names, such as build01, appear in both enums, which is why isChinaMobileFull tests the
 * project name and the code name together.
 */
package org.norlevan.wifi;

public class NgnProject {
	public static String codeName = CodeName.Norlevan.getName();
	public static String projectName = ProjectName.Norlevan.getName();

	public static boolean enabled = true;
	public static boolean debug = false;

	protected enum ProjectName {
		Norlevan("mainapp"),
		Chinamobile("build01"),
		EPolice("epolice"),
		HAJ("haj"),
		AdmedikaMobile("build15"),
		TKI("build16");

		private String name;

		ProjectName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	protected enum CodeName {
		Norlevan("mainapp"),
		Chinamobile("build01"),
		FacePro("build02"),
		Smartfren("build03"),
		Lisa("build04"),
		Viettel("build05"),
		VNPT("build06"),
		Mobifone("build07"),
		SXT("build08"),
		Tzuchi("build09"),
		ISoftstone("build10"),
		OCN("build11"),
		ESFP("build12"),
		OSSN("build13"),
		HebeiPolice("build14");

		private String name;

		CodeName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public static boolean isSupported() {
		// Returns true for every build, whatever the two names are.
		return true;
	}

	public static boolean isNorlevanProject() {
		// This check is case-sensitive. It only requires projectName to start with the Norlevan
		// name, while codeName must match exactly.
		return NgnProject.projectName.startsWith(ProjectName.Norlevan.getName()) && NgnProject.codeName.equals(CodeName.Norlevan.getName());
	}

	public static boolean isHaj() {
		return NgnProject.projectName.equalsIgnoreCase(ProjectName.HAJ.getName());
	}

	public static boolean isAdmedikaMobile() {
		return NgnProject.projectName.equalsIgnoreCase(ProjectName.AdmedikaMobile.getName());
	}

	public static boolean isTki() {
		return NgnProject.projectName.equalsIgnoreCase(ProjectName.TKI.getName());
	}

	public static boolean isEPolice() {
		return NgnProject.projectName.equalsIgnoreCase(ProjectName.EPolice.getName());
	}

	public static boolean isChinaMobileCode() {
		// name here is the private field (for example build01), not Enum.name(), which would give
		// Chinamobile; it holds the same string as getName().
		return codeName.equalsIgnoreCase(CodeName.Chinamobile.name);
	}

	public static boolean isSmartfrenCode() {
		return codeName.equalsIgnoreCase(CodeName.Smartfren.name);
	}

	public static boolean isSxtCode() {
		return codeName.equalsIgnoreCase(CodeName.SXT.name);
	}

	public static boolean isTzuchiCode() {
		return codeName.equalsIgnoreCase(CodeName.Tzuchi.name);
	}

	public static boolean isIsoftstoneCode() {
		return codeName.equalsIgnoreCase(CodeName.ISoftstone.name);
	}

	public static boolean isOcnCode() {
		return codeName.equalsIgnoreCase(CodeName.OCN.name);
	}

	public static boolean isViettelCode() {
		return codeName.equalsIgnoreCase(CodeName.Viettel.name);
	}

	public static boolean isLisaCode() {
		return codeName.equalsIgnoreCase(CodeName.Lisa.name);
	}

	public static boolean isOssnCode() {
		return codeName.equalsIgnoreCase(CodeName.OSSN.name);
	}

	public static boolean isHebeiPoliceCode() {
		return codeName.equalsIgnoreCase(CodeName.HebeiPolice.name);
	}

	public static boolean isEsfpCode() {
		return codeName.equalsIgnoreCase(CodeName.ESFP.name);
	}

	/**
	 * Checks whether the code name is one of the code names tested below.
	 * @return true or false
	 */
	public static boolean isCarrierBuild() {
		// Smartfren, Viettel, Lisa and the other code names are not counted. Example: a codeName
		// of BUILD08 matches SXT when case is ignored, so this returns true.
		return isChinaMobileCode() || isSxtCode() || isTzuchiCode() || isIsoftstoneCode() || isOcnCode();
	}

	public static boolean isChinaMobileFull() {
		return projectName.equalsIgnoreCase(ProjectName.Chinamobile.getName()) && codeName.equalsIgnoreCase(CodeName.Chinamobile.getName());
	}

	public static boolean isChinaMobile() {
		// Checks the code name only, so it holds even when projectName is not the China Mobile
		// one.
		return isChinaMobileCode();
	}

	public static boolean isChinaMobileProject() {
		return projectName.equalsIgnoreCase(ProjectName.Chinamobile.getName());
	}
}
