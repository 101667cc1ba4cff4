package com.melnelix.peiyinkuang.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits, and the request signature.
 */
public final class MD5Util {

    private MD5Util() {
    }

    public static String MD5(String s) {
        if (s == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getStringMD5(String s) {
        return MD5(s);
    }

    /**
     * Signature of a request: MD5 of the plain JSON followed by the key.
     */
    public static String getSign(String json, String key) {
        return MD5((json == null ? "" : json) + (key == null ? "" : key));
    }
}
