/*
 * Static helpers that send analytics events. Each first checks isTrackingEnabled and does nothing
 * when it returns false, and every event map carries the package name.
 */
package com.mivorio.dev459376.app768917;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {

	public static void trackPageView(String activityType) {
		if (isTrackingEnabled()) {
			Map<String, String> eventArgs = new HashMap<String, String>(); 
			eventArgs.put("package_name", "com.mivorio.dev459376.app768917"); 
			// activity_type is added only for a non-null, non-empty value.
			if (activityType != null && !activityType.equals(""))
				eventArgs.put("activity_type", activityType); 
			a.a("page_view", eventArgs);
		}
	}
	
	public static boolean isTrackingEnabled() {
		return a.a();
	}

	public static void startSession() {
		if (isTrackingEnabled()) 
			a.b(); 
	}

	public static void trackBannerAd() {
		if (isTrackingEnabled()) {
			Map<String, String> eventArgs = new HashMap<String, String>(); 
			eventArgs.put("package_name", "com.mivorio.dev459376.app768917"); 
			a.a("banner_ad", eventArgs);
		}
	}
}
