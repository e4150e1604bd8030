/*
 * Hashes text with a named MessageDigest algorithm and renders the digest as lower-case hex.
 */
package com.vallenex.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Digests of strings. */
public final class Security {

    private Security() {
    }

    /** The digest ("SHA-1", "MD5", …) of the text as lower-case hex. */
    public static String Encrypt(String text, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // String.valueOf turns a null text into the string "null", which is then hashed; the
            // text is encoded as UTF-8.
            byte[] hash = digest.digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // %02x writes two hex digits per byte, so a 20-byte SHA-1 digest becomes 40
                // characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name surfaces as an unchecked exception rather than a checked
            // one.
            throw new IllegalArgumentException("Unknown digest " + algorithm, e);
        }
    }
}
