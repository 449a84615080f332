package de.prinerix.libsec.utils;

import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Small static helpers used by {@link de.prinerix.libsec.crypto.CryptoFields}.
 */
public class DevTweaks {

    /**
     * True for a HashMap whose keys are all Strings, false for any other object.
     */
    public static boolean isHashMapWithString(Object o) {
        // An empty HashMap returns true, because no key fails the check. Subclasses such as
        // LinkedHashMap also pass.
        if (!(o instanceof HashMap)) return false;
        for (Object key : ((HashMap<?, ?>) o).keySet()) {
            if (!(key instanceof String)) return false;
        }
        return true;
    }

    /**
     * True for a HashMap whose keys and values are all Strings, false for any other object.
     */
    public static boolean isHashMapWithStringAsKeyAndValue(Object o) {
        // An empty map is true here as well.
        if (!isHashMapWithString(o)) return false;
        for (Object value : ((HashMap<?, ?>) o).values()) {
            if (!(value instanceof String)) return false;
        }
        return true;
    }

    /**
     * A String of length characters, each drawn at random from pattern.
     */
    public static String randomAlphaNumeric(int length, char[] pattern) {
        SecureRandom random = new SecureRandom(SecureRandom.getSeed(73));
        StringBuilder builder = new StringBuilder();
        // pattern must not be empty, since nextInt(0) throws. A length of zero or less gives "".
        for (int i = 0; i < length; i++) builder.append(pattern[random.nextInt(pattern.length)]);
        return builder.toString();
    }
}
