/*
 * Shows rotating HTML banner ads inside a host LinearLayout, reports clicks to the ad server, and
 * launches fullscreen, browser or locker activities. The constructor reads stored state and
 * prepares the key, user agent and device id, and getBanner then starts the banner cycle. That
 * cycle runs bannerLoop, which calls requestBanner on a worker thread; requestBanner fetches HTML
 * through getUrlContent and posts it to the main thread through bannerDisplay. displayBanner
 * builds a BannerView and loads the HTML, and internalWebViewClient then attaches the view, slides
 * it open or shrinks it, and schedules the next bannerLoop. Nearly all configuration and display
 * flags are static, so every instance shares them, and prepareUserAgent must run before any
 * request.
 */
package com.pellazo.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements the animation listener so that the resize animations started by unshrink and shrink
 * report back to onAnimationEnd, which queues the collapse that follows an expansion.
 */
public class BMA implements  Animation.AnimationListener {
		
	private static final String TAG = "BMA";

	// Static ----------------------------------------------------------------
	/** SDK version */
	public static final String BMA_VERSION = "0.0.16";

	/** Values for the BMA_DISPLAY_TARGET */
	protected static final int BMA_EXTERNAL = 0;
	/**
	 * Only click() reads this value; displayBanner switches it to internal when the banner HTML
	 * carries the IWV meta tag, and nothing in this class ever sets it back to external.
	 */
	protected static final int BMA_INTERNAL = 1;

	/** Fixed strings */
	protected static final String BMA_HOST = "https://network.pellazo.com/iphone";
	/**
	 * The package name goes into %1$s and the version name into %2$s, so package com.example.app
	 * at version 1.2 yields "com.example.app/1.2 (Linux; Android)".
	 */
	protected static final String BMA_TEMPLATE_USER_AGENT = "%1$s/%2$s (Linux; Android)";

	/** Expected HTTP status of a valid server response */
	protected static final int HTTP_STATUS_OK = 200;

	/** Display target */
	protected static int BMA_DISPLAY_TARGET = BMA_EXTERNAL;
	
	/** Current applications applicationn key */
	protected static String BMAAPPKEY = "demoBMA";
	
	/** URL where the application should be directed on click */
	protected static String BMA_TARGET_URL = "http://www.pellazo.com";	
	
	/** Current devices UDID string */
	protected static String BMA_UDID = "";	
	
	/** Enable verbose debugging */
	private static boolean BMA_DEBUG = false;
	
	/** Unique ID of a webview displaying the banner */
	public static final int BMA_BANNER_ID = 2457;
	
	/** Minimum time between two fullscreen displays in milliseconds */
	private static long BMA_FS_RATE = 15 * 60 * 1000;
	
	/** Time between two banner requests in seconds */
	private static long BMA_BANNER_RATE = 2 * 60;
	
	/** Should the banner slide open on displaying a new offer */
	private static boolean BMA_BANNER_ANIMATED = true;
	
	/** Is the banner already created (has a view for displaying it) */
	private static boolean BMA_BANNER_CREATED = false;	
	
	/** Is currently a fullscreen adds displayed (allows to rotate) */
	protected static boolean BMA_ROTATE_FS = false;
	
	/** Is currently a fullcreen add displayed */
	protected static boolean BMA_FS_DISPLAYED = false;
	
	/** Is banner displayed an open */
	private static boolean BMA_BANNER_DISPLAYED = false;

	/** Indicates whether the internal web browser is displayed */
	protected static boolean BMA_IWB_DISPLAYED = false;
	
	/** Hide banner text */
	private static boolean BMA_BANNER_NOTXT = false;
	
	/** Display banner above screen */
	private static boolean BMA_BANNER_REVERSED = false;
	
	/** Is the banner currently expanded */
	private static boolean BMA_BANNER_EXPANDED = false;
	
	/** Banner margins */
	private static int BMA_BANNER_MARGIN = 0;
	
	/** Is application registered with BMA network? */
	protected static boolean BMA_APP_REGISTERED = false;
	
	/** Should apllication be locked */
	protected static boolean BMA_APP_LOCKER = false;

	/** Locker page URL */
	protected static String BMA_LOCKER_URL = "";
	
	/** Locker information message */
	protected static String BMA_LOCKER_MESSAGE = "";	
	
	/** Locker button text */
	protected static String BMA_LOCKER_BUTTON = "";
	
