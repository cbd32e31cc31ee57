/*
 * Wraps a Google Mobile Ads interstitial for the shared interstitial helper. isReadyFor builds a
 * fresh InterstitialAd for the unit id, attaches a listener and starts loading it; isLoaded
 * reports readiness; showAd displays it. Around the show, audio is paused through AudioService,
 * and the context and flags are recorded in static fields of InterstitialHelperBase. The
 * listener's onAdClosed reads those fields to resume audio and then clears them, so it relies on
 * showAd having run first. load and onDismissed drop the ad, so isReadyFor must run again before
 * the next show.
 */
package com.mivorio.dev459376.app768917;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
	/**
	 * Fixed at construction and given to every InterstitialAd this helper creates.
	 */
	private String adUnitId;
	/**
	 * Current ad, or null when none; replaced on each isReadyFor and cleared by the listener, load
	 * and onDismissed.
	 */
	InterstitialAd ad;
	
	public AdMobInterstitial(String adUnitId) {
		this.adUnitId = adUnitId;
	}

    /**
     * Adds each key as a test device and returns the same builder; a null builder or an empty list
     * passes through unchanged. keys must be non-null whenever the builder is.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder reqBuilder, List<String> keys) {
		if (reqBuilder != null && !keys.isEmpty()) {
			for (int i = 0; i < keys.size(); i++) {
			    reqBuilder.addTestDevice(keys.get(i));
			}
		}
		return reqBuilder;
	}
	
	/**
	 * Starts from a fixed list of ten test-device ids. Extra comma-separated keys are added only
	 * when stringKeys is non-empty, with whitespace around the commas trimmed, so "a , b" adds "a"
	 * and "b".
	 */
	private static AdRequest buildAdRequest() {
		final String stringKeys = "";
		final boolean useBundleKeys = !stringKeys.isEmpty();
		final String bundleKeys = "";
		
		AdRequest.Builder reqBuilder = addTestDevices(new AdRequest.Builder(), Arrays.asList(
			"B3EEABB8EE11C2BE770B684D95219ECB", 
			"C39203941AC786B976B85F06ACEB89BE", 
			"5444FE11789FF7333B9F56DB9EC0C446", 
			"390628E1FDFD79E35567637E2603A8EB", 
			"EED192D773A9B7436C3A9A743587FA4D", 
			"622AA3C27ADCC76B9ABFE62D22F8D4EF", 
			"2286CDC2A13EC017EDC99FCD411F0C92", 
			"40B1500D2CDD19C0520EF1919AB29C70", 
			"E43A84FAA5F4D1437B4F711DB66BCD5E", 
			"C59B8D0CED3705D8942A7832FB2A3C28"));
		
		if (useBundleKeys) {
		    final List<String> bundleList = bundleKeys.isEmpty() ? new ArrayList<String>() : Arrays.asList(bundleKeys.split("\\s*,\\s*"));
		    reqBuilder = addTestDevices(reqBuilder, bundleList);
		}
		return reqBuilder.build();
	}
	
	@Override
	protected int getAdState() {
		return AdStates.ADMOB;
	}
	
	/**
	 * Returns false only for a null activity; otherwise returns true at once, without waiting for
	 * the load. Each call discards the previous ad and requests a new one, built on the
	 * application context rather than the activity.
	 */
	@Override
	protected boolean isReadyFor(Activity activity) {
		if (activity != null) {
  	    	new StringBuilder("initializeInterstitial - AdMob unitID").append(adUnitId);
  	    	
  	    	ad = new InterstitialAd(activity.getApplicationContext());
  	        ad.setAdUnitId(adUnitId);

  	        if (ad != null) {
  	            if (!ad.isLoaded()) {
  	        		final AdRequest adReq = buildAdRequest();
  	        		// Captured so the failure callback can tell whether ad has since been replaced
  	        		// by a newer request.
  	        		final InterstitialAd requested = ad;
  	        		
  	        		ad.setAdListener(new AdListener() {
  	        	        @Override
  	        	        public void onAdClosed() {
  	        	        	// Clearing ad makes isLoaded false, so a closed ad is never shown
  	        	        	// twice.
  	        	        	AdMobInterstitial.this.ad = null;
  	        	        	final Context appCtx = InterstitialHelperBase.appContext;
  	        	        	// Resume the audio that was paused while the ad was shown
  	        	        	if (appCtx != null && InterstitialHelperBase.audioServiceFound) {
  	        	        		// The receiver registered in showAd is removed before the paused
  	        	        		// item is sent back with PLAY_IF_PAUSED.
  	        	        		InterstitialHelperBase.unregisterStateReceiver(appCtx);
  	        	        		if (InterstitialHelperBase.pausedAudioItem != null) {
  	        	        			final Intent intent = new Intent("com.mivorio.dev459376.app768917.audio.action.PLAY_IF_PAUSED", null, appCtx, AudioService.class);
  	        	        			intent.putExtra("com.mivorio.dev459376.app768917.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
  	        	        			appCtx.startService(intent);
  	        	        			InterstitialHelperBase.pausedAudioItem = null;
  	        	        		} else {
  	        	        			InterstitialHelperBase.awaitingItem = false;
  	        	        		}
  	        	        	}
  	        	        	// Cleared whether or not audio was resumed, before the helper's
  	        	        	// onPause runs.
  	        	        	InterstitialHelperBase.appContext = null;
  	        	        	AdMobInterstitial.this.onPause();
  	        	        }

  	        	        @Override
  	        	        public void onAdFailedToLoad(int errorCode) {
  	        	        	if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
  	        	        	} else {
  	        	        	}
  	        	        	// A failed ad is discarded, so a later isReadyFor starts over. A newer ad
  	        	        	// requested meanwhile is left to its own callbacks.
  	        	        	if (AdMobInterstitial.this.ad != requested)
  	        	        		return;
  	        	        	AdMobInterstitial.this.ad = null;
  	        	        	AdMobInterstitial.this.onStop();
  	        	        }

  	        	        @Override
  	        	        public void onAdLoaded() {
  	        	        	if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
  	        	        	} else {
  	        	        	}
  	        	        }

  	        	        @Override
  	        	        public void onAdOpened() {
  	        	        	if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
  	        	        	} else {
  	        	        	}
  	        	        }
  	        	    });
  	        	    // The listener is attached before loading, so callbacks from this load reach
  	        	    // it.
  	        	    ad.loadAd(adReq);
  	            }
  	            
  	        	return true;
  	        }
		}
		return false;
	}

	@Override
	protected boolean isLoaded() {
		// True only when an ad exists and the library reports it fully loaded.
		return ad != null && ad.isLoaded();
	}
	
	@Override
	protected boolean showAd(Activity activity) {
    	new StringBuilder("showInterstitial - AdMob unitID").append(adUnitId);
    	
        // Does nothing and returns false unless an ad exists and has finished loading.
        if (ad != null) {
            if(ad.isLoaded()) {
            	// Stores the activity in the shared static state that onAdClosed later reads.
            	appContext = activity;
            	registerStateReceiver(activity);
            	awaitingItem = true;
            	
    			final Intent intent = new Intent("com.mivorio.dev459376.app768917.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
    			// startService returns null when no matching service exists; the shared state is
    			// then rolled back, so onAdClosed skips the resume step.
    			final ComponentName svcName = activity.startService(intent);
    			audioServiceFound = svcName != null;
    			new StringBuilder("Audio service exists: ").append(audioServiceFound);
    			
    			if (!audioServiceFound) {
    				appContext = null;
    				awaitingItem = false;
    				unregisterStateReceiver(activity);
    			}
    			
            	// Shown whether or not the audio service was found.
            	ad.show();
            	return true;
            }
        }
		
		return false;
	}

	@Override
	protected void load() {
    	if (ad != null) {
    		ad = null;
    	}
	}

	@Override
	protected void onDismissed() {
    	if (ad != null) {
    		ad = null;
    	}
	}
}
