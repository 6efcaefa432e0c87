/*
 * Static helpers for string encoding, SHA-1 hex digests, error logging and an Android API level
 * check.
 */
package com.pelnerio.norlevan.whiteboard;

import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class StringUtils2 
{
	/**
	 * Turns each UTF-8 byte into one char by a signed cast, so bytes above 0x7F sign-extend; for
	 * example, 'é' (C3 A9) becomes 0xFFC3 0xFFA9. Each char's low byte is still the UTF-8 byte,
	 * which is what DataOutputStream.writeBytes emits. If the encoding fails, the input is
	 * returned unchanged.
	 */
	public static String toByteString(String str)
	{
		byte[] b;
		try 
		{
			b = str.getBytes("utf8");
			char[] chars = new char[b.length];
			for(int i = 0; i < b.length; i++)
			{
				chars[i] = (char)b[i];
			}
			
			return new String(chars);
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();	
		}
		
		return str;	
	}

	public static String sha1Hex(String string)
	{
		try
		{	
			MessageDigest md= MessageDigest.getInstance("SHA-1");

			// ISO-8859-1 uses one byte per code point, so the byte count is taken from the array. Chars
			// outside Latin-1 are encoded as '?'. Any failure returns the input unchanged.
			byte[] bytes = string.getBytes("iso-8859-1");
			md.update(bytes, 0, bytes.length);
			byte[] result = md.digest();
			return toHex(result);
		}
		catch(Exception e)
		{
			return string;
		}		
	}

	/**
	 * Writes the high nibble and then the low nibble of each byte as lowercase hex; for example,
	 * 0xA5 gives "a5", and a 20-byte SHA-1 gives 40 chars. The & 0xf undoes the sign extension of
	 * negative bytes.
	 */
	private static String toHex(byte[] result)
	{
		StringBuilder s= new StringBuilder();  
		int low;  
		int high;   
		for(int i=0; i<result.length; i++)  
		{
			high = (result[i] >>> 4) & 0xf; 
			for(int j = 0; j < 2; j++)
				{
				if(high >= 0 && high <= 9) 
				{
					s.append((char)(48+high)); 
				}
				else 
				{
					s.append((char)(97+ (high-10))); 
				}
				low = result[i] & 0xf; 
				high = low; 
				}   
		} 
		
		return s.toString();
	}
	
	public static byte[] toUtf8Bytes(String string)
	{
		byte[] bytes;
		try 
		{
			bytes = string.getBytes("utf-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			// Returns an empty array if UTF-8 is not available.
			bytes = new byte[0];
		}
		
		return bytes;
	}
	
	public static void logError(String msg)
	{
		// The empty-string prefix logs a null msg as "null".
		Log.e("wb", "" + msg);
	}
	
	public static boolean isLegacyAndroid()
	{
		int version = Build.VERSION.SDK_INT;
		// True for API levels 14 through 18 inclusive.
		return version >= 14 && version <= 18;		
	}
}
