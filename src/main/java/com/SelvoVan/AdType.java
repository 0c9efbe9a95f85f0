package com.SelvoVan;

/**
 * Constants of the interstitial ad type.
 */
public final class AdType {

    /**
     * The priority of an interstitial provider; the helpers here all use it.
     */
    public static final int PRIORITY = 0;

    private AdType() {
    }
}