	/** Indicates is the application locker is displayed */
	protected static boolean BMA_LOCKER_DISPLAYED = false;


	
	// Globals ---------------------------------------------------------------
	/** Default 512 byte buffer for retrieving data from server */
	private static byte[] buffer = new byte[512];
	
	/** Cached copy of current banner HTML */
	private String bannerHTML = "";
	
	/** Container for banner webviews */
	private LinearLayout bannerContainer = null;
	
	/** Current banner view */
	private WebView bannerView = null;
	
	/** Reference to this instance used from inner classes */
	private BMA self = this;

	/** Last fullscreen display */
	private long BMA_FS_LAST_DISPLAY = 0;
	
	/** Context passed by the application */
	private Context context;
	
	/** Preferences */
	private SharedPreferences prefs;
	
	/** BMA User Agent */
	protected static String userAgent = null;	

	/** Default constructor */
	public BMA(String appkey, Context c) {
		// Store the context
		this.context = c;
		// Resets the shared flag so the first banner of this instance counts as new: requestBanner
		// sends exp=1 and onPageFinished slides it open when animation is enabled.
		BMA_BANNER_DISPLAYED = false;
		
		// Our persistent storage, read in fullscreen last displayed time
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Keeping the last fullscreen time in preferences lets the rate limit in displayFullscreen
		// survive restarts; 0 means a fullscreen has never been shown, which counts as due.
		BMA_FS_LAST_DISPLAY = prefs.getLong("bma_fs_last_display", 0);		
		// Decides the reg parameter of banner requests; it becomes true after the first successful
		// fetch.
		BMA_APP_REGISTERED = prefs.getBoolean("bma_app_registered", false);

		debug( String.format( "Starting BMA SDK v%s", BMA_VERSION ) );
		// A null key keeps whatever static key is already set, either the default or one from
		// setBMAAppKey.
		if (appkey != null) setBMAAppKey(appkey);
		debug( "Application Key: " + BMAAPPKEY );
		// Must run before any request, because getUrlContent throws ApiException while userAgent
		// is still null.
		prepareUserAgent( context );
		// The device id set here goes into mkControlKey and into every request URL.
		self.getUDID();
		
	}
	
	/**
	 * Compose UDID string
	 */
	private void getUDID() {
		ContentResolver cr = context.getContentResolver();
		// The ANDROID_ID value is inserted as returned; String.format would print a null as the
		// text "null".
		BMA_UDID = String.format( "android-%s", Settings.Secure.getString( cr, Settings.Secure.ANDROID_ID ) );
		debug( "UDID: " + BMA_UDID );
	}
	
	/**
	 * Display a browser to the desired link
	 * @param click_url
	 */
	private void openBrowser( String click_url ) {
		Intent i = new Intent();
		i.setAction( Intent.ACTION_VIEW );
		i.setData( Uri.parse( click_url ) );
		// A context that is not an Activity can only start an activity with NEW_TASK, and the
		// stored context may be of either kind.
		i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		context.startActivity( i );
	}

