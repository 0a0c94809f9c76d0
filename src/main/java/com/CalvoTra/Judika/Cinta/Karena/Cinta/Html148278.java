/*
 * Shows a bundled HTML archive, or a configured start address, in a WebView inside a toolbar
 * activity that also loads an ad. The client classes route special links (phone, SMS, mail, maps,
 * store, video, app links) to other apps, and can send every non-local link out of the WebView.
 * They replace failed pages with about:blank, offer a retry, and ask for location permission on
 * the page's behalf. Activity fields such as currentUrl, loading, resumed and the pending
 * geolocation callback are shared between the lifecycle methods and the two client classes.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html148278
  extends AndromoActivity
{
  /**
   * Requested together under request code 1, the same code onRequestPermissionsResult checks
   * before it answers a pending geolocation prompt.
   */
  private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  WebView webView;
  int appLabelId = -1;
  private int unusedIndex = -1;
  /**
   * Address of the last page that began loading other than about:blank. Refresh and Retry use it
   * to return to the real page after an error has swapped in the blank page.
   */
  private String currentUrl;
  private boolean externalLinks = false;
  /**
   * A geolocation prompt left waiting while the runtime permission request or the rationale dialog
   * is open; it is answered and cleared in onRequestPermissionsResult.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
  /**
   * Also decides whether onCreate turns geolocation on in the WebView settings; while false, every
   * page request for location is refused at once.
   */
  private boolean geolocationEnabled = false;
  private boolean loading = false;
  MenuItem refreshItem;
  /**
   * True between onResume and onPause. The retry dialog is shown only while this is set.
   */
  private boolean resumed;
  private boolean zoomEnabled = true;
  
  /**
   * getMethod finds only public methods with no parameters, so methodName must name one of those.
   */
  private void invokeWebViewMethod(String methodName)
  {
    if (webView != null) {
      // Called by reflection so a missing method is silently skipped
      try
      {
        WebView.class.getMethod(methodName).invoke(webView);
      }
      catch (NoSuchMethodException e) {}catch (IllegalAccessException e) {}catch (InvocationTargetException e) {}
    }
  }
  
  protected final void startRefreshAnimation()
  {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }
  
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Html148278_activity_title);
  }
  
  protected String getActivityTypeForAnalytics()
  {
    return "HTML Archive";
  }
  
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // The value is resolved only on the first onCreate of this instance, while it still holds -1.
    if (appLabelId == -1) {
      appLabelId = ColorResolver.resolve(this);
    }
    setToolbarTitle(R.string.Html148278_activity_title);
    CookieSyncManager.createInstance(this);
    webView = ((WebView)findViewById(R.id.webView1));
    webView.setWebChromeClient(new ArchiveChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new ArchiveWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Points web databases at the app's private databases directory, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // The mixed content mode and the third-party cookie setting exist only from API 21.
    if (Build.VERSION.SDK_INT >= 21)
    {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    // setPluginState is applied only when the platform's SDK_INT is above 7.
    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // The zoom settings below all follow zoomEnabled. The on-screen zoom buttons stay hidden, so
    // only pinch zoom is available.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    webView.setDownloadListener(new DownloadListener()
    {
      // First offers the file to any app that can view its URL and MIME type. If none can, it
      // falls back to opening the URL, and shows a toast only when that also finds no app.
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
      {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse(url), mimeType);
        try
        {
          startActivity(intent);
          return;
        }
        catch (ActivityNotFoundException e)
        {
          try
          {
            IntentLauncher.openUrl(webView.getContext(), url);
          }
          catch (ActivityNotFoundException e2)
          {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });
    String page = "";
    Intent intent = getIntent();
    if (intent != null) {
      page = intent.getStringExtra("com.CalvoTra.Judika.Cinta.Karena.Cinta.NAVIGATION_PAGE");
    }
    if ((page != null) && (!page.equals("")))
    {
      webView.loadUrl("file:///android_asset/Html148278" + page);
    }
    else if (bundle != null)
    {
      webView.restoreState(bundle);
    }
    else
    {
      webView.loadUrl(getString(R.string.Html148278_webview_content));
    }
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout, AdFormat.Placement.DEFAULT);
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    refreshItem = menu.findItem(R.id.refresh);
    // A page load may start before the menu exists, so the refresh animation is started here if a
    // load is already in progress.
    if (loading) {
      startRefreshAnimation();
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout, AdFormat.Placement.DEFAULT);
  }
  
  public void onDestroy()
  {
    super.onDestroy();
    if (webView != null) {
      webView.destroy();
    }
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back steps through web history first and leaves the activity only when there is none.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack()))
    {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(item);
    }
    if (webView != null) {
      // Loads currentUrl instead of calling reload, because after an error the WebView shows
      // about:blank and reload would only load the blank page again.
      if (currentUrl != null) {
        webView.loadUrl(currentUrl);
      } else {
        webView.reload();
      }
    }
    return true;
  }
  
  public void onPause()
  {
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    boolean granted = true;
    // Results for other request codes, or with no prompt pending, go to the superclass.
    if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null))
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // Location is granted only when every requested permission was granted
    if (grantResults.length > 0)
    {
      int length = grantResults.length;
      int index = 0;
      for (;;)
      {
        if (index >= length)
        {
          geoCallback.invoke(geoOrigin, granted, false);
          geoCallback = null;
          geoOrigin = null;
          return;
        }
        if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
          break;
        }
        index += 1;
      }
    }
    // Reached when grantResults is empty or any entry is not PERMISSION_GRANTED, so the page is
    // refused location.
    granted = false;
    geoCallback.invoke(geoOrigin, granted, false);
    geoCallback = null;
    geoOrigin = null;
  }
  
  public void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    // Lets showRetryDialog know it may show a dialog.
    resumed = true;
  }
  
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (webView != null) {
      webView.saveState(bundle);
    }
  }
  
  public void onStart()
  {
    super.onStart();
  }
  
  public void onStop()
  {
    super.onStop();
  }
  
  protected void setContentView()
  {
    setContentView(R.layout.webview_main);
  }
  
  final class ArchiveChromeClient
    extends WebChromeClient
  {
    private ArchiveChromeClient() {}
    
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }
    
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      // Asks the user only when location is enabled and neither permission is already granted; the
      // answer never tells the WebView to remember it.
      if (!geolocationEnabled)
      {
        callback.invoke(origin, false, false);
        return;
      }
      if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html148278.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Html148278.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
      {
        callback.invoke(origin, true, false);
        return;
      }
      // Saved so the asynchronous permission result can answer this prompt later.
      geoCallback = callback;
      geoOrigin = origin;
      // Requests the permissions straight away unless the system advises showing a rationale, in
      // which case the message dialog comes first.
      if ((!ActivityCompat.shouldShowRequestPermissionRationale(Html148278.this, "android.permission.ACCESS_FINE_LOCATION")) && (!ActivityCompat.shouldShowRequestPermissionRationale(Html148278.this, "android.permission.ACCESS_COARSE_LOCATION")))
      {
        ActivityCompat.requestPermissions(Html148278.this, Html148278.locationPermissions, 1);
        return;
      }
      String message = getString(R.string.location_permission_request);
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
          // Cancel refuses location; OK requests the permissions, and the result arrives in
          // onRequestPermissionsResult.
          case DialogInterface.BUTTON_NEGATIVE: 
            geoCallback.invoke(geoOrigin, false, false);
            break;
          case DialogInterface.BUTTON_POSITIVE: 
            ActivityCompat.requestPermissions(Html148278.this, Html148278.locationPermissions, 1);
            return;
          default: 
            break;
          }
        }
      };
      // Dismissing the dialog without pressing a button also refuses location.
      new android.support.v7.app.AlertDialog.Builder(Html148278.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          geoCallback.invoke(geoOrigin, false, false);
        }
      }).create().show();
    }
  }
  
  final class ArchiveWebViewClient
    extends WebViewClient
  {
    /**
     * The last address handled or requested. The about:blank branch of handleUrlOverride uses it
     * to go back to that address.
     */
    String lastUrl = "";
    
    private ArchiveWebViewClient() {}
    
    private void showRetryDialog(final WebView view, String failingUrl)
    {
      // Acts only when the error is for currentUrl, so an error for some other address leaves the
      // page alone.
      if ((currentUrl == null) || (!currentUrl.equals(failingUrl))) {
        return;
      }
      // Replaces the error page with a blank page. currentUrl stays at the failing address, so
      // Retry can load it again.
      view.loadUrl("about:blank");
      if (resumed)
      {
        // Skips the dialog while the activity is finishing, since it could not be shown.
        if (isFinishing()) {
          return;
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html148278.this);
        builder.setTitle("No Internet connection");
        builder.setMessage("Please check your connection and try again.");
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            if (currentUrl != null) {
              view.loadUrl(currentUrl);
            }
          }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        });
        builder.create().show();
      }
    }
    
    private boolean launchUriIntent(Uri uri, String scheme)
    {
      // Recorded before launching, so the about:blank branch can send this link out again.
      lastUrl = uri.toString();
      try
      {
        Intent intent = IntentLauncher.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }
    
    /**
     * Returns true when the link has been handled here and the WebView must not load it, and false
     * to let the WebView load it itself. The checks run in order: app links first, then the fixed
     * schemes, then the external-links mode, and last the blank-page and default cases.
     */
    private boolean handleUrlOverride(WebView view, Uri uri)
    {
      String scheme = uri.getScheme();
      String url = uri.toString();
      if (UriUtils.isAppLink(uri))
      {
        if (!IntentLauncher.openAppLink(Html148278.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme))
      {
        launchIntentOrToast("android.intent.action.DIAL", IntentFactory.prepare(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      // SMS links go to an app here only while externalLinks is off; with it on, they fall through
      // to the external branch below.
      if ((!externalLinks) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
      {
        launchUriIntent(IntentFactory.prepare(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme))
      {
        launchIntentOrToast("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme))
      {
        launchIntentOrToast("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme))
      {
        launchIntentOrToast("android.intent.action.VIEW", IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme))
      {
        launchIntentOrToast("android.intent.action.VIEW", IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      // In external-links mode, local addresses still load in the WebView. Anything else is
      // converted and opened outside the app, and every non-local path returns true.
      if (externalLinks)
      {
        String externalUrl = null;
        Uri externalUri = null;
        openExternal:
        {
          try
          {
            if (UriUtils.isLocalUri(uri))
            {
              lastUrl = url;
              return false;
            }
            externalUri = IntentFactory.toExternal(uri);
            externalUrl = externalUri.toString();
          }
          catch (Exception e)
          {
            // If converting fails, the code skips the open attempt and goes to the failure toast
            // below.
            break openExternal;
          }
          try
          {
            try
            {
              IntentLauncher.openUrl(view.getContext(), externalUrl);
            }
            catch (ActivityNotFoundException e)
            {
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            lastUrl = externalUrl;
            return true;
          }
          catch (Exception e) {}
        }
        Context context;
        String message;
        if (UriUtils.isLocalUri(uri))
        {
          context = getApplicationContext();
          message = getString(R.string.failed_to_open_url, UriUtils.format(UriUtils.describe(uri)));
        }
        else
        {
          // externalUri is set only when the conversion succeeded and the open attempt then
          // failed, so the toast names the converted address.
          if (externalUri != null)
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(externalUri)), Toast.LENGTH_SHORT).show();
            lastUrl = externalUrl;
            return true;
          }
          context = getApplicationContext();
          message = getString(R.string.failed_to_open_url, UriUtils.describe(uri));
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        lastUrl = url;
        return true;
      }
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      // about:blank replaces a page that failed; go back to the last requested address
      if ("about:blank".equalsIgnoreCase(url))
      {
        Uri previousUri = Uri.parse(lastUrl);
        String previousScheme = null;
        if (previousUri != null) {
          previousScheme = previousUri.getScheme();
        }
        if (("andromo".equals(previousScheme)) || ("tel".equals(previousScheme)) || ("mailto".equals(previousScheme)) || ("geo".equals(previousScheme)) || ("market".equals(previousScheme)) || ("vnd.youtube".equals(previousScheme)) || ("sms".equals(previousScheme)) || ("smsto".equals(previousScheme))) {
          handleUrlOverride(view, previousUri);
        } else {
          view.loadUrl(lastUrl);
        }
        return true;
      }
      lastUrl = url;
      return false;
    }
    
    /**
     * A messageId of 0 suppresses the toast, and the method returns false whenever the launch
     * fails.
     */
    private boolean launchIntentOrToast(String action, Uri uri, int messageId)
    {
      lastUrl = uri.toString();
      try
      {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        if (messageId != 0) {
          Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }
    
    public final void onLoadResource(WebView view, String url) {}
    
    public final void onPageFinished(WebView view, String url)
    {
      // Stops the spinner started in onPageStarted.
      loading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      CookieSyncManager.getInstance().sync();
      // Clears history after the blank page loads, so Back does not step back to the failed page.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }
    
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // about:blank is skipped here so currentUrl keeps the address that failed.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      loading = true;
      startRefreshAnimation();
    }
    
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      showRetryDialog(view, failingUrl);
    }
    
    /**
     * Newer overload of the error callback. It routes to the same retry handling by the request's
     * URL.
     */
    @TargetApi(24)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
      showRetryDialog(view, request.getUrl().toString());
    }
    
    /**
     * Returning true tells the WebView the app handled the lost renderer, so the app itself is not
     * killed. webView is set to null, and the null checks elsewhere then skip the dead view.
     */
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
      if (webView != null)
      {
        webView.destroy();
        webView = null;
      }
      return true;
    }
    
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }
    
    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      return handleUrlOverride(view, request.getUrl());
    }
    
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty URL is swallowed without loading anything.
      if ((url == null) || (url.equals("")))
      {
        lastUrl = url;
        return true;
      }
      return handleUrlOverride(view, Uri.parse(url));
    }
  }
}
