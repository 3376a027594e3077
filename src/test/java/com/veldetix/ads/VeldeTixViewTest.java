/*
 * Checks VeldeTixView against an AdServer the test starts, whose URL the view reads from the
 * veldetix.server property: sessions, ad loads and shows, display and click reports, prefetching
 * on close, timeouts, cancelling and push notifications. The view is shared per activity and works
 * on background threads, so every check polls with waitFor, which also runs the main looper where
 * the view posts its callbacks. listen() records each listener callback as a string and each
 * exception as its type number, and the tests compare these lists. Several tests reach private
 * statics or fields by reflection to reset the shared view, swap its worker pool or hold the
 * cache's lock.
 */
package com.veldetix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class VeldeTixViewTest {
	private static final String KEY = "key-1";

	private AdServer server;
	private Activity activity;
	private VeldeTixView view;
	private byte[] png;
	/**
	 * Copy-on-write lists, because the callbacks may be called from the view's worker threads
	 * while the test thread reads the lists.
	 */
	private final List<Integer> errors = new CopyOnWriteArrayList<Integer>();
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = AdServer.start();
		System.setProperty("veldetix.server", server.url());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		png = activity.getAssets().open("fresca_logo.png").readAllBytes();
		view = VeldeTixView.sharedAdView(activity, KEY);
		view.clearCache();
		listen();
	}

	private void listen() {
		// A 5 timeout leaves time for the server to answer; slowServerTimesOutAndCancelDropsTheAd
		// lowers it to 1 against a 1500 ms delay to force a timeout.
		view.setTimeoutInterval(5);
		// Only the exception's type number is kept; tests look for type 1 on a missing key, 14 on
		// an expired ad and 10 on a timeout.
		view.setAdExceptionListener(e -> errors.add(e.getType()));
		view.setAdListener(new AdListener() {
			public void OnAdWillLoad(VeldeTixView ad) { events.add("willLoad"); }
			public void onAdLoaded(VeldeTixView ad) { events.add("loaded"); }
			public void onAdClicked(VeldeTixView ad) { events.add("clicked"); }
			public void onAdClosed(VeldeTixView ad) { events.add("closed"); }
		});
	}

	@After
	public void tearDown() {
		view.clearCache();
		server.stop();
		System.clearProperty("veldetix.server");
	}

	@Test
	public void sessionNeedsKeyAndCarriesDeviceInfo() throws Exception {
		// With no key, startSession and loadAd each report one type 1 exception; the key is
		// restored before the session that must succeed.
		view.apiKey = null;
		view.startSession();
		view.loadAd();
		assertEquals(Arrays.asList(1, 1), errors);
		view.apiKey = KEY;

		String deviceId = view.getTestDeviceId();
		assertNotNull(deviceId);
		view.setCustomParameter(3, 42);
		// The boolean parameter is sent as 1, so the session's custom parameters must read
		// {"3":42,"4":1}.
		view.setCustomParameter(4, true);
		view.setIsInAppPurchasedUser(true);
		view.setPushRegistrationId("reg-9");
		view.startSession();
		waitFor(() -> server.sessions().size() == 1);
		// The view is shared across tests, so the paid-user flag is cleared once the session has
		// been sent.
		view.setIsInAppPurchasedUser(false);

		Map<String, String> session = server.sessions().get(0);
		assertEquals(KEY, session.get("api_key"));
		assertEquals(deviceId, session.get("device_id"));
		assertEquals(deviceId, view.getTestDeviceId());
		assertEquals("true", session.get("paid_flag"));
		assertEquals("{\"3\":42,\"4\":1}", session.get("custom_parameters"));
		assertEquals("reg-9", session.get("push_id"));
		assertEquals(Arrays.asList(1, 1), errors);
	}

	/** Forgets the shared view, as a fresh app start has none. */
	private static void freshApp() throws Exception {
		// Nulls the static shared instance and its handler, so the next sharedAdView call builds a
		// new view as on a fresh app start.
		for (String name : new String[] { "instance", "mHandler" }) {
			Field field = VeldeTixView.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Test
	public void keyGivenLaterForTheSameActivityReachesServer() throws Exception {
		freshApp();
		server.addNativeAd(png, "http://shop.example/a");
		view = VeldeTixView.sharedAdView(activity);
		listen();
		// Asking again for the same activity with a key must return the same view, and the later
		// key must still be used for the session and the ad request.
		assertEquals(view, VeldeTixView.sharedAdView(activity, KEY));

		view.startSession();
		view.loadAd(1);
		waitFor(() -> server.sessions().size() == 1 && events.contains("loaded"));
		assertEquals(KEY, server.sessions().get(0).get("api_key"));
		assertEquals(KEY, server.adRequests().get(0).get("api_key"));
		assertEquals(Arrays.asList(), errors);
	}

	@Test
	public void freshViewPrintsTestDeviceIdAndDestorysBeforeAnyAd() throws Exception {
		freshApp();
		// destory on a fresh view that never loaded an ad must not throw; the shared view is then
		// forgotten again so a new one can be built.
		VeldeTixView.sharedAdView(activity, KEY).destory();
		freshApp();
		view = VeldeTixView.sharedAdView(activity, KEY);
		listen();
		view.setPrintTestDeviceId(true);
		server.addNativeAd(png, "http://shop.example/a");

		loadAndShow(1, 1);
		TextView label = null;
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i) instanceof TextView) label = (TextView) view.getChildAt(i);
		}
		assertEquals(View.VISIBLE, label.getVisibility());
		// With printing on, the shown ad carries a visible text child reading this fixed text with
		// the view's test device id.
		assertEquals("Your Test Device ID is \n" + view.getTestDeviceId(), label.getText().toString());
		closeAndWaitForPrefetch(2);
	}

	@Test
	public void nativeAdLoadsShowsAndReportsDisplayButExpiredAdDoesNotShow() throws Exception {
		server.addNativeAd(png, "http://shop.example/a");
		// The second ad expires one second after it is served, so showing it after 1100 ms must
		// fail.
		server.addNativeAd(png, "http://shop.example/b").expireSeconds = 1;

		view.loadAd(1);
		waitFor(() -> events.contains("loaded"));
		// Loading only prepares the ad; the view stays invisible until showAd, and then sits under
		// the activity's decor view.
		assertEquals(View.INVISIBLE, view.getVisibility());
		view.showAd(false);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(activity.getWindow().getDecorView(), view.getRootView());
		waitFor(() -> server.displays().size() == 1);
		assertEquals("1", server.adRequests().get(0).get("event_index"));
		assertTrue(server.displays().get(0).reqTime >= 0 && server.displays().get(0).imageTime >= 0);
		closeAndWaitForPrefetch(2);

		events.clear();
		view.loadAd(2);
		waitFor(() -> events.contains("loaded"));
		// Waits past the one-second expiry before showing, so show must keep the view hidden,
		// report type 14 and send onAdClosed.
		Thread.sleep(1100);
		view.showAd(false);
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertTrue(errors.contains(14));
		assertTrue(events.contains("closed"));
		// Four requests: the first load, the prefetch after closing it, the second load, and the
		// prefetch after the expired ad closed; only the first ad counted as displayed.
		waitFor(() -> server.adRequests().size() == 4);
		assertEquals(1, server.displays().size());
	}

	@Test
	public void adClosedRightAfterShowingStillReportsItsDisplay() throws Exception {
		server.addNativeAd(png, "http://shop.example/a");
		view.loadAd(1);
		waitFor(() -> events.contains("loaded"));
		// the view's worker starts only after the ad is closed
		CountDownLatch closed = new CountDownLatch(1);
		// The pool's single thread is kept busy until the latch is released, so any work the view
		// hands to its pool waits until after closeAd.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		pool.execute(() -> {
			try {
				closed.await();
			} catch (InterruptedException e) {
			}
		});
		Field threadPool = VeldeTixView.class.getDeclaredField("threadPool");
		threadPool.setAccessible(true);
		threadPool.set(view, pool);
		view.showAd(false);
		// Closes at once after showing; the display must still be reported once the pool is free,
		// and the close must still start a prefetch.
		view.closeAd(false);
		closed.countDown();
		waitFor(() -> server.displays().size() == 1);
		waitForPrefetch(2);
	}

	@Test
	public void webAdShowsWhenPageFinishesAndBackLinkCloses() throws Exception {
		String html = "<html><body><a href=\"http://veldetix/action/back\">Back</a></body></html>";
		server.addWebAd(html);

		view.loadAd(1);
		view.showAd(false);
		waitFor(() -> events.contains("loaded"));
		WebView web = null;
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i) instanceof WebView) web = (WebView) view.getChildAt(i);
		}
		// The web ad's HTML is loaded as data into the view's WebView child, and the view stays
		// hidden until the page reports it has finished.
		assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertEquals(View.INVISIBLE, view.getVisibility());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// Calling the client directly stands in for the page finishing; only then do the view and
		// its WebView become visible and the display get reported.
		client.onPageFinished(web, "http://veldetix");
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		waitFor(() -> server.displays().size() == 1);

		// Other links load as normal, but the back link is taken over and closes the ad.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://other.example/page"));
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(client.shouldOverrideUrlLoading(web, "http://veldetix/action/back"));
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertTrue(events.contains("closed"));
		waitForPrefetch(2);

		events.clear();
		view.loadAd(1);
		waitFor(() -> events.contains("loaded"));
		// The second load is served from the prefetch after one active check with id 2, without
		// another ad request.
		assertEquals(Arrays.asList(2), server.activeChecks());
		assertEquals(2, server.adRequests().size());
	}

	@Test
	public void clickOpensUrlReportsOnceAndClosesUnlessOverridden() throws Exception {
		server.addNativeAd(png, "http://shop.example/a");
		server.addNativeAd(png, "http://shop.example/b").overrideCloseMode = true;

		loadAndShow(1, 1);
		// 101 is the id the test uses for the native ad's clickable image; clicking opens the
		// click URL with ACTION_VIEW and, by default, closes the ad.
		view.findViewById(101).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://shop.example/a", opened.getDataString());
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertTrue(events.contains("clicked") && events.contains("closed"));
		// The click report and the prefetch started by the close make one click and two ad
		// requests.
		waitFor(() -> server.clicks().size() == 1 && server.adRequests().size() == 2);

		loadAndShow(2, 2);
		view.findViewById(101).performClick();
		// With overrideCloseMode both clicks open the URL and the ad stays visible.
		view.findViewById(101).performClick();
		assertEquals("http://shop.example/b", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals("http://shop.example/b", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(View.VISIBLE, view.getVisibility());
		waitFor(() -> server.clicks().size() == 2);
		Thread.sleep(300);
		// Only one click per shown ad is reported, even after two clicks and a 300 ms wait: the
		// first ad's impression id 1 and the second display's own id.
		assertEquals(Arrays.asList(1, server.displays().get(1).impressionId), server.clicks());
		closeAndWaitForPrefetch(4);
	}

	@Test
	public void closePrefetchesAndNextLoadGoesThroughActive() throws Exception {
		server.addNativeAd(png, "http://shop.example/a");

		loadAndShow(1, 1);
		closeAndWaitForPrefetch(2);
		assertTrue(events.contains("closed"));
		Map<String, String> prefetch = server.adRequests().get(1);
		// The prefetch goes to /ad_requests/cached with cached_flag true, unlike a direct load.
		assertEquals("/ad_requests/cached", prefetch.get("path"));
		assertEquals("true", prefetch.get("cached_flag"));

		loadAndShow(1, 2);
		// The same event index is served from the prefetch: no third ad request, one active check
		// with id 2, and id 2 becomes the shown ad's impression id.
		assertEquals(2, server.adRequests().size());
		assertEquals(Arrays.asList(2), server.activeChecks());
		assertEquals(2, server.displays().get(1).impressionId);
		closeAndWaitForPrefetch(3);
	}

	@Test
	public void backToBackLoadsEachUseTheirOwnPrefetch() throws Exception {
		server.addNativeAd(png, "http://shop.example/a");
		server.addNativeAd(png, "http://shop.example/b");
		loadAndShow(1, 1);
		closeAndWaitForPrefetch(2);
		loadAndShow(2, 2);
		closeAndWaitForPrefetch(4);

		events.clear();
		Field table = VeldeTixCache.class.getDeclaredField("requestCacheTable");
		table.setAccessible(true);
		// Each worker looks in the cache while holding the cache table's lock, so holding it here
		// makes both loads start before either finds its prefetch.
		synchronized (table.get(VeldeTixCache.getSharedCache())) {
			// Both loads are made before either worker looks in the cache
			view.loadAd(1);
			view.loadAd(2);
		}
		waitFor(() -> events.contains("loaded") && server.activeChecks().size() == 2);
		// The loads use the prefetches made for events 1 and 2 (ids 2 and 4) and send no new ad
		// request; the prefetch for event 1 is taken out of the cache.
		assertTrue(server.activeChecks().containsAll(Arrays.asList(2, 4)));
		assertEquals(4, server.adRequests().size());
		assertNull(VeldeTixCache.getSharedCache().getRequest(1));
		view.showAd(false);
		closeAndWaitForPrefetch(5);
	}

	@Test
	public void slowServerTimesOutAndCancelDropsTheAd() throws Exception {
		server.addNativeAd(png, "http://shop.example/a");
		// Each answer is 1500 ms late, longer than a timeout of 1, so a shown load is expected to
		// time out.
		server.setDelayMillis(1500);
		view.setTimeoutInterval(1);

		view.loadAd(1);
		waitFor(() -> server.adRequests().size() == 1);
		// Cancel after the request is sent: over the next 2 s neither the late ad nor a timeout
		// may be reported.
		view.cancel();
		idleFor(2000);
		assertFalse(events.contains("loaded"));
		assertFalse(errors.contains(10));

		view.loadAd(1);
		view.showAd(false);
		// A shown load that times out reports type 10, stays hidden and closes; the late ad is
		// dropped afterwards, and the close still starts a prefetch, the third request.
		waitFor(() -> errors.contains(10));
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertTrue(events.contains("closed"));
		idleFor(1000);
		assertFalse(events.contains("loaded"));
		waitFor(() -> server.adRequests().size() == 3);
	}

	@Test
	public void pushNotificationOpensUrlReportsRunAndTokenRidesOnce() throws Exception {
		server.addNativeAd(png, "http://shop.example/a");
		// Adds a title field to the server's token, with + and & in it, so the test checks that
		// the token text reaches the push run unchanged.
		String token = server.newPushToken(7).replace("}", ",\"title\":\"1+1 & more\"}");
		Intent push = new Intent()
			.putExtra("ad_fresca_push_token", token)
			.putExtra("ad_fresca_message", "Sale today")
			.putExtra("ad_fresca_click_url", "http://shop.example/sale");
		assertTrue(VeldeTixView.isFrescaNotification(push));

		VeldeTixView.showNotification(activity, push, Activity.class, "Game", android.R.drawable.star_on, 1000L);
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Sale today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(VeldeTixPushActivity.class.getName(), tap.getComponent().getClassName());

		VeldeTixPushActivity pushActivity = Robolectric.buildActivity(VeldeTixPushActivity.class, tap).create().get();
		Intent opened = shadowOf(pushActivity).getNextStartedActivity();
		assertEquals("http://shop.example/sale", opened.getDataString());
		assertTrue(pushActivity.isFinishing());
		waitFor(() -> server.pushRuns().size() == 1);
		assertEquals(token, server.pushRuns().get(0).get("push_token"));
		// The notification's tap opens its click URL, finishes the push activity and reports a run
		// with the same token and notification id 1.
		assertEquals("1", server.pushRuns().get(0).get("push_notification_id"));

		loadAndShow(1, 1);
		assertEquals(token, server.adRequests().get(0).get("push_token"));
		closeAndWaitForPrefetch(2);
		// The token rides on the first ad request after the push only; the prefetch after closing
		// no longer carries it.
		assertNull(server.adRequests().get(1).get("push_token"));

		Intent second = new Intent()
			.putExtra("ad_fresca_message", "New items")
			.putExtra("ad_fresca_click_url", "http://shop.example/new");
		VeldeTixView.showNotification(activity, second, Activity.class, "Game", android.R.drawable.star_on, 2000L);
		notification = shadowOf(manager).getAllNotifications().get(0);
		tap = shadowOf(notification.contentIntent).getSavedIntent();
		pushActivity = Robolectric.buildActivity(VeldeTixPushActivity.class, tap).create().get();
		assertEquals("http://shop.example/new", shadowOf(pushActivity).getNextStartedActivity().getDataString());
	}

	/**
	 * Shows an ad for the event index, displays being the total the server must have received so
	 * far, which keeps later counts in step.
	 */
	private void loadAndShow(int eventIndex, int displays) throws Exception {
		events.clear();
		view.loadAd(eventIndex);
		waitFor(() -> events.contains("loaded"));
		view.showAd(false);
		assertEquals(View.VISIBLE, view.getVisibility());
		waitFor(() -> server.displays().size() == displays);
	}

	/** Closes the shown ad and waits until the prefetch the close starts has its ad. */
	private void closeAndWaitForPrefetch(int adRequests) throws Exception {
		view.closeAd(false);
		waitForPrefetch(adRequests);
	}

	/** Waits until the prefetch that a close started has its ad. */
	private void waitForPrefetch(int adRequests) throws Exception {
		waitFor(() -> server.adRequests().size() == adRequests);
		// The prefetch is found by the event index sent in the last ad request, because the cache
		// holds requests by event index.
		int eventIndex = Integer.parseInt(server.adRequests().get(adRequests - 1).get("event_index"));
		VeldeTixRequest prefetch = VeldeTixCache.getSharedCache().getRequest(eventIndex);
		// Done once the prefetch either failed or holds a valid ad, so the next test step sees a
		// settled cache.
		waitFor(() -> prefetch.status == VeldeTixRequest.STATUS_FAILED || prefetch.adInfo.isValied());
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 400 rounds of running the main looper and sleeping 25 ms (about 10 s); a final
		// looper run lets posted callbacks finish before the last check, and a timeout fails the
		// test.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Keeps running the main looper for a fixed wall-clock time, for checks that something does
	 * not happen, where waitFor would stop early.
	 */
	private static void idleFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}
}
