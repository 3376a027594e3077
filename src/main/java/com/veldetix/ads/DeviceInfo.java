/*
 * Gathers device and app facts into one shared instance obtained through sharedDevcie. fetchData
 * fills the app version, OS version, device id, locale, model and timezone name once, and
 * refreshes orientation, screen size, network type, local time and timezone offset on every call.
 * Failures in the guarded lookups go to the optional AdExceptionListener rather than propagating.
 * Custom integer parameters build up in a map and are handed out as URL-encoded JSON.
 */
package com.veldetix.ads;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.openudid.OpenUDID_manager;

class DeviceInfo implements VeldeTixPrivate {
	static private DeviceInfo instance;
	
	String appVersion;
	String osVersion;
	String model;
	String uniqueId;
	String pushId;
	int networkStatus;
	int orientation;
	String locale;
	String localTime;
	String timezoneName;
	int timezoneOffset;
	String apiKey;
	
	int screenwidth;
	int screenHeight;
	String screenSize;
	
	boolean isInAppPurchasedUser; 
	
	/**
	 * Maps integer keys to integer values; setting an existing key again overwrites its value.
	 */
	@SuppressLint("UseSparseArrays") private HashMap<Integer, Integer> customParameterMap = new HashMap<Integer, Integer>();

	public DeviceInfo() {
	}
	
	/**
	 * Created on the first call and reused afterwards, so values fetched once carry over to every
	 * later caller.
	 */
	public static DeviceInfo sharedDevcie() {
		if(instance == null) {
			instance = new DeviceInfo();
		}
		return instance;
	}
	
	public void fetchData(Context context, AdExceptionListener exceptionListener)throws Exception {
		try {
			if(appVersion == null) {
				appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			}
		} catch (Exception e) {
			if(exceptionListener != null) {
				exceptionListener.onExceptionCaught(new AdException(NO_APP_VERSION));
			}
		}
		if(osVersion == null) {
			osVersion = Build.VERSION.RELEASE;
		}
		if(uniqueId == null) {
			uniqueId = getDeviceId(context, exceptionListener);
		}
		if(locale == null) {
			Locale deviceLocale = Locale.getDefault();
			locale = deviceLocale.toString();
		}
		if(model == null) {
			model = Build.MODEL;
		}
		
		orientation = context.getResources().getConfiguration().orientation;
		
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point screenSizePoint = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				screenSizePoint = getScreenSizeAfter13(display);
			} else {
				screenSizePoint = getScreenSize(display);
			}
		} catch(Exception e) {
		}
		// If both size lookups fail, the point stays 0 by 0 and screenSize becomes "0/0"; a 1080
		// by 1920 display gives "1080/1920".
		if(screenSizePoint == null) {
			screenSizePoint = new Point();
		}
		screenwidth = screenSizePoint.x;
		screenHeight = screenSizePoint.y;
		screenSize = screenwidth + "/" + screenHeight;

		
		try{
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wimaxInfo = null;
			// The WiMAX lookup has its own try, so a failure there still lets the Wi-Fi and mobile
			// checks run.
			try {
				wimaxInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
			} catch (Exception e) {
				wimaxInfo = null;
			}
			// 1: wifi/wimax, 2: mobile, 0: unknown
			if(wimaxInfo != null && wimaxInfo.isAvailable()) {
				networkStatus = kNetworkStatusTypeWIFI;
			} else if (wifiInfo != null && wifiInfo.isAvailable()) {
				networkStatus = kNetworkStatusTypeWIFI;
			} else if(mobileInfo != null && mobileInfo.isAvailable()) {
				networkStatus = kNetworkStatusTypeMobile;				
			} else {
				networkStatus = kNetworkStatusTypeNone;
			}
		} catch(Exception e){
			networkStatus = kNetworkStatusTypeNone;
			if(exceptionListener != null) {
				exceptionListener.onExceptionCaught(new AdException(NO_NETWORK_STATUS, e.getMessage()));
			}
		} 
		// localTime is twelve digits running from year down to minute, in the default time zone.
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmm", new Locale("en_US"));
		localTime = dataFormat.format(new Date());
		
		if(timezoneName == null) {
			timezoneName = dataFormat.getTimeZone().getDisplayName(new Locale("en_US"));
		}
		// Whole hours, truncated toward zero: a +5:30 offset (19800000 ms) gives 5, and -3:30
		// gives -3.
		timezoneOffset = dataFormat.getTimeZone().getOffset(System.currentTimeMillis())/3600000;
	}
	
	public void setCustomParameter(int key, int value) {
		customParameterMap.put(key, value);
	}
	 
	/**
	 * Gson turns the map into JSON, which is then URL-encoded. For example, {1=2} becomes {"1":2}
	 * and then %7B%221%22%3A2%7D. On any failure the unencoded "{}" is returned.
	 */
	public String getCustomParameterJSONString() {
		String retString = "{}";
		try {
			Gson gson = new Gson();
			retString = URLEncoder.encode(gson.toJson(customParameterMap), "UTF8");
		} catch (Exception e) {
			retString = "{}";
		}
		return retString;
	}
	
	/**
	 * Syncs OpenUDID with the context before reading the id; if either step throws, it returns
	 * null and reports NO_DEVICE_ID.
	 */
	private String getDeviceId(Context context, AdExceptionListener exceptionListener) {
		String retString = null;
		try {
			OpenUDID_manager.sync(context);
			retString = OpenUDID_manager.getOpenUDID();
		} catch (Exception e) {
			retString = null;
			if(exceptionListener != null) {
				exceptionListener.onExceptionCaught(new AdException(NO_DEVICE_ID, e.getMessage()));
			}
		} 
		return retString;
	}
	
	/**
	 * Because of the repeated SDK check, older systems get a 0 by 0 point instead of calling
	 * Display.getSize.
	 */
	@TargetApi(13)
	private Point getScreenSizeAfter13(Display display) {
		Point retSize = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(retSize);
		}
		return retSize;
	}
	
	/**
	 * Path for systems before API 13, using the deprecated width and height getters.
	 */
	@SuppressWarnings("deprecation")
	private Point getScreenSize(Display display) {
		Point retSize = new Point();
		retSize.x = display.getWidth();
		retSize.y = display.getHeight();
		return retSize;
	}
}
