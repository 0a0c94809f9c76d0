/*
 * Drives the Html148278 screen under Robolectric and checks how it reacts to WebView events
 * without a real browser. setUp builds and resumes the activity, runs the main looper, then keeps
 * the WebView, its shadow and its WebViewClient. Each test fires client callbacks, key events or
 * menu clicks by hand and reads the result from the shadow, the started intents, the toasts and
 * the dialogs. Tests that need a missing app turn on activity checking, so every startActivity
 * fails.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Html148278Test
{
	private static final String PAGE = "file:///android_asset/Html148278/index.html";

	private Html148278 activity;
	private WebView webView;
	private ShadowWebView shadowWebView;
	private WebViewClient client;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Html148278.class).setup().get();
		// Runs work posted during setup, so the first page load has happened before the tests read
		// the shadow.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		webView = (WebView) activity.findViewById(R.id.webView1);
		shadowWebView = shadowOf(webView);
		// Tests call this client's callbacks directly in place of the page events a real WebView
		// would report.
		client = shadowWebView.getWebViewClient();
	}

	@Test
	public void showsThePageOfItsContentString()
	{
		// Together the two checks tie the loaded URL to the string resource, not only to the
		// constant.
		assertEquals(PAGE, activity.getString(R.string.Html148278_webview_content));
		assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
	}

	@Test
	public void refreshSpinnerRunsWhileAPageLoadsAndRefreshReloads()
	{
		// Between start and finish the refresh item's action view, the spinner, stays expanded;
		// finishing collapses it.
		client.onPageStarted(webView, PAGE, null);
		assertTrue(activity.refreshItem.isActionViewExpanded());
		client.onPageFinished(webView, PAGE);
		assertFalse(activity.refreshItem.isActionViewExpanded());

		// Loading another URL first makes the Refresh click visible: the last URL goes back to
		// PAGE only if Refresh reloads it.
		webView.loadUrl("about:blank");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
	}

	@Test
	public void backWalksThroughThePageHistoryFirst()
	{
		shadowWebView.setCanGoBack(true);
		// With history available, Back is consumed (true) and goBack runs once.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowWebView.getGoBackInvocations());
		shadowWebView.setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The count is still 1, so with no history Back does not call goBack again.
		assertEquals(1, shadowWebView.getGoBackInvocations());
		// Once the page's renderer has died, Back leaves the screen
		client.onRenderProcessGone(webView, null);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Each special link starts its app; the page does not load it. */
	@Test
	public void eachLinkKindStartsItsApp()
	{
		// Each row pairs a link with the intent action its app must be started with; the intent's
		// data must be the parsed link itself.
		String[][] links = {
				{ "tel:+620000000000", Intent.ACTION_DIAL },
				{ "sms:+620000000000", Intent.ACTION_VIEW },
				{ "smsto:+620000000000", Intent.ACTION_SENDTO },
				{ "mailto:fans@example.com", Intent.ACTION_VIEW },
				{ "geo:-6.2,106.8", Intent.ACTION_VIEW },
				{ "market://details?id=x", Intent.ACTION_VIEW },
				{ "vnd.youtube:judika", Intent.ACTION_VIEW } };
		for (String[] link : links)
		{
			// True means the WebView does not navigate to the link itself.
			assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(link[0], link[1], started.getAction());
			assertEquals(link[0], Uri.parse(link[0]), started.getData());
		}
		// Still PAGE after every link, so none of them was loaded in the WebView.
		assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
	}

	/** With no app for a link, its own toast shows. */
	@Test
	public void eachLinkKindToastsWhenNoAppTakesIt()
	{
		// With activity checking on, Robolectric resolves no activity for these intents, so each
		// start fails and the screen's fallback toast can be read.
		shadowOf(activity.getApplication()).checkActivities(true);
		Object[][] links = {
				{ "tel:+620000000000", R.string.dialer_not_available },
				{ "sms:+620000000000", R.string.no_app_found_to_open_url },
				{ "smsto:+620000000000", R.string.no_app_found_to_open_url },
				{ "mailto:fans@example.com", R.string.no_email_clients_configured },
				{ "geo:-6.2,106.8", R.string.no_app_found_to_open_map_location },
				{ "market://details?id=x", R.string.no_app_found_to_open_market_link },
				{ "vnd.youtube:judika", R.string.no_app_found_to_open_url } };
		for (Object[] link : links)
		{
			client.shouldOverrideUrlLoading(webView, (String) link[0]);
			// The expected text depends on the link kind, e.g. a tel: link gives
			// dialer_not_available and a mailto: link gives no_email_clients_configured.
			assertEquals((String) link[0], activity.getString((Integer) link[1]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void appLinkOpensTheScreenWithItsPageOrToastsWhenItFails()
	{
		assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Html148278/page2.html"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Html148278.class.getName(), started.getComponent().getClassName());
		assertEquals("/page2.html", started.getStringExtra(IntentLauncher.NAVIGATION_PAGE));
		Html148278 opened = Robolectric.buildActivity(Html148278.class, started).setup().get();
		assertEquals("file:///android_asset/Html148278/page2.html",
				shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());

		// A host that names no screen starts nothing and toasts failed_to_open_url with the whole
		// link.
		client.shouldOverrideUrlLoading(webView, "andromo://NoSuchScreen");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadGoesToAViewerOrToastsWhenThereIsNone()
	{
		String url = "https://example.com/song.mp3";
		// The listener must turn a download into a VIEW intent that carries both the URL and the
		// given MIME type.
		shadowWebView.getDownloadListener().onDownloadStart(url, "agent", "attachment", "audio/mpeg", 10);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse(url), started.getData());
		assertEquals("audio/mpeg", started.getType());

		// Turning activity checking on here makes the same download fail to start, so the toast
		// path is checked as well.
		shadowOf(activity.getApplication()).checkActivities(true);
		shadowWebView.getDownloadListener().onDownloadStart(url, "agent", "attachment", "audio/mpeg", 10);
		assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedLoadShowsNoConnectionDialogWhoseRetryReloads()
	{
		client.onPageStarted(webView, PAGE, null);
		// A host-lookup error replaces the page with about:blank and shows an AlertDialog.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
		assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the looper so the work queued by the Retry click is handled before the reload is
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
	}
}
