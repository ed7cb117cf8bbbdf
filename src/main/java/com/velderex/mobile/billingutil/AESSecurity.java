/*
 * Encrypts text with AES/ECB/PKCS5Padding, using the key string's default-charset bytes directly
 * as the key, and returns the ciphertext Base64-encoded as a String.
 */
package com.velderex.mobile.billingutil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESSecurity {

	public static String encrypt(String data, String key) {
		byte[] crypted = null;
	    try{
	        // The key must come to 16, 24 or 32 bytes for AES.
	        SecretKeySpec skey = new SecretKeySpec(key.getBytes(), "AES");
	        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
	        cipher.init(Cipher.ENCRYPT_MODE, skey);
	        crypted = cipher.doFinal(data.getBytes());
	    }catch(Exception e){
	        System.out.println(e.toString());
	    }
	          
	    String result = new String(Base64.encode(crypted));
		return result;
	}
}
