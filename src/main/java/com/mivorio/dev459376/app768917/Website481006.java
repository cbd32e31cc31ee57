/*
 * Hosts a WebView that shows a packaged asset page named by an intent extra, a restored page, or a
 * configured start URL, and sends certain link schemes and downloads to other apps through
 * intents. The inner UrlWebViewClient decides per navigation whether the WebView loads a URL
 * itself. It also records the last URL and toggles pageLoading, which drives the refresh menu
 * animation. The inner GeolocationChromeClient answers page location prompts, parking the WebView
 * callback in two fields until the runtime permission result arrives in
 * onRequestPermissionsResult. Lifecycle callbacks pause and resume the WebView by reflection and
 * stop or start cookie syncing.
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

public class Website481006 extends MivorioActivity {
    int screenIndex = -1;

    WebView webView;
    MenuItem refreshItem;

    private int savedIndex = -1;

    /**
     * When true, handleUrl hands any URL that UrlUtils.isWebViewUrl rejects to another app. This
     * check runs before the asset and about:blank cases, so it takes precedence over them.
     */
    private boolean externalLinksEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can start the
     * refresh animation when the menu is built during a load.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * GeolocationChromeClient; while false, every page location prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five zoom and viewport settings in onCreate, so zoom support, overview mode
     * and wide viewport are all on or all off together.
     */
    private boolean zoomEnabled = true;

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem; a load that starts earlier is
     * caught up there through pageLoading.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website481006_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {return true;}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the index as not yet resolved, so it is resolved only once.
        if (screenIndex == -1) {
            screenIndex = ThemeResolver.getId(this);
        }

        setToolbarTitle(R.string.Website481006_activity_title);

        // Creates the sync manager singleton that onPause, onResume and onPageFinished later fetch
        // with getInstance, so it must run before any of those.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        // The chrome client handles database quota requests and geolocation prompts; the
        // geolocation setting on the next lines only matters when geolocationEnabled is true.
        webView.setWebChromeClient(new GeolocationChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places the WebView databases under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, mixed secure and insecure content is loaded in compatibility
            // mode and third-party cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when built-in zoom is on, so only pinch zoom is
        // offered.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; the URL is offered to another app as a typed
        // ACTION_VIEW intent. Only when no app accepts that intent does it fall back to
        // IntentLauncher with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.launch(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev459376.app768917.NAVIGATION_PAGE");
        }
        if ((navigationPage == null) || (navigationPage.equals(""))) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website481006_webview_content));
            }
        } else {
            final String url = "file:///android_asset/" + "Website481006" + navigationPage;
            webView.loadUrl(url);
        }
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item is kept so the page callbacks can expand and collapse its action view
        // as the loading indicator.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key first walks back through the WebView history, and it only reaches the
        // default handling once there is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The menu can exist before the WebView, so the reload is skipped when it is still
                // null.
                if (webView != null) {
                    webView.reload();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused by name through reflection; a missing or failing method is
        // silently skipped, and the activity still pauses.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused and is restarted in onResume.
        CookieSyncManager.getInstance().stopSync();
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
        // Saves the WebView history that onCreate restores, though only when the activity is
        // recreated without a navigation-page extra.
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

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView. A null
     * webView, a missing method, denied access or an exception thrown inside the call all end
     * quietly with no effect.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method =
                        WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore.
            } catch (IllegalAccessException e) {
                // Ignore.
            } catch (InvocationTargetException e) {
                // Ignore.
            }
        }
    }

    /**
     * The same request code is used by the direct request and by the rationale dialog's OK button,
     * and onRequestPermissionsResult matches on it.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    /**
     * Fine and coarse location are always requested together, and both must be granted for a
     * prompt to be allowed.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST: {
                // A request counts as granted only if every result is PERMISSION_GRANTED. For
                // example, [GRANTED, DENIED] gives false. An empty result array, as for an
                // interrupted request, also gives false.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean granted = true;
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    } else {
                        granted = false;
                    }
                    // Passing false for retain means the WebView does not remember the answer, so
                    // the origin is asked again on its next request.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    // Clearing both fields means a later LOCATION_PERMISSION_REQUEST result with no
                    // prompt pending falls through to the default handling.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // Without a pending request, fall through to the default handling.
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Hold the WebView prompt that is waiting for a runtime permission answer.
     * onGeolocationPermissionsShowPrompt sets them, and onRequestPermissionsResult answers and
     * clears them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private final class GeolocationChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated it needs. For example, an estimate of 5 MB
            // gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Decision order: if the feature is off, deny at once. If both permissions are already
            // held, allow at once. Otherwise park the callback and either explain first or ask the
            // system directly.
            if(geolocationEnabled){
                if (ContextCompat.checkSelfPermission(Website481006.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website481006.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // The explanation dialog appears if either permission warrants a rationale. OK
                    // triggers the system request, while Cancel or dismissing the dialog denies
                    // the prompt straight away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website481006.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website481006.this, Manifest.permission.ACCESS_COARSE_LOCATION) ) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website481006.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Website481006.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener);
                        builder.create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website481006.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
                    }
                }
            }else{
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes every navigation through handleUrl, remembers the last URL handled so about:blank can
     * return to it, and reports load start and finish to the refresh indicator and cookie sync.
     */
    private final class UrlWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        /**
         * Returns true when the WebView must not load the URL itself. The checks run in order: app
         * links, then the tel, mailto, geo, market and vnd.youtube schemes, then external links,
         * the asset webkit URL and about:blank. Anything else is loaded by the WebView and
         * recorded in lastUrl.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean processed = true;
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (UrlUtils.isAppLink(uri)) {
                if (!IntentLauncher.launch(Website481006.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // Each scheme passes its own IntentUriBuilder flags: tel and market also pass
                // REMOVE_SPACES, market uses FLAG_MARKET in place of FLAG_BASE, and vnd.youtube
                // passes none. startActivityForUrl records lastUrl and shows the given message if
                // no app opens it.
                startActivityForUrl(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, IntentUriBuilder.FLAG_BASE | IntentUriBuilder.TRIM | IntentUriBuilder.REMOVE_SPACES | IntentUriBuilder.DROP_FRAGMENT), R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.FLAG_BASE | IntentUriBuilder.TRIM | IntentUriBuilder.DROP_FRAGMENT), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.FLAG_BASE | IntentUriBuilder.TRIM | IntentUriBuilder.DROP_FRAGMENT), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.FLAG_MARKET | IntentUriBuilder.TRIM | IntentUriBuilder.REMOVE_SPACES | IntentUriBuilder.DROP_FRAGMENT), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
            } else if (externalLinksEnabled) {
                Uri launchUri = null;
                String launchUrl = null;
                try {
                    // URLs that UrlUtils accepts for the WebView stay inside it with processed
                    // false; all others are rebuilt by IntentUriBuilder and launched outside.
                    if (!UrlUtils.isWebViewUrl(uri)) {
                        launchUri = IntentUriBuilder.build(uri);
                        launchUrl = launchUri.toString();
                        try {
                            IntentLauncher.launch(view.getContext(), launchUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = launchUrl;
                    } else {
                        processed = false;
                        lastUrl = urlString;
                    }
                } catch (Exception e) {
                    if (UrlUtils.isWebViewUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    } else if (launchUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(launchUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = launchUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                // Do nothing, this is a real load.
                processed = false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Go back to the last URL, handing special schemes to their apps again.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    // Scheme matches on the last URL send it back through handleUrl so it reopens
                    // its app instead of being loaded as a page. "mivorio" is in this list but has
                    // no branch of its own above.
                    boolean customScheme =
                            "mivorio".equals(lastUriScheme) ||
                                    "tel".equals(lastUriScheme) ||
                                    "mailto".equals(lastUriScheme) ||
                                    "geo".equals(lastUriScheme) ||
                                    "market".equals(lastUriScheme) ||
                                    "vnd.youtube".equals(lastUriScheme);
                    if (customScheme) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                processed = false;
                lastUrl = urlString;
            }

            return processed;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and later the request object carries the Uri, so the same handleUrl path
            // is used without parsing a string.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Starts empty and is updated by handleUrl, by startActivityForUrl and by the empty-URL
         * case below.
         */
        String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean processed;
            // A null or empty URL is swallowed by returning true, so the WebView loads nothing,
            // and lastUrl takes that value.
            if ((url == null) || (url.equals(""))) {
                lastUrl = url;
                processed = true;
            } else {
                processed = handleUrl(view, Uri.parse(url));
            }

            return processed;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            // May be a no-op if the menu is not built yet; pageLoading lets onCreateOptionsMenu
            // start the animation later.
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies to storage after each finished page, using the instance created in
            // onCreate.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Records lastUrl before launching so a following about:blank can dispatch it again. Any
         * launch exception shows the message unless the id is 0, and the method returns whether
         * the activity started.
         */
        private boolean startActivityForUrl(String action, Uri uri, int errorMessageId) {
            boolean success = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                success = true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return success;
        }
    }
}
