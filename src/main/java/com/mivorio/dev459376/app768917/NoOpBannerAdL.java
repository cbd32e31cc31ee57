/*
 * Banner variant that does nothing: its priority is 0, it reports itself disabled, it never asks
 * to show, and show returns false.
 */
package com.mivorio.dev459376.app768917;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerAdL extends BannerAdBase {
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
