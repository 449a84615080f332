/*
 * Kind of data a ShredRound wrote: random bytes, a custom pattern, or NULL.
 */
package de.prinerix.libsec.shredding.log;

public enum ShredType {
    NULL,
    RANDOM,
    CUSTOM;
}
