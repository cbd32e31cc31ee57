package com.mivorio.dev459376.app768917;

import android.net.Uri;

/** Sorts and shows the links that the Website screens' WebViews navigate to. */
public final class UrlUtils {

	/**
	 * An app link uses the app's own "mivorio" scheme. It is handed to IntentLauncher before the
	 * tel, mailto and other scheme tests.
	 */
	public static boolean isAppLink(Uri uri) {
		return "mivorio".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * True for the links the WebView keeps and loads itself when external links are on: web
	 * pages, that is http(s) URLs (YouTube pages included). Anything else is handed to another
	 * app.
	 */
	public static boolean isWebViewUrl(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/** The URL as a user reads it, with percent escapes decoded (e.g. "tel:555 0100"). */
	public static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** Shortens a web URL for a message: "https://example.com/" becomes "example.com". */
	public static String formatForDisplay(String url) {
		String text = url.replaceFirst("^(?i)https?://", "");
		return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
	}
}
