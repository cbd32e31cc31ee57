/*
 * Hosts a WebView screen that configures the view, picks its first page and routes every
 * navigation through UrlWebViewClient.handleUrl. handleUrl either hands special schemes and
 * outside links to other apps or lets the WebView load the page, and it records the last address
 * in lastUrl. Page start and finish events drive the pageLoading flag and the refresh menu item's
 * spinner, which onCreateOptionsMenu also reads. Geolocation prompts pass through
 * GeolocationChromeClient, which parks the WebView callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it. Pause and resume forward to the
 * WebView and toggle cookie syncing, which needs CookieSyncManager.createInstance from onCreate to
 * have run first.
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

public class Website481005 extends MivorioActivity {


	WebView webView;
	/**
	 * Set in onCreateOptionsMenu and read by the client callbacks, so it stays null until the menu
	 * exists; every use checks it for null first.
	 */
	MenuItem refreshItem;
	/**
	 * Stays at -1 until onCreate asks ThemeResolver for the real value.
	 */
	int screenIndex = -1;
	
	private int reservedState = -1;
	
	/**
	 * When false, handleUrl skips the branch that sends non-WebView links to other apps, and such
	 * links fall through to the later checks.
	 */
	private boolean externalLinksEnabled = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished, so a menu built mid-load can restart
	 * the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting and the permission flow. While it is false, every
	 * site prompt is answered with a denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
	 * On-screen zoom buttons stay hidden either way.
	 */
	private boolean zoomEnabled = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Only the -1 default triggers the lookup, so a value already set is kept.
		if (screenIndex == -1) {
			screenIndex = ThemeResolver.getId(this);
		}
        
        this.setToolbarTitle(R.string.Website481005_activity_title);
        
        // Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause or
        // onResume.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
            
        
        // The chrome client handles geolocation prompts and storage quota, and the view client
        // decides which URLs the WebView loads itself.
        webView.setWebChromeClient(new GeolocationChromeClient());
        
        if(geolocationEnabled){
        	webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true); 
	    // Builds the private database directory from the package name, for example
	    // /data/data/<package>/databases/.
	    String databasePath = "/data/data/" + getPackageName() + "/databases/";
	    webView.getSettings().setDatabasePath(databasePath);
	    
	    webView.getSettings().setDomStorageEnabled(true);
	    
	    // Mixed-content mode and third-party cookie acceptance exist only from Lollipop on, so
	    // older devices skip both calls.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
	    
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
	        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    }
	    
	    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setSupportZoom(zoomEnabled);
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	    webView.getSettings().setUseWideViewPort(zoomEnabled);
	    
	    // Downloads are not fetched by the WebView. Each one is offered to an app that can view
	    // the URL with its MIME type.
	    webView.setDownloadListener(new DownloadListener() {
	        public void onDownloadStart(String url, String userAgent,
	                String contentDisposition, String mimetype,
	                long contentLength) {
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setDataAndType(Uri.parse(url), mimetype);
	            try {
	            	startActivity(intent);
	            }
	            catch (ActivityNotFoundException ex) {
	            	// When no app matches the URL and MIME type, the bare URL goes to
	            	// IntentLauncher instead.
	            	com.mivorio.dev459376.app768917.IntentLauncher.launch(webView.getContext(), url);
	            }
	        }
	     });
	    
		// Start page priority is the navigation extra, then saved state, then the default URL
		// resource.
		String navigationPage = "";
		Intent intent = this.getIntent();
		if(intent != null){
			navigationPage = intent.getStringExtra("com.mivorio.dev459376.app768917.NAVIGATION_PAGE");
		}
		if(navigationPage != null && !navigationPage.equals("")){
			String actualUrl = "file:///android_asset/Website481005" + navigationPage;
			webView.loadUrl(actualUrl);
		}else if(savedInstanceState != null){
			// Restores the history that onSaveInstanceState wrote into this same bundle.
			webView.restoreState(savedInstanceState);
		}else{
			//load the default url
			webView.loadUrl(this.getString(R.string.Website481005_webview_content));
		}
		
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.DEFAULT);
    }

    
    /**
     * Calls a public no-argument WebView method by name through reflection. If the method is
     * missing, inaccessible or throws, the error is swallowed and nothing happens.
     */
    private void invokeWebViewMethod(String methodName) 
    { 
    	if (webView == null) { return; }
    	try { 
    		WebView.class.getMethod(methodName).invoke(webView); 
    	} catch (NoSuchMethodException e) { 
    		// Fail silently 
    	} catch (IllegalAccessException e) { 
    		// Fail silently 
    	} catch (InvocationTargetException e) { 
    		// Fail silently 
    	}
    } 
    
    
    /**
     * shouldOverrideUrlLoading returns handleUrl's result: true keeps the WebView from loading the
     * URL, false lets it load.
     */
    private final class UrlWebViewClient extends WebViewClient {
    	
    	/**
    	 * Holds the address of the last navigation. A later about:blank request sends the user
    	 * back here.
    	 */
    	String lastUrl = "";
    	
    	/**
    	 * lastUrl is recorded before the launch is tried, so a failed launch is still remembered.
    	 * Any exception counts as failure, and a message id of 0 suppresses the toast.
    	 */
    	private boolean startActivityForUrl(String action, Uri uri, int errorMessageId) {
    		boolean success = false;
			
			lastUrl = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);
	            startActivity(intent);
	            success = true;
    		} 
    		catch (Exception ex) {
        		if (errorMessageId != 0) {
        			Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
        		}
    		}
    		
    		return success;
    	}
    	
    	
    	/**
    	 * Checks run in a fixed order: app links, then tel, mailto, geo, market and vnd.youtube
    	 * schemes, then outside links if enabled, then the asset webkit page, then about:blank,
    	 * and finally ordinary pages loaded in place.
    	 */
    	private boolean handleUrl(WebView view, Uri uri) {
    		boolean handled = false;
    		
    		String scheme = uri.getScheme();
    		String url = null;
    		String intentUrl = null;
    		Uri intentUri = null;

    		// Starts out as handled, and only branches that should let the WebView load reset it
    		// to false.
    		handled = true;
    	    url = uri.toString();
			
	    	
	    	// App links go through IntentLauncher. A false return shows a toast with the display
	    	// form of the URL.
	    	if (UrlUtils.isAppLink(uri)) {
	    			if(!com.mivorio.dev459376.app768917.IntentLauncher.launch(Website481005.this, uri)){
			    		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
			    	}
			    	lastUrl = uri.toString();
	    	} 
	    	else if ("tel".equals(scheme)) {
	    		// Each scheme branch rebuilds the URI with IntentUriBuilder flags and passes its
	    		// own error message for when no app can take it.
	    		startActivityForUrl(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, IntentUriBuilder.FLAG_BASE | IntentUriBuilder.TRIM | IntentUriBuilder.REMOVE_SPACES | IntentUriBuilder.DROP_FRAGMENT), R.string.dialer_not_available);
	    	} 
	    	else if ("mailto".equals(scheme)) {
	    		startActivityForUrl(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.FLAG_BASE | IntentUriBuilder.TRIM | IntentUriBuilder.DROP_FRAGMENT), R.string.no_email_clients_configured);
	    	} 
	    	else if ("geo".equals(scheme)) {
	    		startActivityForUrl(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.FLAG_BASE | IntentUriBuilder.TRIM | IntentUriBuilder.DROP_FRAGMENT), R.string.no_app_found_to_open_map_location);
	    	} 
	    	else if ("market".equals(scheme)) {
	    		startActivityForUrl(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.FLAG_MARKET | IntentUriBuilder.TRIM | IntentUriBuilder.REMOVE_SPACES | IntentUriBuilder.DROP_FRAGMENT), R.string.no_app_found_to_open_market_link);
	    	} 
	    	else if ("vnd.youtube".equals(scheme)) {
	    		startActivityForUrl(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
	    	} 
	    	else if (externalLinksEnabled) {
	    		try {
	    			
	    			// Non-WebView URLs are launched as intents and lastUrl becomes the built
	    			// intent string. WebView URLs return false so the view loads them.
	    			if (!UrlUtils.isWebViewUrl(uri)) {
	    				intentUri = IntentUriBuilder.build(uri);
	    				intentUrl = intentUri.toString();
	    				
	    				// Launch the intent
	    				try {
	    					com.mivorio.dev459376.app768917.IntentLauncher.launch(view.getContext(), intentUrl);
	    				}
	    				catch (ActivityNotFoundException ex) {
	    					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	    				}

	    				lastUrl = intentUrl;
	    			}
	    			else {
	    				handled = false;
	    				lastUrl = url;
	    			}
	    		}
	    		catch (Exception ex) {
	    			// The failure toast and the recorded lastUrl depend on how far the work got: a
	    			// WebView URL, an intent URI that was already built, or neither.
	    			if (UrlUtils.isWebViewUrl(uri)) {
	    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
	    				lastUrl = url;
	    			}
	    			else if (intentUri != null) {
	    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
	    				lastUrl = intentUrl;
	    			}
	    			else {
	    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show(); 
	    				lastUrl = url;
	    			}
	    		}
	    	}
	    	else if ("file:///android_asset/webkit/".equals(url)) { 
	    		handled = false;
	    	}
	    	else if ("about:blank".equalsIgnoreCase(url)) {
	        	// Handle about:blank page by going back to the last url
	    		Uri lastUri = Uri.parse(lastUrl);
	    		String lastUriScheme = null;
	        	if (lastUri != null) {
	        		lastUriScheme = lastUri.getScheme();
	        	}
				// These schemes cannot load in the WebView, so a remembered address of this kind
				// is routed through handleUrl again instead of being loaded.
				boolean customScheme = (
												("mivorio".equals(lastUriScheme))
											||	("tel".equals(lastUriScheme))
											||	("mailto".equals(lastUriScheme))
											||	("geo".equals(lastUriScheme))
											||	("market".equals(lastUriScheme))
											||  ("vnd.youtube".equals(lastUriScheme))
										);
	        	// The recursive call sets lastUrl again through the scheme branch it reaches.
	        	if (customScheme) {
	        		handleUrl(view, lastUri);
	        	}
	        	else {
	        		view.loadUrl(lastUrl);
	        	}
	    	} 
	    	else {
		    	// Ordinary pages load in the WebView and become the return target for about:blank.
		    	handled = false;
		    	lastUrl = url;
	    	}	    		
	    		
    		
    		return handled;
    	}


    	@Override
    	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    		return super.shouldInterceptRequest(view, url);
    	}
    	

    	@SuppressWarnings("deprecation")
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		boolean handled = false;

    		// A null or empty URL is recorded and reported as handled, so the WebView does not try
    		// to load it.
    		if (url != null && !url.equals("")) {
    			handled = handleUrl(view, Uri.parse(url));
    		} 
    		else {
    			lastUrl = url;
    			handled = true;
    		}
	    	
    		return handled;
     	}
    	
    	@TargetApi(Build.VERSION_CODES.N)
		@Override
    	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    		// From Android N the request-based overload is called, and it shares all routing with
    		// the string overload.
    		return handleUrl(view, request.getUrl());
    	}

    	@Override
    	public void onLoadResource(WebView view, String url) {}

    	@Override
    	public void onPageFinished(WebView view, String url) {
    		// Stops the refresh spinner and pushes cookies from the finished page to storage.
    		pageLoading = false;
    		if (refreshItem != null) {
    			MenuItemCompat.collapseActionView(refreshItem);
    		}
    		CookieSyncManager.getInstance().sync();
    	}
    	
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		// startRefreshAnimation does nothing until the menu has created refreshItem.
    		pageLoading = true;
    		startRefreshAnimation();
    	}

    	@SuppressWarnings("deprecation")
		@Override
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

    	}
    }
    
    
    private static String[] locationPermissions = 
	{
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	private final int LOCATION_PERMISSION_REQUEST = 1;
	/**
	 * Hold the WebView's geolocation request while the runtime permission dialog is open.
	 * onRequestPermissionsResult answers and clears them.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
    
    private final class GeolocationChromeClient extends WebChromeClient {
	      @Override
		  public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
		                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		        // Grants twice the requested size, so an estimatedSize of 5 MB gives a 10 MB
		        // quota.
		        quotaUpdater.updateQuota(estimatedSize * 2);
		  }

		  @Override
		  public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			  
			    // The third invoke argument is false throughout, so no answer is kept for later
			    // prompts from the origin.
			    if(!geolocationEnabled){ //do not request access to geolocation
			    		callback.invoke(origin, false, false);
			    		return;
			    }

			  	// The site is allowed at once only when both fine and coarse location are already
			  	// granted.
			  	if (ContextCompat.checkSelfPermission(Website481005.this, Manifest.permission.ACCESS_FINE_LOCATION) == 
			  			PackageManager.PERMISSION_GRANTED && 
			  		ContextCompat.checkSelfPermission(Website481005.this, Manifest.permission.ACCESS_COARSE_LOCATION) == 
			  			PackageManager.PERMISSION_GRANTED){
			  		callback.invoke(origin, true, false);
			  	}
			  	else{
			  		pendingGeoCallback = callback;
			  		pendingGeoOrigin = origin;
			  		
			  		// If neither permission needs a rationale, the system request is made at once.
			  		// Otherwise a dialog explains it first.
			  		if (!ActivityCompat.shouldShowRequestPermissionRationale(Website481005.this, Manifest.permission.ACCESS_FINE_LOCATION) && 
			  			!ActivityCompat.shouldShowRequestPermissionRationale(Website481005.this, Manifest.permission.ACCESS_COARSE_LOCATION)){
			  			
			  			ActivityCompat.requestPermissions(Website481005.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
			  		}
			  		else{
				        String message = getString(R.string.location_permission_request);
						new AlertDialog.Builder(Website481005.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int which) {
							    // Both button listeners carry the same switch on which button
							    // fired: the OK button requests permission and Cancel denies the
							    // site.
							    switch (which){
				        			case DialogInterface.BUTTON_POSITIVE:
				        				ActivityCompat.requestPermissions(Website481005.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
				        				break;

				        			case DialogInterface.BUTTON_NEGATIVE:
				        				pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				        				break;
				        		}
							 }
						    })
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
							 public void onClick(DialogInterface dialog, int which) {
								 switch (which){
			        			case DialogInterface.BUTTON_POSITIVE:
			        				ActivityCompat.requestPermissions(Website481005.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
			        				break;

			        			case DialogInterface.BUTTON_NEGATIVE:
			        				pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
			        				break;
			        		}
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener(){

							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog by back or outside touch also denies the
								// site, so the WebView callback always gets an answer.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
							
						})
						.create()
						.show();
			  		}
			  	}
		  }
	}
    
	
	
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    	// Stored so the page callbacks can expand or collapse its action view as a loading
    	// indicator.
    	refreshItem = menu.findItem(R.id.refresh);
    	
    	//keep the state
    	if (pageLoading) {
    		// The menu can be built after onPageStarted has already fired, so the spinner is
    		// restarted here to match pageLoading.
    		startRefreshAnimation();
    	}
    	
        return super.onCreateOptionsMenu(menu);
    }
    
    
    /**
     * Expanding the refresh item's action view shows the spinner, and onPageFinished collapses it.
     */
    protected final void startRefreshAnimation() {
    	if (refreshItem != null) {
    		MenuItemCompat.expandActionView(refreshItem);
    	}
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
		switch (item.getItemId()) {
		
		
			// Reload causes the page to start again, which restarts the spinner through
			// onPageStarted.
			case R.id.refresh:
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back steps through WebView history first, and only leaves the screen through super when
        // no history is left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        }
        
        if (!handled) {
        	handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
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
    protected void onPause() {
        super.onPause();
        
        // Pauses the WebView by method name through reflection, so a missing method is silently
        // skipped.
        invokeWebViewMethod("onPause");
        
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }
    
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    	
    	switch(requestCode){
			case LOCATION_PERMISSION_REQUEST:
				// When no geolocation request is pending, this case falls through to default and
				// super handles the result.
				if(pendingGeoCallback != null && pendingGeoOrigin != null){
					boolean allow = false;
					// Access is allowed only when the result array is non-empty and every entry is
					// granted. An empty array, as from an interrupted request, means deny.
					if (grantResults.length > 0) {
						allow = true;
		            	for(int grantResult : grantResults){
		            		if(grantResult != PackageManager.PERMISSION_GRANTED){
		            			allow = false;
		            		}
		            	}
		            }
					// The pending pair is cleared after use, so a later unrelated result cannot
					// answer it twice.
					pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
					
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
    	}	
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Mirrors onPause: the WebView resumes by reflection, and cookie syncing starts again.
        invokeWebViewMethod("onResume");
        
        CookieSyncManager.getInstance().startSync();
    }
    
    /* Save the web view state */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The WebView history is saved into the activity bundle that onCreate passes to
    	// restoreState.
    	webView.saveState(outState);
    }
    
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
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
	protected String getActivityTypeForAnalytics() { return "Website"; }


	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Website481005_activity_title); }
	
	
	/**
	 * One static checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {return false;}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
