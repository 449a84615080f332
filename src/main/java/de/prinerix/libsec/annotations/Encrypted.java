package de.prinerix.libsec.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks data fields of a {@link de.prinerix.libsec.crypto.CryptoFields} object that are meant to be encrypted.
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface Encrypted {
}
