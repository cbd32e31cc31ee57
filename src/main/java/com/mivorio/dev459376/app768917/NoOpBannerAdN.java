/*
 * Placeholder banner that takes no part in display: it has priority 0, is disabled, declines every
 * shouldShow check, and returns false from show.
 */
package com.mivorio.dev459376.app768917;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerAdN extends BannerAdBase {
	
	@Override
	protected int getPriority() {
		return 0;
	}

	@Override
	protected boolean isEnabled() {
		return false;
	}

	@Override
	protected boolean shouldShow(Activity activity, View loadingView) {
		return false;
	}

	@Override
	public boolean show(Activity activity, ViewGroup container, int index) {
		return false;
	}

}
