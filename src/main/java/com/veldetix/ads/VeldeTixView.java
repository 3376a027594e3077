/*
 * A full-screen interstitial ad overlay that is handed out as one shared instance and shown on top
 * of a host activity. loadAd resets the load flags, starts a timeout Timer and, on a pooled
 * thread, either reuses a cached request for the event index or requests a new impression, then
 * posts HANDLER_CODE_LOADED to a main-thread Handler. handleMessage keeps the request only if it
 * is still the latest and valid, stores it as selectedRequest, and shows it at once if showAd was
 * already called. showAd builds the views lazily, sizes them in layout() and attaches itself with
 * addContentView. Closing hides the view, clears selectedRequest and prefetches the next ad for
 * the same event into the cache. Static push helpers read a token from a notification Intent, and
 * that token shapes the next impression request.
 */
package com.veldetix.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The view is built on the application context, so the host activity is kept separately in
 * parentActivity for assets, starting intents and addContentView; the lint suppression covers the
 * lack of the standard View constructors used for XML inflation.
 */
@SuppressLint("ViewConstructor")
public class VeldeTixView extends RelativeLayout implements VeldeTixPrivate {
	
	/**
	 * These values are in dip and are converted to pixels by getPxFromDip in layout(). The width
	 * and height margins decide when a native ad is shrunk, and FRAME_MARGIN pads the coloured
	 * frame around the image.
	 */
	private static final float WIDTH_MARGIN = 40f;
	private static final float HEIGHT_MARGIN = 10f;
	private static final float FRAME_MARGIN = 5f;
	/**
	 * These ids let the RelativeLayout rules in layout() anchor views to each other, through BELOW
	 * the bar and ALIGN_TOP the frame.
	 */
	private static final int FRAME_VIEW_ID = 100;
	private static final int AD_VIEW_ID = 101;
	private static final int BAR_VIEW_ID = 102;
	
	/**
	 * LOADED is posted from loadAd's worker with the request in msg.obj; TIMEOUT is posted by the
	 * connection Timer with no payload.
	 */
	private static final int HANDLER_CODE_LOADED = 1;
	private static final int HANDLER_CODE_TIMEOUT = 2;
	
	/**
	 * These values are compared with AdInfo.viewType to choose between the native image frame and
	 * the WebView.
	 */
	static int VIEW_TYPE_NATIVE = 0;
	static int VIEW_TYPE_WEB = 1;
	
	@Deprecated
	public static int SLOT_TYPE_DEFAULT = 1;
	@Deprecated
	public static int SLOT_TYPE_AD_ONLY = 2;
	
	/**
	 * loadAd and startSession refuse to run while this is null or empty; init copies it into
	 * DeviceInfo.
	 */
	public String apiKey;
	
	/**
	 * Only sharedAdView assigns this, so the static push helpers do nothing until sharedAdView has
	 * been called once.
	 */
	private static VeldeTixView instance;
	/**
	 * The handler is static and created only by the first init call, holding a weak reference to
	 * that view; later views reuse it, so its messages reach that first view.
	 */
	private static VeldeTixViewHandler mHandler;
	
	private Activity parentActivity;
	private RelativeLayout frameLayout;
	private WebView webView;
	private TextView deviceIdTextView;
	private ImageView frameImageView;
	private ImageView adImageView;
	private RelativeLayout barLayout;
	private ImageView barBgImageView;
	private ImageView barTitleImageView;
	private ImageView bgImageView;
	private Button closeButton;
	
	private ExecutorService threadPool;
	/**
	 * Set from a push intent and passed to requestImpression; requestAd clears it once isUsed() is
	 * true. While it is non-null and not yet isAdRequested, loadAd skips the cache.
	 */
	private VeldeTixPushToken pushToken;
	private AdTimer autoCloseTimer;
	private AdListener adListener;
	private AdExceptionListener exceptionListener;
	/**
	 * The loaded request whose ad is or will be shown; null before a load succeeds and after
	 * doCloseAd.
	 */
	private VeldeTixRequest selectedRequest;
	
	/**
	 * In seconds, clamped to at least 1; the Timer uses it times 1000 and each request receives
	 * it.
	 */
	private int timeoutInterval;
	
	/**
	 * Guards onClose so a second close (tap plus auto-close timer) does nothing; showAd resets it
	 * to false.
	 */
	private boolean isClosed;
	/**
	 * Either this flag or isConnectionTimedOut makes showAd close immediately instead of
	 * displaying anything.
	 */
	private boolean isAdErrorOccured;
	private boolean hasInitLayout;
	private boolean isAdLoaded;
	private boolean isInAppPurchasedUser;
	private boolean isConnectionTimedOut;
	/**
	 * Records that showAd ran before the ad was ready, so handleMessage or onPageFinished can show
	 * it later.
	 */
	private boolean isShowRequested;
	private boolean isUserClickedAd;
	/**
	 * Remembers the animation choice for deferred shows and for the no-argument closeAd.
	 */
	private boolean isAnimated;
	private Timer connectionTimer;
	private boolean isConnectionTimerRunning;
	/**
	 * doCloseAd falls back to this event index for prefetching when no request was selected, as
	 * after a failed or timed-out load.
	 */
	private int latestEventIndex;
	
	public static VeldeTixView sharedAdView(Activity activity)
	{
		return sharedAdView(activity, null);
	}
	
