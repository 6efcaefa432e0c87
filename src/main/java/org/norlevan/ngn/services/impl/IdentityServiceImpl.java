/*
 * Reports the signed-in user's display name, SIP URI and the app's files directory. The name and
 * URI are read at each call from the current profile's settings through NgnEngine, so switching
 * profiles changes the result.
 */
package org.norlevan.ngn.services.impl;

import org.norlevan.ngn.services.IdentityService;
import org.norlevan.ngn.utils.IdentityUtils;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnEngine;

/**
 * The signed-in identity, read from the current profile's settings.
 */
public class IdentityServiceImpl implements IdentityService {

	@Override
	public boolean start() {
		return true;
	}

	@Override
	public boolean stop() {
		return true;
	}

	@Override
	public String getIdentityName() {
		return NgnEngine.getInstance().getConfigService().getStringOrDefault("IDENTITY_DISPLAY_NAME", "");
	}

	@Override
	public String getIdentityUri() {
		// Passes the stored private identity through IdentityUtils.normalizeNumber, the same way
		// NgnSipService.getPublicIdentity builds it.
		return IdentityUtils.normalizeNumber(NgnEngine.getInstance().getConfigService().getStringOrDefault("IDENTITY_IMPI", ""));
	}

	@Override
	public String getDataPath() {
		return NgnApplication.getContext().getFilesDir().getAbsolutePath();
	}
}
