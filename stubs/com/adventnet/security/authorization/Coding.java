// Stand-in for the security library's password coding: our own reversible encoding of stored passwords ("enc:" + Base64 of the UTF-8 bytes).
package com.adventnet.security.authorization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An encoded value is "enc:" followed by the Base64 of the password's UTF-8 bytes. Decoding a
 * value without that prefix gives it back unchanged, so plain stored passwords still read.
 * This hides a password from a casual look only; it is not encryption.
 */
public class Coding {

    private static final String PREFIX = "enc:";

    /** The stored form of a plain password; null stays null. */
    public static String convertToNewBase(String plain) {
        if (plain == null) {
            return null;
        }
        return PREFIX + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    /** The plain password of a stored value; a value without the prefix is returned as it is. */
    public static String convertFromBase(String stored) {
        if (!stored.startsWith(PREFIX)) {
            return stored;
        }
        return new String(Base64.getDecoder().decode(stored.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
