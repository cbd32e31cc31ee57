package com.mivorio.dev459376.app768917;

import android.net.Uri;

import java.util.Locale;

/**
 * Tidies a link before it is handed to another app in an intent. Each flag bit turns on one step;
 * the Website screens add TRIM, REMOVE_SPACES and DROP_FRAGMENT to FLAG_BASE or FLAG_MARKET by scheme.
 */
public final class IntentUriBuilder {
	/** Lower-cases the scheme, since intent filters match schemes exactly. */
	private static final int LOWER_CASE_SCHEME = 0x01;
	/** Gives "market:details?id=.." the "market://details?id=.." form the store's filter matches. */
	private static final int HIERARCHICAL = 0x04;
	/** 8: trims white space (also "%20") around the scheme-specific part. */
	static final int TRIM = 0x08;
	/** 0x10: removes all white space, for phone numbers and market links where it means nothing. */
	static final int REMOVE_SPACES = 0x10;
	/** 0x20: drops the #fragment, which no receiving app reads. */
	static final int DROP_FRAGMENT = 0x20;

	/** The steps every link gets. */
	public static final int FLAG_BASE = LOWER_CASE_SCHEME;
	/** Market links start from these instead of FLAG_BASE. */
	public static final int FLAG_MARKET = FLAG_BASE | HIERARCHICAL;

	public static Uri build(Uri uri) {
		return build(uri, FLAG_BASE);
	}

	public static Uri build(Uri uri, int flags) {
		String scheme = uri.getScheme();
		String part = uri.getEncodedSchemeSpecificPart();
		String fragment = uri.getEncodedFragment();
		if ((flags & LOWER_CASE_SCHEME) != 0 && scheme != null)
			scheme = scheme.toLowerCase(Locale.US);
		if ((flags & TRIM) != 0)
			part = part.replaceAll("^(\\s|%20)+|(\\s|%20)+$", "");
		if ((flags & REMOVE_SPACES) != 0)
			part = part.replaceAll("\\s|%20", "");
		if ((flags & HIERARCHICAL) != 0 && !part.startsWith("//"))
			part = "//" + part;
		if ((flags & DROP_FRAGMENT) != 0)
			fragment = null;
		return Uri.parse((scheme != null ? scheme + ":" : "") + part
				+ (fragment != null ? "#" + fragment : ""));
	}
}
