/*
 * Robolectric tests of the MyApp layer as the TestsDemo launcher drives it. launch builds the
 * activity through onResume and relaunch replays pause and resume. The analytics hits are read
 * back from the lines GoogleAnalyticsTracker logs on dispatch. The tests cover launch counting and
 * its HTTP ping, the rate-me dialog and its buttons, the store and recommend-mail intents, pending
 * coins and event tracking.
 */
package com.landano.games.js;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adnetwork.AdNetwork;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
	/**
	 * Expected target of both the rate dialog's positive button and the link inside the recommend
	 * mail.
	 */
	private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.landano.games.js";

	/**
	 * Set by launch and reused by relaunch, so every test must call launch first.
	 */
	private ActivityController<TestsDemo> app;

	/** Android starts the launcher; the fullscreen ad that it asks for is left aside */
	private TestsDemo launch() {
		app = Robolectric.buildActivity(TestsDemo.class).setup();
		// Empties the started-intent queue, so later getNextStartedActivity calls see only what
		// the test itself triggers, such as the store page or the mail chooser.
		shadowOf(app.get()).clearNextStartedActivities();
		return app.get();
	}

	/** The player comes back to the game */
	private void relaunch() {
		// Goes through onPause and onResume only, with no new onCreate, so MyApp.manageResume runs
		// again on the same TestsDemo.
		app.pause().resume();
	}

	/** The analytics hits dispatched so far */
	private static List<String> hits() {
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			// The prefix is 27 characters: 13 for the account id plus 14 for " (anonymized) ". So
			// substring(27) leaves just the hit, such as "page /Launches".
			if (item.msg.startsWith("UA-XXXXXXXX-X (anonymized) ")) hits.add(item.msg.substring(27));
		}
		return hits;
	}

	private static boolean rated() {
		// Set by the rate dialog's negative and positive buttons; it is false until one of them is
		// pressed.
		return MyApp.preferences.getBoolean("applicationRated", false);
	}

	@Test
	public void startShowsTheGameScreenAndSetsMyAppUp() {
		TestsDemo activity = launch();

		assertSame(activity, MyApp.mainActivity);
		assertSame(activity, MyApp.cocos2dxActivity);
		assertTrue(MyApp.debugMode);
		// assertSame, not equals: MyApp must hold the activity's own preferences object under
		// PREFS_NAME.
		assertSame(activity.getSharedPreferences(MyApp.PREFS_NAME, 0), MyApp.preferences);
		LinearLayout pubLayout = activity.findViewById(R.id.pubLayout);
		assertSame(activity.findViewById(R.id.mainFrameLayout), pubLayout.getParent());
		// The tracker logs this session line only when setDebug(true) came before startNewSession,
		// so this also proves the debug flag reaches it first.
		assertEquals("session UA-XXXXXXXX-X for com.landano.games.js, dispatch every 20 s",
				ShadowLog.getLogsForTag("GoogleAnalyticsTracker").get(0).msg);
	}

	@Test
	public void eachLaunchIsCountedAndInitIsSentOnlyOnTheFirst() throws Exception {
		AdNetwork network = AdNetwork.start();
		try {
			network.serve("/JS_Android_Launches", "text/plain", "counted".getBytes());
			launch();
			// await takes this request off the list, so the relaunch below must send a fresh ping
			// for its own await to succeed.
			assertEquals("http://bit.ly/JS_Android_Launches", network.await("http://bit.ly/"));
			assertEquals(1, MyApp.preferences.getInt("counter", 0));
			// Hits in dispatch order: Init appears only on this first launch, then the three
			// launch events, then the page view.
			assertEquals(Arrays.asList(
					"event Init / com.landano.games.js / NoLabel / 0",
					"event Launches_paid / com.landano.games.js / NoLabel / 0",
					"event Launches / com.landano.games.js / NoLabel / 0",
					"event Launches_non_pirates / com.landano.games.js / NoLabel / 0",
					"page /Launches"), hits());

			ShadowLog.clear();
			relaunch();
			network.await("http://bit.ly/JS_Android_Launches");
			assertEquals(2, MyApp.preferences.getInt("counter", 0));
			// On the second launch the first hit is already Launches_paid, because Init is not
			// sent again.
			assertEquals("event Launches_paid / com.landano.games.js / NoLabel / 0", hits().get(0));
		} finally {
			network.stop();
		}
	}

	@Test
	public void rateMeAsksFromTheSecondLaunchUntilAnsweredForGood() {
		launch();
		// Counter is 1 here, and no rate dialog is shown on the first launch.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		relaunch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate me!", shadowOf(dialog).getTitle());
		// Neutral postpones: the flag stays false, so the next resume builds a new dialog.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Runs the work the click posted to the main looper before the preference is read.
		shadowOf(getMainLooper()).idle();
		assertFalse(rated());

		relaunch();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(dialog, again);
		// Even the negative answer stores applicationRated as true, which stops all later dialogs.
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(rated());

		relaunch();
		// The latest dialog is still the old one, so the fourth resume showed none.
		assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void letsGoRatesAndOpensTheStorePage() {
		TestsDemo activity = launch();
		relaunch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();

		assertTrue(rated());
		// The positive button both saves the flag and starts an ACTION_VIEW of the store page.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE_PAGE, store.getDataString());
	}

	@Test
	public void recommendMailOffersMailAppsOrSaysThereIsNone() {
		TestsDemo activity = launch();
		EmailManager.openRecommendEmail();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Email:", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/html", mail.getType());
		assertEquals("Super game!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Spanned body = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue(body.toString().contains("Super game to download:"));
		assertEquals(STORE_PAGE, body.getSpans(0, body.length(), URLSpan.class)[0].getURL());

		// With checkActivities on, starting an intent that no installed activity handles throws
		// ActivityNotFoundException. The test expects openRecommendEmail to turn that into the
		// toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		EmailManager.openRecommendEmail();
		assertEquals("No email app installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pendingCoinsAddUpAndAreSaved() {
		launch();
		MyApp.addCoinsToDefaults(30);
		MyApp.addCoinsToDefaults(20);
		assertEquals(50, MyApp.preferences.getInt("inappCoinsToAdd", 0));
		// Negative amounts are added as well: 30 + 20 − 15 leaves 35.
		MyApp.addCoinsToDefaults(-15);
		MyApp.saveSettings();
		assertEquals(35, MyApp.preferences.getInt("inappCoinsToAdd", 0));
	}

	@Test
	public void gameEventIsTrackedWithValueZeroAndDispatched() {
		launch();
		MyApp.recordEventWithGanalytics("Level", "Won", "Level 3", "120");
		List<String> hits = hits();
		// The value argument "120" is not carried over, so the hit shows 0. The last hit is
		// checked because the launch hits come first.
		assertEquals("event Level / Won / Level 3 / 0", hits.get(hits.size() - 1));
	}
}
