package org.norlevan.ngn.services.impl;

import java.util.HashMap;
import java.util.Map;

import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.utils.secure.PreferenceBuilder;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnEngine;

/**
 * Settings of one profile (the per-account store, named by the username) or, from getInstance(),
 * the global store "GLOBAL". Values are kept in an encrypted PreferenceBuilder; writes (putX)
 * stay pending until commit(). A key never written reads as
 * its project default (setDefault, filled from R.xml.projectdefaults), else as the caller's
 * default.
 */
public class ConfigServiceImpl implements SettingsStore {
	private static final Map<String, Object> sDefaults = new HashMap<String, Object>();
	private static ConfigServiceImpl sInstance;

	private String mUsername;
	private PreferenceBuilder mPrefs;
	private PreferenceBuilder.PreferenceEditor mEditor;

	public ConfigServiceImpl(String username) {
		setUsername(username);
	}

	private ConfigServiceImpl(String username, String prefsName) {
		mUsername = username;
		open(prefsName);
	}

	public static synchronized ConfigServiceImpl getInstance() {
		if (sInstance == null) {
			sInstance = new ConfigServiceImpl(null, "GLOBAL");
		}
		return sInstance;
	}

	public static void setDefault(String key, Object value) {
		synchronized (sDefaults) {
			sDefaults.put(key, value);
		}
	}

	public static Object getValue(String key, Object defaultValue) {
		synchronized (sDefaults) {
			Object value = sDefaults.get(key);
			return value == null ? defaultValue : value;
		}
	}

	/** Writes every project default into the global store and the current profile. */
	public static void applyDefaults() {
		SettingsStore[] stores = {getInstance(), NgnEngine.getInstance().getConfigService()};
		Map<String, Object> defaults;
		synchronized (sDefaults) { // a copy: a store's reads lock the store, then sDefaults
			defaults = new HashMap<String, Object>(sDefaults);
		}
		for (SettingsStore store : stores) {
			for (Map.Entry<String, Object> entry : defaults.entrySet()) {
				store.putString(entry.getKey(), String.valueOf(entry.getValue()));
			}
			store.commit();
		}
	}

	private synchronized void open(String prefsName) {
		mPrefs = new PreferenceBuilder(NgnApplication.getContext(), prefsName);
		mEditor = mPrefs.edit();
	}

	/** Switches this store to the profile of the given user (null: the profile used last, else the default one). */
	public synchronized void setUsername(String username) {
		if (username == null) {
			username = getInstance().getStringOrDefault("GLOBAL_PROFILE", null);
		} else {
			getInstance().putString("GLOBAL_PROFILE", username, true);
		}
		mUsername = username;
		open(username == null ? "DEFAULT_PROFILE" : username);
	}

	@Override
	public String getUsername() {
		return mUsername;
	}

	/** "impi@realm" of this profile; "DEFAULT_PROFILE" without a user. */
	@Override
	public String getAccountKey() {
		if (mUsername == null) {
			return "DEFAULT_PROFILE";
		}
		return getStringOrDefault("IDENTITY_IMPI", "") + "@" + getStringOrDefault("NETWORK_REALM", "");
	}

	private synchronized String read(String key) {
		String value = mPrefs.getString(key, null);
		if (value == null) {
			Object def = getValue(key, null);
			value = def == null ? null : def.toString();
		}
		return value;
	}

	@Override
	public String getStringOrDefault(String key, String def) {
		String value = read(key);
		return value == null ? def : value;
	}

	@Override
	public int getIntOrDefault(String key, int def) {
		String value = read(key);
		return value == null || value.isEmpty() ? def : Integer.parseInt(value);
	}

	@Override
	public boolean getBooleanOrDefault(String key, boolean def) {
		String value = read(key);
		return value == null || value.isEmpty() ? def : Boolean.parseBoolean(value);
	}

	@Override
	public float getFloat(String key, float defaultValue) {
		String value = read(key);
		return value == null || value.isEmpty() ? defaultValue : Float.parseFloat(value);
	}

	/** The stored constant name, else the given constant's name. */
	@Override
	public String getEnum(String key, Enum<?> enumValue) {
		return getStringOrDefault(key, enumValue.name());
	}

	@Override
	public synchronized boolean putString(String key, String value) {
		mEditor.putString(key, value);
		return true;
	}

	@Override
	public boolean putInt(String key, int value) {
		return putString(key, String.valueOf(value));
	}

	@Override
	public boolean putBoolean(String key, boolean value) {
		return putString(key, String.valueOf(value));
	}

	@Override
	public boolean putString(String key, String value, boolean commit) {
		putString(key, value);
		return !commit || commit();
	}

	@Override
	public boolean putInt(String key, int value, boolean commit) {
		return putString(key, String.valueOf(value), commit);
	}

	@Override
	public boolean putBoolean(String key, boolean value, boolean commit) {
		return putString(key, String.valueOf(value), commit);
	}

	@Override
	public boolean putEnum(String key, Enum<?> enumValue, boolean commit) {
		return putString(key, enumValue.name(), commit);
	}

	@Override
	public synchronized boolean commit() {
		return mEditor.commit();
	}

	@Override
	public boolean start() {
		return true;
	}

	@Override
	public boolean stop() {
		return commit();
	}
}
