/*
 * Encrypts strings with AES in ECB mode with PKCS7 padding through the BouncyCastle provider and
 * returns the ciphertext as Base64 text. Decryption reverses that path. Both directions build a
 * fresh Cipher from the one shared key and return null instead of throwing when a step fails.
 */
package com.melnelix.peiyinkuang.utils;

import android.util.Base64;

import cheung.aescheck.Check;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * aes加解密
 * 本类依赖BouncyCastle.jar
 * */
public class AESUtil {


    public static final String ALGORITHM = "AES/ECB/PKCS7Padding";
    
    /**
     * Read once when the class loads. Its bytes in the platform default charset become the AES
     * key, so they must total 16, 24 or 32 bytes, or init throws and both methods return null.
     */
    private static final String encryptKey = Check.getKey();
    
    /**
     * aes加密+base64转码
     * */
    public static String aesEncode(String content){
        byte[] encryptResult = null;
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM, "BC");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptKey.getBytes(), "AES"));
            // Plaintext is encoded as UTF-8 to match the UTF-8 decoding in aesDecode, so non-ASCII
            // text survives a round trip.
            encryptResult = cipher.doFinal(content.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (encryptResult == null) {
            return null;
        }
        return base64Encode(encryptResult).replaceAll("(\\r\\n|\\r|\\n|\\n\\r)", "");
    }
    
    /**
     * aes解密
     * */
    public static String aesDecode(String encryptBytes){
    	String decryptResult = null;
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM, "BC");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptKey.getBytes(), "AES"));
            // The input must be Base64 text as produced by aesEncode; a bad encoding or padding is
            // caught and yields null.
            byte[] decryptBytes = cipher.doFinal(base64Decode(encryptBytes));
            decryptResult = new String(decryptBytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptResult;
    }
    
    /**
     * base64编码
     * */
    public static String base64Encode(byte[] bytes){
    	return new String(Base64.encode(bytes, Base64.NO_WRAP));
    }

    /**
     * base64解码
     * */
    public static byte[] base64Decode(String encode){
        return Base64.decode(encode, Base64.NO_WRAP);
    }
    
}