	/**
	 * The first call creates the instance. Later calls with the same activity only update a
	 * non-null key. Calls with a different activity rebind it and rerun init, which resets the
	 * load flags, hides the view and drops the ad listener, so callers must set the listener
	 * again. A null apiKey keeps the existing key.
	 */
	public static VeldeTixView sharedAdView(Activity activity, String apiKey)
	{
		if(instance == null)
		{
			instance = new VeldeTixView(activity, apiKey);
		}
		else
		{
			if(instance.parentActivity.equals(activity)) {
				instance.parentActivity = activity;
				if (apiKey != null) {
					instance.apiKey = apiKey;
					DeviceInfo.sharedDevcie().apiKey = apiKey;
				}
			}
			else
			{
				instance.parentActivity = activity;
				if (apiKey != null) {
					instance.apiKey = apiKey;
				}
				// init also copies the possibly updated apiKey into DeviceInfo.
				instance.init();
			}
		}
		return instance;
	}

	public VeldeTixView(Activity activity) {
		this(activity, null);
	}
	
	public VeldeTixView(Activity activity, String apiKey) {
		// The application context lets the view outlive one activity while being re-attached to
		// another through sharedAdView.
		super(activity.getApplicationContext());
			
		parentActivity = activity;
		this.apiKey = apiKey;
			
		if(parentActivity == null)
		{
			Log.w(TAG, new AdException(NO_ACTIVITY).getMessage());
			
			if(exceptionListener != null)
				exceptionListener.onExceptionCaught(new AdException(NO_ACTIVITY));
		}				
		else
		{
			init();
			// kTotalLoadTimeout passes through the clamp in setTimeoutInterval, so the stored
			// value is at least 1.
			this.setTimeoutInterval(kTotalLoadTimeout);
			autoCloseTimer = new AdTimer();
		}
	}
	
