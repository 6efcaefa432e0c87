package com.pelnerio.norlevan.feature;

import android.text.TextUtils;
import android.util.Base64;

import com.pelnerio.norlevan.AppEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.services.impl.ConfigServiceImpl;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.StringUtils2;

/**
 * OAuth Utils functions
 * 
 */
public class OAuthClient {

	// setting for running the app on the different server, set 0 and empty for use default
	public String serverUrl= "";
	public int serverPort = 0;
	private String captchaKey;

	public OAuthClient() {
		captchaKey = (String) ConfigServiceImpl.getValue("OAUTH_FIX_CAPTCHA", (Object) "");
		captchaKey = captchaKey.toLowerCase();
	}

	/**
	 * Reformat a URL that can be accepted by OAuth server
	 * 
	 * @param url
	 * @return new formatted URL
	 */
	public String buildOAuthUrl(String url) {

		// removed protocol from the url
		if (url.startsWith("https://")) {
			url = url.substring("https://".length());
		} else if (url.startsWith("http://")) {
			url = url.substring("http://".length());
		}

		final SettingsStore settings = AppEngine.getDefaultConfigService();
		boolean useSecure = settings.getBooleanOrDefault("NETWORK_USE_HTTPS", false);
		// use server url to determine secure or not
		if(!TextUtils.isEmpty(serverUrl)){
			useSecure = serverUrl.startsWith("https");
		}
		
		int port = settings.getIntOrDefault("OAUTH_SERVER_PORT", 80);
		if(serverPort>0 && serverPort<0xffff){
			port=serverPort;
		}

		if (port == 0 || (useSecure && port == 443) || (!useSecure && port == 80)) {
			url = (useSecure ? "https://" : "http://") + url + "/oauth/x.php";
		} else {
			url = (useSecure ? "https://" : "http://") // protocol http
					+ url + ":" + port + "/oauth/x.php"; // add port as string
		}

		return url;
	}

	/** Take every second characters and make real key from string */
	private static String takeEveryOtherChar(String str) {
		String result = "";
		for (int i = 0; i < str.length(); i = i + 2) {
			result = result + str.charAt(i);
		}
		return result;
	}

	/**
	 * Server OAuth Client
	 * 
	 * @param serverUrl
	 *            Server OAuth URL
	 * @param user
	 *            User name
	 * @param password
	 *            User password
	 * 
	 * @return JSON-like format of return string
	 */
	public JSONObject requestToken(String serverUrl, String user, String password) {
		return requestTokenWithKey(serverUrl, user, password, captchaKey);
	}

	/**
	 * Request token with key
	 * @param serverUrl
	 * @param user
	 * @param password
	 * @param key
	 * @return
	 */
	public JSONObject requestTokenWithKey(String serverUrl, String user, String password, String key) {
		// key = "sfx" + the shortened key
		if (TextUtils.isEmpty(key)) {
			key = captchaKey;
		}

		key = key.length() > 5 ? key.substring(0, 4) : key;
		// make lowercase
		key = key.toLowerCase();
		key = "sfx" + key;

		String payload = "{\"c\":\"" + key + "\",\"u\":" + JSONObject.quote(user) + ",\"p\":" + JSONObject.quote(password) + "}";

		// zero-padded 8 byte IV made from the key
		byte[] ivBytes = new byte[8];
		System.arraycopy(key.getBytes(), 0, ivBytes, 0, key.length());
		IvParameterSpec iv = new IvParameterSpec(ivBytes);
		String buffer = "";

		try {
			buffer = encryptPayload(key, iv, payload, null);

		} catch (Exception e) {
			e.printStackTrace();

			return errorResponse(1, "Exception when getting CIPHER: " + e.getMessage());

		}

		// formatted url to fit to the server
		serverUrl = buildOAuthUrl(serverUrl);

		try {
			HttpUtil.PostBuilder request = new HttpUtil.PostBuilder(serverUrl, null);
			request.addParam("x", buffer);
			
			final String result = HttpUtil.post(request);

			if (result == null) {
				// failed to login here...
				return null;
			}

			JSONObject json = new JSONObject(result);

			if (json.has("c")) {
				int code = json.getInt("c");
				if (code == 0) {
					if (json.has("x")) {
						// decode token
						String decompressedContent = decryptResponse(key, iv, json);
						json = new JSONObject(decompressedContent);

						return json;
					} else {
						return errorResponse(1, "OAuth invalid response with no x field: " + result);
					}
				
				} else {
					String error = "Server return code in C field: " + json;
					return errorResponse(code, error);
				}
			} else {
				return errorResponse(1, "OAuth invalid response: " + result);
			}

		} catch (Exception e) {
			e.printStackTrace();

			return errorResponse(1, "FAILED to request token at URL = " + serverUrl + ", buffer = " + buffer);

		}
		

	}

