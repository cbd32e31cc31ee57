/*
 * Shows web content in a WebView and routes each navigation either into the view or out to another
 * app. onCreate configures the view and attaches two clients. The chrome client handles storage
 * quota and location prompts. The navigation client dispatches links by scheme and records the
 * last routed URL in lastUrl, so a later about:blank load can be replayed. A location prompt that
 * needs the runtime permission is held in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers request code 1.
 */
package com.mivorio.dev459376.app768917;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Website481004 extends MivorioActivity 
{
	/**
	 * Expands the refresh item's action view. It does nothing until onCreateOptionsMenu has set
	 * refreshItem, which is why that method calls it again when a page is already loading.
	 */
	protected final void startRefreshAnimation() 
	{
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}
	
	/**
	 * onPause and onResume call this with the names onPause and onResume. The empty parameter
	 * array means only the zero-argument overload of the named method can match.
	 */
	@TargetApi(Build.VERSION_CODES.BASE)
	private void invokeWebViewMethod( String name )
	{
		@SuppressWarnings( "rawtypes" )
		final Class[] noparams = {};
		WebView target = webView;
		if ( target == null )
			return;
		
		// Run WebView method by name; reflection failures are ignored
		try {
			WebView.class.getMethod(name, noparams).invoke(target);
		}
		catch ( java.lang.NoSuchMethodException e ) { }
		catch ( java.lang.IllegalAccessException e ) { }
		catch ( java.lang.reflect.InvocationTargetException e ) { }
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website481004_activity_title);
	}
	
		
	/**
	 * Handles two chrome events: database quota requests and location permission prompts from
	 * pages.
	 */
	private final class GeolocationChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, 
			long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
		{
			// Grants twice the page's estimate and ignores the current and total usage; for
			// example, an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// When geolocationEnabled is false, the origin is refused straight away and the user
			// is never asked.
			if (geolocationEnabled)
			{
				// Both fine and coarse location must already be granted to answer at once; if
				// either is missing, the request path runs.
				if (ContextCompat.checkSelfPermission(Website481004.this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Website481004.this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// We already have an approved permission
					callback.invoke(origin, true, false);
				}
				else
				{
					// Request the permission
					pendingGeoCallback = callback;
					// The pair is held so that the dialog listeners or onRequestPermissionsResult
					// can answer later. A newer prompt arriving before that answer replaces the
					// held pair.
					pendingGeoOrigin = origin;

					// The explanatory dialog is shown if the system asks for a rationale for
					// either permission; otherwise both are requested directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website481004.this, 
						Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Website481004.this, 
							Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK requests both permissions under code 1 and leaves the pending
								// pair for onRequestPermissionsResult. Cancel answers deny at
								// once, but the pair stays set.
								switch (which)
								{
								case DialogInterface.BUTTON_NEGATIVE:
									// Deny...
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// Allow...
									ActivityCompat.requestPermissions(Website481004.this, locationPermissions, 1);
									break;
								}
							}
						};

						// Covers the dialog being dismissed without a button, for example by the
						// back key.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Treat as a "Deny"
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
					
						// OK and Cancel share one listener, which tells them apart by the which
						// argument.
						AlertDialog.Builder builder = new AlertDialog.Builder(Website481004.this);
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, listener);
						builder.setNegativeButton(android.R.string.cancel, listener);
						builder.setOnCancelListener(cancelListener);
						builder.create().show();
					}
					else
					{
						// Request code 1 must match the case handled in
						// onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Website481004.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				// Shouldn't get this call if we didn't allow geo-location, but just in case...
				callback.invoke(origin, false, false);
			}
		}
	}
	
	/**
	 * Decides, for each navigation, whether the WebView loads the URL itself (false) or the load
	 * is cancelled because another app takes it or it is replayed (true).
	 */
	private final class UrlWebViewClient extends WebViewClient
	{
		/**
		 * Written by most branches of handleUrl and by startActivityForUrl; read only when
		 * about:blank is loaded with external links disabled.
		 */
		String lastUrl = "";

		/**
		 * 
		 * @param view
		 *          The {@code WebView} attempting to navigate to the given URL.
		 * @param uri
		 *          The URI to which we're attempting to navigate.
		 * @return {@code true} if the current URL was handled and we should not allow {@code view} to
		 *         proceed.
		 */
		@TargetApi(Build.VERSION_CODES.KITKAT)
		private final boolean handleUrl(WebView view, Uri uri) 
		{
			// Returns true if url was handled
			final String scheme = uri.getScheme();
			// The string form is used for the exact comparisons with the asset URL and
			// about:blank, and is what gets stored in lastUrl.
			final String url = uri.toString();
			
			// App links are tested before any scheme, so IntentLauncher receives them even when
			// external links are disabled. A failed launch shows a toast but still cancels the
			// WebView load.
			if (UrlUtils.isAppLink(uri)) 
			{
				if (IntentLauncher.launch(Website481004.this, uri) == false) 
				{
					// No app could open the URL
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
						Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) 
			{
				// Each fixed-scheme branch returns true whether or not an activity was found.
				// startActivityForUrl stores the rebuilt URI in lastUrl and shows the given error
				// toast on failure. Dial URIs are built with spaces removed.
				startActivityForUrl(Intent.ACTION_DIAL,
					IntentUriBuilder.build(uri,
						IntentUriBuilder.FLAG_BASE | IntentUriBuilder.TRIM | IntentUriBuilder.REMOVE_SPACES | IntentUriBuilder.DROP_FRAGMENT),
					R.string.dialer_not_available);
				return true;
			}
			else if ("mailto".equals(scheme)) 
			{
				startActivityForUrl(Intent.ACTION_VIEW,
					IntentUriBuilder.build(uri, IntentUriBuilder.FLAG_BASE | IntentUriBuilder.TRIM | IntentUriBuilder.DROP_FRAGMENT),
					R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				startActivityForUrl(Intent.ACTION_VIEW,
					IntentUriBuilder.build(uri, IntentUriBuilder.FLAG_BASE | IntentUriBuilder.TRIM | IntentUriBuilder.DROP_FRAGMENT),
					R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				// Market links are rebuilt with FLAG_MARKET instead of FLAG_BASE and also have
				// spaces removed.
				startActivityForUrl(Intent.ACTION_VIEW,
					IntentUriBuilder.build(uri, IntentUriBuilder.FLAG_MARKET | IntentUriBuilder.TRIM | IntentUriBuilder.REMOVE_SPACES | IntentUriBuilder.DROP_FRAGMENT),
					R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				// YouTube-scheme URIs are rebuilt with no flags.
				startActivityForUrl(Intent.ACTION_VIEW,
					IntentUriBuilder.build(uri),
					R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalLinksEnabled) 
			{
				// Handle all other types
				Uri finalUrlAsUri = null;
				String finalUrl = null;
				// The outer catch takes any exception from building or launching. It chooses the
				// toast text by how far the work got: a WebView URL, a rebuilt URI, or only the
				// original URI.
				try 
				{
					// URLs that UrlUtils accepts for the WebView are left for the view to load,
					// even though external links are enabled.
					if (UrlUtils.isWebViewUrl(uri))
					{
						// Don't reformat YouTube URLs; let the WebView load them as they are
						lastUrl = url;
						return false;
					}
					
					finalUrlAsUri = IntentUriBuilder.build(uri);
					finalUrl = finalUrlAsUri.toString();
					
					// Try and open the final URL (that is, our enhanced version of the original URL)
					try
					{
						// Only ActivityNotFoundException is handled here, with a generic toast;
						// other exceptions reach the outer catch. In both cases lastUrl ends up as
						// the rebuilt URL.
						IntentLauncher.launch(view.getContext(), finalUrl);
					}
					catch (ActivityNotFoundException e) 
					{
						Toast.makeText(getApplicationContext(),
							R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = finalUrl;
				}
				catch (Exception e)
				{
					if (UrlUtils.isWebViewUrl(uri))
					{
						Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, 
								UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))),
							Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					else if (finalUrlAsUri != null)
					{
						Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, 
								UrlUtils.getDisplayUrl(finalUrlAsUri)),
							Toast.LENGTH_SHORT).show();
						lastUrl = finalUrl;
					}
					else
					{
						Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, 
								UrlUtils.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
				}
				
				// In this branch every URL except a WebView URL is kept out of the view.
				return true;
			}
			else
			{
				// Opening a web page in the external browser is not enabled, and the WebView has
				// decided it can't handle this URL, so we'll attempt to see if it can be handled
				// elsewhere and if not show an error.
				
				if ("file:///android_asset/webkit/".equals(url))
				{
					// Let the WebView load this asset page itself
					return false;
				}
				else if ("about:blank".equalsIgnoreCase(url))
				{
					// The WebView is opening about:blank, so we base this navigation on lastUrl,
					// which may be one that something else can open (e.g. tel:, mailto:, etc.)
					Uri lastUri = Uri.parse(lastUrl);
					// The custom set also includes the mivorio scheme alongside the five fixed
					// schemes. A match is dispatched again through handleUrl, and its return value
					// is not used.
					if (lastUri != null)
					{
						String lastUriScheme = lastUri.getScheme();
						boolean customScheme = "mivorio".equals(lastUriScheme) || "tel".equals(lastUriScheme) ||
							"mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) ||
							"market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme);
						if (customScheme)
						{
							// This was a known URL type, so process it again
							handleUrl(view, lastUri);
						}
						else
						{
							// It wasn't something we know anything about, so let the WebView 
							// load the last URL
							view.loadUrl(lastUrl);
						}
					}
					
					// Returns true even when nothing is replayed, so about:blank itself is never
					// shown here.
					return true;
				}
				else
				{
					// Any other URL loads in the view and becomes the replay target.
					lastUrl = url;
					return false;
				}
			}
		}

		/**
		 * lastUrl is set before the launch attempt, so even a failed dial or mail link is replayed
		 * on about:blank. Any exception counts as failure. The boolean result is not read by
		 * handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.KITKAT)
		private boolean startActivityForUrl(String intentAction, Uri intentData, int errorMessageId)
		{
			boolean success = false;
			lastUrl = intentData.toString();
			try
			{
				Intent newActivityIntent = new Intent(intentAction, intentData);
				startActivity(newActivityIntent);
				success = true;
			}
			catch (Exception e)
			{
				// An errorMessageId of 0 suppresses the toast.
				if (errorMessageId != 0)
				{
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			
			return success;
		}
	
		/**
		 * For a null or empty URL, handleUrl is skipped and the load is cancelled; lastUrl is set
		 * to that null or empty value.
		 */
		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean pageConsumed = false;
			if (url == null || url.equals("")) 
			{
				lastUrl = url;
				pageConsumed = true;
			}
			else
			{
				pageConsumed = handleUrl(view, Uri.parse(url));
			}

			return pageConsumed;
		}

		/**
		 * Newer platforms pass the request URI straight to handleUrl, with no null or empty check.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public final void onLoadResource(WebView view, String url)
		{
			// Do nothing at present
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		/**
		 * Clears the loading flag, collapses the refresh action view and flushes cookies through
		 * CookieSyncManager.
		 */
		@Override
		public final void onPageFinished(WebView view, String url) 
		{
			pageLoading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
		}

		/**
		 * The flag is set before the animation starts, so a menu inflated mid-load can also start
		 * it.
		 */
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) 
		{
			return super.shouldInterceptRequest(view, url);
		}
	}

	/**
	 * Both location permissions are always requested together under code 1.
	 */
	private static String[] locationPermissions = 
		{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * -1 means the ThemeResolver lookup has not been done for this instance.
	 */
	int screenIndex = -1;
	WebView webView;
	MenuItem refreshItem;
	private int unusedCode = -1;
	/**
	 * While false, handleUrl takes its in-WebView branch for ordinary links.
	 */
	private boolean externalLinksEnabled = false;
	private boolean pageLoading = false;

	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview and wide-viewport settings in onCreate; the
	 * on-screen zoom buttons stay hidden regardless.
	 */
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
		// The screen index is looked up only once per instance.
		if (screenIndex == -1)
			screenIndex = ThemeResolver.getId(this);
		setToolbarTitle(R.string.Website481004_activity_title);
			
		// initialize webview
		CookieSyncManager.createInstance(this);
		// The layout must contain webView1 by this point; every later setting and the clients
		// depend on this reference.
		webView = (WebView) findViewById(R.id.webView1);
	
		webView.setWebChromeClient(new GeolocationChromeClient());

		if (geolocationEnabled)
		{
			// Set this to true, but remember to check for permission!
			webView.getSettings().setGeolocationEnabled(true);
		}
	
		webView.setWebViewClient(new UrlWebViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		// Set the database path for the app so that LocalStorage works
		webView.getSettings().setDatabaseEnabled(true);
		// The LocalStorage database directory is built from the package name, for example
		// /data/data/<package>/databases/.
		String databasePath = "/data/data/"
			+ this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);

		// Enable DOM storage module
		webView.getSettings().setDomStorageEnabled(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Mixed-content mode and the third-party cookie setting exist only from Lollipop on,
			// which is why they sit behind the version check.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
	
		// Allow plugin content embedded in a HTML page.
		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 )
			webView.getSettings().setPluginState( WebSettings.PluginState.ON );

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that can view the URL with its MIME type. If none
		// exists, IntentLauncher opens the bare URL with the view's context. The size and
		// disposition are ignored.
		webView.setDownloadListener(new DownloadListener() 
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) 
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					IntentLauncher.launch(webView.getContext(), url);
				}
			}
		});

		// Open the requested page, restore the previous one, or load the default content
		String targetPage = "";
		// Precedence: an intent extra that passes isAssetPagePath wins, then saved state, then the
		// default content string.
		Intent activityIntent = getIntent();
		if (activityIntent != null)
		{
			targetPage = activityIntent.getStringExtra("com.mivorio.dev459376.app768917.NAVIGATION_PAGE");
		}

		if (targetPage != null && !targetPage.equals("") && isAssetPagePath(targetPage))
		{
			String url = "file:///android_asset/Website481004" + targetPage;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null) 
		{
			webView.restoreState(savedInstanceState);
		}
		else 
		{
			webView.loadUrl(getString(R.string.Website481004_webview_content));
		}

		// Start ad

		LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		// Places the content banner in contentAdLayout after the page load has been started.
		AdLoader.loadBanner(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
	}

	/**
	 * Parses the combined asset URL, turns backslashes into slashes, splits on slashes and rejects
	 * any segment that is ".." after trimming. For example, "/a/../b" fails and "/a/b.html"
	 * passes; a URL with no path also fails.
	 */
	private static boolean isAssetPagePath(String page)
	{
		String path = Uri.parse("file:///android_asset/Website481004" + page).getPath();
		if (path == null)
			return false;
		for (String segment : path.replace('\\', '/').split("/"))
		{
			if (segment.trim().equals(".."))
				return false;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		// Stored so the page callbacks and startRefreshAnimation can expand or collapse this item.
		refreshItem = menu.findItem(R.id.refresh);

		// The menu may be created after a page has already started loading, so the refresh
		// animation is started here as well.
		if (pageLoading) 
		{
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean processed;
		// The back key navigates the WebView history first
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) 
		{
			webView.goBack();
			processed = true;
		}
		else
		{
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean processed = false;
		switch (item.getItemId()) 
		{
			// Refresh consumes the event even when webView is null.
			case R.id.refresh:
				if (webView != null) 
				{
					webView.reload();
				}
				processed = true;
				break;

			default:
				processed = super.onOptionsItemSelected(item);
				break;
		}

		return processed;
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// The WebView is paused and cookie sync stopped after super.onPause; onResume restarts
		// both after super.onResume.
		invokeWebViewMethod( "onPause" );
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		// Every grant result must be PERMISSION_GRANTED. An empty array counts as denial. The
		// answer is sent without retention, then the pair is cleared so a later result cannot
		// reuse it.
		case 1:
			// Indicate location permission have been allowed (or denied!)
			if (pendingGeoCallback != null && pendingGeoOrigin != null)
			{
				boolean permissionDecision = true;
				if (grantResults.length > 0)
				{
					for (int grantResult : grantResults)
					{
						if (grantResult != PackageManager.PERMISSION_GRANTED)
						{
							permissionDecision = false;
							break;
						}
					}
				}
				else
				{
					permissionDecision = false;
				}
				pendingGeoCallback.invoke(pendingGeoOrigin, permissionDecision, false);
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				break;
			}
			// No pending request, so let the base class handle it

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() 
	{

		super.onResume();
		invokeWebViewMethod( "onResume" );
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used only when no asset page is requested
		// through the intent.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// parentChecker is static and shared by all instances; the "material" argument is passed
		// as it stands.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
}
