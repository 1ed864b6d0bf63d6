/*
 * Robolectric tests of the BMA ad SDK as the TestsDemo launcher drives it, against the local HTTP
 * and HTTPS server from AdNetwork. Each test launches the game, which asks for the fullscreen
 * activity at once and for a banner about 2 s later. It then moves the main looper's clock, waits
 * for the SDK's worker threads with settle, and checks the recorded request URLs, the views the
 * SDK builds and the activities it starts.
 */
package com.pellazo.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adnetwork.AdNetwork;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landano.games.js.R;
import com.landano.games.js.TestsDemo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BMATest {
	private static final String OFFER = "http://www.pellazo.com/offer";
	private static final String BANNER = "<html><body><a href=\"" + OFFER + "\">Play</a></body></html>";
	private static final String IWV_BANNER = "<html><head><meta name=\"IWV\" content=\"1\" /></head><body>"
			+ "<a href=\"" + OFFER + "\">Play</a></body></html>";

	private AdNetwork network;
	private TestsDemo activity;

	@Before
	public void startNetwork() throws Exception {
		// the SDK keeps its state in statics, which outlive each test's app
		BMA.BMA_APP_LOCKER = false;
		BMA.BMA_LOCKER_DISPLAYED = false;
		BMA.BMA_FS_DISPLAYED = false;
		BMA.BMA_DISPLAY_TARGET = BMA.BMA_EXTERNAL;
		// A new server per test, stopped in stopNetwork, so served paths and untaken requests
		// never carry over between tests.
		network = AdNetwork.start();
	}

	@After
	public void stopNetwork() {
		network.stop();
	}

	/** Android starts the launcher, which sets the SDK going; returns the fullscreen ad it asks for */
	private Intent launch() {
		activity = Robolectric.buildActivity(TestsDemo.class).setup().get();
		// Null when BMA started no fullscreen activity, as on a second launch within the
		// fullscreen rate.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void idleFor(long seconds) {
		shadowOf(getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
	}

	/** Waits for the SDK's requests, which run off the main thread, then runs what they hand it */
	public static void settle() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only threads whose own class is declared in com.pellazo.sdk are joined, at most 10 s
			// each. A worker running as a plain Thread is not waited for.
			if (thread.getClass().getName().startsWith("com.pellazo.sdk.")) thread.join(10000);
		}
		shadowOf(getMainLooper()).idle();
	}

	private LinearLayout pubLayout() {
		return activity.findViewById(R.id.pubLayout);
	}

	/** The banner's WebView, which joins pubLayout only once its page is loaded */
	private WebView bannerView() throws Exception {
		// Reads private fields by name, so renaming TestsDemo.bma or BMA.bannerView breaks every
		// banner test.
		Field bma = TestsDemo.class.getDeclaredField("bma");
		bma.setAccessible(true);
		Field bannerView = BMA.class.getDeclaredField("bannerView");
		bannerView.setAccessible(true);
		return (WebView) bannerView.get(bma.get(activity));
	}

	/** Plays the renderer: the banner's page has loaded */
	private WebView loadBanner() throws Exception {
		WebView banner = bannerView();
		// Robolectric's WebView never finishes a load on its own, so the test calls the SDK's
		// client directly with a made-up URL.
		shadowOf(banner).getWebViewClient().onPageFinished(banner, "BMA");
		return banner;
	}

	private static ViewGroup content(android.app.Activity activity) {
		// Child 0 of android.R.id.content is the root view that the activity passed to
		// setContentView.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Whether a request for page came and is not yet taken */
	private boolean asked(String page) {
		// Matches anywhere in the joined list, so any pending request whose URL contains "/" +
		// page counts, whatever its host.
		return network.requests().toString().contains("/" + page);
	}

	private Intent nextStarted() {
		// Each call removes one intent, so intents are read in the order they were started.
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	@Test
	public void bannerIsAskedForAndJoinsPubLayoutOnceLoaded() throws Exception {
		network.serve("/iphone/ad.php", "text/html", BANNER.getBytes());
		launch();
		// The first banner request goes out only after the looper clock moves 2 s.
		idleFor(2);
		// The expected URL is rebuilt from BMA_UDID and mkControlKey, since BMA computes udid and
		// xs itself. exp and reg are both 1 on the first request.
		assertEquals("https://network.pellazo.com/iphone/ad.php?appid=demoBMA&udid=" + BMA.BMA_UDID + "&xs="
				+ BMA.mkControlKey() + "&v=0.0.16&rev=0&exp=1&reg=1&notxt=0",
				network.await("https://network.pellazo.com/iphone/ad.php"));
		settle();
		WebView banner = bannerView();
		assertEquals(BANNER, shadowOf(banner).getLastLoadDataWithBaseURL().data);
		// The page is loaded into the WebView but is not added to pubLayout until onPageFinished.
		assertNull(pubLayout().findViewById(BMA.BMA_BANNER_ID));

		loadBanner();
		assertSame(banner, pubLayout().findViewById(BMA.BMA_BANNER_ID));
		idleFor(4);
		// Worked timeline from the load: pubLayout is 75 high at 4 s and 25 high by 14 s.
		assertEquals(75, pubLayout().getLayoutParams().height);
		idleFor(10);
		assertEquals(25, pubLayout().getLayoutParams().height);

		// asked again after the banner timeout, no longer expanding, and registered by the answer
		idleFor(120);
		// 120 s is the same timeout the options test restores with setBannerTimeout(120).
		assertTrue(network.await("https://network.pellazo.com/iphone/ad.php").endsWith("&exp=0&reg=0&notxt=0"));
	}

	@Test
	public void failedBannerRequestIsMadeAgainAfterTheTimeoutUnregistered() throws Exception {
		launch();
		idleFor(2);
		network.await("https://network.pellazo.com/iphone/ad.php");
		settle();
		idleFor(120);
		// Nothing is served at ad.php, so the first request got a 404. The retry still carries
		// reg=1.
		assertTrue(network.await("https://network.pellazo.com/iphone/ad.php").endsWith("&reg=1&notxt=0"));
	}

	@Test
	public void bannerOptionsShapeTheRequests() throws Exception {
		BMA.reverseBanner();
		BMA.setBannerNoText(true);
		BMA.setBannerTimeout(45);
		// The checks below expect the next request 45 s after the load, not 30, even though 30 was
		// set last.
		BMA.setBannerTimeout(30);
		try {
			network.serve("/iphone/ad.php", "text/html", BANNER.getBytes());
			launch();
			idleFor(2);
			// rev=1 comes from reverseBanner and notxt=1 from setBannerNoText(true).
			assertTrue(network.await("https://network.pellazo.com/iphone/ad.php").endsWith("&rev=1&exp=1&reg=1&notxt=1"));
			settle();
			loadBanner();
			idleFor(44);
			assertFalse(asked("ad.php"));
			idleFor(1);
			network.await("https://network.pellazo.com/iphone/ad.php");
		} finally {
			// These options live in BMA's statics, so the defaults are put back for later tests
			// even if an assertion fails.
			BMA.reverseBanner(false);
			BMA.setBannerNoText(false);
			BMA.setBannerTimeout(120);
		}
	}

	@Test
	public void bannerClickIsTrackedThenOpensTheBrowserOrTheInternalOne() throws Exception {
		network.serve("/iphone/ad.php", "text/html", BANNER.getBytes());
		launch();
		idleFor(2);
		settle();
		WebView banner = loadBanner();
		// True means the SDK takes over the click. The click gives a link.php request tagged s=bn
		// and an ACTION_VIEW of the offer.
		assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, OFFER));
		assertTrue(network.await("https://network.pellazo.com/iphone/link.php?appid=demoBMA&").endsWith("&v=0.0.16&s=bn"));
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(OFFER, browser.getDataString());

		// a page that carries the IWV meta opens its links in the internal browser
		network.serve("/iphone/ad.php", "text/html", IWV_BANNER.getBytes());
		// The next banner request, 120 s on, fetches the page that carries the IWV meta into the
		// same WebView.
		idleFor(120);
		network.await("https://network.pellazo.com/iphone/ad.php");
		settle();
		// Same WebView, now holding the IWV page, so this click opens BMAInternalBrowser with the
		// offer in its "url" extra.
		shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, OFFER);
		network.await("https://network.pellazo.com/iphone/link.php");
		Intent internal = nextStarted();
		assertEquals(BMAInternalBrowser.class.getName(), internal.getComponent().getClassName());
		assertEquals(OFFER, internal.getStringExtra("url"));
	}

	@Test
	public void fullscreenImageAdShowsButtonsWhoseClickOpensTheInternalBrowser() throws Exception {
		network.serve("/iphone/adfs.php", "image/png", AdNetwork.imageAnswer("1.1", OFFER, true));
		Intent fsIntent = launch();
		assertEquals(BMAFs.class.getName(), fsIntent.getComponent().getClassName());
		BMAFs fs = Robolectric.buildActivity(BMAFs.class, fsIntent).setup().get();
		settle();
		// Fullscreen requests go to a different host than banner requests. hash is empty on this
		// first request.
		assertEquals("https://network.adsdk.example/iphone/adfs.php?appid=demoBMA&udid=" + BMA.BMA_UDID + "&xs="
				+ BMA.mkControlKey() + "&v=0.0.16&hash=&reg=1",
				network.await("https://network.adsdk.example/iphone/adfs.php"));

		ViewGroup layout = content(fs);
		// An answer with buttons gives three children: the image at 0 and two more views. Clicking
		// child 2 opens the offer.
		assertEquals(3, layout.getChildCount());
		assertNotNull(((ImageView) layout.getChildAt(0)).getDrawable());
		layout.getChildAt(2).performClick();
		assertTrue(network.await("https://network.adsdk.example/iphone/link.php?appid=demoBMA&").endsWith("&s=fs"));
		Intent internal = nextStarted();
		BMAInternalBrowser browser = Robolectric.buildActivity(BMAInternalBrowser.class, internal).setup().get();
		assertEquals(OFFER, shadowOf((WebView) content(browser)).getLastLoadedUrl());

		// fades out after 4 s
		idleFor(7);
		assertTrue(fs.isFinishing());
	}

	@Test
	public void fullscreenImageAdWithoutButtonsIsKeptADayInTheCache() throws Exception {
		network.serve("/iphone/adfs.php", "image/png", AdNetwork.imageAnswer("1.0", OFFER, false));
		Intent fsIntent = launch();
		BMAFs fs = Robolectric.buildActivity(BMAFs.class, fsIntent).setup().get();
		settle();
		network.await("https://network.adsdk.example/iphone/adfs.php");
		// Without buttons only the image view is added.
		assertEquals(1, content(fs).getChildCount());

		// showing the cached answer doesn't make it younger
		File cache = new File(fs.getCacheDir(), "fs.html");
		// 23 h old is under a day, so the next BMAFs shows the cached file without asking
		// adfs.php.
		long fetchedAt = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(23);
		cache.setLastModified(fetchedAt);
		BMAFs cached = Robolectric.buildActivity(BMAFs.class, fsIntent).setup().get();
		settle();
		assertEquals(1, content(cached).getChildCount());
		assertFalse(asked("adfs.php"));
		// Compared in whole seconds, because file modification times may be stored at coarser
		// precision.
		assertEquals(fetchedAt / 1000, cache.lastModified() / 1000);
	}

	@Test
	public void failedFullscreenRequestFinishesAndLeavesTheAppUnregistered() throws Exception {
		BMAFs fs = Robolectric.buildActivity(BMAFs.class, launch()).setup().get();
		settle();
		network.await("https://network.adsdk.example/iphone/adfs.php");
		assertTrue(fs.isFinishing());
		// After a failed fullscreen request, bma_app_registered stays unset in the default
		// preferences.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(fs).getBoolean("bma_app_registered", false));
	}

	@Test
	public void fullscreenPageAdShowsAWebViewWhoseLinksAreTracked() throws Exception {
		String page = "<html><body><a href=\"" + OFFER + "\">" + "A fullscreen offer to play right now. ".repeat(4) + "</a></body></html>";
		// A text/html type makes BMAFs show the page in a WebView at child 0 instead of an image.
		network.serve("/iphone/adfs.php", "text/html; charset=UTF-8", page.getBytes());
		BMAFs fs = Robolectric.buildActivity(BMAFs.class, launch()).setup().get();
		settle();

		WebView wv = (WebView) content(fs).getChildAt(0);
		assertEquals(page, shadowOf(wv).getLastLoadDataWithBaseURL().data);
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, OFFER));
		assertTrue(network.await("https://network.adsdk.example/iphone/link.php").endsWith("&s=fs"));
		assertEquals(OFFER, nextStarted().getDataString());
	}

	@Test
	public void fullscreenIsAskedForAtMostOncePerRate() {
		assertEquals(BMAFs.class.getName(), launch().getComponent().getClassName());
		// An immediate second launch starts no fullscreen activity, so launch returns null.
		assertNull(launch());
	}

	@Test
	public void appLockerShowsWhenTheNetworkServesNoAd() throws Exception {
		BMA.useAppLocker("Please update the game", "http://www.pellazo.com/update", "Update");
		// Empty bodies on both ad paths. The locker is started once on the banner path and once
		// more when BMAFs runs.
		network.serve("/iphone/ad.php", "text/html", new byte[0]);
		network.serve("/iphone/adfs.php", "text/html", new byte[0]);
		Intent fsIntent = launch();
		idleFor(2);
		settle();
		Intent lockerIntent = nextStarted();
		assertEquals(BMALocker.class.getName(), lockerIntent.getComponent().getClassName());
		Robolectric.buildActivity(BMAFs.class, fsIntent).setup();
		settle();
		assertEquals(BMALocker.class.getName(), nextStarted().getComponent().getClassName());

		BMALocker locker = Robolectric.buildActivity(BMALocker.class, lockerIntent).setup().get();
		ViewGroup layout = content(locker);
		assertEquals("Please update the game", ((TextView) layout.getChildAt(0)).getText().toString());
		Button button = (Button) layout.getChildAt(1);
		assertEquals("Update", button.getText().toString());
		button.performClick();
		assertEquals("http://www.pellazo.com/update", nextStarted().getDataString());

		locker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back does not close the locker: the task is moved to the back instead.
		assertTrue(shadowOf(locker).isTaskMovedToBack());
	}
}
