/*
 * Hosts a WebView that shows one page, taken from an asset path, from saved state or from a string
 * resource, and decides for each navigation whether the WebView loads it or another app opens it.
 * UrlWebViewClient routes links by scheme and keeps the last target in lastUrl so an about:blank
 * navigation can replay it. GeolocationChromeClient answers WebView location prompts and, when
 * runtime permission is missing, parks the callback in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult answers it. Page start and finish drive the refresh menu item's
 * animation. The lifecycle methods pass pause and resume on to the WebView and to cookie syncing.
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

public class Website481007 extends MivorioActivity {
    /**
     * Starts at -1, meaning not yet resolved; onCreate asks ThemeResolver for a value only while
     * it is still -1.
     */
    int screenIndex = -1;
    WebView webView;
    MenuItem refreshItem;
    private int lastState = -1;
    /**
     * When false, handleUrl keeps any non-special URL inside the WebView and takes the about:blank
     * replay path instead of handing links to other apps.
     */
    private boolean externalLinksEnabled = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
     * menu created mid-load still shows the loading animation.
     */
    private boolean pageLoading = false;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, an
     * access failure or an exception thrown by the method is swallowed, so the call is best
     * effort. Nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException nsme) {
                // Ignore
            } catch (IllegalAccessException iae) {
                // Ignore
            } catch (InvocationTargetException ite) {
                // Ignore
            }
        }
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator. Before the menu
     * exists refreshItem is null and this does nothing; onCreateOptionsMenu covers that gap.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Returning true from the override callbacks tells the WebView the app took care of the URL,
     * and false lets the WebView load it.
     */
    private final class UrlWebViewClient extends WebViewClient {

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Last URL routed or loaded. The about:blank branch of handleUrl reads it to decide what
         * to replay.
         */
        String lastUrl = "";

        // pre-Android 7 callback
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL leaves handled at true, so the WebView loads nothing.
            boolean handled = true;
            if (url != null && !url.equals("")) {
                handled = handleUrl(view, Uri.parse(url));

            } else {
                lastUrl = url;
            }
            return handled;
        }

        // Android 7+ callback
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both callback versions go through handleUrl, so routing is the same on every API
            // level.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Checks run in a fixed order: app links first, then the tel, mailto, geo, market and
         * vnd.youtube schemes, then everything else. For example, "tel:555 1234" reaches the
         * dialer branch and is never loaded by the WebView.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean urlHandled = false;
            if (UrlUtils.isAppLink(uri)) {
                // A failed app-link launch only shows a toast. The URL still counts as handled and
                // is still recorded in lastUrl.
                if (!IntentLauncher.launch(Website481007.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                urlHandled = true;
            } else if ("tel".equals(scheme)) {
                // Of the dial, mail and map branches, only tel adds REMOVE_SPACES.
                int intentFlags = IntentUriBuilder.FLAG_BASE | IntentUriBuilder.TRIM | IntentUriBuilder.REMOVE_SPACES | IntentUriBuilder.DROP_FRAGMENT;
                Uri telUri = IntentUriBuilder.build(uri, intentFlags);
                startActivityForUrl(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                urlHandled = true;
            } else if ("mailto".equals(scheme)) {
                int intentFlags = IntentUriBuilder.FLAG_BASE | IntentUriBuilder.TRIM | IntentUriBuilder.DROP_FRAGMENT;
                Uri mailtoUri = IntentUriBuilder.build(uri, intentFlags);
                startActivityForUrl(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
                urlHandled = true;
            } else if ("geo".equals(scheme)) {
                int intentFlags = IntentUriBuilder.FLAG_BASE | IntentUriBuilder.TRIM | IntentUriBuilder.DROP_FRAGMENT;
                Uri geoUri = IntentUriBuilder.build(uri, intentFlags);
                startActivityForUrl(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                urlHandled = true;
            } else if ("market".equals(scheme)) {
                // Market links use FLAG_MARKET where the other branches use FLAG_BASE.
                int intentFlags = IntentUriBuilder.FLAG_MARKET | IntentUriBuilder.TRIM | IntentUriBuilder.REMOVE_SPACES | IntentUriBuilder.DROP_FRAGMENT;
                Uri marketUri = IntentUriBuilder.build(uri, intentFlags);
                startActivityForUrl(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                urlHandled = true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri intentUri = IntentUriBuilder.build(uri);
                startActivityForUrl(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
                urlHandled = true;
            } else {
                // With external links on, URLs that UrlUtils.isWebViewUrl accepts stay in the
                // WebView. Any other URL is rebuilt with IntentUriBuilder and passed to
                // IntentLauncher.
                if (externalLinksEnabled) {
                    Uri launchUri = null;
                    String launchUrl = null;
                    try {
                        if (UrlUtils.isWebViewUrl(uri)) {
                            urlHandled = false;
                            lastUrl = url;
                        } else {
                            launchUri = IntentUriBuilder.build(uri);
                            launchUrl = launchUri.toString();

                            try {
                                IntentLauncher.launch(view.getContext(), launchUrl);
                            } catch (ActivityNotFoundException anfe) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                                        .show();
                            }

                            lastUrl = launchUrl;
                            urlHandled = true;
                        }
                    } catch (Exception e) {
                        if (UrlUtils.isWebViewUrl(uri)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                            urlHandled = true;
                        } else if (launchUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(launchUri)),
                                    Toast.LENGTH_SHORT).show();
                            lastUrl = launchUrl;
                            urlHandled = true;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                                    Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                            urlHandled = true;
                        }
                    }

                } else {
                    // This asset URL is always left to the WebView and is not recorded in lastUrl.
                    if ("file:///android_asset/webkit/".equals(url)) {
                        urlHandled = false;
                    } else {
                        // about:blank is never loaded as is. If the previous target used "mivorio"
                        // or one of the schemes handled above, that target is routed again.
                        // Otherwise lastUrl is reloaded in the WebView. Example: lastUrl
                        // "mailto:a@b" sends the user back to a mail client.
                        if ("about:blank".equalsIgnoreCase(url)) {
                            boolean customScheme = false;
                            Uri lastUri = Uri.parse(lastUrl);
                            if (lastUri != null) {
                                String lastUriScheme = lastUri.getScheme();
                                customScheme = "mivorio".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme)
                                        || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme);

                            }

                            if (customScheme == true) {
                                if (lastUri != null) {
                                    handleUrl(view, lastUri);
                                }
                                urlHandled = true;
                            } else {
                                view.loadUrl(lastUrl);
                                urlHandled = true;
                            }
                        } else {
                            // An ordinary URL is loaded by the WebView and remembered for a later
                            // about:blank replay.
                            lastUrl = url;
                            urlHandled = false;
                        }
                    }
                }
            }
            return urlHandled;
        }

        /**
         * Records the URL in lastUrl before launching, so an about:blank replay can find it even
         * if the launch fails. Any exception from startActivity becomes a toast. Returns true only
         * when startActivity completed.
         */
        private boolean startActivityForUrl(String intentAction, Uri intentUri, int errorMessageId) {
            boolean result = false;
            lastUrl = intentUri.toString();
            try {

                Intent intent = new Intent(intentAction, intentUri);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                // An errorMessageId of 0 suppresses the toast.
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Stops the loading indicator and flushes cookies through CookieSyncManager, which
            // onCreate created.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Sets pageLoading before the animation starts, so a menu created later in the load
            // still sees it.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    /**
     * Both location permissions are requested together under request code 1, which is the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Holds the WebView's geolocation request while the runtime permission flow is open. It is
     * answered and cleared in onRequestPermissionsResult, or answered directly by the rationale
     * dialog's cancel paths.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private final class GeolocationChromeClient extends WebChromeClient {

        /**
         * If the flag is off, the prompt is denied. If both permissions are already granted, it is
         * allowed at once. Otherwise the callback is parked and the permissions are requested,
         * with a rationale dialog first when the system asks for one. The last invoke argument,
         * false, tells the WebView not to retain the decision.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website481007.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website481007.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Wait until the user has confirmed or denied permission
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When no rationale is needed for either permission, the system request goes
                    // out immediately.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website481007.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website481007.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website481007.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Cancel denies the parked request at once. OK starts the system
                                // request, whose answer arrives in onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website481007.this, locationPermissions, 1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button counts as a denial, so the
                        // WebView is not left waiting for an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website481007.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();

                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        /**
         * Example: an estimatedSize of 3 MB leads to a quota of 6 MB.
         */
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                                  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // -- set the quota to twice the current size needed
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // WebView clients and settings are all applied before the first loadUrl or restoreState,
        // so the first page already uses them.
        super.onCreate(savedInstanceState);
        // The screen index is resolved once; a value other than -1 is kept.
        if (screenIndex == -1) {
            screenIndex = ThemeResolver.getId(this);
        }

        setToolbarTitle(R.string.Website481007_activity_title);

        // Must run before any CookieSyncManager.getInstance call, which happens in onPageFinished,
        // onPause and onResume.
        CookieSyncManager.createInstance(this);

        webView = ((WebView) findViewById(R.id.webView1));
        webView.setWebChromeClient(new GeolocationChromeClient());
        // WebView geolocation is switched on only when the flag is set; GeolocationChromeClient
        // also checks the flag.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        // configure new window handling
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        // configure the database path
        webView.getSettings().setDatabaseEnabled(true);
        // Example: for a package named "a.b", the path is "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // enable mixed content if possible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both the mixed-content mode and the third-party cookie setting need API 21, hence
            // the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // set plugin state to ON
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // set zoom configuration
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons are always hidden. When zoomEnabled is true, pinch zoom still
        // works.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode and the wide viewport follow zoomEnabled as well.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // set download handling
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition,
                                              String mimetype, long contentLength) {
                // trigger a download intent here
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url),mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException anfe) {
                    // If we get nothing to handle the MIME type, try to open as raw URI
                    IntentLauncher.launch(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev459376.app768917.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Website481007" + navigationPage;
            webView.loadUrl(url);

        } else {
            if (savedInstanceState != null) {
                // restore the previously saved page state
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website481007_webview_content));
            }
        }

        LinearLayout contentAdContainer = ((LinearLayout) findViewById(R.id.contentAdLayout));
        // Fills the content ad container in the webview_main layout.
        AdLoader.loadBanner(this, contentAdContainer, AdConfig.AdPosition.CONTENT);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Looked up again each time the menu is created, so startRefreshAnimation and
        // onPageFinished act on the current item.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website481007_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so every instance of this activity shares it.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The back key first steps back through WebView history. Only when there is no history
        // left does it reach the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh is consumed even when webView is null.
                if (webView != null) {
                    webView.reload();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused through reflection and cookie syncing stops; onResume does the
        // reverse in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Access is granted only if every result is PERMISSION_GRANTED, and an empty array counts
        // as denied. Example: {GRANTED, DENIED} gives false.
        switch(requestCode) {
            case 1: // Location permission
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean granted = false;
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    // Clearing both fields keeps a later result from answering a callback that was
                    // already used.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // no pending request: fall through to the default handling

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history so onCreate can restore it when no navigation-page extra is
        // present.
        webView.saveState(outState);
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

}