	/**
	 * Reused when switching activities: the thread pool and handler are created only once, while
	 * the load flags and listener are reset each time.
	 */
	private void init() {
		if(threadPool == null) threadPool = Executors.newCachedThreadPool();
		
		if(mHandler == null) {
			mHandler = new VeldeTixViewHandler(this);
		}
		
		DeviceInfo.sharedDevcie().apiKey = apiKey;
		
		isAdLoaded = false;
		isConnectionTimedOut = false;
		isShowRequested = false;
		
		adListener = null;
		// The view stays invisible until showAd sets it VISIBLE; showAd ignores calls while it is
		// already visible.
		this.setVisibility(INVISIBLE);
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void initLayout() {
		// The flag is set first, so a partial failure below is not retried.
		hasInitLayout = true;
		
		Context context = parentActivity.getApplicationContext();
		
		this.setVisibility(INVISIBLE);
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.setBackgroundColor(Color.TRANSPARENT);

		bgImageView = new ImageView(context);
		bgImageView.setLayoutParams(this.getLayoutParams());
		// A semi-transparent black layer fills the screen behind the ad; tapping it closes the ad,
		// like the bar images and the close button.
		bgImageView.setBackgroundColor(Color.argb(100, 0, 0, 0));
		bgImageView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				closeAd();
			}});
		this.addView(bgImageView);
		
		frameLayout = new RelativeLayout(context);
		frameLayout.setId(9999);
		this.addView(frameLayout);

		frameImageView = new ImageView(context);
		frameImageView.setBackgroundColor(Color.TRANSPARENT);
		frameImageView.setId(FRAME_VIEW_ID);
		frameLayout.addView(frameImageView);
		
		adImageView = new ImageView(context);
		adImageView.setBackgroundColor(Color.TRANSPARENT);
		adImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onClickAd();
			}});
		adImageView.setId(AD_VIEW_ID);
		frameLayout.addView(adImageView);
		
		barLayout = new RelativeLayout(context);
		barLayout.setId(BAR_VIEW_ID);
		frameLayout.addView(barLayout);
		
		barBgImageView = new ImageView(context);
		// getBitmap returns null if the asset is missing, which leaves this image empty.
		barBgImageView.setImageBitmap(getBitmap("fresca_top.png"));
		barBgImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		barBgImageView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				closeAd();
			}});
		barLayout.addView(barBgImageView);
		
		barTitleImageView = new ImageView(context);
		barTitleImageView.setImageBitmap(getBitmap("fresca_logo.png"));
		barTitleImageView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				closeAd();
			}});
		
		barLayout.addView(barTitleImageView);
		
		closeButton = new Button(context);		
		
		// View.setBackground exists from API 16; older devices use the deprecated
		// setBackgroundDrawable.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			BitmapDrawable bd = new BitmapDrawable(getResources(), getBitmap("fresca_btn_close.png"));
			closeButton.setBackground(bd);
		} else {
			closeButton.setBackgroundDrawable(new BitmapDrawable(getBitmap("fresca_btn_close.png")));
		}
		
		closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				closeAd();
			}});
		barLayout.addView(closeButton);

		// Hidden until setPrintTestDeviceId(true); its text is filled in by layout().
		deviceIdTextView = new TextView(context);
		deviceIdTextView.setBackgroundColor(Color.BLACK);
		deviceIdTextView.setTextColor(Color.WHITE);
		deviceIdTextView.setTextSize(18);
		deviceIdTextView.setGravity(Gravity.CENTER);
		deviceIdTextView.setVisibility(GONE);
		this.addView(deviceIdTextView);
		
		webView = new WebView(context);
		webView.setLayoutParams(this.getLayoutParams());
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		// JavaScript and window opening are enabled for HTML ads, while file and content access
		// are turned off; each setter is guarded by the API level that introduced it.
		@SuppressWarnings("deprecation")
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		settings.setBlockNetworkImage(false);
		settings.setBlockNetworkLoads(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
			settings.setAllowFileAccess(false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			settings.setDatabaseEnabled(true);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			settings.setAppCacheEnabled(true);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			settings.setPluginState(WebSettings.PluginState.ON);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setAllowContentAccess(false);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
		
		// Added last so that web ads draw above the native views, which layout() sets to GONE for
		// web ads.
		this.addView(webView);
	}
	
	public void setIsInAppPurchasedUser(boolean isPurchasedUser) {
		isInAppPurchasedUser = isPurchasedUser;
		// Copied into the shared DeviceInfo, the object that the code reads for device and user
		// state.
		DeviceInfo.sharedDevcie().isInAppPurchasedUser = this.isInAppPurchasedUser;
	}
	
	public int getTimeoutInterval() {
		return timeoutInterval;
	}

	public void setTimeoutInterval(int timeoutInterval) {
		// Clamped so the timeout is never below one second: 0 or -5 becomes 1, and 30 stays 30.
		this.timeoutInterval = (timeoutInterval < 1) ? 1 : timeoutInterval;
	}
	
	public void setPrintTestDeviceId(boolean isPrintingTestDeviceId) {
		// Forces the views to exist so the text view can be toggled before any ad has loaded.
		if(!hasInitLayout) initLayout();
		if(isPrintingTestDeviceId) {
			deviceIdTextView.setVisibility(VISIBLE);
		} else {
			deviceIdTextView.setVisibility(GONE);
		}
	}
	
	public void setCustomParameter(int key, boolean value) {
		// true is stored as 1 and false as 0.
		this.setCustomParameter(key, value ? 1 : 0);
	}
	
	public void setCustomParameter(int key, int value) {		
		DeviceInfo.sharedDevcie().setCustomParameter(key, value);
	}
	
	public void setPushRegistrationId(String pushId) {
		DeviceInfo.sharedDevcie().pushId = pushId;
	}
	
	public void clearCache() {
		VeldeTixCache.getSharedCache().clearAll();
	}
	
	/**
	 * This method has no effect.
	 */
	@Deprecated
	public void setTestVersion(boolean isTestversion) {
		
	}
	
	/**
	 * Ignored when no shared instance exists yet.
	 */
	public static void handlePushRegistration(String pushId) {
		if(instance != null) {
			instance.setPushRegistrationId(pushId);
		}
	}
	
	/**
	 * Returns true only if the extras hold a non-null "ad_fresca_push_token" string; a null extras
	 * bundle throws inside the try and yields false.
	 */
	public static boolean isFrescaNotification(Intent intent) {
		boolean isFresca = false;
		
		try {
			if(intent != null) {
				String token = intent.getExtras().getString("ad_fresca_push_token");
				isFresca = token == null ? false : true;
			}
		} catch (Exception e) {

		}
		
		return isFresca;
	}
	
	/**
	 * Parses the token JSON with Gson, keeps the raw JSON, and stores it on the shared instance
	 * only when push_notification_id is non-zero; parse errors are swallowed.
	 */
	private static void handlePushNotification(Intent intent) {
		if(isFrescaNotification(intent)) {
			try {
				String token = intent.getExtras().getString("ad_fresca_push_token");
				Gson gson = new Gson();
				VeldeTixPushToken pushToken = gson.fromJson(token, VeldeTixPushToken.class);
				pushToken.rawJson = token;
				
				if(pushToken.push_notification_id != 0 && instance != null) {
					instance.handlePushToken(pushToken);
				}
				
			} catch(Exception e) {

			}
		}
	}
	
	/**
	 * The token is stored before the notification is built. Notification id 0 means each call
	 * replaces the previous notification this app posted with id 0.
	 */
	public static void showNotification(Context context, Intent intent, Class<?> cls, String applicationName, int iconId, long when) {
		handlePushNotification(intent);
		
		Notification notification = generateNotification(context, intent, cls, applicationName, iconId, when);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, notification);
	}
	
	@SuppressLint("NewApi")
	public static Notification generateNotification(Context context, Intent intent, Class<?> cls, String applicationName, int iconId, long when){
		String message = intent.getExtras().getString("ad_fresca_message");
		String url = intent.getExtras().getString("ad_fresca_click_url");
		
		Intent veldetixIntent = new Intent(context, VeldeTixPushActivity.class);
		veldetixIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		veldetixIntent.putExtra("ad_fresca_click_url", url);
		veldetixIntent.putExtra("ad_fresca_target_class", cls);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, veldetixIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification;
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			notification = new Notification.Builder(context)
        			.setContentTitle(applicationName)
        			.setContentText(message)
        			.setTicker(message)
        			.setContentIntent(pIntent)
        			.setWhen(when)
        			.setSmallIcon(iconId)
        			.setAutoCancel(true)
        			.build();
		} else {
			notification = new Notification(iconId, message, when);
			notification.setLatestEventInfo(context, applicationName, message, pIntent);
			// Auto-cancel removes the notification once it is tapped, matching setAutoCancel on
			// the builder path.
			notification.flags |= Notification.FLAG_AUTO_CANCEL; 
		}
		
		return notification;
	}
	
	/**
	 * Does nothing until sharedAdView has created the instance.
	 */
	static void handlePushNotificationRun()
	{
        if(instance != null) {
        	instance.startPushRun();
        }
	}
	
	private void handlePushToken(VeldeTixPushToken pushToken) {
		this.pushToken = pushToken;
	}
	
	/**
	 * Only runs with a selected request. For native ads it scales the image to fit, pads it with a
	 * coloured frame and places the bar above it; for any ad it positions the device id text at
	 * the bottom.
	 */
	private void layout()
	{
		if(selectedRequest != null) {
			AdInfo info = selectedRequest.adInfo;
			
			frameLayout.setVisibility(info.viewType == VIEW_TYPE_NATIVE ? VISIBLE : GONE);
			webView.setVisibility(info.viewType == VIEW_TYPE_WEB ? VISIBLE : GONE);
			
			if(info.viewType == VIEW_TYPE_NATIVE)
			{
				float width = info.adImage.getWidth();
				float height = info.adImage.getHeight();

				DeviceInfo device = DeviceInfo.sharedDevcie();
				
				// Shrink the ad to fit the screen, keeping its aspect ratio
				if(device.orientation == Configuration.ORIENTATION_PORTRAIT && device.screenwidth - width < (getPxFromDip(WIDTH_MARGIN) * 2))
				{
					// Example at density 2 in portrait: screen 1080, ad 1040x600, so 1080-1040 =
					// 40 is less than 160. adWidth = 1080-80 = 1000 and height = 600*1000/1040 ≈
					// 577.
					int adWidth = device.screenwidth - getPxFromDip(WIDTH_MARGIN);
					height = height * (adWidth / width);
					width = adWidth;
				}
				else if(device.orientation == Configuration.ORIENTATION_LANDSCAPE && device.screenHeight - height < (getPxFromDip(HEIGHT_MARGIN) * 2))
				{
					// Example in landscape with HEIGHT_MARGIN at 20 px: screen 720 and ad height
					// 700 give 20 < 40, so adHeight = 720-120 = 600 and the width scales by
					// 600/700.
					int adHeight = device.screenHeight - (getPxFromDip(HEIGHT_MARGIN) * 3 * 2);
					width = width * (adHeight / height);
					height = adHeight;
				}
				
				// The frame adds FRAME_MARGIN on both sides but only once vertically: at 10 px,
				// 1000x577 becomes 1020x587.
				int frameWidth = (int) (width + (getPxFromDip(FRAME_MARGIN) * 2));
				int frameHeight = (int) (height + (getPxFromDip(FRAME_MARGIN) * 1));
				
				RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(frameWidth, info.barHeight);
				barParams.addRule(CENTER_HORIZONTAL);
				barLayout.setLayoutParams(barParams);
				
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				barBgImageView.setLayoutParams(imageParams);
				
				RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				titleParams.addRule(CENTER_IN_PARENT);
				titleParams.addRule(ALIGN_PARENT_LEFT);
				
				barTitleImageView.setLayoutParams(titleParams);
				barTitleImageView.setAdjustViewBounds(true);
				barTitleImageView.setVisibility(info.hideBarTitleImage ? View.VISIBLE : View.INVISIBLE);
				
				// The close button is a square barHeight on each side, at the right edge of the
				// bar.
				RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(info.barHeight, info.barHeight);
				btnParams.addRule(CENTER_VERTICAL);
				btnParams.addRule(ALIGN_PARENT_RIGHT);
				closeButton.setLayoutParams(btnParams);
				
				RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(frameWidth, frameHeight);
				frameParams.addRule(CENTER_IN_PARENT);
				frameParams.addRule(BELOW, barLayout.getId());
				
				frameImageView.setLayoutParams(frameParams);
				
				// An unparsable frameColor falls back to kDefaultBarColor and is written back to
				// info, so later layouts do not hit the exception again.
				try
				{
					frameImageView.setBackgroundColor(Color.parseColor(info.frameColor));
				}
				catch(Exception e)
				{
					info.frameColor = kDefaultBarColor;
					frameImageView.setBackgroundColor(Color.parseColor(info.frameColor));
				}
				
				// The ad image gets the scaled size and is aligned to the top of the frame, so the
				// frame's extra height shows below it.
				RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams((int)width, (int)height);
				adViewParams.addRule(ALIGN_TOP, frameImageView.getId());
				adViewParams.addRule(CENTER_HORIZONTAL, frameImageView.getId());

				adImageView.setLayoutParams(adViewParams);
				
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(CENTER_IN_PARENT);
				frameLayout.setLayoutParams(layoutParams);
			}
			
			// Refreshed on every layout, including web ads.
			deviceIdTextView.setText("Your Test Device ID is \n" + DeviceInfo.sharedDevcie().uniqueId);
			RelativeLayout.LayoutParams deviceIdParma = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			deviceIdParma.addRule(ALIGN_PARENT_BOTTOM);
			deviceIdTextView.setLayoutParams(deviceIdParma);
		}
	}
	
	private int getPxFromDip(float dip)
	{
		Resources r = getResources();
		// Example: 40 dip at density 2.0 gives 80 px; the cast truncates any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
	}
	
	/**
	 * Reads from the host activity's assets; any failure returns null instead of throwing.
	 */
	private Bitmap getBitmap(String imageName) {
		Bitmap bitmap = null;
		
		try {
			InputStream stream = parentActivity.getAssets().open(imageName);
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		}
		catch(Exception e) {}

		return bitmap;
	}
	
	public void setAdListener(AdListener listener) {
		adListener = listener;
	}
	
	public void setAdExceptionListener(AdExceptionListener listener) {
		exceptionListener = listener;
	}
	
	/**
	 * Holds the view weakly so the static handler does not keep a view and its activity alive;
	 * messages are dropped once the view is collected.
	 */
	private static class VeldeTixViewHandler extends Handler {
	    private final WeakReference<VeldeTixView> refAdView; 

	    VeldeTixViewHandler(VeldeTixView adView) {
	    	refAdView = new WeakReference<VeldeTixView>(adView); 
	    }
	    
	    @Override
	    public void handleMessage(Message msg) {
	    	VeldeTixView adView = refAdView.get();
	        if(adView != null) {
	        	adView.handleMessage(msg);
	        }
	    }
	}
	
	/**
	 * Runs on the looper of the thread that created the handler. A LOADED request that was
	 * cancelled or superseded by a newer loadAd is discarded: after loadAd(1) then loadAd(2), the
	 * first message fails isLastRequest and is removed. Otherwise the timer stops, and the request
	 * is discarded on timeout, marked as an error if invalid, or selected.
	 */
	private void handleMessage(Message msg)
	{		
		if(msg.what == HANDLER_CODE_LOADED) {
			VeldeTixRequest request = (VeldeTixRequest)msg.obj;
			
			if(request.isCanceled()) {
				VeldeTixRequestQueue.getSharedQueue().remove(request);
			} else if(!VeldeTixRequestQueue.getSharedQueue().isLastRequest(request)) {
				VeldeTixRequestQueue.getSharedQueue().remove(request);
			} else {
				stopTimer();
				
				if(isConnectionTimedOut) {
					VeldeTixRequestQueue.getSharedQueue().remove(request);
				} else if(request.status == VeldeTixRequest.STATUS_FAILED || !request.adInfo.isValied() || !request.adInfo.isActive()) {
					isAdErrorOccured = true;
					VeldeTixRequestQueue.getSharedQueue().remove(request);

					if(isShowRequested) {
						// showAd sees isAdErrorOccured and goes straight to doCloseAd, so a
						// waiting caller gets onAdClosed.
						showAd(isAnimated);
					}
				} else {
					isAdLoaded = true;
					selectedRequest = request;
					final AdInfo adInfo = selectedRequest.adInfo;
					
					if(adListener != null) {
						adListener.onAdLoaded(this);
					}

					if(adInfo.viewType == VIEW_TYPE_WEB) {
				
						if(!hasInitLayout) {
							initLayout();
						}
	
						// Clears any page from an earlier web ad before the new HTML loads.
						webView.clearHistory();
						webView.clearView();
						
						WebViewClient client = new WebViewClient(){
							@Override
							public void onPageFinished(WebView view, String url) {
								// For web ads the deferred show waits until the page has finished;
								// a later showAd call displays it directly.
								if (isShowRequested) {
									showAd(isAnimated);
								}
							}
							
							@Override
							public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

							}
							
							// A link to "action/back" in the ad page closes the ad
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								boolean isClose = false;

								if (url.contains("veldetix") && url.contains("action/back")) {
									closeAd();

									isClose = true;
								}

								// Returning true stops the WebView from loading the close URL; any
								// other URL loads inside the WebView.
								return isClose;
							}
						};
						
						webView.setWebViewClient(client);
						
						// The base URL gives relative links in the HTML a host; the closing check
						// above matches on it.
						webView.loadDataWithBaseURL("http://veldetix", adInfo.htmlCode, "text/html", "UTF-8", null);
					}
					else if(isShowRequested) {
						showAd(isAnimated);
					}
				}
			}			
		}
		else if(msg.what == HANDLER_CODE_TIMEOUT) {
			// The timer has already set isConnectionTimedOut, so the showAd below closes instead
			// of showing, and a late LOADED message is discarded.
			if(exceptionListener != null) {
				exceptionListener.onExceptionCaught(new AdException(AD_TIMEOUT));
			}
			
			if(isShowRequested) {
				showAd(isAnimated);
			}
		}
	}
	
	/**
	 * Fetches device data synchronously on the calling thread when no id is known yet; returns
	 * null if it is still unknown.
	 */
	public String getTestDeviceId() {
		DeviceInfo device = DeviceInfo.sharedDevcie();
		
		if(device.uniqueId == null) {
			try {
				device.fetchData(parentActivity.getApplicationContext(), exceptionListener);
			} catch (Exception e) {
				if(exceptionListener != null) {
					exceptionListener.onExceptionCaught(new AdException(e));
				}
			}
		}
		
		return device.uniqueId;
	}
	
	public void startSession() {
		if(apiKey != null && apiKey.length() >= 1) {
			// Device data fetch errors are reported, but the session request is still sent
			// afterwards with a fresh AdInfo.
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						DeviceInfo.sharedDevcie().fetchData(parentActivity.getApplicationContext(), exceptionListener);
					} catch (Exception e) {
						if(exceptionListener != null) {
							exceptionListener.onExceptionCaught(new AdException(e));
						}
					}	
					
					AdInfo adInfoImpl = new AdInfo();
					VeldeTixRequest session = new VeldeTixRequest(adInfoImpl, timeoutInterval);
					session.setAdExceptionListener(exceptionListener);
					session.requestSession();
				}});
		} else {
			Log.w(TAG, new AdException(NO_APIKEY).getMessage());
			
			if(exceptionListener != null) {
				exceptionListener.onExceptionCaught(new AdException(NO_APIKEY));
			}
		}
	}
	
	private void startPushRun() {
		// pushToken is read on the worker thread; nothing is sent if it has been cleared by then.
		threadPool.execute(new Runnable() {
			@Override
			public void run() {			
				if(pushToken != null)
				{
					AdInfo adInfoImpl = new AdInfo();
					VeldeTixRequest push = new VeldeTixRequest(adInfoImpl, timeoutInterval);
					push.setAdExceptionListener(exceptionListener);
					push.requestPushRun(pushToken);
				}
			}});
	}
	
	public void loadAd() {
		// Event index 1 is the default slot for the cache lookup and the prefetch.
		loadAd(1);
	}
	
	/**
	 * Resets the flags from any earlier load, restarts the connection timer and does the network
	 * work on the pool; the result always comes back through HANDLER_CODE_LOADED.
	 */
	public void loadAd(int eventIndex) {
		if(apiKey == null || apiKey.length() < 1) {
			Log.w(TAG, new AdException(NO_APIKEY).getMessage());
			
			if(exceptionListener != null) {
				exceptionListener.onExceptionCaught(new AdException(NO_APIKEY));
			}
		} else {
			latestEventIndex = eventIndex;
			final int requestEventIndex = eventIndex;
			
			isAdLoaded = false;
			isAdErrorOccured = false;
			isConnectionTimedOut = false;
			isShowRequested = false;
			
			// Cancelling first keeps a previous load's timer from firing a timeout for this one.
			stopTimer();
			
			if(adListener != null) {
				adListener.OnAdWillLoad(this);
			}
			
			startTimer();
			
			threadPool.execute(new Runnable() {
				@Override
				public void run() {		
					try {
						DeviceInfo.sharedDevcie().fetchData(parentActivity.getApplicationContext(), exceptionListener);
					} catch (Exception e) {
						if(exceptionListener != null) {
							exceptionListener.onExceptionCaught(new AdException(e));
						}
					}
					
					VeldeTixRequest sendedRequest = VeldeTixCache.getSharedCache().getRequest(requestEventIndex);
					AdInfo cache = sendedRequest != null ? sendedRequest.adInfo : null;
					
					// The cached ad is reused unless a pending push token still needs its own request
					boolean isTokenValied = pushToken == null ? true : pushToken.isAdRequested;
					boolean isCacheValied = cache != null && cache.isValied() && !cache.isExpired() && !cache.isTestModeEnabled() && (cache.adImage == null || !cache.adImage.isRecycled());
					
					VeldeTixRequest request;
					
					if(isTokenValied && isCacheValied) {
						// The clone leaves the cache slot empty until doCloseAd's prefetch refills
						// it; only requestActive is sent for the reused ad.
						request = (VeldeTixRequest) sendedRequest.clone();
						request.setTimeoutInterval(timeoutInterval);
						request.setAdExceptionListener(exceptionListener);
						
						request.eventIndex = requestEventIndex;
						
						VeldeTixCache.getSharedCache().removeRequest(requestEventIndex);
						VeldeTixRequestQueue.getSharedQueue().add(request);
						request.requestActive();
					} else {
						AdInfo adInfoImpl = new AdInfo();
						request = new VeldeTixRequest(adInfoImpl, timeoutInterval);
						request.eventIndex = requestEventIndex;

						request.setAdExceptionListener(exceptionListener);
						// It is queued before the blocking request, so isLastRequest in
						// handleMessage can compare it against later loads.
						VeldeTixRequestQueue.getSharedQueue().add(request);
						
						requestAd(request, false);
					}
					
					Message msg = new Message();
					msg.what = HANDLER_CODE_LOADED;
					msg.obj = request;
					// Posted whether or not the request succeeded; handleMessage reads its status
					// and adInfo.
					mHandler.sendMessage(msg);
				}});
		}
	}
	
	private void stopTimer() {
		try {
			// cancel and purge run only if a timer was started; the flag is cleared in finally
			// even if cancelling throws.
			if(isConnectionTimerRunning) {
				connectionTimer.cancel();
				connectionTimer.purge();
			}
		} catch(Exception e) {} finally {
			isConnectionTimerRunning = false;
		}
	}
	
	private void startTimer() {	
		try {
			isConnectionTimedOut = false;
			isConnectionTimerRunning = true;
			
			connectionTimer = new Timer();
			// Fires once after timeoutInterval seconds (5 gives 5000 ms) on the Timer's own
			// thread; if the ad is loaded by then it does nothing.
			connectionTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(!isAdLoaded)
					{
						isConnectionTimedOut = true;
						mHandler.sendEmptyMessage(HANDLER_CODE_TIMEOUT);
					}
				}
			}, timeoutInterval * 1000);
		} catch(Exception e) {  }
	}
	
	// Prefetches a fresh ad for the event when the cached one can no longer be shown
	private void sendCachedRequest(int eventIndex) {
		// Runs on the pool from doCloseAd. A usable cached ad is left alone; otherwise a new
		// request is stored in the cache before requestAd blocks, so a loadAd for the same event
		// during the fetch finds it and applies the same checks.
		VeldeTixRequest sendedRequest = VeldeTixCache.getSharedCache().getRequest(eventIndex);
		AdInfo cache = sendedRequest != null ? sendedRequest.adInfo : null;
		
		boolean isCacheValied = cache != null && cache.isValied() && !cache.isExpired() && !cache.isTestModeEnabled() && (cache.adImage == null || !cache.adImage.isRecycled());
		
		if(!isCacheValied) {
			VeldeTixCache.getSharedCache().removeRequest(eventIndex);
			
			AdInfo adInfoImpl = new AdInfo();
			// setCached(true) marks this AdInfo as a cache prefetch rather than a direct load.
			adInfoImpl.setCached(true);
			VeldeTixRequest request = new VeldeTixRequest(adInfoImpl, timeoutInterval);
			
			request.eventIndex = eventIndex;
			VeldeTixCache.getSharedCache().setRequest(request, eventIndex);
			
			requestAd(request, true);
		}
	}
	
	/**
	 * Times the impression request into reqTime and, for native ads, the image download into
	 * imageTime; web ads need no image. Returns true only if both parts succeed, so a failed JSON
	 * step skips the image and returns false. The push token is cleared once isUsed() reports
	 * true.
	 */
	private boolean requestAd(VeldeTixRequest request, boolean isCached) {
		boolean isValid = false;
		
		long sTime = System.currentTimeMillis();
		boolean isJsonCompleted = request.requestImpression(pushToken);
		if(pushToken != null && pushToken.isUsed()) pushToken = null;
		request.reqTime = System.currentTimeMillis() - sTime;
		
		if(request.adInfo.viewType == VIEW_TYPE_NATIVE) {
			sTime = System.currentTimeMillis();
			isValid = isJsonCompleted ? request.requstImage() : false;
			request.imageTime = System.currentTimeMillis() - sTime;
		} else {
			isValid = true;
		}
		
		return isJsonCompleted && isValid;
	}
	
	public void showAd() {
		this.showAd(true);
	}
	
	/**
	 * Ignored while already visible. Without a selected request it only records the intent to
	 * show, and handleMessage calls back here when loading ends. Expired, failed or inactive ads
	 * are closed instead, and expiry is also reported.
	 */
	public void showAd(boolean isAnimation) {
		if(this.getVisibility() != View.VISIBLE) {
			isAnimated = isAnimation;
			isShowRequested = true;

			if (isAdErrorOccured || isConnectionTimedOut) { 
				doCloseAd();
			} else {
				if(selectedRequest != null) {
					final AdInfo adInfo = selectedRequest.adInfo;
					// closeAd may clear selectedRequest before the timer or the display report starts
					final VeldeTixRequest shownRequest = selectedRequest;
					
					if(selectedRequest.status == VeldeTixRequest.STATUS_FAILED || !adInfo.isValied() || !adInfo.isActive() || adInfo.isExpired()) {
						if(adInfo.isExpired() && exceptionListener != null) {
							exceptionListener.onExceptionCaught(new AdException(AD_IMPRESSION_EXPIRED));
						}
						
						doCloseAd();
					} else {
						// Marks the AdInfo as displayed before the views are built.
						adInfo.setDisplayed(true);

						if(!hasInitLayout) {
							initLayout();
						}
						
						adImageView.setImageBitmap(adInfo.adImage);
						
						layout();
						
						this.setVisibility(VISIBLE);
						isClosed = false;
						isUserClickedAd = false;
						
						// A view can have only one parent, so it is detached before
						// addContentView; otherwise that call throws.
						if(this.getParent() != null){
							((ViewGroup)this.getParent()).removeView(this);
						}
						
						// Reuses the MATCH_PARENT params set in initLayout.
						parentActivity.addContentView(this, getLayoutParams());
						
						if(isAnimation) {
							// Fades in over 350 ms; the auto-close timer starts only after the
							// fade, or at once without animation.
							Animation animation = new AlphaAnimation(0, 1);
							animation.setDuration(350);
							animation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationEnd(Animation animation) {
									if(adInfo.autoCloseTimeoutInterval > 0) {
										autoCloseTimer.start(adInfo.autoCloseTimeoutInterval, new CloseAdTimerTask(shownRequest.queueId));
									}
								}

								@Override
								public void onAnimationRepeat(Animation animation) { }

								@Override
								public void onAnimationStart(Animation animation) { }
								
							});
							startAnimation(animation);
						} else {
							if(adInfo.autoCloseTimeoutInterval > 0) {
								autoCloseTimer.start(adInfo.autoCloseTimeoutInterval, new CloseAdTimerTask(shownRequest.queueId));
							}
						}

						if(!adInfo.isTestModeEnabled()) {
							// The display is reported off the main thread, except in test mode.
							threadPool.execute(new Runnable() {
								@Override
								public void run() {
									shownRequest.requestDisplay();
								}});
						}
					}
				}
			}
		}
	}
	
	/**
	 * Cancelled requests are removed in handleMessage when their LOADED message arrives, and
	 * clearing isShowRequested stops any deferred show.
	 */
	public void cancel() {
		stopTimer();
		
		isShowRequested = false;
		VeldeTixRequestQueue.getSharedQueue().cancelAll();
	}

	/**
	 * Opens the click URL, reports the click once, notifies the listener, and closes unless the ad
	 * sets isOverridingCloseMode.
	 */
	private void onClickAd() {
		if(selectedRequest != null) {
			isUserClickedAd = true;
			final AdInfo adInfo = selectedRequest.adInfo;
			
			boolean isError = false;
			
			if(adInfo.clickUrl != null && adInfo.clickUrl.length() > 0) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.clickUrl));
					parentActivity.startActivity(intent);
				} catch (Exception e) {
					if(exceptionListener != null) {
						exceptionListener.onExceptionCaught(new AdException(e));
					}

					isError = true;
				} finally {
					// Report the click only once and only when the link could be opened
					if(!isError && !adInfo.isTestModeEnabled() && !adInfo.isClicked()) {
						final VeldeTixRequest clickedRequest = selectedRequest;
						threadPool.execute(new Runnable() {
							@Override
							public void run() {
								clickedRequest.requestClick();
							}});
					}
					
					// Set even when opening failed, so a later successful click on the same ad is
					// not reported.
					adInfo.setClicked(true);
				}
			}
			
			if(adListener != null) {
				adListener.onAdClicked(this);
			}
			
			if(!adInfo.isOverridingCloseMode) {
				closeAd();
			}
		}
	}
	
	public boolean isUserClickedAd() {
		return isUserClickedAd;
	}
	
	/**
	 * Uses the animation choice from the last showAd call.
	 */
	public void closeAd() {
		closeAd(isAnimated);
	}
	
	public void closeAd(boolean isAnimation)
	{
		onClose(isAnimation);
	}
	
	/**
	 * The isClosed guard makes repeated calls harmless. The 400 ms fade-out runs only while
	 * attached; otherwise doCloseAd runs directly.
	 */
	private void onClose(boolean isAnimation) {	
		if(!isClosed) {
			isClosed = true;
			
			if(isAnimation && this.getParent() != null) {
				Animation animation = new AlphaAnimation(1, 0);
				animation.setDuration(400);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						doCloseAd();
					}

					@Override
					public void onAnimationRepeat(Animation animation) { }

					@Override
					public void onAnimationStart(Animation animation) { }
					
				});
				startAnimation(animation);
			} else {
				doCloseAd();
			}
		}
	}
	
	/**
	 * Hides the view but leaves it attached, stops the auto-close timer, prefetches a replacement,
	 * removes the request from the queue, clears selectedRequest and notifies the listener.
	 */
	private void doCloseAd() {	
		this.setVisibility(INVISIBLE);
		
		if(autoCloseTimer != null) {
			autoCloseTimer.stop();
		}
		
		// Read before selectedRequest is cleared below; otherwise the prefetch would always use
		// latestEventIndex.
		final int cachedEventIndex = selectedRequest == null ? latestEventIndex : selectedRequest.eventIndex;
		
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				sendCachedRequest(cachedEventIndex);
			}});
		
		if(selectedRequest != null) {
			VeldeTixRequestQueue.getSharedQueue().remove(selectedRequest);
		}
		selectedRequest = null;
		
		if(adListener != null) {
			adListener.onAdClosed(this);
		}
		isUserClickedAd = false;
	}
	
	/**
	 * Forces initLayout so the image views exist, then clears them and recycles the selected ad's
	 * bitmaps. The cache check in loadAd rejects an entry whose adImage is recycled.
	 */
	public void destory() {
		if(!hasInitLayout) initLayout();
		if(adImageView.getDrawable() != null) adImageView.setImageBitmap(null);
		if(barBgImageView.getDrawable() != null) barBgImageView.setImageBitmap(null);
		if(barTitleImageView.getDrawable() != null) barTitleImageView.setImageBitmap(null);
		
		if(selectedRequest != null) {
			AdInfo info = selectedRequest.adInfo;
			
			if(info != null && info.adImage != null) {
				info.adImage.recycle();
				info.adImage = null;
			}
			
			if(info != null && info.barBgImage != null) {
				info.barBgImage.recycle();
				info.barBgImage = null;
			}
			
			if(info != null && info.barTitleImage != null) {
				info.barTitleImage.recycle();
				info.barTitleImage = null;
			}
		}
	}
	
	// Closes the ad on the UI thread if it is still the one the timer was started for
	class CloseAdTimerTask extends TimerTask {
		/**
		 * Example: an ad shown with queueId 7 that is closed and replaced by one with queueId 8 is
		 * not closed when the old timer fires.
		 */
		private int requestQueueId = 0;
		
		public CloseAdTimerTask(int queueId) {
			requestQueueId = queueId;
		}
		
		@Override
		public void run() {
			// TimerTask runs on a timer thread, so the view state is checked and changed on the UI
			// thread.
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(selectedRequest != null && selectedRequest.queueId == requestQueueId) {
						closeAd();
					}
				}});
		}
	}
}
