package com.solrenor.fimtrial.Helpers;

import com.solrenor.fimtrial.MainActivity;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the web-service and stats posts with the app's 16-byte key.
 */
public class EncrpytionHelper {

	/**
	 * Encrypts the whole array in one call.
	 */
	public static byte[] encryptString(byte[] datas) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key string's UTF-8 bytes must number 16, 24 or 32, or init throws.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MainActivity.CIPHER_KEY.getBytes("UTF-8"), "AES"));
		return cipher.doFinal(datas);
	}
}
