/*
 * Keeps the signed-in user's account profile and self contact in step with the local account store
 * and the profile web service, and tells its own observers when the profile changes. One instance
 * is held in a static field and registered as an observer of the account store; each store change
 * runs update, which reloads the profile through loadProfile and republishes it. syncFromServer,
 * updateProfile, uploadAvatar and changeSecret talk to the server using the id and MD5-form secret
 * read at construction. updateProfile and changeSecret wrap the secret with encrypt before sending
 * it.
 */
package com.pelnerio.norlevan.contacts;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.util.MultipartUploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.model.AccountInfo;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.services.SipService;
import org.norlevan.ngn.services.impl.AccountStoreImpl;
import org.norlevan.ngn.services.impl.contacts.RemoteContactRunner;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.NotifyingObservable;
import org.norlevan.ngn.utils.PinyinUtils;
import org.norlevan.ngn.utils.StringUtils2;

public class ProfileManager extends NotifyingObservable implements Observer {
	private static final String TAG = ProfileManager.class.getCanonicalName();
	private static ProfileManager instance = null;
	/**
	 * Cached account record: replaced wholesale by loadProfile and changed field by field by
	 * syncFromServer and updateProfile.
	 */
	private AccountInfo profile;
	private AccountStoreImpl contactService;
	private NgnContact contact;
	private String userId;
	/**
	 * Held in MD5 form: the constructor hashes a plain password, and changeSecret stores the hash
	 * of the new one.
	 */
	private String userSecret;
	private ProfileManager() 
	{
		AppEngine app = AppEngine.getInstance();
		contactService = (AccountStoreImpl) app.getAccountStore();
		// Registering here is what makes update run on each account store change, so the cached
		// profile follows the store.
		contactService.addObserver(this);
		
		userId = app.getImpi();
		userSecret = app.getPassword();
		if(!StringUtils2.isMd5(userSecret))
			userSecret = StringUtils2.md5(userSecret);
		this.contact = new NgnContact(userId, userId, userId);
		
		SipService sip = app.getSipService();
		contact.setPresence(sip.getPresenceStatus());
		contact.setStatusMessage(sip.getExpiry());
		this.loadProfile();
	}
	
	/**
	 * Replaces the singleton and detaches the old instance from the account store first, so the
	 * old instance stops reloading on each change alongside the new one.
	 */
	public static ProfileManager createInstance()
	{
		if(instance!=null)
		{
			//remove observer from previous instance
			((AccountStoreImpl)AppEngine.getInstance().getAccountStore()).deleteObserver(instance);
			instance = null;
		}
		instance = new ProfileManager();
		return instance;
	}
	
	public static ProfileManager getInstance()
	{
		if(instance == null)
		{
			return createInstance();
		}
		return instance;
	}
	
	public void saveProfile()
	{
		contactService.saveAccount(profile);
	}
	
	/**
	 * Looks the user up in the account store and copies the stored fields onto the self contact;
	 * with no stored record it builds a default whose name is the id and whose server is the
	 * realm, and leaves the contact unchanged.
	 */
	private void loadProfile()
	{
		AppEngine app = AppEngine.getInstance();
		String qualifiedId = userId;
		// Only one leading zero is dropped: "0123" becomes "123" and "00123" becomes "0123".
		if(qualifiedId.startsWith("0"))
			qualifiedId = qualifiedId.substring(1);
		AccountInfo info = contactService.getAccount(qualifiedId);
		if(info!=null)
		{
			profile = info;
			
			contact.setDisplayName(profile.getName());
			contact.setAccountName(profile.getAccountName());
			contact.setRegisterEmail(profile.getEmail());
			contact.setAvatarRemoteUrl(profile.getAvatar());
			contact.setTitle(profile.getTitle());
			contact.setPriority(profile.getPriority());
			contact.setGroupName(profile.getPosition());
		}
		else
		{
			profile = new AccountInfo();
			profile.setUserId(qualifiedId);
			profile.setName(qualifiedId);
			profile.setServer(app.getRealm());
		}
	}
	/**
	 * A store change reloads the profile and notifies with info_changed false and no "info" key,
	 * so notifyProfileChanged leaves the self contact untouched.
	 */
	@Override
	public void update(Observable observable, Object data) {
		loadProfile();
		
		Bundle b = new Bundle();
		b.putBoolean("info_changed", false);
		notifyProfileChanged(b);
	}
	
