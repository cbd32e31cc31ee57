/*
 * Shows a web page in a WebView inside a toolbar activity and sends each link, by its scheme,
 * either to another app through an intent or back into the WebView. onCreate configures the
 * WebView and attaches a chrome client for location prompts and database quotas, plus a view
 * client that decides per URL. It then loads an asset page named by the start intent, the saved
 * WebView state, or a URL from a string resource. A location prompt that lacks runtime permission
 * parks its callback and origin in two fields until onRequestPermissionsResult answers request
 * code 1. Page start and finish events toggle pageLoading and the refresh item's action view,
 * which onCreateOptionsMenu re-syncs if the menu is built mid-load.
 */
package com.mivorio.dev459376.app768917;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website481003 extends MivorioActivity {
    WebView webView;
    /**
     * Holds -1 until onCreate resolves it through ThemeResolver, so the lookup happens at most
     * once per instance.
     */
    int screenIndex = -1;
    MenuItem refreshItem;
    private int lastIndex = -1;
    /**
     * While false, handleUrl skips its external-link branch, and ordinary URLs fall through to the
     * later branches.
     */
    private boolean externalLinksEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to restart
     * the refresh animation if the menu is created while a page is still loading.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView's geolocation setting in onCreate and the prompt handler; while
     * false, every location prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * This callback and pendingGeoOrigin are set together when a location prompt needs a runtime
     * permission request. onRequestPermissionsResult invokes them and then nulls both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested together under request code 1, and the result counts as
     * granted only if every entry is granted.
     */
    private static String locationPermissions[] = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website481003_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen index is resolved once per instance.
        if (screenIndex == -1)
            screenIndex = ThemeResolver.getId(this);

        setToolbarTitle(R.string.Website481003_activity_title);

        // Ensure cookies are handled correctly
        CookieSyncManager.createInstance(Website481003.this);
        // Setup the WebView
        webView = (WebView) findViewById(R.id.webView1);
        // The chrome client must be installed before any page loads, or location prompts and
        // database quota callbacks would not reach this activity.
        webView.setWebChromeClient(new GeolocationChromeClient());
        // The WebView's geolocation setting is only switched on when the flag allows it; otherwise
        // the default setting is left untouched.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new UrlWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, e.g. "/data/data/" + package + "/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Allow mixed content and third-party cookies on Lollipop and later
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources instead of
            // blocking all of them.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins where supported
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // The plugin setting is only applied on API levels above ECLAIR_MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works but the on-screen controls stay hidden by the
        // next line. Overview mode plus the wide viewport make a page open zoomed out to the
        // screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; the URL is handed to another app as an
        // ACTION_VIEW intent carrying the reported MIME type.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch(ActivityNotFoundException anf) {
                    // Fall back to opening the URL without the MIME type
                    IntentLauncher.launch(webView.getContext(), url);
                }
            }
        });

        // getStringExtra may return null, so the test below checks for null as well as empty.
        String navigationPage = "";
        Intent startIntent = getIntent();
        // If we were called from a WebView menu item, find out what it's pointing to
        if (startIntent != null) {
            navigationPage = startIntent.getStringExtra("com.mivorio.dev459376.app768917.NAVIGATION_PAGE");
        }
        if ((navigationPage != null) && (!navigationPage.equals(""))) {
            navigationPage = "file:///android_asset/" + "Website481003" + navigationPage;
            webView.loadUrl(navigationPage);
        } else if (savedInstanceState != null) {
            // Pairs with webView.saveState in onSaveInstanceState, so a recreated activity returns
            // to the same page and history.
            webView.restoreState(savedInstanceState);
        } else {
            // On a fresh start with no extra, the initial URL comes from a string resource.
            webView.loadUrl(getString(R.string.Website481003_webview_content));
        }

        // Add a banner ad if appropriate
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.BOTTOM);
    }

    protected void setContentView() {
        // onCreate looks up webView1 and contentAdLayout, so this layout must contain both ids.
        setContentView(R.layout.webview_main);
    }

    /**
     * WebView request for permission to access location information
     */

    private final class GeolocationChromeClient extends WebChromeClient {
        /**
         * Grants a database twice its estimated size when it exceeds its quota
         */
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                        long currentQuota, long estimatedSize, long totalQuota,
                                                        WebStorage.QuotaUpdater quotaUpdater) {
            // currentQuota and totalQuota are ignored. For example, an estimatedSize of 1,000,000
            // bytes yields a new quota of 2,000,000.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * Grants the prompt at once when both location permissions are already held. Otherwise it
         * parks the callback and either requests the permissions directly or first shows a
         * rationale dialog.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin,
                                                                   final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                final boolean permissionGranted;

                // Both fine and coarse location must already be granted; holding just one still
                // leads to a request.
                if ((ContextCompat.checkSelfPermission(Website481003.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && ContextCompat.checkSelfPermission(Website481003.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                } else {
                    permissionGranted = false;
                }
                if (permissionGranted) {
                    // The final false means WebView does not retain the grant, so the page's next
                    // prompt comes through here again.
                    callback.invoke(origin, true, false);
                } else {
                    // Parked before any request so the result callback can answer this origin. A
                    // second prompt arriving before that answer overwrites the first pair.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // If neither permission needs a rationale, the system dialog is shown straight
                    // away; otherwise the explanation dialog comes first.
                    if ((!ActivityCompat.shouldShowRequestPermissionRationale(Website481003.this,
                            Manifest.permission.ACCESS_FINE_LOCATION))
                            && (!ActivityCompat.shouldShowRequestPermissionRationale(Website481003.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        ActivityCompat.requestPermissions(Website481003.this, locationPermissions, 1);
                    } else {
                        final String explanation = Website481003.this.getString(R.string.location_permission_request);

                        // OK starts the permission request, whose answer arrives later in
                        // onRequestPermissionsResult; Cancel denies the parked origin immediately.
                        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website481003.this, locationPermissions, 1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with back or an outside tap denies the prompt just
                        // as Cancel does.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website481003.this)
                                .setMessage(explanation)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                // Geolocation is disabled for this activity, so deny
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * The app callback for permission request handling
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If nothing is parked, control falls through into the default case, because the
                // break sits inside this if, and the superclass receives the result.
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    // Assume the user has not granted the request
                    boolean permissionGranted = false;

                    // If permission has been granted for ALL location permissions requested
                    if (grantResults.length > 0) {
                        // An empty grantResults array is treated as a denial. For example,
                        // [GRANTED, DENIED] gives false, and [GRANTED, GRANTED] gives true.
                        permissionGranted = true;
                        for (int i = 0; i < grantResults.length; i++) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                permissionGranted = false;
                                break;
                            }

                        }
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
                    // Clearing the pair stops a later result with the same code from answering an
                    // origin twice.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            }
            default: {
                // Send any other permission requests to the superclass
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * WebView URL handler
     */

    private final class UrlWebViewClient extends WebViewClient {
        /**
         * The last URL handled or launched; the about:blank branch of handleUrl replays it.
         */
        String lastUrl = "";

        /**
         * Returns true to stop the WebView loading the URL and false to let it load. Checks run in
         * order: app links, the tel, mailto, geo, market and vnd.youtube schemes, the
         * external-link flag, the webkit asset directory, about:blank, and finally everything
         * else.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            boolean retVal = true;

            // App links are launched through IntentLauncher; if that reports failure, a toast
            // shows the display form of the URL.
            if (UrlUtils.isAppLink(uri)) {
                if (!com.mivorio.dev459376.app768917.IntentLauncher.launch(Website481003.this, uri))
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
                            .show();
                this.lastUrl = uri.toString();
                retVal = true;
            } else if ("tel".equals(scheme)) {
                // startActivityForUrl's result is ignored here and retVal stays true, so the
                // WebView never loads these scheme URLs even when no app handles them.
                startActivityForUrl(Intent.ACTION_DIAL, IntentUriBuilder.build(uri,
                                IntentUriBuilder.FLAG_BASE | IntentUriBuilder.TRIM | IntentUriBuilder.REMOVE_SPACES | IntentUriBuilder.DROP_FRAGMENT),
                        R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_VIEW, IntentUriBuilder.build(uri,
                                IntentUriBuilder.FLAG_BASE | IntentUriBuilder.TRIM | IntentUriBuilder.DROP_FRAGMENT),
                        R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_VIEW, IntentUriBuilder.build(uri,
                                IntentUriBuilder.FLAG_BASE | IntentUriBuilder.TRIM | IntentUriBuilder.DROP_FRAGMENT),
                        R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                // Market links start from FLAG_MARKET instead of FLAG_BASE.
                startActivityForUrl(Intent.ACTION_VIEW, IntentUriBuilder.build(uri,
                                IntentUriBuilder.FLAG_MARKET | IntentUriBuilder.TRIM | IntentUriBuilder.REMOVE_SPACES | IntentUriBuilder.DROP_FRAGMENT),
                        R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                // The YouTube scheme is rebuilt with the builder's default options and no extra
                // flags.
                startActivityForUrl(Intent.ACTION_VIEW, IntentUriBuilder.build(uri),
                        R.string.no_app_found_to_open_url);
            } else if (externalLinksEnabled) {
                Uri linkUri = null;
                String link = null;

                try {
                    // URLs the WebView should not show are launched outside it; a missing handler
                    // only produces a toast.
                    if (!UrlUtils.isWebViewUrl(uri)) {
                        // Open the link outside the WebView
                        linkUri = IntentUriBuilder.build(uri);
                        link = linkUri.toString();
                        try {
                            IntentLauncher.launch(view.getContext(), link);
                        } catch (ActivityNotFoundException anf) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        this.lastUrl = link;
                        retVal = true;
                    } else {
                        // URLs meant for the WebView are recorded and returned as false so the
                        // WebView loads them itself.
                        this.lastUrl = url;
                        retVal = false;
                    }
                } catch (Exception e) {
                    // Opening the link failed, so tell the user
                    if (UrlUtils.isWebViewUrl(uri)) {
                        // The toast depends on how far the attempt got: WebView URLs and URLs that
                        // failed before rebuilding show the original URI, and rebuilt ones show
                        // linkUri.
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        retVal = true;
                    } else if (linkUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(linkUri)),
                                Toast.LENGTH_SHORT).show();
                        this.lastUrl = link;
                        retVal = true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        retVal = true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // The exact webkit asset directory URL is left for the WebView to load.
                retVal = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Go back to the last URL that was handled
                Uri lastUri = Uri.parse(this.lastUrl);
                // about:blank replays lastUrl. For example, a lastUrl of "tel:123" is dispatched
                // to the dialer again, while an https URL is reloaded in the WebView.
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    boolean customScheme = false;
                    // This list matches the schemes routed to other apps above, plus "mivorio";
                    // those are re-dispatched through handleUrl instead of being loaded.
                    if (("mivorio".equals(lastUriScheme))
                        || ("tel".equals(lastUriScheme))
                        || ("mailto".equals(lastUriScheme))
                        || ("geo".equals(lastUriScheme))
                        || ("market".equals(lastUriScheme))
                        || ("vnd.youtube".equals(lastUriScheme)))
                        customScheme = true;
                    if (customScheme) {
                        // The last URL has to be handled by another app
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(this.lastUrl);
                    }
                }
                // The blank page itself is never loaded.
                retVal = true;
            } else {
                // This must be a web URL so don't try and load it in an external app
                retVal = false;
                // Recorded so that a later about:blank navigation can return to this page.
                this.lastUrl = url;
            }
            return retVal;
        }

        /**
         * lastUrl is set before launching, so even a failed launch becomes the about:blank replay
         * target.
         */
        private boolean startActivityForUrl(String action, Uri uri, int errorMessageId) {
            // Try to open this URL or else notify the user that it could not be opened
            boolean retVal = false;
            this.lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                retVal = true;
            } catch (Exception e) {
                // An errorMessageId of 0 suppresses the toast. The result is still false.
                if (errorMessageId != 0)
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT)
                            .show();
            }
            return retVal;
        }

        // API 24 (Nougat) and above
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and later the request already carries a parsed Uri.
            return handleUrl(view, request.getUrl());
        }

        // Older APIs
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true stops the load, and lastUrl takes
            // that value.
            boolean retVal = false;
            if ((url != null) && (!url.equals(""))) {
                retVal = handleUrl(view, Uri.parse(url));
            } else {
                this.lastUrl = url;
                retVal = true;
            }
            return retVal;
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the refresh item's action view, and flushes
            // cookies to storage.
            pageLoading = false;
            if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The animation only shows if the menu already exists; otherwise onCreateOptionsMenu
            // starts it later based on pageLoading.
            pageLoading = true;
            startRefreshAnimation();
        }

        /**
         * Left as a no-op.
         */
        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Defers to the default, so every resource request goes to the network as usual.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are ignored
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the state of the WebView
        super.onSaveInstanceState(savedInstanceState);
        // Stores the WebView's history and page so that onCreate can restore them when no
        // navigation extra is given.
        webView.saveState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Resumes WebView content and cookie syncing when the activity comes back; onPause stops
        // both.
        super.onResume();
        // Ensure a resume of any rich-content such as JavaScript, video, etc.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ensure a pause of any rich-content such as JavaScript, video, etc.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater menuInflater = getMenuInflater();
        // Captures refreshItem for the page callbacks. If a page started loading before the menu
        // existed, the animation is started now.
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean retVal = false;

        // Handle item selection
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // Reloading fires onPageStarted again, which restarts the refresh animation.
                if (webView != null)
                    webView.reload();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(menuItem);
                break;
        }
        return retVal;
    }

    // Invoke a public WebView method if available on this Android API level
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // Looked up by name at runtime, so on API levels without a public no-argument
                // method of that name the call is skipped without error. Any failure is ignored.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException nsme) {
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            }
        }
    }

    protected final void startRefreshAnimation() {
        // Expanding the refresh item's action view serves as the loading indicator. The null check
        // covers page loads that begin before the menu is created.
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // See if we need to navigate back in the WebView or go back to the previous menu item
        boolean retVal = false;
        // The back key walks the WebView history first. For example, after visiting A then B, one
        // press returns to A, and the next press goes to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            retVal = true;
        } else {
            retVal = super.onKeyDown(keyCode, event);
        }
        return retVal;
    }
}
