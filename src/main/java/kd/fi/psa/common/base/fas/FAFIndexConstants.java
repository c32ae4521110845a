/*
 * Constants of the financial analysis index (psa_fasindex).
 */
package kd.fi.psa.common.base.fas;

public class FAFIndexConstants {

    /** Stored as the precision of an index that has none, so that the save never holds null. */
    public static final Integer EMPTY_PRECISION = -1;
}
