/*
 * Shows a full-screen ad over the host app in a translucent activity. onCreate builds an empty
 * layout and starts a worker thread that runs requestFullscreen. That method downloads the ad, or
 * reads the copy cached in fs.html if the file is under a day old, then renders the bytes on the
 * UI thread. HTML goes into a WebView. Any other content type is split on a separator into an
 * image, optional button bitmaps and text fields. Four seconds later a two-second fade starts, and
 * onAnimationEnd finishes the activity; taps go through click, which sends a tracking request and
 * opens BMA.BMA_TARGET_URL.
 */
package com.pellazo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BMAFs extends Activity implements Animation.AnimationListener {
	private Context context;
	private SharedPreferences prefs;
	private RelativeLayout mainLayout;
	private Bitmap buttonTop, buttonBot;
	/**
	 * Lets the anonymous Runnables and listeners reach the activity as self.
	 */
	private BMAFs self = this;

	/**
	 * Byte marker that splits a non-HTML answer into fields; parseFsData searches for its bytes
	 * one offset at a time.
	 */
	private final static String separator = "123!*$%321";
	/**
	 * Shared read buffer for getUrlContentData; that method is static synchronized, so only one
	 * download fills it at a time.
	 */
	private static byte[] buffer = new byte[512];
	/**
	 * Type of the current answer. getUrlContentData sets it from the response header, and a cache
	 * hit restores it from preferences; requestFullscreen uses it to choose between the WebView
	 * and parseFsData.
	 */
	private static String ContentType = "image/png";

	private ImageView fsImage = null;

	private String iwv = "";
	private String link = "";
	private String hash = "";
	private String bmaFsUrl = "";

	/**
	 * Fades the image's parent, which is mainLayout, over two seconds. The activity is the
	 * listener, so onAnimationEnd closes it; parseFsData posts this four seconds after adding the
	 * image.
	 */
	private Runnable quitFs = new Runnable() {
		public void run() {
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(2000);
			anim.setAnimationListener(self);

			((View) fsImage.getParent()).startAnimation(anim);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getBaseContext();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent background and translucent theme leave the host app visible until
		// content is added.
		self.setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		mainLayout = new RelativeLayout(context);
		LayoutParams mainLayoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mainLayout.setLayoutParams(mainLayoutParams);
		mainLayout.setBackgroundColor(0x00000000);
		setContentView(mainLayout);

		// the request blocks, so it runs off the main thread
		new Thread() {
			public void run() {
				self.requestFullscreen();
			}
		}.start();

		// Stays true until onStop clears it.
		BMA.BMA_FS_DISPLAYED = true;
	}

	/**
	 * Runs on the worker thread; all view work is passed to runOnUiThread.
	 */
	private void requestFullscreen() {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		// reg is sent as 1 only until a successful download marks the app registered and persists
		// that, so later requests send 0.
		int reg = 0;
		if (!BMA.BMA_APP_REGISTERED)
			reg = 1;

		// request fs url
		bmaFsUrl = String.format("%s/adfs.php?appid=%s&udid=%s&xs=%s&v=%s&hash=%s&reg=%d",
				"https://network.adsdk.example/iphone", BMA.BMAAPPKEY, BMA.BMA_UDID, BMA.mkControlKey(),
				BMA.BMA_VERSION, "", reg);
		BMA.debug(bmaFsUrl);

		File cacheDir = context.getCacheDir();
		final File fileOutput = new File(cacheDir + "/fs.html");

		try {
			byte[] dataFs = null;
			boolean fetched = false;
			Calendar cal = Calendar.getInstance();
			// The cutoff is now minus 86,400,000 ms. A file written 25 hours ago is older than the
			// cutoff and is refetched; one written 3 hours ago is read from disk.
			cal.add(Calendar.MILLISECOND, -86400000);

			if (!fileOutput.exists()
					|| new Date(fileOutput.lastModified()).compareTo(cal
							.getTime()) < 0) {
				// Throws BMA.ApiException on failure, which the outer catch turns into finish().
				// On success ContentType is already set, so it is saved here for later cache
				// reads.
				dataFs = getUrlContentData(bmaFsUrl);
				fetched = true;
				prefsEditor.putString("cached_fs_format", ContentType);
				prefsEditor.commit();

				// app registered
				if (!BMA.BMA_APP_REGISTERED) {
					BMA.BMA_APP_REGISTERED = true;

					prefsEditor.putBoolean("bma_app_registered", BMA.BMA_APP_REGISTERED);
					prefsEditor.commit();
				}
			} else {
				try {
					InputStream input = new BufferedInputStream(
							new FileInputStream(fileOutput));
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					int bytesRead = 0;
					byte[] temp = new byte[1024];

					while ((bytesRead = input.read(temp)) != -1) {
						output.write(temp, 0, bytesRead);
					}

					dataFs = output.toByteArray();
					
					input.close();
					output.close();
					
					// Restores the type saved with the fetch; if none was saved, the cached file
					// is treated as HTML.
					ContentType = prefs.getString("cached_fs_format", "text/html");
					
					BMA.debug("Using cached fs");
					BMA.debug("Cached fs length: " + dataFs.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// the answer is shown on the main thread
			final byte[] fsData = dataFs;
			final boolean fsFetched = fetched;
			runOnUiThread(new Runnable() {
				public void run() {
					// Answers of 120 bytes or fewer count as no ad: then BMALocker is started if
					// BMA.BMA_APP_LOCKER is set, otherwise the activity just finishes.
					if (fsData.length > 120) {
						// startsWith also accepts parameters after the type, such as a charset.
						if (ContentType.startsWith("text/html")) {
							String html = new String(fsData);
							useWebView(html);
						} else
							parseFsData(fsData);

						// only a fetched answer is written, so the cache expires a day after the fetch
						if (fsFetched) {
							try {
								FileOutputStream fileStream = new FileOutputStream(
										fileOutput);
								fileStream.write(fsData);
								fileStream.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						BMA.debug("no fs");
						
						if (BMA.BMA_APP_LOCKER) {
							BMA.debug("app should be locked");
							
							Intent i = new Intent();
				            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setClass(context, BMALocker.class);
							context.startActivity(i);
						} else {
							self.finish();
						}
					}
				}
			});
		} catch (BMA.ApiException e) {
			e.printStackTrace();

			self.finish();
		}
	}
	
	private void useWebView(String html) {
		// Only this exact meta tag switches clicks to the internal browser; otherwise
		// BMA_DISPLAY_TARGET keeps its current value.
		if (html.contains("<meta name=\"IWV\" content=\"1\" />")) {
			BMA.debug("Use Internal Web Browser");
			BMA.BMA_DISPLAY_TARGET = BMA.BMA_INTERNAL;				
		}
		
		WebView wv = new WebView(context);
		wv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setUserAgentString(BMA.userAgent);
		wv.setWebViewClient(new fsWebBrowserClient());
		wv.setVerticalScrollBarEnabled(false);
		wv.setInitialScale(1);
		// Using the request URL as base makes relative links in the page resolve against the ad
		// server.
		wv.loadDataWithBaseURL(bmaFsUrl, html, "text/html", null, null);

		// Created on the UI thread, since this method is only called from runOnUiThread; it fades
		// the whole layout on the same four-second timing as quitFs.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				Animation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(2000);
				anim.setAnimationListener(self);

				mainLayout.startAnimation(anim);
			}
		}, 4000);

		mainLayout.addView(wv);
	}

	private class fsWebBrowserClient extends WebViewClient {

		/**
		 * Any navigation from the page counts as a click: the URL becomes the target, click()
		 * opens it, and returning true keeps the WebView from loading it itself.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			BMA.BMA_TARGET_URL = url;
			self.click();

			return true;
		}
	}

	/**
	 * Layout: image bytes, separator, iwv, separator, link, separator, then either the hash, or
	 * top button image, separator, bottom button image, separator, hash.
	 */
	private void parseFsData(byte[] dataFs) {
		
		byte[] sepBytes = separator.getBytes();

		boolean hasSep = false;
		ArrayList<Integer> sep = new ArrayList<Integer>();

		// Records every offset where the full separator matches; hasSep is reset on the first
		// mismatching byte.
		for (int i = 0; i < dataFs.length - sepBytes.length; i++) {
			for (int j = 0; j < sepBytes.length; j++) {
				if (dataFs[i + j] == sepBytes[j])
					hasSep = true;
				else {
					hasSep = false;
					break;
				}
			}

			if (hasSep)
				sep.add(i);
		}

		if (sep.size() >= 5) {
			BMA.debug("FS use buttons");

			// Each field runs from just after one separator to the start of the next. With the
			// 10-byte separator at 1000 and 1013, iwv is bytes 1010 to 1012, length 1013 - 1000 -
			// 10 = 3.
			iwv = new String(dataFs, sep.get(0) + sepBytes.length, sep.get(1)
					- sep.get(0) - sepBytes.length);

			link = new String(dataFs, sep.get(1) + sepBytes.length, sep.get(2)
					- sep.get(1) - sepBytes.length);

			hash = new String(dataFs, sep.get(4) + sepBytes.length, dataFs.length
					- sep.get(4) - sepBytes.length);

			// decodeByteArray returns null for bytes it cannot decode, so such a button is skipped
			// by the null checks below.
			buttonTop = BitmapFactory.decodeByteArray(dataFs, sep.get(2)
					+ sepBytes.length, sep.get(3) - sep.get(2) - sepBytes.length);

			buttonBot = BitmapFactory.decodeByteArray(dataFs, sep.get(3)
					+ sepBytes.length, sep.get(4) - sep.get(3) - sepBytes.length); 
			
		} else {
			BMA.debug("FS does not use buttons");

			// With fewer than five separators, only the first three are used and everything after
			// the third is the hash.
			iwv = new String(dataFs, sep.get(0) + sepBytes.length, sep.get(1)
					- sep.get(0) - sepBytes.length);

			link = new String(dataFs, sep.get(1) + sepBytes.length, sep.get(2)
					- sep.get(1) - sepBytes.length);

			hash = new String(dataFs, sep.get(2) + sepBytes.length, dataFs.length
					- sep.get(2) - sepBytes.length);
		}

		BMA.debug("iwv: " + iwv);
		BMA.debug("link: " + link);
		BMA.debug("hash: " + hash);

		BMA.BMA_TARGET_URL = link;

		// A "1.1" anywhere in iwv routes clicks to the internal browser.
		if (iwv.contains("1.1")) {
			BMA.debug("Use Internal Web Browser");

			BMA.BMA_DISPLAY_TARGET = BMA.BMA_INTERNAL;
		}

		// The ad image is every byte before the first separator.
		Bitmap bmp = BitmapFactory.decodeByteArray(dataFs, 0, sep.get(0));
		fsImage = new ImageView(context);
		fsImage.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		fsImage.setScaleType(ImageView.ScaleType.FIT_XY);
		fsImage.postDelayed(quitFs, 4000);
		fsImage.setImageBitmap(bmp);
		mainLayout.addView(fsImage);

		// The top button stays at the layout's top edge; the bottom one is pinned with
		// ALIGN_PARENT_BOTTOM.
		if (buttonTop != null) {
			Button topBtn = new Button(context);
			topBtn.setBackgroundDrawable(new BitmapDrawable(buttonTop));
			topBtn.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			topBtn.setVisibility(View.VISIBLE);
			topBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					self.click();
				}
			});
			mainLayout.addView(topBtn);
		}

		if (buttonBot != null) {
			Button botBtn = new Button(context);
			botBtn.setBackgroundDrawable(new BitmapDrawable(buttonBot));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			botBtn.setLayoutParams(params);
			botBtn.setGravity(Gravity.BOTTOM);
			botBtn.setVisibility(View.VISIBLE);
			botBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					self.click();
				}
			});
			mainLayout.addView(botBtn);
		}
	}

	/**
	 * Requires BMA.userAgent to be set. Uses a 3 s connect timeout and a 5 s read timeout, and
	 * sets the static ContentType as a side effect. A non-OK status or any I/O error ends in
	 * BMA.ApiException, and the connection manager is shut down on every path.
	 */
	protected static synchronized byte[] getUrlContentData(String url)
			throws BMA.ApiException {
		if (BMA.userAgent == null) {
			throw new BMA.ApiException("User-Agent string must be prepared");
		}

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet request = new HttpGet(url);
		BMA.debug("User-Agent: " + BMA.userAgent);
		request.setHeader("User-Agent", BMA.userAgent);

		try {
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != BMA.HTTP_STATUS_OK) {
				throw new BMA.ApiException("Invalid response from server: "
						+ status.toString());
			}

			HttpEntity entity = response.getEntity();
			// remember the served type so the caller can decide how to render it
			ContentType = entity.getContentType().getValue();
			BMA.debug("Content-Type: '" + ContentType + "'");

			InputStream inputStream = entity.getContent();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			int readBytes = 0;

			while ((readBytes = inputStream.read(buffer)) != -1) {
				content.write(buffer, 0, readBytes);
			}

			return content.toByteArray();
		} catch (Exception e) {
			throw new BMA.ApiException("Problem communicating with API", e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the base context rather than
	 * the activity.
	 */
	private void openBrowser(String url) {
		Intent i = new Intent();
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		context.startActivity(i);
	}

	private void openInternalBrowser(String url) {
		Intent i = new Intent();
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("url", url);
		i.setClass(context, BMAInternalBrowser.class);
		context.startActivity(i);
	}

	/**
	 * Sends the tracking request asynchronously, then opens the target in the browser chosen by
	 * BMA_DISPLAY_TARGET; any other value opens nothing. The activity stays open.
	 */
	protected void click() {
		String bmaTrackUrl = String.format(
				"%s/link.php?appid=%s&udid=%s&xs=%s&v=%s&s=fs", "https://network.adsdk.example/iphone",
				BMA.BMAAPPKEY, BMA.BMA_UDID, BMA.mkControlKey(),
				BMA.BMA_VERSION);

		new BMA.trackTask().execute(bmaTrackUrl);

		switch (BMA.BMA_DISPLAY_TARGET) {
		case BMA.BMA_INTERNAL:
			self.openInternalBrowser(BMA.BMA_TARGET_URL);
			break;
		case BMA.BMA_EXTERNAL:
			self.openBrowser(BMA.BMA_TARGET_URL);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStop() {
		// Clears the flag that onCreate set.
		BMA.BMA_FS_DISPLAYED = false;

		super.onStop();
	}

	/**
	 * Ends both fades, the image one and the WebView one, by hiding the layout and finishing.
	 */
	public void onAnimationEnd(Animation animation) {
		BMA.debug("Fading animation ended");

		mainLayout.setVisibility(View.GONE);
		self.finish();
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
		BMA.debug("Start fading animation");
	}
}
