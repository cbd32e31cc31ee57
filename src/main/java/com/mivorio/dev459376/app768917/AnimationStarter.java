/*
 * A Runnable that starts an animation on a view when run. It holds the view weakly, so a pending
 * runnable does not keep it alive.
 */
package com.mivorio.dev459376.app768917;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	private final Animation animation;
	private final WeakReference<View> viewRef;
	
	public AnimationStarter(final View view, final Animation animation) {
		viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}
	
	@Override public void run() {
		final View view = viewRef.get();
		final Animation anim = animation;
		
		// Skipped when the view was collected, the animation is null, or the view is GONE.
		if (view != null && anim != null && view.getVisibility() != View.GONE) {   	
			view.startAnimation(anim);
		}
	}
}
