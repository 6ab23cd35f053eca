/*
 * Hex-encodes the MD5 digest of a string's UTF-8 bytes, giving 32 lower-case characters for any
 * input.
 */
package com.common.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * The lower-case hex MD5 of the string's UTF-8 bytes. It names the promo asset files, so the
     * downloader and the activity must get the same value for a URL.
     */
    public static String getValueEncodeByMD5(String value) {
        // A null value throws NullPointerException at getBytes, outside this catch.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Fixing the charset to UTF-8 gives the same name on every device, whatever its
            // default charset.
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Each byte gives two hex digits, high nibble first. The mask drops the sign bits
                // that >> copies in, so the byte 0xAB yields "ab".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
    }
}