	/**
	 * Response to the back-end with user name
	 * 
	 * @param serverUrl
	 * @param user
	 */
	public JSONObject sendUserCheck(String serverUrl, String user) {

		String key = "sfx" + captchaKey;

		String payload = "{\"c\":\"" + key + "\",\"u\":" + JSONObject.quote(user) + ",\"x\":\"gmccgd\"}";

		IvParameterSpec iv = new IvParameterSpec(key.getBytes());

		String buffer = null;

		try {
			buffer = encryptPayload(key, iv, payload, null);

		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}

		HttpUtil.PostBuilder request = new HttpUtil.PostBuilder(serverUrl, null);
		request.addParam("x", buffer);

		String result;
		try {
			result = HttpUtil.post(request);

			return TextUtils.isEmpty(result) ? //
					errorResponse(2, "Empty response from server!") // 
					: new JSONObject(result);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Request to the back-end with user name and password
	 * 
	 * @param serverUrl
	 * @param user
	 * @param password
	 */
	public JSONObject requestApi(String serverUrl, String user, String password) {

		String key = "sfx" + captchaKey;

		String payload = "{\"c\":\"" + key + "\",\"u\":" + JSONObject.quote(user) + ",\"p\":" + JSONObject.quote(password) + ",\"x\":\"gmccgd\"}";

		IvParameterSpec iv = new IvParameterSpec(key.getBytes());

		String buffer = null;

		try {
			buffer = encryptPayload(key, iv, payload, null);

		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}

		HttpUtil.PostBuilder request = new HttpUtil.PostBuilder(serverUrl, null);
		request.addParam("x", buffer);

		String result;
		try {
			result = HttpUtil.post(request);
			if (TextUtils.isEmpty(result)) {
				return errorResponse(2, "Empty response from server!");
			}
			JSONObject json = new JSONObject(result);

			if (json.has("c")) {
				int code = json.getInt("c");

				if (code != 0) {
					String error_msg = "Server return code in C field: " + json;
					
					json.put("api_code", code);
					json.put("api_error", error_msg);
					
					return json;
				}
			}

			if (json.has("x")) {
				// decode token
				String decompressedContent = decryptResponse(key, iv, json);
				
				// put to json response
				json.putOpt("extra", decompressedContent);
			} else {
				// else put error response to json
				json.put("api_error", "OAuth invalid response with no x field: " + result);
				json.put("api_code", 1);
			}

			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Fetches sync data from the server for a user and/or a meeting
	 * 
	 * @param userName - User name or contact gsid to receive the message.
	 * @param meetingId - ID of meeting for receive data of meeting. 
	 */
	public JSONObject fetchSync(String userName, String meetingId) {
		try {
			String server = AppEngine.getDefaultConfigService().getStringOrDefault(//
					"OAUTH_SERVER", //
					"");

			final SettingsStore settings = AppEngine.getDefaultConfigService();
			boolean useSecure = settings.getBooleanOrDefault("NETWORK_USE_HTTPS", false);
			// use server url to determine secure or not
			if(!TextUtils.isEmpty(serverUrl)){
				useSecure = serverUrl.startsWith("https");
			}
			
			int port = settings.getIntOrDefault("OAUTH_SERVER_PORT", 80);

			// the port is only added for the non-default ports
			server = (useSecure ? "https://" : "http://") + server;
			if (!((useSecure && port == 443) || (!useSecure && port == 80))) {
				server += ":" + port;
			}

			server += "/service/syncx.php?x=910";

			if (!TextUtils.isEmpty(meetingId)) {
				server += "&meeting_id=" + URLEncoder.encode(meetingId, "UTF-8");
			}

			if (!TextUtils.isEmpty(userName)) {
				server += "&user_name=" + URLEncoder.encode(userName, "UTF-8");
			}
			String result = HttpUtil.fetch(server);
			return result == null ? null : new JSONObject(result);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	private JSONObject errorResponse(int errorCode, String errorMessage) {
		JSONObject response = new JSONObject();
		try {
			response.put("api_code", errorCode);
			response.put("api_error", errorMessage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	private static Key deriveKey(String password) {
		String md5String = StringUtils2.md5(password);
		String realPass = takeEveryOtherChar(md5String.substring(8, 24));
		Key key = new SecretKeySpec(realPass.getBytes(), "DES");
		return key;
	}

	private static String decryptResponse(String content, IvParameterSpec iv, JSONObject json) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		Key key = deriveKey(content);
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, key, iv);

		String theJsonStr = json.getString("x");
		byte[] buffer = android.util.Base64.decode(theJsonStr, android.util.Base64.DEFAULT);

		// the first 32 characters are the checksum of the content
		String decompressedContent = new String(c.doFinal(buffer));
		decompressedContent = decompressedContent.substring(32);

		return decompressedContent;
	}

	private static String encryptPayload(String keySeed, IvParameterSpec iv, String clearText, String appKey) throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		String buffer = StringUtils2.md5(clearText) + clearText;

		Key key = deriveKey(keySeed);
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		String cipherText = android.util.Base64.encodeToString(cipher.doFinal(buffer.getBytes("UTF-8")), android.util.Base64.NO_WRAP);
		return cipherText;
	}
}
