/*
 * Shows HTML pages bundled in the app's assets inside a WebView, with a toolbar, an ad banner, a
 * refresh action, back navigation through page history and hand-off of non-web links to other
 * apps. onCreate configures the WebView and picks the first page, then UrlWebViewClient takes over
 * navigation. UrlWebViewClient records the current page in pageUrl and the load state in
 * pageLoading, and the refresh menu item and retry dialog read both. PermissionChromeClient turns
 * web geolocation prompts into Android runtime permission requests and parks the web callback
 * until onRequestPermissionsResult answers it. onPause and onResume toggle the resumed flag and
 * pause or resume the WebView's timers and cookie syncing.
 */
package com.cynelia.maulidbarzanjimp3offline;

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
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html147575 extends AndromoActivity {
    // Theme to apply
    int themeId = -1;
    // View variables
    WebView webView;
    /**
     * Set in onCreateOptionsMenu and null until the menu is built, so every use checks it first.
     */
    MenuItem refreshMenuItem;
    // State variables
    private String pageUrl;
    private int pendingRequestCode = -1;
    /**
     * resumed follows onResume/onPause and gates the retry dialog; pageLoading is written by the
     * web client's page start and finish callbacks so a menu built mid-load can still show the
     * loading state; geolocationEnabled drives both the WebView setting and how location prompts
     * are answered.
     */
    private boolean resumed, externalIntentFallback = false, pageLoading = false, geolocationEnabled = false;
    /**
     * One flag feeds all four zoom and viewport settings in onCreate, so zoom is switched on or
     * off as a whole.
     */
    private boolean zoomEnabled = true;
    /**
     * Both location permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so one helper instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ReachabilityHelper reachability = new AndromoActivity.ReachabilityHelper();

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current view; if
     * the method does not exist, or the view is not yet created, nothing happens.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                //noinspection JavaReflectionMemberAccess
                Method method = WebView.class.getMethod(methodName);
                try {
                    method.invoke(webView);
                } catch (IllegalAccessException e) {

                } catch (InvocationTargetException e) {

                }
            } catch (NoSuchMethodException e) {
                //Ignore
            }
        }
    }

    /**
     * Expands the refresh item's action view to show that a page is loading; onPageFinished
     * collapses it again.
     */
    protected final void updateRefreshItem() {
        if (refreshMenuItem != null){
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html147575_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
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

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public void onBackPressed() {
        // Fall through to parent
        super.onBackPressed();
    }

    @SuppressLint("AddJavascriptInterface")
	@SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pick theme
        if (themeId == -1) {
            // The theme is resolved only while themeId still holds the -1 "not chosen" value.
            themeId = DefaultNowPlayingText.resolveTheme(this);
        }

        // Setup toolbar
        setToolbarTitle(R.string.Html147575_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onPause, onResume or
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        // Set up the web view
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionChromeClient());
        
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        //The provides hover behavior on pages.
        webView.getSettings().setLightTouchEnabled(true);
        
        // Handle local storage
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under this app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // API 21+ only features
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets https pages load some http content and accept third-party cookies; these calls
            // exist only from Lollipop on.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        //Enable plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Set zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Keeps pinch zoom while hiding the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads are handed to whichever app views that URL and MIME type rather than being
        // saved by the WebView.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// With no app for the type, the URL is given to a browser instead.
					UrlIntents.openInBrowser(webView.getContext(), url);
				}
            }});

        // Check for a request to navigate to a page
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.NAVIGATION_PAGE");
        }

        if ((navigationPage != null) && !navigationPage.equals("")) {
            // Navigate to the page
            String uri = "file:///android_asset/Html147575" + navigationPage;
            webView.loadUrl(uri);
        } else if (savedInstanceState != null) {
            // Restore our previous state
            webView.restoreState(savedInstanceState);
        } else {
            // Load default page
            webView.loadUrl(getString(R.string.Html147575_webview_content));
        }
        
        // Loads the content banner into its layout slot; onDelayedAdLoad repeats the same call.
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The page may have started loading before the menu existed, so the loading state is
        // applied here as well.
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's own history and leaves the activity only when there is
		// nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
            	// Refresh button
            	if (webView != null) {
                    // pageUrl is used in preference to reload because after a failed load the
                    // WebView shows about:blank, and reload would reload that blank page rather
                    // than the one that failed.
                    if (pageUrl != null) {
                        webView.loadUrl(pageUrl);
                    } else {
                        webView.reload();
                    }
            	}
            	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pause WebView timers/plugins
        invokeWebViewMethod("onPause");
        // Pairs with startSync in onResume so cookies are synced only while the activity is in the
        // foreground.
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    /**
     * Hold the WebView's geolocation callback and origin while the runtime permission request is
     * pending.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the one used by both requestPermissions calls in PermissionChromeClient.
        if (requestCode == 1) {
            if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                boolean allGranted = true;
                // An empty result array counts as a denial, as does any single denied permission.
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                } else {
                    allGranted = false;
                }
                // The third argument false means the decision is not remembered, so the page will
                // ask again next time.
                pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
                return;
            }
        }

        // Any other request code, or a result that arrives with nothing pending, goes to the
        // parent.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume WebView timers/plugins
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        // Set after the WebView resumes; showRetryDialog only shows its dialog while this is true.
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves WebView history so that onCreate can restore it when the activity is recreated
        // without a navigation-page extra.
        super.onSaveInstanceState(outState);
        // Let webview save its state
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
    @SuppressLint("InlinedApi")
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class PermissionChromeClient extends WebChromeClient {

    	/**
    	 * Grants twice the size the page estimates, so an estimate of 5 MB yields a 10 MB quota.
    	 */
    	@Override
		@SuppressWarnings("deprecation")
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
	            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {

	    	// Set the Web SQL database quota to twice the estimated size
	    	quotaUpdater.updateQuota(estimatedSize * 2);
	    }

    	/**
    	 * With geolocation enabled, the web origin is allowed at once if both Android location
    	 * permissions are already granted; otherwise the callback is parked and permission is
    	 * requested, either directly or after an explanatory dialog.
    	 */
    	@Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // First ensure we have the java (fine and coarse) location permissions
                if ((ContextCompat.checkSelfPermission(Html147575.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html147575.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // We have permission from java, proceed as normal
                    callback.invoke(origin, true, false);
                } else {
                    // We need to request a location permission from the java side
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // When neither permission needs a rationale, the system dialog is shown
                    // straight away; otherwise the app's own message is shown first and the
                    // request is made only if the user presses OK.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html147575.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html147575.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html147575.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html147575.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel answers the web origin with a denial without
                                        // asking the system.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog, for example with Back, also denies the
                                // origin.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html147575.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                // Disallow geolocation
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides which navigations stay in the WebView and which go to other apps. It also keeps
     * pageUrl and pageLoading current for the activity.
     */
    private final class UrlWebViewClient extends WebViewClient {
    	/**
    	 * The URL last handled or launched; an about:blank navigation replays it, re-dispatching
    	 * external schemes or reloading web pages.
    	 */
    	String lastUrl = "";

        @SuppressWarnings("unused")
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Update refresh button
            pageLoading = false;
            if (refreshMenuItem != null){
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Force sync cookies
            CookieSyncManager.getInstance().sync();

            // Clear pseudo URL from history
            if (url.equals("about:blank")) {
                // Removes the blank placeholder from history so Back does not land on it.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// about:blank is skipped so that pageUrl keeps the failed page for Retry and Refresh.
        	if (!url.equals("about:blank")) {
            	pageUrl = url;
        	}
            // Update refresh button
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; the overload below handles API 23+ and passes the request URL
            // into the same dialog logic.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError (final WebView view, WebResourceRequest request, WebResourceError error) {
            showRetryDialog(view, request.getUrl().toString());
        }

        private void showRetryDialog(final WebView view, String url) {
            // Only a failure of the main page triggers the dialog; a failing image or script,
            // whose URL differs from pageUrl, is ignored.
            if ((pageUrl != null) && pageUrl.equals(url)) {
                // About blank to stop page from trying to resolve and load more resources which will again fail
                view.loadUrl("about:blank");
                // A paused or finishing activity gets no dialog, but the blank page is still
                // loaded.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html147575.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            // Repeat the request
                            if (pageUrl != null) {
                                // Retry reloads pageUrl, which still holds the failed URL because
                                // onPageStarted skips about:blank.
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            // Just dismiss
                            dlg.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @SuppressLint("HandlerLeak")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        
        /**
         * Records the URI in lastUrl, then tries the intent built by UrlIntents.createIntent; any
         * exception while building or starting it shows a toast and returns false.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
        	// Remember the URL
        	lastUrl = uri.toString();
        	
        	// Determine the external application intent
        	try {
        		Intent intent;
        		intent = UrlIntents.createIntent(uri, scheme);
        		startActivity(intent);
        		return true;
        	} catch (Exception e) {
        		//Ignore
        	}

			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
       		return false;
        }
        
        /**
         * Same pattern using a plain action intent; a failedResource of 0 fails silently without a
         * toast.
         */
        private boolean startActionIntent(String action, Uri uri, int failedResource) {
        	// Remember the URL
        	lastUrl = uri.toString();
        	
        	// Determine the external application intent
        	try {
        		Intent intent;
        		intent = new Intent(action, uri);
        		startActivity(intent);
        		return true;
        	} catch (Exception e) {
        		//Ignore
        	}

        	// Zero means no message was supplied.
        	if (failedResource != 0) {
        		// Show the failure message
                Toast.makeText(getApplicationContext(), failedResource, Toast.LENGTH_SHORT).show();
        	}
       		return false;
        }

        /**
         * Returns true when the navigation has been handled here and the WebView must not load it,
         * and false to let the WebView load it. The branches are tried in order: external URIs,
         * then known app schemes, then the fallback mode, then asset and blank URLs.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            // Determine how to handle the URL based on the scheme
            String scheme = uri.getScheme();
            String url = uri.toString();
            
            
		    // URIs that UriChecks.isExternal accepts go to UrlIntents.openExternal, and a toast
		    // shows when that reports failure.
		    if (UriChecks.isExternal(uri)) {
		    	// Launch external app to handle navigation
		        if (!UrlIntents.openExternal(Html147575.this, uri)) {
		        	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
		        }
		    	lastUrl = uri.toString();
		    	
	    		return true;
	    	} else if ("tel".equals(scheme)) {
	    		// tel links open the dialer with the number pre-filled rather than calling.
	    		startActionIntent(Intent.ACTION_DIAL, IntentFactory.withCode(UriChecks.normalizeTel(uri), 5432), R.string.dialer_not_available);
	    		return true;
	    	} else if (!externalIntentFallback && ("sms".equals(scheme) || "smsto".equals(scheme))) {
	    		// SMS schemes are handled here only when fallback mode is off; in fallback mode
	    		// they reach the branch below.
	    		startExternalIntent(IntentFactory.withCode(uri, 5432), scheme);
	    		return true;
	    	} else if ("mailto".equals(scheme)) {
	    		// Show Toast explaining that they may not be able to send an email
	            startActionIntent(Intent.ACTION_VIEW, IntentFactory.withCode(uri, 5418), R.string.no_email_clients_configured);
	            return true;
	    	} else if ("geo".equals(scheme)) {
	    		startActionIntent(Intent.ACTION_VIEW, IntentFactory.withCode(uri, 5418), R.string.no_app_found_to_open_map_location);
	    		return true;
	    	} else if ("market".equals(scheme)) {
	    		startActionIntent(Intent.ACTION_VIEW, IntentFactory.withCode(uri, 5432), R.string.no_app_found_to_open_market_link);
	    		return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.withCode(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
	    	}

	    	// Fallback mode: URIs that UriChecks.isInternal accepts stay in the WebView, and all
	    	// others are converted and opened in a browser.
	    	if (externalIntentFallback) {
	    		Uri convertedUri = null;
	            String convertedUrl = null;
	            try {
	            	if (UriChecks.isInternal(uri)) {
	            		lastUrl = url;
		            	return false;
	            	}
	            	// If the conversion throws, the catch below reports using the most specific
	            	// URI available.
	            	convertedUri = IntentFactory.toExternal(uri);
	            	convertedUrl = convertedUri.toString();

		            try {
			            UrlIntents.openInBrowser(view.getContext(), convertedUrl);
			        } catch (ActivityNotFoundException e) {
			        	Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		            }
	            	lastUrl = convertedUrl;
	            	return true;
	            } catch (Exception e) {
	            	// The catch returns true on every path, so a URI that failed to convert is
	            	// never loaded by the WebView.
	            	if (UriChecks.isInternal(uri)) {
	                	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayText(UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
	            		lastUrl = url;
	            		return true;
	            	} else if (convertedUri != null) {
	                	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(convertedUri)), Toast.LENGTH_SHORT).show();
	            		lastUrl = convertedUrl;
	            		return true;
	            	}
                	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
		    		lastUrl = url;
	            	return true;
	            }
	    	} else if ("file:///android_asset/webkit/".equals(url)) {
	    		// This asset URL is left for the WebView to load.
	    		return false;
	    	} else if ("about:blank".equalsIgnoreCase(url)) {
	    		// about:blank after an external scheme: replay the last URL
	    		Uri lastUri = Uri.parse(lastUrl);
	    		// lastUrl is re-dispatched if its scheme is one of the listed external ones;
	    		// otherwise it is reloaded in the WebView.
	    		if (lastUri != null) {
	    			String lastScheme = lastUri.getScheme();
	    			if ("andromo".equals(lastScheme) ||
	    					"tel".equals(lastScheme) ||
	    					"mailto".equals(lastScheme) ||
	    					"geo".equals(lastScheme) ||
	    					"market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
	    					"sms".equals(lastScheme) ||
	    					"smsto".equals(lastScheme)) {
	    				// Recursion is bounded because lastUri has an external scheme, which the
	    				// scheme branches above handle without reaching this branch again.
	    				handleUrlOverride(view, lastUri);
	    				return true;
	    			}
	    		}
	    		
	    		// Otherwise reload the last URL
	    		view.loadUrl(lastUrl);
	    		// True keeps about:blank itself from loading, since loadUrl has already started
	    		// the replacement.
	    		return true;
	    	} else {
    			// Ordinary web and asset URLs load in the WebView and become the URL to replay.
    			lastUrl = url;
        		return false;
    		}
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24+ entry point; both overloads route through handleUrlOverride.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	
            // A null or empty URL is swallowed rather than loaded.
            if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
            }
            else{
        	    return handleUrlOverride(view, Uri.parse(url));
            }


    	}
    }
}
