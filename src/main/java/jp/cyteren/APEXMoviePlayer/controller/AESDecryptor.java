/*
 * Turns a hex key and IV into raw bytes once, then wraps an encrypted stream in a
 * CipherInputStream that decrypts AES/CBC with PKCS5 padding as it is read. The cipher and key
 * spec are built on the first decrypt call and reused afterwards.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.cyteren.Lib.Util;

public class AESDecryptor {

	private static final String TAG = "AESDecryptor";

	private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
	private static String CIPHER = "AES";

	private Cipher mCipher = null;
	
	private IvParameterSpec mIPS = null;
	private byte[] mKey = null;
    private byte[] mIV = null;
    private SecretKeySpec mSKS = null;

	
	public AESDecryptor(String hexKey, String hexIV) {
		// Every "0x" is removed, not only a leading one, before hex2bin parses the digits.
		hexKey = hexKey.replace("0x", "");
    	hexIV = hexIV.replace("0x", "");
		mKey = Util.hex2bin(hexKey);
		mIV = Util.hex2bin(hexIV);
	}

	public InputStream decrypt(InputStream cryptStream) throws GeneralSecurityException {
		if (mCipher == null){
			mCipher = Cipher.getInstance(ALGORITHM);
		}
		mIPS = new IvParameterSpec(mIV);
    	if (mSKS == null){
    		mSKS = new SecretKeySpec(mKey, CIPHER);
    	}
		// Each call re-initialises the same cipher, so decryption restarts from the stored IV.
		mCipher.init(Cipher.DECRYPT_MODE, mSKS, mIPS);
	    return new CipherInputStream(cryptStream, mCipher);
	}

}
