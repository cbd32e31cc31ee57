/*
 * Inert banner variant: priority 0, never enabled, shouldShow always false, and show returns false
 * without adding anything to the container.
 */
package com.mivorio.dev459376.app768917;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerAdM extends BannerAdBase {
	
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
