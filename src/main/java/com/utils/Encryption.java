/*
 * A single static method that combines each character of the text with the key character at the
 * same position modulo the key length. The key repeats as often as the text needs.
 */
package com.utils;

public class Encryption {

    /**
     * The settings' at-rest cipher: each character's low five bits are XORed with the key's, so the
     * result stays printable and one call enciphers what the same call deciphers.
     */
    public static String EncryptOrDecrypt(String text, String key) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            // Only the key character's low five bits take part. For example, 'a' (0x61) with key
            // character 'k' (low bits 0x0B) gives 0x6A 'j', and applying the same key again gives
            // back 'a'.
            out.append((char) (text.charAt(i) ^ (key.charAt(i % key.length()) & 0x1F)));
        }
        return out.toString();
    }
}
