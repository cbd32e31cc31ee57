/*
 * Puts the five Website screens through the same checks: each test loops over SCREENS and opens a
 * screen with open(). open() keeps the screen's ActivityController in controller for later
 * recreate, menu and back-key steps. Links reach the screen's WebViewClient through navigate(),
 * and apps that can take them are registered in the shadow package manager with register() and
 * filter(). checkActivities(true) makes a start fail when no app matches, which brings out each
 * screen's no-app message. The WebView is read through its Robolectric shadow: loaded URLs,
 * history, reloads, go-back calls and the clients the screen installed.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The five Website screens share one template: each test walks all five through the same path. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteScreensTest {
    /**
     * Every looping test runs its checks on these five screens, in this order.
     */
    private static final List<Class<? extends MivorioActivity>> SCREENS = Arrays.asList(Website481003.class,
            Website481004.class, Website481005.class, Website481006.class, Website481007.class);
    /**
     * Names a page path inside the screen's asset folder, such as "/about.html"; without this
     * extra the screen loads index.html.
     */
    private static final String EXTRA_PAGE = "com.mivorio.dev459376.app768917.NAVIGATION_PAGE";
    /**
     * Root of the app's assets as a WebView URL. Stripping it from a loaded URL gives the asset
     * path to open.
     */
    private static final String ASSETS = "file:///android_asset/";

    /**
     * Replaced on each open(), so it always refers to the screen opened most recently.
     */
    private ActivityController<? extends MivorioActivity> controller;

    @Before
    public void failWhenNoAppResolves() {
        // With checkActivities on, startActivity throws when nothing resolves the intent instead
        // of just recording it, so only registered apps receive links.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void opensContentPageOrNavigationPageAndRestoresStateAfterRecreation() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            WebView webView = open(screen, null);
            assertTrue(webView instanceof NestedScrollWebView);
            assertTrue(webView.getSettings().getJavaScriptEnabled());
            assertTrue(webView.getSettings().getDomStorageEnabled());
            assertTrue(webView.getSettings().getBuiltInZoomControls());
            assertFalse(webView.getSettings().getDisplayZoomControls());
            String page = shadowOf(webView).getLastLoadedUrl();
            assertEquals(ASSETS + screen.getSimpleName() + "/index.html", page);
            // Opening the asset proves index.html really exists under the screen's folder rather
            // than only as a URL string.
            webView.getContext().getAssets().open(page.substring(ASSETS.length())).close();

            ShadowWebView shadow = shadowOf(webView);
            shadow.pushEntryToHistory(page);
            // The history ends on example.com, so after recreation the restored WebView must have
            // loaded that page and still be able to go back.
            shadow.pushEntryToHistory("https://www.example.com/");
            controller.recreate();
            webView = controller.get().findViewById(R.id.webView1);
            assertEquals("https://www.example.com/", shadowOf(webView).getLastLoadedUrl());
            assertTrue(webView.canGoBack());

            // With the extra set, the screen loads that page from its own folder instead of
            // index.html.
            webView = open(screen, "/about.html");
            assertEquals(ASSETS + screen.getSimpleName() + "/about.html", shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void linksGoToTheirAppsAndOrdinaryLinksStayInTheWebView() {
        // Without these filters, every link start would throw under checkActivities.
        acceptAllLinks();
        // Each row holds the link, the expected action and the expected tidied URI. tel drops its
        // encoded spaces and uses ACTION_DIAL, mailto loses its fragment, market: gains "//", and
        // the other links pass unchanged.
        String[][] links = {
                {"tel:%20+1%20555%200100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"mailto:info@example.com?subject=Hi%20there#top", Intent.ACTION_VIEW, "mailto:info@example.com?subject=Hi%20there"},
                {"geo:0,0?q=London", Intent.ACTION_VIEW, "geo:0,0?q=London"},
                {"market:details?id=a.b", Intent.ACTION_VIEW, "market://details?id=a.b"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
                {"mivorio://open/page", Intent.ACTION_VIEW, "mivorio://open/page"}};
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            WebView webView = open(screen, null);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            for (String[] link : links) {
                assertTrue(link[0], navigate(client, webView, link[0]));
                // getNextStartedActivity takes the intent off the queue, so each check sees only
                // the start made by this link.
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(link[2], started.getDataString());
                assertEquals(link[1], started.getAction());
            }
            // about:blank goes back to the last handled URL: the app link is handed out again
            assertTrue(navigate(client, webView, "about:blank"));
            assertEquals("mivorio://open/page", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

            // An https link returns false, so the WebView loads it itself and no app is started.
            // about:blank then loads that page back into the WebView instead of handing anything
            // out.
            assertFalse(navigate(client, webView, "https://www.example.com/"));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertTrue(navigate(client, webView, "about:blank"));
            assertEquals("https://www.example.com/", shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void linksNoAppCanOpenShowTheScreensMessage() {
        // Maps each link to its expected toast. No app is registered here, so every start fails.
        // The mivorio message shows the link decoded, "a b" for "a%20b".
        Map<String, String> messages = new LinkedHashMap<>();
        messages.put("tel:5550100", "No dialer is available to call this number");
        messages.put("mailto:info@example.com", "No email app is set up");
        messages.put("geo:0,0", "No app found to open this map location");
        messages.put("market://details?id=a.b", "No app found to open this store link");
        messages.put("vnd.youtube:abc", "No app found to open this link");
        messages.put("mivorio://open/a%20b", "Could not open mivorio://open/a b");
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            WebView webView = open(screen, null);
            for (Map.Entry<String, String> message : messages.entrySet()) {
                assertTrue(navigate(shadowOf(webView).getWebViewClient(), webView, message.getKey()));
                // The screen name is the assertion message, so a mismatch tells which screen
                // showed the wrong text.
                assertEquals(screen.getSimpleName(), message.getValue(), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void downloadViewsUrlWithTypeOrTheUrlAlone() throws Exception {
        String url = "https://www.example.com/guide.pdf";
        // This app views any https URL but declares no type, so it cannot take an intent that
        // carries application/pdf. The screen then falls back to the URL alone, without a type.
        register("browser", filter(Intent.ACTION_VIEW, "https"));
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            shadowOf(open(screen, null)).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
            // A null type marks the fallback intent.
            assertNull(started.getType());
        }
        IntentFilter pdf = filter(Intent.ACTION_VIEW, "https");
        pdf.addDataType("application/pdf");
        // Once an app declares application/pdf, the typed intent resolves and is the one started.
        register("pdf", pdf);
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            shadowOf(open(screen, null)).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(url, started.getDataString());
            assertEquals("application/pdf", started.getType());
        }
    }

    @Test
    public void refreshReloadsAndShowsProgressWhileAPageLoads() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            WebView webView = open(screen, null);
            Activity activity = controller.get();
            // Clicking the refresh item reloads the WebView exactly once.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
            assertEquals(1, shadowOf(webView).getReloadInvocations());

            WebViewClient client = shadowOf(webView).getWebViewClient();
            client.onPageStarted(webView, "https://www.example.com/", null);
            // onPageStarted expands the refresh item's action view to show progress while loading,
            // and onPageFinished collapses it again.
            assertTrue(screen.getSimpleName(), refreshItem(activity).isActionViewExpanded());
            // a menu built while the page is still loading shows the progress too
            activity.invalidateOptionsMenu();
            // invalidateOptionsMenu posts the rebuild, so the looper is idled before the new item
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(refreshItem(activity).isActionViewExpanded());
            client.onPageFinished(webView, "https://www.example.com/");
            assertFalse(refreshItem(activity).isActionViewExpanded());
        }
    }

    @Test
    public void website481004OpensOnlyPagesInsideItsFolder() {
        // The path climbs two levels from /a and so leaves the Website481004 folder, and the
        // screen loads index.html instead.
        WebView webView = open(Website481004.class, "/a/../../secret.html");
        assertEquals(ASSETS + "Website481004/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksWebViewHistoryBeforeLeaving() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            WebView webView = open(screen, null);
            // With two history entries, the first back press goes back inside the WebView and
            // keeps the screen open. The second finds no earlier page, leaves goBack at one call
            // and finishes the activity.
            shadowOf(webView).pushEntryToHistory(ASSETS + screen.getSimpleName() + "/index.html");
            shadowOf(webView).pushEntryToHistory("https://www.example.com/");
            pressBack();
            assertEquals(1, shadowOf(webView).getGoBackInvocations());
            assertFalse(controller.get().isFinishing());
            pressBack();
            assertEquals(1, shadowOf(webView).getGoBackInvocations());
            assertTrue(controller.get().isFinishing());
        }
    }

    @Test
    public void geolocationPromptsAreDenied() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            WebView webView = open(screen, null);
            // Holds origin, allow and retain as passed to the callback. The prompt must be
            // answered at once with false for both flags and with no runtime permission requested.
            final Object[] answer = new Object[3];
            shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com",
                    new GeolocationPermissions.Callback() {
                        @Override
                        public void invoke(String origin, boolean allow, boolean retain) {
                            answer[0] = origin;
                            answer[1] = allow;
                            answer[2] = retain;
                        }
                    });
            assertEquals(Arrays.asList("https://maps.example.com", false, false), Arrays.asList(answer));
            assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        }
    }

    private static MenuItem refreshItem(Activity activity) {
        // The refresh item is read from the Toolbar's menu, where these tests find the screen's
        // options items.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private WebView open(Class<? extends MivorioActivity> screen, String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (page != null)
            intent.putExtra(EXTRA_PAGE, page);
        // setup() takes the activity through create, start, resume and visible. Idling the looper
        // afterwards runs whatever the screen posted while starting.
        controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().findViewById(R.id.webView1);
    }

    /** Asks the client as the WebView does on API 24+, with a main-frame request for the link. */
    private static boolean navigate(WebViewClient client, WebView webView, final String url) {
        // Only getUrl depends on the link. The other answers describe a user tap on a top-level
        // GET with no redirect and no headers.
        return client.shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** One app that views (and dials) every scheme the screens hand out. */
    private static void acceptAllLinks() {
        // A single filter lists every scheme for VIEW and also accepts DIAL, so tel's dial intent
        // and all the view intents resolve to the same app.
        IntentFilter filter = filter(Intent.ACTION_VIEW, "tel", "mailto", "geo", "market", "vnd.youtube", "mivorio");
        filter.addAction(Intent.ACTION_DIAL);
        register("any", filter);
    }

    private static void register(String app, IntentFilter filter) {
        // The package and class names are built from the given name. The activity is added before
        // its filter so the filter has a component to belong to.
        ComponentName component = new ComponentName(app, app + ".Open");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static IntentFilter filter(String action, String... schemes) {
        IntentFilter filter = new IntentFilter(action);
        // startActivity treats implicit intents as CATEGORY_DEFAULT, so a filter without that
        // category would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes)
            filter.addDataScheme(scheme);
        return filter;
    }

    private void pressBack() {
        Activity activity = controller.get();
        // Down then up makes a full back press, since the up event is the one that leads to
        // onBackPressed. Idling then runs any work the press posts.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