	/**
	 * An "info" value of "avatar" or "name", in any letter case, also copies the cached name and
	 * avatar onto the contact service's self contact; observers get the bundle in every case,
	 * including a null one.
	 */
	public void notifyProfileChanged(Bundle data)
	{
		if(data!=null)
		{
			String info = data.getString("info");
			boolean isSubInfo = info!=null && (info.equalsIgnoreCase("avatar") || info.equalsIgnoreCase("name"));
			if(isSubInfo)
			{
				//change user status contact too
				NgnContact user = AppEngine.getInstance().getContactService().getSelfContact();
				if(user!=null)
				{
					user.setDisplayName(profile.getName());
					user.setAvatarRemoteUrl(profile.getAvatar());
				}
			}
		}
		this.setChanged();
		notifyObservers(data);
	}

	public String getUserSecret() {
		return userSecret;
	}

	/**
	 * Fetches the profile, stores it in the account store with the realm added as "server", then
	 * copies the parsed fields first onto the self contact and from there onto the cached profile.
	 */
	public void syncFromServer() {
		/*let's reload default profile then sync the internal data*/
		JSONObject json = requestProfileJson();
		if(json!=null)
		{
			//sync account info in local cache
			AppEngine app = AppEngine.getInstance();
			String server = app.getRealm();
			try {
				json.put("server", server);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			contactService.addAccountFromJson(json);
			//then reload profile
			NgnContact user = RemoteContactRunner.parseContact(json);
			// If the JSON cannot be parsed into a contact, the account is still stored, but the
			// cached profile, the display name setting and observers are left as they were.
			if (user == null) {
				return;
			}
			contact.setAccountName(user.getAccountName());
			contact.setTitle(user.getTitle());
			contact.setRegisterEmail(user.getRegisterEmail());
			contact.setAvatarRemoteUrl(user.getAvatarRemoteUrl());
			contact.setDisplayName(user.getDisplayName());
			contact.setPhoneNumber(user.getPhoneNumber());
			
			profile.setAccountName(contact.getAccountName());
			profile.setTitle(contact.getTitle());
			profile.setEmail(contact.getRegisterEmail());
			profile.setAvatar(contact.getAvatarRemoteUrl());
			profile.setName(contact.getDisplayName());
			profile.setPhoneNumber(contact.getPhoneNumber());
			
			//then update local configuration
			app.getConfigService().putString("IDENTITY_DISPLAY_NAME", user.getDisplayName());
			app.getConfigService().commit();
			
			Bundle b = new Bundle();
			b.putBoolean("info_changed", true);
			notifyProfileChanged(b);
		}
	}
	
	public NgnContact getContact() {
		return contact;
	}

	public AccountInfo getProfile() {
		return profile;
	}
	
	/**
	 * Returns the parsed reply only when it carries "code" equal to 1; any other code, a missing
	 * code, bad JSON or a network error gives null.
	 */
	public JSONObject requestProfileJson() {
		JSONObject parsedJson = null;
		
		try
		{
			String response;
			HttpUtil.GetBuilder getBuilder = new HttpUtil.GetBuilder();
			getBuilder.addParam("x", "140");
			getBuilder.addParam("vMeetId", PinyinUtils.urlEncode(userId));
			getBuilder.addParam("user_secret", userSecret);

			response = HttpUtil.fetch(getBuilder);
		
			JSONObject json = new JSONObject(response);
			if(json.has("code") && json.getInt("code") == 1) {
				parsedJson = json;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parsedJson;
	}
	
	/**
	 * Keeps the characters at even indexes: "abcdef" becomes "ace", and a 16-character input gives
	 * 8.
	 */
	private static String everyOtherChar(String key)
	{
		String hashKey = "";
		for (int i = 0; i < key.length(); ++i)
		{
			if (i % 2 == 0)
				hashKey += key.charAt(i);
		}
		
		return hashKey;
	}
	
	/**
	 * Sends the changed fields to the server and, on result code 0, applies them to the cached
	 * profile, notifies observers and saves the profile; the return value is true only for code 0.
	 */
	public boolean updateProfile(String fullname, String email, String gender, String dob, String country,
			String state, String city, String phoneNumber)
	{
		ContentValues cv = new ContentValues();
		cv.put("x", "135");
		cv.put("vMeetId", PinyinUtils.urlEncode(userId));
		// The current secret travels as encrypted JSON rather than as a plain field.
		cv.put("secret", encrypt("{\"user_secret\":\"" + userSecret + "\"}"));
		
		if (!StringUtils2.isEmpty(fullname))
		{
			cv.put("user_name", fullname);
			//update local config too
			AppEngine app = AppEngine.getInstance();
			// The local display name is changed before the server answers, so it stays changed
			// even when the update fails.
			app.getConfigService().putString("IDENTITY_DISPLAY_NAME", fullname, true);
		}

		// Name, dob and gender are skipped when null or empty, while email, country, state, city
		// and phone are sent whenever non-null, so an empty string for them is sent as well.
		if(email != null)
		{
			cv.put("user_email", email);
		}

		if (!StringUtils2.isEmpty(dob))
			cv.put("dob", dob);

		if (!StringUtils2.isEmpty(gender))
			cv.put("gender", gender);

		if(country != null)
		{
			cv.put("country", country);
		}

		if(state != null)
		{
			cv.put("state", state);
		}

		if(city != null)
		{
			cv.put("city", city);
		}

		if(phoneNumber != null)
			cv.put("user_phone", phoneNumber);

		int responseCode = MeetingApi.getResultCode(cv);

		// This endpoint reports success as 0, unlike requestProfileJson and uploadAvatar, which
		// expect 1.
		if (responseCode == 0) {
			AccountInfo info = getInstance().getProfile();

			if (!StringUtils2.isEmpty(fullname))
			{
				info.setName(fullname);
			}

			if (email != null)
				info.setEmail(email);

			if(country != null) {
				info.setCountry(country);
			}

			if(state != null) {
				info.setState(state);
			}

			if(city != null) {
				info.setCity(city);
			}

			// A null or non-numeric gender fails to parse and leaves -1, so the stored gender is
			// kept; "1" gives 1.
			int genderInt = -1;
			try {
				genderInt = Integer.parseInt(gender);
			} catch (Exception e) { }

			if (genderInt > -1)
				info.setGender(genderInt);

			if(dob != null)
				info.setDob(dob);

			if(phoneNumber != null)
				info.setPhoneNumber(phoneNumber);

			Bundle b = new Bundle();
			b.putBoolean("info_changed", true);
			// "name" makes notifyProfileChanged update the self contact; "all" matches neither of
			// its checked values.
			if(!TextUtils.isEmpty(fullname))
				b.putString("info", "name");
			else
				b.putString("info", "all");

			notifyProfileChanged(b);

			saveProfile();
		}
		
		return responseCode == 0;
	}

	/**
	 * Posts a multipart request that uploads or removes the avatar and returns the avatar value
	 * from a reply whose code is 1; any other reply or any exception gives null, and the
	 * connection is released in the finally block.
	 */
	public String uploadAvatar(String path, boolean isUpload) {
		String avatar = null;
		MultipartUploader multipart = null;
		try {	
			multipart = new MultipartUploader();
			multipart.open();
			multipart.writeField("x", "145");			
			multipart.writeField("user_id", PinyinUtils.urlEncode(userId));
			multipart.writeField("user_secret", userSecret);
			multipart.writeField("act", isUpload ? "upload" : "remove");
			if(isUpload) {
				File avatarFile = new File(path);
				Bitmap bm = BitmapFactory.decodeFile(path);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The image is decoded and re-encoded as JPEG at quality 70, so the bytes sent
				// differ from the file on disk; only the file name is taken from the path.
				bm.compress(Bitmap.CompressFormat.JPEG, 70, bos);
				byte[] imageData = bos.toByteArray() ;
				// Upload image data
				multipart.writeFile("user_photo", avatarFile.getName(), imageData);
			}
			// The body is closed before the reply is read.
			multipart.close();
			
			String response = multipart.readResponse();
			if(!TextUtils.isEmpty(response)) {
				JSONObject json = new JSONObject(response);
				if(json!=null && json.has("code")) {
					if(json.getInt("code")==1) {
						avatar = json.getString("avatar");
					}
				}//status code
			}//json response
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(multipart != null) {
				multipart.disconnect();
			}
		}
		return avatar;
	}
	
	/**
	 * Returns false without any network call when the old secret, hashed unless already in MD5
	 * form, does not match the held secret.
	 */
	public boolean changeSecret(String oldSecret, String newSecret) {
		boolean status = false;
		String preSecret = !StringUtils2.isMd5(oldSecret) ? 
				StringUtils2.md5(oldSecret) : oldSecret;
		if(!userSecret.equals(preSecret))
			return status;
		
		/*post to server*/
        String secret = encrypt("{\"user_secret\":\"" + userSecret + "\",\"new_user_secret\":\"" + newSecret + "\"}");

        // The request carries the current hashed secret and the new secret as given, both inside
        // the encrypted JSON.
        if(MeetingApi.getResultCode(
        		MeetingApi.buildParams(135, "vMeetId", PinyinUtils.urlEncode(userId),
            		"secret", secret)) == 0) {
            // On success both the held hash and the engine's stored password are replaced.
            status = true;
            //refresh new pass
            userSecret = StringUtils2.md5(newSecret);
            
            AppEngine app = AppEngine.getInstance();
            app.setPassword(newSecret);
        }
        return status;
	}

	/**
	 * Prefixes the MD5 of the text to the text, encrypts it with DES in CBC mode with PKCS5
	 * padding, and returns it as Base64 without line breaks; any cipher failure returns an empty
	 * string.
	 */
	public String encrypt(String text)
	{
		String salt = "KEY_SALT";

		text = StringUtils2.md5(text) + text;
		// Characters 8 to 23 of the salt's MD5 are 16 characters, and everyOtherChar halves them
		// to the 8 bytes a DES key takes.
		String key = everyOtherChar(StringUtils2.md5(salt).substring(8, 24));

		javax.crypto.spec.SecretKeySpec skeySpec;
		javax.crypto.spec.IvParameterSpec iv;
		String encoded = "";

		skeySpec = new javax.crypto.spec.SecretKeySpec(key.getBytes(), "DES");
		byte[] padding = new byte[8];
		// The IV is the salt bytes copied into 8 bytes; a salt longer than 8 bytes would make
		// arraycopy throw.
		System.arraycopy(salt.getBytes(), 0, padding, 0, salt.length());
		iv = new javax.crypto.spec.IvParameterSpec(padding);

		try{
			javax.crypto.Cipher encyrpter =
					javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
			encyrpter.init(javax.crypto.Cipher.ENCRYPT_MODE, skeySpec, iv);
			byte[] ivResult = encyrpter.doFinal(text.getBytes("UTF-8"));
			encoded = android.util.Base64.encodeToString(ivResult, android.util.Base64.NO_WRAP);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return encoded;
	}
}
