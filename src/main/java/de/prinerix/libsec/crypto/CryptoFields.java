package de.prinerix.libsec.crypto;

import de.prinerix.libsec.annotations.NoCrypt;
import de.prinerix.libsec.utils.DevTweaks;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Multiple data fields of the {@link de.prinerix.libsec.crypto.CryptoFields} can be encrypted.<br>
 * A CryptoFields object encrypts and decrypts itself.<br>
 * All fields declared by the runtime class, which are not annotated with {@link de.prinerix.libsec.annotations.NoCrypt}, are processed by {@link CryptoFields#encrypt()} and {@link CryptoFields#decrypt()}.
 */

public class CryptoFields {

    private final int offset;
    private final char[] salt;
    private byte[] privateKey, publicKey;

    // reserved[3] == 1: no key pair could be generated
    // reserved[2] == 1: fields are encrypted
    private static final char PATTERN[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890!Â§$%&/()=?".toCharArray();
    private final byte reserved[] = new byte[]{ 0, 0, 0 , 0, 0};

    /**
     * Creates a new CryptoFields object, including production of a new RSA KeyPair and generation of random encryption parameter.
     */

    public CryptoFields(){
        publicKey = new byte[]{0,0,0,0};
        SecureRandom random = new SecureRandom(SecureRandom.getSeed(73));
        this.offset = random.nextInt(6543414 );
        StringBuilder builder = new StringBuilder();
        for (int i=1; i<random.nextInt(55) + 10; i++) builder.append(PATTERN[random.nextInt(PATTERN.length)]);
        this.salt = builder.toString().toCharArray();
        try {
            KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            privateKey = encode(keyPair.getPrivate().getEncoded());
            publicKey = encode(keyPair.getPublic().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            System.err.println("Could not provide some nice key for encryption!!");
            // This marks that there is no key pair. encrypt() and decrypt() then return at once
            // and leave the fields unchanged.
            reserved[3] = 1;
        }
        builder = new StringBuilder();
    }

    /**
     * Method to encrypt the data fields not annotated with NoCrypt. This affects in particular following field-types:<br>
     * - java.util.HashMap<String, String> (only k/v = String allowed!)<br>
     * - char[]<br>
     * - java.lang.String<br>
     * - java.lang.String[]<br>
     */

    public final void encrypt(){
        if (reserved[3] == 1) return;
        if (reserved[2] == 1) return; /* already encrypted */
        EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(decode(publicKey));
        KeyFactory keyFactory1 = null;
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("RSA");
            keyFactory1 = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory1.generatePublic(publicKeySpec);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // one RSA block takes the key length less 11 bytes of padding
            int block = cipher.getOutputSize(0) - 11;

            // getDeclaredFields() on the runtime class returns only the fields that class declares
            // itself. Fields of CryptoFields and of any class between it and the subclass are
            // never processed.
            for (Field f : this.getClass().getDeclaredFields()){
                if (f.isAnnotationPresent(NoCrypt.class) || Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object o = f.get(this);

                System.out.println("encrypt \""+f.getName()+"\" Type \""+f.getType().getName()+"\"");

                // Every branch tests the runtime value, so a null field is skipped.
                if (o instanceof String) {
                    // The text is encrypted as UTF-8. ISO-8859-1 maps every byte 0 to 255 to
                    // exactly one char and back. This lets the ciphertext be stored in a String
                    // and recovered byte for byte in decrypt().
                    byte[] dat = doFinal(cipher, ((String) o).getBytes(StandardCharsets.UTF_8), block);
                    f.set(this, new String(dat, StandardCharsets.ISO_8859_1));
                } else if (o instanceof char[]){
                    byte[] dat = doFinal(cipher, new String((char[]) o).getBytes(StandardCharsets.UTF_8), block);
                    f.set(this, new String(dat, StandardCharsets.ISO_8859_1).toCharArray());
                } else if (o instanceof String[]) {
                    // An empty array is skipped, and inside the array null elements stay null.
                    if (((String[]) o).length == 0) continue;
                    String string[] = (String[]) o;
                    for (int i=0; i<string.length; i++){
                        if (string[i] == null) continue;
                        byte[] dat = doFinal(cipher, string[i].getBytes(StandardCharsets.UTF_8), block);
                        string[i] = new String(dat, StandardCharsets.ISO_8859_1);
                    }
                    // The elements are replaced in place, so any other reference to the same array
                    // sees the encrypted values too.
                    f.set(this, string);
                } else if (DevTweaks.isHashMapWithString(o) && DevTweaks.isHashMapWithStringAsKeyAndValue(o)) {
                    HashMap<String, String> map = (HashMap<String, String>) o;
                    // iterate over a copy, the map itself is modified inside the loop
                    for (Map.Entry<String, String> entry : new HashMap<String, String>(map).entrySet()) {
                        // Keys and values are encrypted separately with the same cipher. Each
                        // resulting key must still be distinct for the map to keep all of its
                        // entries.
                        byte[] dat = doFinal(cipher, entry.getValue().getBytes(StandardCharsets.UTF_8), block);
                        String value = new String(dat, StandardCharsets.ISO_8859_1);
                        dat = doFinal(cipher, entry.getKey().getBytes(StandardCharsets.UTF_8), block);
                        String key = new String(dat, StandardCharsets.ISO_8859_1);
                        // The old key is removed before the new one is put, so each entry is
                        // replaced rather than duplicated.
                        map.remove(entry.getKey());
                        map.put(key, value);
                    }
                    f.set(this, map);
                }
            }
            // The flag is set only after every field has been processed. If an exception is thrown
            // partway through, the fields already done stay encrypted while the flag still reads
            // as not encrypted.
            reserved[2] = 1;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | IllegalAccessException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
            System.err.println("Could not encrypt fields of class \""+this.getClass().getSimpleName()+"\"");
        }
    }

    /**
     * Method to decrypt the data fields not annotated with NoCrypt. This affects in particular following field-types:<br>
     * - java.util.HashMap<String, String> (only k/v = String allowed!)<br>
     * - char[]<br>
     * - java.lang.String<br>
     * - java.lang.String[]<br>
     */

    public final void decrypt(){

        if (reserved[3] == 1) return;
        // Only an object whose flag byte 2 is 1 is decrypted. That byte is set at the end of a
        // successful encrypt() and cleared at the end of a successful decrypt().
        if (reserved[2] != 1) return; /* not encrypted yet */

        EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(decode(privateKey));
        KeyFactory keyFactory1 = null;
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("RSA");
            keyFactory1 = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory1.generatePrivate(privateKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            int block = cipher.getOutputSize(0);

            for (Field f : this.getClass().getDeclaredFields()){
                if (f.isAnnotationPresent(NoCrypt.class) || Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object o = f.get(this);

                System.out.println("decrypt \""+f.getName()+"\" Type \""+f.getType().getName()+"\"");

                if (o instanceof String) {
                    byte[] dat = doFinal(cipher, ((String) o).getBytes(StandardCharsets.ISO_8859_1), block);
                    f.set(this, new String(dat, StandardCharsets.UTF_8));
                } else if (o instanceof char[]){
                    byte[] dat = doFinal(cipher, new String((char[]) o).getBytes(StandardCharsets.ISO_8859_1), block);
                    f.set(this, new String(dat, StandardCharsets.UTF_8).toCharArray());
                } else if (o instanceof String[]) {
                    if (((String[]) o).length == 0) continue;
                    String string[] = (String[]) o;
                    for (int i=0; i<string.length; i++){
                        if (string[i] == null) continue;
                        byte[] dat = doFinal(cipher, string[i].getBytes(StandardCharsets.ISO_8859_1), block);
                        string[i] = new String(dat, StandardCharsets.UTF_8);
                    }
                    f.set(this, string);
                } else if (DevTweaks.isHashMapWithString(o) && DevTweaks.isHashMapWithStringAsKeyAndValue(o)) {
                    // This mirrors the encrypt branch, with the private key reversing each key and
                    // value.
                    HashMap<String, String> map = (HashMap<String, String>) o;
                    // iterate over a copy, the map itself is modified inside the loop
                    for (Map.Entry<String, String> entry : new HashMap<String, String>(map).entrySet()) {
                        byte[] dat = doFinal(cipher, entry.getValue().getBytes(StandardCharsets.ISO_8859_1), block);
                        String value = new String(dat, StandardCharsets.UTF_8);
                        dat = doFinal(cipher, entry.getKey().getBytes(StandardCharsets.ISO_8859_1), block);
                        String key = new String(dat, StandardCharsets.UTF_8);
                        map.remove(entry.getKey());
                        map.put(key, value);
                    }
                    f.set(this, map);
                }
            }
            reserved[2] = 0;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | IllegalAccessException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
            System.err.println("Could not encrypt fields of class \""+this.getClass().getSimpleName()+"\"");
        }
    }

    /**
     * Overwrites all declared data fields with randomly generated data and sets every non-primitive field to null afterwards.
     */

    public final void clear(){
        // Like encrypt(), this walks only the fields declared by the runtime class, and it
        // includes fields marked NoCrypt.
        for (Field f : this.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            clearField(f);
        }
    }

    private final void clearField(Field f){
        // The String is replaced by random characters from PATTERN of the same length, a null
        // field by an empty String.
        if (f.getType().isAssignableFrom(String.class)){
            try {
                char chars[] = Objects.toString(f.get(this), "").toCharArray();
                f.set(this, DevTweaks.randomAlphaNumeric(chars.length, PATTERN));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else if (char[].class.equals(f.getType())){
            try {
                char chars[] = ((char[]) f.get(this));
                // the array itself is overwritten, so the secret does not stay in memory
                if (chars != null) DevTweaks.randomAlphaNumeric(chars.length, PATTERN).getChars(0, chars.length, chars, 0);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else if (f.getType().isAssignableFrom(Integer.class) || f.getType().isAssignableFrom(int.class)){
            try {
                SecureRandom rdm = new SecureRandom(SecureRandom.getSeed(73));
                f.set(this, rdm.nextInt(Integer.MAX_VALUE));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else if (f.getType().isAssignableFrom(Double.class) || f.getType().isAssignableFrom(double.class)){
            try {
                SecureRandom rdm = new SecureRandom(SecureRandom.getSeed(73));
                f.set(this, rdm.nextDouble());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else if (f.getType().isAssignableFrom(Long.class) || f.getType().isAssignableFrom(long.class)){
            try {
                SecureRandom rdm = new SecureRandom(SecureRandom.getSeed(73));
                f.set(this, rdm.nextLong());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else if (f.getType().isAssignableFrom(UUID.class)){
            try {
                f.set(this, UUID.randomUUID());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // Every non-primitive field is set to null after its random overwrite. Primitive int, long
        // and double fields keep the random value instead.
        if (!f.getType().isPrimitive()) try { f.set(this, null); } catch (IllegalAccessException e) { e.printStackTrace(); }
    }

    /**
     * RSA takes at most one block of data at a time, so longer data is processed block by block.
     */
    private static byte[] doFinal(Cipher cipher, byte[] data, int block) throws IllegalBlockSizeException, BadPaddingException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i == 0 || i < data.length; i += block) {
            byte[] dat = cipher.doFinal(data, i, Math.min(block, data.length - i));
            buffer.write(dat, 0, dat.length);
        }
        return buffer.toByteArray();
    }

    private final String encode(String plain) {
        StringBuilder buffer = new StringBuilder();
        char current;
        plain = plain.toLowerCase();
        for (int i=0; i<plain.length(); i++){
            current = plain.charAt(i);
            buffer.append(shift(current, offset));
        }
        return buffer.toString();
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so adding offset shifts each byte by
     * offset mod 256. For example, with offset 300 the shift is 44, and byte 16 is written as 60.
     * decode(byte[]) subtracts the same offset, and the low 8 bits come back exactly.
     */
    private final byte[] encode(byte[] bytes){
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i=0; i<bytes.length; i++) buffer.write(bytes[i]+offset);
        return buffer.toByteArray();
    }

    /**
     * Unlike encode(String), this keeps the case of the letters.
     */
    private final String encode(char plain[]) {
        StringBuilder buffer = new StringBuilder();
        char current;
        for (int i=0; i<plain.length; i++){
            current = plain[i];
            buffer.append(shift(current, offset));
        }
        return buffer.toString();
    }

    /**
     * Only ASCII letters are shifted, each within its own case, and every other char passes
     * through unchanged. Letters are wrapped back below 'z' or 'Z' by repeated subtraction of 26.
     */
    private final char shift(char value, int offset){
        if (value >= 'a' && value <= 'z') {
            value += offset;
            while (value > 'z') value -= 26;
        }
        if (value >= 'A' && value <= 'Z') {
            value += offset;
            while (value > 'Z') value -= 26;
        }
        return value;
    }

    /**
     * The letters are lowercased first, then shifted by 26 - offset to undo a forward shift by
     * offset within the alphabet.
     */
    private final String decode(String encoded){
        StringBuilder buffer = new StringBuilder();
        char current;
        encoded = encoded.toLowerCase();
        for (int i=0; i<encoded.length(); i++){
            current = encoded.charAt(i);
            buffer.append(shift(current, 26-offset));
        }
        return buffer.toString();
    }

    private final String decode(char plain[]){
        StringBuilder buffer = new StringBuilder();
        char current;
        for (int i=0; i<plain.length; i++){
            current = plain[i];
            buffer.append(shift(current, 26-offset));
        }
        return buffer.toString();
    }

    /**
     * This is the inverse of encode(byte[]). Both must use the same offset, so the key bytes can
     * only be read back by the instance that stored them.
     */
    private final byte[] decode(byte[] bytes){
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i=0; i<bytes.length; i++) buffer.write(bytes[i]-offset);
        return buffer.toByteArray();
    }

}
