package com.SelvoVan;

import android.app.Activity;

/**
 * An interstitial ad provider: whether it is enabled, whether an ad should and can be shown for an
 * activity and is loaded, and its priority among providers.
 */
public abstract class InterstitialHelperBase {

    /**
     * The provider's name. A helper that does not name its provider stands for no ad network.
     */
    public String getProviderName() {
        return "none";
    }

    protected abstract int getPriority();

    protected abstract boolean isEnabled();

    protected abstract boolean shouldShow(Activity activity);

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isLoaded();

    /**
     * Clears whatever the helper holds about a shown or loaded ad.
     */
    protected abstract void reset();
}
