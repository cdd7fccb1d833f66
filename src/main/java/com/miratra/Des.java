/*
 * Encrypts a string with DES into an uppercase hex string, and reverses that. enCrypto builds a
 * key from the key bytes through DESKeySpec and SecretKeyFactory, encrypts the data bytes and
 * hex-encodes each cipher byte. deCrypto builds the key the same way, turns each hex pair back
 * into a byte and decrypts. The two undo each other only with the same key and the same default
 * charset.
 */
package com.miratra;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Des {
	
	/**
	 * 
	 * @param data 需加密数据
	 * @param key 密钥，至少8个字节
	 * @return 大写的16进制字符串
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws NoSuchPaddingException 
	 * @throws InvalidKeyException 
	 * @throws InvalidKeySpecException 
	 */
	public static String enCrypto(String data,String key) throws InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {  
		StringBuffer buffer = new StringBuffer();
		// DESKeySpec uses the first 8 bytes of the key; a key shorter than 8 bytes throws
		// InvalidKeyException.
		DESKeySpec desKey = new DESKeySpec(key.getBytes());

		Cipher cipher = null;
		SecretKeyFactory keyFactory = null;
		try {
			keyFactory = SecretKeyFactory.getInstance("DES");
			// Both methods ask for the same transformation name, so they get the same provider
			// defaults for mode and padding.
			cipher = Cipher.getInstance("DES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		SecretKey securekey = keyFactory.generateSecret(desKey);

		cipher.init(Cipher.ENCRYPT_MODE, securekey);
		// getBytes with no charset uses the platform default, which deCrypto's new String matches.
		byte[] result = cipher.doFinal(data.getBytes());
		int len = result.length;
		for(int i =0;i<len;i++){
			// The & 0xFF turns the signed byte into 0..255, so toHexString gives one or two
			// digits: byte -1 gives "ff", and byte 10 gives "a", which is padded to "0a".
			String str = Integer.toHexString(result[i] & 0xFF);
			// 每个字节固定输出两位16进制
			if (str.length() == 1) {
				buffer.append("0" + str);
			} else {
				buffer.append(str);
			}
			
		}
		// deCrypto parses with radix 16, which accepts upper and lower case alike.
		String string = buffer.toString().toUpperCase();
		return string;
	}

	/**
	 * 
	 * @param data 16进制密文
	 * @param key 密钥
	 * @return 解密后的字符串
 * @throws BadPaddingException 
 * @throws IllegalBlockSizeException 
 * @throws NoSuchPaddingException 
 * @throws InvalidKeySpecException 
 * @throws InvalidKeyException 
	 */
public static String deCrypto(String data, String key) throws InvalidKeyException,
		InvalidKeySpecException, NoSuchPaddingException,
		IllegalBlockSizeException, BadPaddingException {

		DESKeySpec desKey = new DESKeySpec(key.getBytes());

		Cipher cipher = null;
		SecretKeyFactory keyFactory = null;
		try {
			keyFactory = SecretKeyFactory.getInstance("DES");
			cipher = Cipher.getInstance("DES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		SecretKey securekey = keyFactory.generateSecret(desKey);
		

		cipher.init(Cipher.DECRYPT_MODE, securekey);
		
		// 每两位16进制字符还原为一个字节
		byte[] b = new byte[data.length()/2];
		// Each character pair gives one byte, so "0AFF" (length 4) gives {0x0A, (byte)0xFF}; with
		// an odd length the last substring runs past the end and throws
		// StringIndexOutOfBoundsException.
		int index = data.length();  
		for (int i = 0; i < index ; i+=2) {  
			// parseInt yields 0..255, and the (byte) cast folds 128..255 back to negative values,
			// undoing enCrypto's & 0xFF.
			b[i/2] = (byte) Integer.parseInt(data.substring(i,i+2), 16);
		} 
		// IllegalBlockSizeException is thrown here when the byte count is not a whole number of
		// 8-byte blocks.
		byte[] rr = cipher.doFinal(b);
		String str = new String(rr);

		return str;
	}
	}
