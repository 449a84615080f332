/*
 * Tests the CryptoFields contract through small subclasses. It checks that encrypt changes every
 * String, char array, String array and String-to-String map field. Primitive fields, @NoCrypt
 * fields and maps with other value types stay untouched. decrypt must restore the original values,
 * and the pair must work again on the same object. A second subclass covers constants, null
 * fields, and long or non-Latin text. The last test checks that clear overwrites char arrays and
 * nulls every non-primitive field.
 */
package de.prinerix.libsec.crypto;

import de.prinerix.libsec.annotations.NoCrypt;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class CryptoFieldsTest {

    static class Secrets extends CryptoFields {
        String text = "text";
        char[] chars = "chars".toCharArray();
        String[] texts = {"one", null, "three"};
        HashMap<String, String> map = new HashMap<>(Collections.singletonMap("key", "value"));
        /**
         * String keys with Integer values; the tests expect this map to survive encrypt untouched,
         * unlike the String-to-String map above.
         */
        HashMap<String, Integer> numbers = new HashMap<>(Collections.singletonMap("one", 1));
        @NoCrypt
        String label = "label";
        int count = 7;
    }

    @Test
    public void encryptChangesTheFieldsAndDecryptRestoresThemTwice() {
        Secrets secrets = new Secrets();
        // Two passes prove that an object decrypted once can be encrypted and decrypted again
        // without state left over from the first pass.
        for (int time = 0; time < 2; time++) {
            secrets.encrypt();
            assertNotEquals("text", secrets.text);
            assertFalse(new String(secrets.chars).equals("chars"));
            assertNotEquals("one", secrets.texts[0]);
            // A null element stays null through encryption.
            assertNull(secrets.texts[1]);
            assertNotEquals("three", secrets.texts[2]);
            assertEquals(1, secrets.map.size());
            // The entry count stays 1, but both the key and the value are replaced.
            assertFalse(secrets.map.containsKey("key") || secrets.map.containsValue("value"));
            assertEquals(Collections.singletonMap("one", 1), secrets.numbers);
            assertEquals("label", secrets.label);
            assertEquals(7, secrets.count);

            secrets.decrypt();
            assertEquals("text", secrets.text);
            assertArrayEquals("chars".toCharArray(), secrets.chars);
            assertArrayEquals(new String[]{"one", null, "three"}, secrets.texts);
            assertEquals(Collections.singletonMap("key", "value"), secrets.map);
            assertEquals(Collections.singletonMap("one", 1), secrets.numbers);
            assertEquals("label", secrets.label);
            assertEquals(7, secrets.count);
        }
    }

    /**
     * Covers the edge cases: a static final field, two null fields and a text of 100 × 11 = 1100
     * characters. Its characters ü, ß and € fall outside ASCII.
     */
    static class Unusual extends CryptoFields {
        static final String CONSTANT = "constant";
        String none;
        char[] noChars;
        String longText = String.join("", Collections.nCopies(100, "Grüße €uro "));
        char[] chars = "Grüße €uro".toCharArray();
    }

    @Test
    public void encryptAndDecryptSkipConstantsAndNullsAndKeepLongAndNonLatinTexts() {
        Unusual unusual = new Unusual();
        // Captured before encrypt so the round trip can be compared against the exact original
        // string.
        String longText = unusual.longText;
        unusual.encrypt();
        assertNotEquals(longText, unusual.longText);
        assertFalse(new String(unusual.chars).equals("Grüße €uro"));

        unusual.decrypt();
        assertNull(unusual.none);
        assertNull(unusual.noChars);
        assertEquals(longText, unusual.longText);
        assertArrayEquals("Grüße €uro".toCharArray(), unusual.chars);
    }

    @Test
    public void clearOverwritesTheCharArrayAndSetsEveryNonPrimitiveFieldToNull() {
        Secrets secrets = new Secrets();
        // Keeps the array reference, because the field itself is nulled and only this alias can
        // show the old contents were overwritten.
        char[] chars = secrets.chars;
        secrets.clear();
        assertFalse(Arrays.equals("chars".toCharArray(), chars));
        assertNull(secrets.text);
        assertNull(secrets.chars);
        assertNull(secrets.texts);
        assertNull(secrets.map);
        assertNull(secrets.numbers);
        // clear ignores @NoCrypt: the label is nulled as well.
        assertNull(secrets.label);

        // With text and chars already null, clear must still run through and null the remaining
        // fields.
        Secrets empty = new Secrets();
        empty.text = null;
        empty.chars = null;
        empty.clear();
        assertNull(empty.map);
    }
}
