/*
 * Runs the app end to end against the local ad server. It serves the banner page, a fullscreen
 * image answer with buttons and the launch ping, then launches TestsDemo. It builds the fullscreen
 * intent it started into a BMAFs, lets seven seconds pass and tears that activity down if it
 * finished. It then waits for the next banner request.
 */
package com.landano.games.js;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import adnetwork.AdNetwork;

import android.content.Intent;

import com.pellazo.sdk.BMAFs;
import com.pellazo.sdk.BMATest;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: the README's start command. Android (Robolectric) starts the launcher TestsDemo
 * inside MyApp, created, started and resumed, with the ad network's stand-in serving a banner
 * page and a fullscreen image ad, and the app's log goes to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Sends the android.util.Log output that Robolectric captures to the console.
		ShadowLog.stream = System.out;
		AdNetwork network = AdNetwork.start();
		try {
			network.serve("/iphone/ad.php", "text/html", Files.readAllBytes(new File(AdNetwork.FILES, "banner.html").toPath()));
			network.serve("/iphone/adfs.php", "image/png", AdNetwork.imageAnswer("1.0", "http://www.pellazo.com/offer", true));
			network.serve("/JS_Android_Launches", "text/plain", "counted".getBytes());

			TestsDemo activity = Robolectric.buildActivity(TestsDemo.class).setup().get();
			// await throws AssertionError if the launch ping has not arrived within 10 s.
			network.await("http://bit.ly/JS_Android_Launches");

			// Android starts what the app asks for (here the fullscreen ad) and stops it once it finishes
			Intent started = shadowOf(activity).getNextStartedActivity();
			System.out.println("Starting " + started.getComponent().getClassName());
			// Robolectric does not create the requested activity by itself, so the started intent
			// is built into a BMAFs here.
			ActivityController<BMAFs> fullscreen = Robolectric.buildActivity(BMAFs.class, started).setup();
			BMATest.settle();
			shadowOf(getMainLooper()).idleFor(7, TimeUnit.SECONDS);
			// Teardown happens only when the ad finished itself within those seconds; otherwise it
			// stays created.
			if (fullscreen.get().isFinishing()) fullscreen.pause().stop().destroy();

			// the banner waits while the fullscreen ad shows, then is asked for every 2 s
			shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
			network.await("https://network.pellazo.com/iphone/ad.php");
			BMATest.settle();
		} finally {
			network.stop();
		}
	}
}