	/**
	 * Display in app web browser
	 * @param click_url
	 */
	private void openInternalBrowser( String click_url ) {
		Intent i = new Intent();
		i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );		
		i.putExtra( "url", click_url );
		// Hands the target to BMAInternalBrowser under the extra key "url".
		i.setClass( context, BMAInternalBrowser.class );
		context.startActivity( i );
	}
	
	/**
	 * Calculate control key
	 */
	protected static String mkControlKey() {
		// Returns an empty string if MD5 is unavailable. Otherwise the hash covers
		// "appkey/udid/yyyyMMdd" for the current day, so the key changes daily and is recomputed
		// for every request.
		String cc = "";
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMdd", Locale.US );
		String date = sdf.format( d );
		
		String s = String.format( "%s/%s/%s", BMAAPPKEY, BMA_UDID, date );
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance( "MD5" );
			// getBytes uses the platform default charset.
			digest.update( s.getBytes() );
			byte[] messageDigest = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for( int i = 0; i < messageDigest.length; i++ ){
				// The 0xFF mask stops sign extension, so byte -1 gives "ff" rather than
				// "ffffffff", and the padding turns "a" into "0a"; the 16-byte digest always
				// becomes 32 hex characters.
				String h = Integer.toHexString( 0xFF & messageDigest[i] );
				while( h.length() < 2 ) h = "0" + h;
				hexString.append( h );
			}
			cc = hexString.toString();		   
		} catch( NoSuchAlgorithmException e ) {
			e.printStackTrace();
		}
		
		return cc;
	}
	
	/**
	 * Render object representing banner's WebView
	 */
	public class BannerView extends WebView {
			
		/**
		 * Default constructor bypass 
		 * @param context context this webview is attached to
		 */
		public BannerView( Context context ) {
			super( context );		
		}
		
		/**
		 * We don't want user to move the banner.
		 * Scroll on touch.
		 */
		@Override
		public boolean onTouchEvent( MotionEvent ev ) {
			// Move events are consumed and never reach the WebView, so the content cannot be
			// dragged; taps still pass through, so links fire and reach shouldOverrideUrlLoading.
			switch( ev.getAction() ) {
				case MotionEvent.ACTION_MOVE: {
					postInvalidate();
					return true;
				}
			}
			return super.onTouchEvent( ev );		
		}
		
		/**
		 * Scroll down content whenever it's loaded to the webview
		 */
		@Override
		protected void onSizeChanged( int w, int h, int ow, int oh ) {
			// Runs synchronously on the calling thread and only when banners slide down; the -1
			// asks bannerScrollDown to derive the distance from the content.
			if ( BMA_BANNER_REVERSED == false ) {
				bannerScrollDown s = new bannerScrollDown( -1 );
				s.run();
			}
			super.onSizeChanged( w, h, ow, oh );		
		}		
	
	}
	
	/**
	 * Scroll banner down - center content
	 *
	 */
	class bannerScrollDown implements Runnable{
		/**
		 * -1 is a sentinel meaning the distance is computed in run() from the content and
		 * container heights.
		 */
		int height = -1;
		bannerScrollDown( int h ) {
			height = h;
		}
		public void run() {
			if ( bannerView != null ) {
				debug( "Scrolled by "+ bannerView.getScrollY() );
	
				// A content height of 50 or less is taken as content not yet rendered, and nothing
				// is scrolled.
				int contentHeight = bannerView.getContentHeight();
				
				// only if contents are already rednered by webview
				if ( contentHeight > 50 ) {
					// The cast needs the container's layout params to be MarginLayoutParams;
					// shrink, unshrink and the animation depend on the same thing.
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bannerContainer.getLayoutParams();
					
					// scroll banner to the middle regarding to webview container height
					if ( height == -1 ) 
						height = (int) (contentHeight - params.height - 15 * context.getResources().getDisplayMetrics().density) ;
						

					// limit the scroll distance
					if ( height > 75 * context.getResources().getDisplayMetrics().density ) height = (int) (75 * context.getResources().getDisplayMetrics().density)  ;
					
					// never scroll up
					if ( height < 0 ) height = 0;
					
					
					// Worked example at density 2: content 200 in a 100 px container gives
					// 200-100-30=70, so it scrolls 70; content 400 gives 270, capped to 75*2=150;
					// a negative result becomes 0.
					debug( "Scroll banner down by " + height );
					bannerView.scrollBy( 0, height );
				}
			}
		}
	}
	
	/**
	 * Display a requested banner on the main thread
	 */
	class bannerDisplay implements Runnable {
		/**
		 * Carries fetched HTML from the worker thread in requestBanner to the main thread, where
		 * the WebView may be touched.
		 */
		String html;
		bannerDisplay( String h ) {
			html = h;
		}
		public void run() {
			self.displayBanner( html );
		}
	}
	
	/**
	 * Open links in the native webview
	 *
	 */
	private class internalWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any navigation inside the banner counts as a click: the URL becomes the target,
			// click() tracks and opens it, and returning true keeps the banner WebView from
			// loading it itself.
			BMA_TARGET_URL = url;
			self.click();
            return true;
	    }
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Each finished load re-arms bannerLoop after BMA_BANNER_RATE seconds (120 by
			// default), so the cycle goes on only through page loads or the failure path in
			// requestBanner.
			debug( "Banner loaded " + url );
			// The id lookup makes sure the view is added only once, even though the same WebView
			// reloads every cycle.
			if ( bannerView != null && bannerContainer.findViewById( BMA_BANNER_ID ) == null ) {
				bannerContainer.addView( bannerView );
				bannerContainer.invalidate();
			}

			debug( "BMA_BANNER_ANIMATED " + BMA_BANNER_ANIMATED );
			debug( "BMA_BANNER_DISPLAYED " + BMA_BANNER_DISPLAYED );
			
			// Should we slide the banner or display it normally
			if ( BMA_BANNER_ANIMATED && !BMA_BANNER_DISPLAYED ) {
				debug( "Displaying banner" );
				// Only the first animated load slides open; later loads, or loads with animation
				// off, go through shrink, which collapses the banner to its strip height or does
				// nothing when text is hidden.
				self.unshrink();
			} else {
				self.shrink();
			}
			
			// Schedule new request after pre-defined delay
			bannerContainer.postDelayed( bannerLoop, BMA_BANNER_RATE * 1000 );
		}
	}
	
	/**
	 * Register banner click with BMA backend
	 * Register banner click on our server
	 * Following AsyncTask does that for us
	 */
	protected static class trackTask extends AsyncTask<String, Void, Void> {
		/**
		 * Only urls[0] is requested; errors are logged and swallowed, and the response is never
		 * read or reported.
		 */
		protected Void doInBackground( String... urls ) {
			debug( "Traker url: " + urls[0] );
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet( urls[0] );
			request.setHeader( "User-Agent", userAgent );
			try {
				client.execute( request );
			} catch ( Exception e ) {
				debug( "Error on tracking click" );
			} finally {
				// Shutting down in finally frees the connection whether execute succeeded or
				// threw.
				client.getConnectionManager().shutdown();
			}
			return null;
		}		
	}
	
	/**
	 * Process click on a banner
	 */
	protected void click() {
		// s=bn marks a banner click. Tracking runs asynchronously, so the browser below opens
		// without waiting for the request.
		String bmaTrackUrl = String.format( 
			"%s/link.php?appid=%s&udid=%s&xs=%s&v=%s&s=bn", 
			BMA_HOST,
			BMAAPPKEY, 
			BMA_UDID,
			mkControlKey(),
			BMA_VERSION
			);
				
		debug( "Banner click" );
		new trackTask().execute( bmaTrackUrl );
		
		// The destination depends on the shared BMA_DISPLAY_TARGET, which a previous banner's meta
		// tag may already have switched to internal.
		switch ( BMA_DISPLAY_TARGET ) {
			case BMA_EXTERNAL: self.openBrowser( BMA_TARGET_URL );
				break;
			case BMA_INTERNAL: self.openInternalBrowser( BMA_TARGET_URL );
				break;
		}		
	}
	
	/**
	 * Requests new banner from BMA backend
	 */
	private String requestBanner() {
		// Runs on the worker thread started by bannerLoop and blocks on the network; it returns
		// null on failure, and bannerLoop ignores the return value.
		String result = null;

		// Define exp
		int exp = 0;
		// exp=1 while no banner has been slid open yet; unshrink sets BMA_BANNER_DISPLAYED.
		if ( !BMA_BANNER_DISPLAYED ) exp = 1;
		
		int notxt = 0;
		if ( BMA_BANNER_NOTXT ) notxt = 1;
		
		int rev = 0;
		if ( BMA_BANNER_REVERSED ) rev = 1;
		
		int reg = 0;
		// reg=1 until a fetch has succeeded and been saved below, so later launches send reg=0.
		if ( BMA_APP_REGISTERED == false ) reg = 1;  
		
		String bmaBannerUrl = String.format( 
			"%s/ad.php?appid=%s&udid=%s&xs=%s&v=%s&rev=%d&exp=%d&reg=%d&notxt=%d",
			BMA_HOST,
			BMAAPPKEY, 
			BMA_UDID,
			mkControlKey(),
			BMA_VERSION,
			rev,
			exp,
			reg,
			notxt
			 );
		debug( bmaBannerUrl );

		try {
			bannerHTML = getUrlContent( bmaBannerUrl );
			// The registration is saved only after a successful fetch, so a failed first request
			// is sent again with reg=1.
			if ( BMA_APP_REGISTERED == false ) {
				BMA_APP_REGISTERED = true;
				SharedPreferences.Editor pe = prefs.edit();
				pe.putBoolean( "bma_app_registered", BMA_APP_REGISTERED );
				pe.commit();
			}
			// WebView work has to happen on the main thread, so the HTML is posted through the
			// container.
			bannerContainer.post( new bannerDisplay( bannerHTML ) );
			result = bannerHTML;
		} catch ( BMA.ApiException e ) {
			e.printStackTrace();
			// Empty HTML sends displayBanner down its no-banner path, which may start the locker.
			// The loop is rescheduled here because no page will load to trigger onPageFinished.
			bannerContainer.post( new bannerDisplay( "" ) );
			
			// ask again after the banner timeout
			bannerContainer.postDelayed( bannerLoop, BMA_BANNER_RATE * 1000 );
		}

		return result;
	}

	/** Loop banner requests */
	private Runnable bannerLoop = new Runnable() {
		// While the locker is shown nothing is rescheduled, so the cycle stops; while a fullscreen
		// is shown it checks again every 2 s without making a request.
		public void run() {
			// Should a banner be requested again?
			if ( BMA_LOCKER_DISPLAYED == false ) {
				if ( BMA_FS_DISPLAYED ) {
					// We don't want to display two things-
					// a fullscreen and a banner.
					bannerContainer.postDelayed( bannerLoop, 2000 );
				} else {
					// the request blocks, so it runs off the main thread
					new Thread() {
						public void run() {
							self.requestBanner();
						}
					}.start();
				}
			}
		}
	};
	
	/** Remove animation */
	private Runnable bannerShrink = new Runnable() {
		// Posted by onAnimationEnd and by applyTransformation 4 s after an expansion finishes,
		// giving an expand, hold, collapse cycle.
		public void run() {
			self.shrink();
		}
	};

	/**
	 * Populate user agent to be sent to BMA backend
	 */
	public static void prepareUserAgent( Context c ) {
		// If the package lookup fails, userAgent stays null and every getUrlContent call throws
		// until this succeeds.
		try {
			PackageManager package_manager = c.getPackageManager();
			PackageInfo package_info = package_manager.getPackageInfo( c.getPackageName(), 0 );
			userAgent = String.format( BMA_TEMPLATE_USER_AGENT,
					package_info.packageName,
					package_info.versionName );
		} catch ( PackageManager.NameNotFoundException e ) {
			debug( "Couldn't find package information in PackageManager" );
		}
	}
	
	/**
	 * API exception signaling communication issues.
	 */
	public static class ApiException extends Exception {
		private static final long serialVersionUID = -6055659733254682277L;

		/**
		 * Create new exception with detailed information.
		 * @param detailMessage
		 * @param throwable
		 */
		public ApiException( String detailMessage, Throwable throwable ) {
			super( detailMessage, throwable );
		}

		/**
		 * Create new exception with detailed information.
		 * @param detailMessage
		 */
		@SuppressWarnings( "unused" )
		public ApiException( String detailMessage ) {
			super( detailMessage );
		}
	}
	
	/**
	 * Issue a GET request to the passed URL and return the body of the response
	 * as a string.
	 */
	protected static synchronized String getUrlContent( String url ) throws ApiException {
		// The method is synchronized because every call reads through the single static 512-byte
		// buffer.
		if ( userAgent == null ) {
			throw new ApiException("User-Agent string must be prepared");
		}
		
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet( url );
		debug( "User-Agent: " + userAgent );
		request.setHeader( "User-Agent", userAgent );
		
		try {
			HttpResponse response = client.execute( request );
			
			// Check if server response is valid
			StatusLine status = response.getStatusLine();
			// Any status other than 200 counts as failure, and the body is not read.
			if ( status.getStatusCode() != HTTP_STATUS_OK ) {
				throw new ApiException( "Invalid response from server: " + status.toString() );
			}
			
			// Pull content stream from response
			HttpEntity entity = response.getEntity();
			InputStream inputStream = entity.getContent();
			// The bytes are collected in chunks of up to 512 and later decoded with the platform
			// default charset.
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			
			// Read response into a buffered stream
			int readBytes = 0;
			while ( ( readBytes = inputStream.read( buffer ) ) != -1 ) {
				content.write( buffer, 0, readBytes );
			}
			
			// Return result from buffered stream
			return new String( content.toByteArray() );
		} catch ( IOException e ) {
			throw new ApiException( "Problem communicating with API", e );
		} finally {
			// Also runs when an ApiException leaves the try block, so the client is always shut
			// down.
			client.getConnectionManager().shutdown();
		}
	}

	/** Expand banner */
	private void unshrink() {
		// The target height is (75, or 50 without text, plus the margin) times density; for
		// example, margin 0 at density 1.5 gives 112 px, and without text 75 px. The animation
		// takes 4 s and reports to this object.
		debug( "Unshrink" );
		BMA_BANNER_EXPANDED = true;
		
		int height = 75;
		if ( BMA_BANNER_NOTXT ) height = 50;
		
		Animation animation = new resizeBannerAnim( (int) ( ( height + BMA_BANNER_MARGIN ) * context.getResources().getDisplayMetrics().density ) , true );
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setDuration( 4 * 1000 );
		animation.setAnimationListener( this );
		
		bannerContainer.invalidate();
		bannerContainer.startAnimation( animation );
		
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bannerContainer.getLayoutParams();
		// The height is set to 1 after the animation starts, so applyTransformation grows the
		// container from nearly closed. The banner is then marked as displayed for the exp flag
		// and for later onPageFinished calls.
		params.height = 1;
		bannerContainer.setLayoutParams( params );

		// Banner was displayed
		BMA_BANNER_DISPLAYED = true;
		
		debug( "Unshrink target height: " + (int) ( ( height + BMA_BANNER_MARGIN ) * context.getResources().getDisplayMetrics().density ) );
	}
	
	/** Shrink banner back */
	private void shrink() {
		// With text hidden this whole method does nothing, so a text-free banner stays at its
		// expanded height.
		if ( BMA_BANNER_NOTXT == false ) {
			debug( "Shrink" );
			int height = 0;
			// If a banner has been shown, it is animated down to a 25 plus margin strip. Otherwise
			// the height is set straight to 0, which keeps the container hidden until the first
			// banner arrives.
			if ( BMA_BANNER_DISPLAYED || ( BMA_BANNER_EXPANDED && bannerView != null ) ) {
				BMA_BANNER_EXPANDED = false;
				height = 25 + BMA_BANNER_MARGIN;
				// Example: margin 0 at density 2 gives a 50 px target.
				Animation animation = new resizeBannerAnim( (int) ( height * context.getResources().getDisplayMetrics().density ) , false );
				animation.setInterpolator( new AccelerateDecelerateInterpolator() );
				animation.setDuration( 4 * 1000 );
				animation.setAnimationListener( this );
				bannerContainer.invalidate();
				bannerContainer.startAnimation( animation );
				debug( "Shrink target height: " + height * context.getResources().getDisplayMetrics().density );
			} else {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bannerContainer.getLayoutParams();
				// Layout params are set only when the height differs, which avoids a needless
				// relayout.
				if ( params.height != height  ) {
					params.height = height;
					bannerContainer.setLayoutParams( params );
					debug( "Shrink target height: " + height * context.getResources().getDisplayMetrics().density );
				}
			}
		}		
	}
	
	/**
	 * Animate banner resize
	 */
	protected class resizeBannerAnim extends Animation {
		/**
		 * Target height in pixels, already scaled by density.
		 */
		private int height;
		private boolean expand = false;
		public resizeBannerAnim( int h, boolean exp ) {
			this.height = h;
			this.expand = exp;
			debug( "New anim " + height + " " + expand );
		}
		@Override
	    protected void applyTransformation( float interpolatedTime, Transformation t ) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bannerContainer.getLayoutParams();
			
			// collapse
			if ( expand == false ) {
				if ( params.height > height  ) {
					// Each frame moves the height by target*t/π, so steps grow as the interpolated
					// time rises; for a 112 px target at t=0.5 that is 17 px. An overshoot is
					// snapped to the target on the next frame.
					params.height -= (int) ( height * interpolatedTime / Math.PI  ) ;
				} else {
					params.height = height;
				}
			
			} else {
				
				if ( expand == true && params.height < height ) {
					params.height += (int) ( height * interpolatedTime / Math.PI  ) ;
				} else {
					params.height = height;
				}
				
				
			}
			bannerContainer.setLayoutParams( params );
		
			
			// Once the target is reached, the animation is ended early: from API 8 up this goes
			// through BMAWrapper.cancel, and below that the animation is cleared and, if expanded,
			// the same delayed shrink as onAnimationEnd is queued.
			if ( params.height == height ) {

				debug( "Force anim stop" );				
				// Build.VERSION.SDK is the API level as a string, so it is parsed before
				// comparing.
				if ( Integer.parseInt( Build.VERSION.SDK ) >= 8 ) {
					BMAWrapper.cancel( this );
				} else {
					bannerContainer.clearAnimation();
					debug( "Banner animation ended" );
					if ( BMA_BANNER_EXPANDED == true ) bannerView.postDelayed( bannerShrink, 4 * 1000 );					
				}
				
			}
			
	    }
		@Override
		public boolean willChangeBounds() {
			// Returns true because each frame changes the container's layout params and so its
			// bounds.
			return true;
		}	
		
		@Override
		public boolean willChangeTransformationMatrix() {
			return false;
		}
		
	}
	
	/**
	 * Display banner HTML inside our BannerView
	 * @param html
	 */
	private void displayBanner( String html ) {
		// Nothing is shown for empty HTML, which requestBanner posts on failure; that case falls
		// through to the locker branch.
		if ( bannerContainer != null && html.length() != 0 ) {

			debug( "Banner HTML loaded" );


			debug( "BMA_BANNER_CREATED " + BMA_BANNER_CREATED );
			debug( "bannerView ID " + BMA_BANNER_ID );
			
			// A new WebView is built on the first banner, when the reference is gone, or when the
			// id is no longer found in the container.
			if ( !BMA_BANNER_CREATED || bannerView == null || bannerContainer.findViewById( BMA_BANNER_ID ) == null ) {
				// Shrinking first leaves the container collapsed, or at 0 before any banner, until
				// onPageFinished decides whether to expand it.
				self.shrink();
				debug( "Creating banner" );
				
				// create webview for printing our html on
				bannerView = new BannerView( context );
				bannerView.setId( BMA_BANNER_ID );
				bannerView.setPadding( 0, 0, 0, 0 );

				// setup
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT );
				bannerContainer.setPadding( 0, 0, 0, 0 );
				if ( BMA_BANNER_MARGIN > 0 ) {
					ViewGroup.MarginLayoutParams c_params = (ViewGroup.MarginLayoutParams) bannerContainer.getLayoutParams();
					if ( BMA_BANNER_REVERSED == true ) {
						// The margin goes on the bottom edge when banners are reversed and on the
						// top edge otherwise, in raw pixels.
						c_params.setMargins( 0, 0, 0, BMA_BANNER_MARGIN );
					} else {
						c_params.setMargins( 0, BMA_BANNER_MARGIN, 0, 0 );
					}
					bannerContainer.setLayoutParams( c_params );
				}
				// A fully transparent background lets the host layout show around the banner
				// content.
				bannerView.setBackgroundColor( 0x00000000 );
				bannerView.setLayoutParams( params );
				bannerView.setVerticalScrollBarEnabled( false );
				bannerView.setHorizontalScrollBarEnabled( false );
				// JavaScript is enabled so scripts in the served banner HTML run.
				bannerView.getSettings().setJavaScriptEnabled( true );
				bannerView.setWebViewClient( new internalWebViewClient() );
				
				// we're done creating our webview
				BMA_BANNER_CREATED = true;
			}

			if ( bannerView != null ) {
				// Only this exact tag text matches, and the switch to the internal browser stays
				// for all later clicks.
				if ( html.contains( "<meta name=\"IWV\" content=\"1\" />" ) ) {
					debug( "Use Internal Web Browser" );
					BMA_DISPLAY_TARGET = BMA_INTERNAL;
				}
				// The base URL "BMA" is what relative links in the HTML are resolved against.
				bannerView.loadDataWithBaseURL( "BMA", html, "text/html", "utf-8", null );
			}
		} else {
			debug( "No banner" );
			
			// lock application if specified
			if ( BMA_APP_LOCKER == true ) {
				debug( "Application should be locked" );
				// The locker starts each time a fetch yields no banner while useAppLocker has been
				// called.
				Intent i = new Intent();
				i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				i.setClass( context, BMALocker.class ); 
				context.startActivity( i );
			}
		}
	}

	
	/**
	 * Displays fullscreen add if defined timer allows it
	 * at this point we are not rendering fullscreen content 
	 * in-line with the application.
	 */
	private void displayFullscreen() {
		Date d = new Date();
		long t = d.getTime();
		
		debug( "FS last display: " + ( t - BMA_FS_LAST_DISPLAY ) );
		debug( "FS rate: " + BMA_FS_RATE );
		 
		// Example with the 15-minute default of 900000 ms: a display 10 minutes ago gives 600000,
		// which is below the limit, so nothing happens; 0 means never shown.
		if ( BMA_FS_LAST_DISPLAY == 0 || ( t - BMA_FS_LAST_DISPLAY ) >= BMA_FS_RATE  ) {
			// The time is saved before launching, so an activity that fails to start still uses up
			// the interval.
			BMA_FS_LAST_DISPLAY = t;
			SharedPreferences.Editor pe = prefs.edit();
			pe.putLong( "bma_fs_last_display", BMA_FS_LAST_DISPLAY );
			pe.commit();
			
			Intent i = new Intent();
			i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			i.setClass( context, BMAFs.class ); 
			context.startActivity( i );
		} 
	}
	
	// Debug code ------------------------------------------------------------
	/**
	 * Log message if debug is enabled
	 */
	protected static void debug( String msg ) {
		if ( BMA_DEBUG ) Log.i( TAG, msg );
	}
	
	/**
	 * Turn on debugging in current application
	 * @param verbose verbose mode
	 */
	public static void enableVerboseMode( boolean verbose ) {
		BMA_DEBUG = verbose;
	}
	
	/**
	 * Define BMA application key.
	 * @param appkey BMA AppKey
	 */
	public static void setBMAAppKey( String appkey ) {
		BMAAPPKEY = appkey;
	}

	/**
	 * Minimum time between two fullscreen displays.
	 * Values below 60 seconds are ignored.
	 * @param rate time in seconds
	 */
	public static void setFsRate( long rate ) {
		// Seconds are turned into milliseconds; for example, 120 becomes 120000, and anything
		// under 60 is ignored.
		if ( rate >= 60 ) BMA_FS_RATE = rate * 1000;
	}
	
	/**
	 * Request fullscreen add - it is displayed only if the
	 * fullscreen rate has elapsed since the last display.
	 */
	public void getFullscreen() {
		self.displayFullscreen();
	}
	
	/**
	 * Reverse banners - making them go up instead of
	 * sliding down
	 * @param params optional value, true when omitted
	 */
	public static void reverseBanner( Boolean ... params ) {
		// Calling with no argument enables reversal, and only the first argument is used.
		Boolean rev = true;
		if ( params.length > 0 ) rev = params[0];
		BMA_BANNER_REVERSED = rev;
	}
	
	/**
	 * Define new timeout between two banner requests
	 * @param timeout seconds, must be above 30
	 */
	public static void setBannerTimeout( long timeout ) {
		// Only values strictly above 30 are accepted, so 30 itself is ignored.
		if ( timeout > 30 ) BMA_BANNER_RATE = timeout;
	}
	
	/**
	 * Define banner margin
	 * @param margin pixels
	 */
	public static void setBannerMargin( int margin ) {
		// Raw pixels for the container margin in displayBanner; unshrink and shrink add the value
		// to dp heights before scaling by density.
		BMA_BANNER_MARGIN = margin;
	}	
	
	/**
	 * Don't display banner text
	 * @param noTxt value
	 */
	public static void setBannerNoText( boolean noTxt ) {
		BMA_BANNER_NOTXT = noTxt;
	}	
	
	/**
	 * Make banners animated
	 * @param animated value
	 */
	public static void setBannerAnimated( boolean animated ) {
		BMA_BANNER_ANIMATED = animated;
	}
	
	/**
	 * Define locked page appearance
	 * @param message locker information message 
	 * @param link locker next page url 
	 * @param buttonText locker button title
	 */
	public static void useAppLocker( String message, String link, String buttonText ) {
		// Locking happens only when a fetch produces no banner; see displayBanner.
		BMA_APP_LOCKER = true;
		BMA_LOCKER_URL = link;
		BMA_LOCKER_MESSAGE = message;
		BMA_LOCKER_BUTTON = buttonText;
	}
	
	/**
	 * Attach a banner to specified view
	 * @param linearLayout View to attach a banner to
	 */
	public void getBanner( LinearLayout linearLayout ){
		// The first request goes out 2 s later; every later request is scheduled by onPageFinished
		// or by the failure path in requestBanner.
		bannerContainer = linearLayout; 
		bannerContainer.postDelayed( bannerLoop, 2 * 1000 );
	}
		
	// Banner animation routines -------------------------------------------------------------------
	@Override
	public void onAnimationEnd( Animation animation ) {
		debug( "Banner animation ended" );
		// After an expansion, the collapse is queued 4 s later on the banner view.
		if ( BMA_BANNER_EXPANDED == true ) bannerView.postDelayed( bannerShrink, 4 * 1000 );
		
	}
	@Override
	public void onAnimationRepeat( Animation animation ) {}
	/**
	 * Animation.AnimationListener does not declare this method, so it runs only when called
	 * directly.
	 */
	public void onAnimationCancel( Animation animation ) { animation.reset(); }
	@Override
	public void onAnimationStart( Animation animation ) {
		debug( "Banner annimation started" );
	}
}
