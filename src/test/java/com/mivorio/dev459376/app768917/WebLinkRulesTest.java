package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the Website screens apply to a link before the WebView or another app gets it. */
@RunWith(RobolectricTestRunner.class)
public class WebLinkRulesTest {

    @Test
    public void webViewKeepsWebPagesOnly() {
        assertTrue(UrlUtils.isWebViewUrl(Uri.parse("https://www.youtube.com/watch?v=x")));
        assertTrue(UrlUtils.isWebViewUrl(Uri.parse("HTTP://example.com/")));
        assertFalse(UrlUtils.isWebViewUrl(Uri.parse("intent://scan/#Intent;scheme=zxing;end")));
        assertFalse(UrlUtils.isWebViewUrl(Uri.parse("mivorio://open")));
    }

    @Test
    public void flagBitsTidyEachSchemeAsTheScreensAskForIt() {
        // tel and market: FLAG_x | 0x38 trims, removes inner spaces, drops the fragment
        assertEquals("tel:+15550100", build("tel:%20+1%20555%200100#x", IntentUriBuilder.FLAG_BASE | 0x38));
        assertEquals("market://details?id=a.b",
                build("market:details?id=a.b%20", IntentUriBuilder.FLAG_MARKET | 0x38));
        // mailto and geo: 8 | 0x20 keeps the spaces inside the query
        assertEquals("mailto:a@b.com?subject=Hi%20there",
                build("mailto:%20a@b.com?subject=Hi%20there#top", IntentUriBuilder.FLAG_BASE | 8 | 0x20));
        // the default only lower-cases the scheme
        assertEquals("https://Example.com/a%20b#c", IntentUriBuilder.build(Uri.parse("HTTPS://Example.com/a%20b#c")).toString());
    }

    private static String build(String uri, int flags) {
        return IntentUriBuilder.build(Uri.parse(uri), flags).toString();
    }
}
