/*
 * Hashes text and renders the digest as lower-case hex: sign passes SHA-256 to digest, which
 * hashes the UTF-8 bytes and hands them to toHex.
 */
package com.jalriro.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs request data with a digest.
 */
public final class SignatureUtil {
    private SignatureUtil() {
    }

    /**
     * SHA-256 of the UTF-8 text as lower-case hex.
     */
    public static String sign(String text) {
        return digest("SHA-256", text);
    }

    static String digest(String algorithm, String text) {
        try {
            return toHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so sign does not end here; other
            // algorithm names passed to digest can.
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff makes a negative byte such as -1 print as "ff" rather than
            // sign-extended, and %02x pads 10 to "0a", so a 32-byte SHA-256 digest gives 64
            // characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
