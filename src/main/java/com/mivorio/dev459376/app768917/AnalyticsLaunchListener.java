/*
 * Implements the b callback; when a() runs, it records the package name and then logs an
 * app_launch event carrying that same name.
 */
package com.mivorio.dev459376.app768917;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AnalyticsLaunchListener implements b {
	@Override
	public void a() {
		a.a("package_name", "com.mivorio.dev459376.app768917");
		Map<String, String> eventArgs = new HashMap<String, String>(); 
		eventArgs.put("package_name", "com.mivorio.dev459376.app768917"); 
		a.a("app_launch", eventArgs); 
	}
}
