package com.pelnerio.norlevan;

import org.norlevan.wifi.NgnProject;

public class EsfpProject extends NgnProject {

	static {
		// Sets the inherited project and code names when this class is initialized.
		projectName = "esfp";
		codeName = "esfp";
	}
	
	public static String getProjectName() {
		return projectName;
	}
	
}
