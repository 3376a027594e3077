/*
 * Collects the SDK's shared constants: tag and version strings, endpoint paths, HTTP method names,
 * network, orientation and OS type codes, layout and timeout numbers, and error codes with their
 * messages. Interface fields are implicitly public, static and final, so classes that implement
 * it, such as AdException and VeldeTixCache, use them unqualified.
 */
package com.veldetix.ads;

interface VeldeTixPrivate
{
	final String TAG = "VeldeTix";
	final String kSDKVersion = "1.1.1";
	/**
	 * Built from kSDKVersion, so this reads "VeldeTix Android 1.1.1".
	 */
	final String kUserAgent = "VeldeTix Android " + kSDKVersion;
	final String kBaseURL = "http://tp.veldetix.com";
	/**
	 * Each path starts with a slash and kBaseURL ends without one, so a path can be appended to it
	 * directly.
	 */
	final String kSessionURL = "/app_sessions";
	final String kRequestURL = "/ad_requests";
	final String kCachedURL = "/cached";
	final String kImpressionURL = "/ad_impressions";
	final String kClickedURL = "/clicked";
	final String kPushRunURL = "/push_notifications";
	    
	final String kDefaultBarColor = "#f6f6f6";
	    
	final String kHttpMethodGET = "GET";
	final String kHttpMethodPUT = "PUT";
	final String kHttpMethodPOST = "POST";
	    
	/**
	 * Network status codes run from 0 to 2, while the orientation codes below start at 1.
	 */
	final int kNetworkStatusTypeNone = 0;
	final int kNetworkStatusTypeWIFI = 1;
	final int kNetworkStatusTypeMobile = 2;
	    
	final int kDeviceOrientationPortrait = 1;
	final int kDeviceOrientationLandscape = 2;
	    
	    
	final int kFrameMargin = 5;
	    
	final int kTotalLoadTimeout = 5;
	final int kCachedRequestTimeout = 5;
	    
	final int kOSTypeAndorid = 2;
	
	/**
	 * AdException uses this code when it wraps another exception, and getErrorMessage falls back
	 * to this message for any code it does not list.
	 */
	final int UNKOWN_ERROR = -1;
	final String UNKOWN_ERROR_MSG = "Unkown Error";

	final int NO_APIKEY = 1;
	final String NO_APIKEY_MSG = "No API Key set to AdView";

	final int NO_ACTIVITY = 2;
	final String NO_ACTIVITY_MSG = "No Activity set to Adview";
	
	final int NO_INTERNET_CONNECTION = 3;
	final String NO_INTERNET_CONNECTION_MSG = "No Internet Connection";
	
	final int NO_DEVICE_ID = 4;
	final String NO_DEVICE_ID_MSG = "";

	final int NO_NETWORK_STATUS = 5;
	final String NO_NETWORK_STATUS_MSG = "";
	
	/**
	 * Codes 6 to 9, 12, 13 and 15 share one generic message that differs only in its trailing
	 * path, which tells the failing step apart.
	 */
	final int INVALID_ADREQEST_IMPRESSION = 6;
	final String INVALID_ADREQEST_IMPRESSION_MSG = "We're sorry, but something went wrong. /impression";
	
	final int INVALID_ADREQEST_IMAGE = 7;
	final String INVALID_ADREQEST_IMAGE_MSG = "We're sorry, but something went wrong. /image";
	
	final int INVALID_ADREQEST_DISPLAYED = 8;
	final String INVALID_ADREQEST_DISPLAYED_MSG = "We're sorry, but something went wrong. /displayed";
	
	final int INVALID_ADREQEST_CLICKED = 9;
	final String INVALID_ADREQEST_CLICKED_MSG = "We're sorry, but something went wrong. /clicked";
	
	final int AD_TIMEOUT = 10;
	final String AD_TIMEOUT_MSG = "Request Timed Out";

	final int NO_APP_VERSION = 11;
	final String NO_APP_VERSION_MSG = "No app version in manifest.xml";
	
	final int INVALID_SESSION_REQUEST = 12;
	final String INVALID_SESSION_REQUEST_MSG = "We're sorry, but something went wrong. /session";
	
	final int INVALID_ADREQEST_ACTIVE = 13;
	final String INVALID_ADREQEST_ACTIVE_MSG = "We're sorry, but something went wrong. /active";
	
	final int AD_IMPRESSION_EXPIRED = 14;
	final String AD_IMPRESSION_EXPIRED_MSG = "This AD is expired";

	final int INVALID_PUSH_RUN_REQUEST = 15;
	final String INVALID_PUSH_RUN_REQUEST_MSG = "We're sorry, but something went wrong. /push_notification";
	
}
