package com.mivorio.dev459376.app768917;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Hands links that the WebView does not load itself to other apps. */
public final class IntentLauncher {

	/**
	 * Opens an app link (see UrlUtils.isAppLink) with ACTION_VIEW. Returns false when no app can
	 * open it, so the caller can tell the user.
	 */
	public static boolean launch(Activity activity, Uri uri) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens a URL with ACTION_VIEW. ActivityNotFoundException reaches the caller when no app can
	 * open it.
	 */
	public static void launch(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
