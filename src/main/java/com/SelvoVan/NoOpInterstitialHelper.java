/*
 * Interstitial helper whose checks all return false, so it is never enabled, loaded or showable
 * and never displays an ad; reset does nothing.
 */
package com.SelvoVan;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {
	@Override
	protected final boolean isEnabled() {
		return false;
	}

	@Override
	protected final int getPriority() {
		// Uses the same AdType.PRIORITY value as the AppBrain helper.
		return AdType.PRIORITY;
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

	@Override
	protected final void reset() {
	}
}
