/*
 * Encrypts strings to Base64 text and back with AES in ECB mode and PKCS5 padding, using a 128-bit
 * key derived from a passphrase. setKey builds the key spec that encrypt and decrypt both read,
 * and the constructor sets a passphrase at the start. Empty input and any failure give an empty
 * string.
 */
package org.norlevan.ngn.utils.secure;

import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    
    
    private SecretKeySpec keySpec;
    
    public AesCipher(){
        setKey("YOUR_AES_KEY");
    }

    public void setKey(final String key){

        try {
            byte[] _key = key.getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            _key = sha.digest(_key);
            // SHA-1 yields 20 bytes, so keeping 16 gives an AES-128 key whatever the passphrase
            // length.
            _key = Arrays.copyOf(_key, 16); // use only first 128 bit

            keySpec = new SecretKeySpec(_key, "AES");
        }
        catch (Exception e) {
            // On failure keySpec keeps its previous value, or stays null when called from the
            // constructor, in which case cipher init throws and both methods return empty.
            e.printStackTrace();
        }
    }

    public String encrypt(final String data){
        if(TextUtils.isEmpty(data)) return "";
        try {

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            // NO_WRAP keeps the output on one line; decrypt decodes with the same flag.
            return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return "";
    }

    public String decrypt(final String data){
        if(TextUtils.isEmpty(data)) return "";
        try {

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)));

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return "";
    }
    
}
