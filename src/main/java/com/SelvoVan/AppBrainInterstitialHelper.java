package com.SelvoVan;

import android.app.Activity;

// Interstitial helper for AppBrain; every check reports false, so it never shows an ad.
public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
	@Override
	public final String getProviderName() {
		return "appbrain";
	}

	@Override
	protected final int getPriority() {
		return AdType.PRIORITY;
	}

	@Override
	protected final boolean isEnabled() {
		// Enabling this alone would still show nothing, since shouldShow, canShow and isLoaded
		// also return false.
		return false;
	}

	@Override
	protected final boolean shouldShow(final Activity activity) {
		return false;
	}

	@Override
	protected final boolean canShow(final Activity activity) {
		return false;
	}

	@Override
	protected final boolean isLoaded() {
		return false;
	}
	
	/**
	 * Nothing to clear, because this helper holds no state.
	 */
	@Override
	protected final void reset() {
	}
}
