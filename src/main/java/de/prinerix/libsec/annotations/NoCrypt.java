package de.prinerix.libsec.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be used to prevent a field, that bases on an {@link de.prinerix.libsec.crypto.CryptoFields} object, from encryption!
 */

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NoCrypt {
}
