/*
 * Exposes the solution's version string as one public constant.
 */
package com.cleversolutions.ads.android.optimal;

@SuppressWarnings({"unused", "RedundantSuppression"})
public final class CASOptimal {

    // Callers compile this constant's value into their own code.
    public static final String SOLUTION_VERSION = "2.1.2";
}
