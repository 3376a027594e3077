/*
 * Runs the SDK's ad-server calls for one AdInfo. Each request method builds a form-encoded query
 * from DeviceInfo and the AdInfo, then sends it through getData. JSON replies are parsed with Gson
 * into the private JSON classes, and the results are copied back into the shared AdInfo. Every
 * request method sets status to STATUS_DONE or STATUS_FAILED; on failure it passes an AdException
 * to the listener, if one is set, and returns false. State carries across calls: requestSession or
 * requestImpression stores the access token and impression id that requestDisplay, requestClick
 * and requestActive later read.
 */
package com.veldetix.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

class VeldeTixRequest implements VeldeTixPrivate, Cloneable
{
	/**
	 * Status codes kept in status; the request methods here only ever assign STATUS_DONE and
	 * STATUS_FAILED.
	 */
	public static int STATUS_FAILED = -1;
	public static int STATUS_READY = 0;
	public static int STATUS_LOADING = 1;
	public static int STATUS_DONE = 2;

	/**
	 * adInfo is shared with callers, and the request methods change it in place. imageTime and
	 * reqTime are sent only by requestDisplay, and eventIndex only by the impression and active
	 * queries. queueId is assigned by VeldeTixRequestQueue.add.
	 */
	AdInfo adInfo;
	String accessToken;
	long imageTime;
	long reqTime;
	int status;
	int eventIndex;
	/**
	 * In seconds; getData multiplies it by 1000 for the connect timeout.
	 */
	int timeoutInterval;
	int queueId;
	private AdExceptionListener exceptionListener;
	
	/**
	 * Set only by cancel and read through isCanceled; the request methods here do not check it, so
	 * cancelling does not stop a call already inside getData.
	 */
	private boolean isCanceled;
	public boolean isCanceled() {
		return isCanceled;
	}
	public void cancel() {
		this.isCanceled = true;
	}
	
	/**
	 * Connection and client of the call in flight, replaced on each getData or downloadImage call.
	 */
	private HttpURLConnection http;
	private DefaultHttpClient httpClient;

	/**
	 * setTimeoutInterval reads adInfo, so adInfo must be assigned first and must not be null.
	 */
	public VeldeTixRequest(AdInfo adInfo, int timeoutInterval)
	{
		this.adInfo = adInfo;
		this.setTimeoutInterval(timeoutInterval);
	}
	
	/**
	 * Object.clone makes a shallow copy, so the clone shares adInfo, the listener and the
	 * connection fields with this request; the class implements Cloneable, so the catch does not
	 * fire in practice and null is only a fallback.
	 */
	public Object clone() {
	    Object o = null;
	    try {
	        o = super.clone();
	    }
	    catch(CloneNotSupportedException e) {
	    }
	    return o;
	}
	
	@Override
	protected void finalize() {
		
	}

	public void setAdInfo(AdInfo adInfo)
	{
		this.adInfo = adInfo;
	}
	
	/**
	 * Cached requests ignore the argument and use kCachedRequestTimeout. Otherwise one second is
	 * taken off values of 2 or more: 5 gives 4, and so a 4000 ms connect timeout. Values of 1 or 0
	 * pass through unchanged.
	 */
	public void setTimeoutInterval(int timeoutInterval)
	{
		// check cached mode
		if (this.isCached())
		{
			this.timeoutInterval = kCachedRequestTimeout;
		}
		else
		{
			this.timeoutInterval = (timeoutInterval >= 2) ? timeoutInterval - 1 : timeoutInterval;
		}
	}
	
	public boolean isCached()
	{
		return adInfo.isCached();
	}
	
	public void setAdExceptionListener(AdExceptionListener adExceptionListener)
	{
		this.exceptionListener = adExceptionListener;
	}

	/**
	 * Gson targets: field names must match the server's JSON keys exactly, and objects absent from
	 * the reply stay null.
	 */
	private class SessionJson
	{
		private Error error;
		private Auth auth;
		private Session session;
		
		private class Error
		{
			private int type;
			private String message;
		}
		
		private class Auth
		{
			private String access_token;
		}
		
		private class Session
		{
			private int id;
		}
	}
	
	/**
	 * Impression reply. requestImpression dereferences auth, ad_impression, frame_data and
	 * view_data without null checks, so a reply lacking any of them ends in a NullPointerException
	 * that the generic catch wraps.
	 */
	private class ImpressionJson
	{
		private Error error;
		private Auth auth;
		private AdImpression ad_impression;
		private FrameData frame_data;
		private ViewData view_data;
		
		private class Error
		{
			private int type;
			private String message;
		}
		
		private class Auth
		{
			private String access_token;
		}
		
		private class AdImpression
		{
			private String ad_type;
			private String click_url;
			private String html_code;
			private String image_url;
			private int id;
			private int expire_seconds;
		}
		
		private class FrameData
		{
			private int bar_height;
			private boolean bar_title_image_flag;
			private String frame_color;
		}
		
		private class ViewData
		{
			private int view_type;
			private int auto_close_timer;
			private boolean override_close_mode_flag;
		}
	}
	
	/**
	 * Reply of the active check; only the active flag is read from ad_impression.
	 */
	private class ImpressionActiveJson
	{
		private Error error;
		private Auth auth;
		private AdImpression ad_impression;
		
		private class Error
		{
			private int type;
			private String message;
		}
		
		private class Auth
		{
			private String access_token;
		}
		
		private class AdImpression
		{
			private boolean active;
		}
	}
	
	//
	// query helper functions
	//
	
	private String getImpressionQuery(VeldeTixPushToken pushToken)
	{
		// Form body for requestImpression. String values are URL-encoded through getEncodedStr,
		// and a missing pushId is sent as the text null. Numbers and booleans go in as their Java
		// string forms, such as true or false.
		DeviceInfo deviceInfo = DeviceInfo.sharedDevcie();
		String pmr =
			"api_key=" + getEncodedStr(deviceInfo.apiKey) + "&" +
			"locale=" + getEncodedStr(deviceInfo.locale) + "&" +
			"device_id=" + getEncodedStr(deviceInfo.uniqueId) + "&" +
			"network_status=" + deviceInfo.networkStatus + "&" +
			"push_id=" + getEncodedStr(deviceInfo.pushId == null ? "null" : deviceInfo.pushId) + "&" +
			"timezone_name=" + getEncodedStr(deviceInfo.timezoneName) + "&" +
			"timezone_offset=" + deviceInfo.timezoneOffset + "&" +
			"local_time=" + getEncodedStr(deviceInfo.localTime) + "&" +
			"sdk_version=" + getEncodedStr(kSDKVersion) + "&" +
			"resolution=" + getEncodedStr(deviceInfo.screenSize) + "&" +
			"orientation=" + deviceInfo.orientation + "&" +
			"os_platform=" + kOSTypeAndorid + "&" +
			"os_version=" + getEncodedStr(deviceInfo.osVersion) + "&" +
			"device_model=" + getEncodedStr(deviceInfo.model) + "&" +
			"app_version=" + getEncodedStr(deviceInfo.appVersion) + "&" +
			"paid_flag=" + deviceInfo.isInAppPurchasedUser + "&" +
			"custom_parameters=" + deviceInfo.getCustomParameterJSONString() + "&" +
			"event_index=" + eventIndex + "&" +
			"cached_flag=" + this.isCached();
		
		// The push token is attached only until a reply has been parsed for it, because
		// requestImpression then sets isAdRequested to true.
		if (pushToken != null)
		{
			if (pushToken.isAdRequested == false)
			{
				pmr += "&push_token=" + getEncodedStr(pushToken.rawJson);
			}
		}
		
		return pmr;
	}
	
	private String getSessionQuery()
	{
		// Same device fields as the impression query, without event_index, cached_flag and
		// push_token.
		DeviceInfo deviceInfo = DeviceInfo.sharedDevcie();
		String pmr =
			"api_key=" + getEncodedStr(deviceInfo.apiKey) + "&" +
			"locale=" + getEncodedStr(deviceInfo.locale) + "&" +
			"device_id=" + getEncodedStr(deviceInfo.uniqueId) + "&" +
			"network_status=" + deviceInfo.networkStatus + "&" +
			"push_id=" + getEncodedStr(deviceInfo.pushId == null ? "null" : deviceInfo.pushId) + "&" +
			"timezone_name=" + getEncodedStr(deviceInfo.timezoneName) + "&" +
			"timezone_offset=" + deviceInfo.timezoneOffset + "&" +
			"local_time=" + getEncodedStr(deviceInfo.localTime) + "&" +
			"sdk_version=" + getEncodedStr(kSDKVersion) + "&" +
			"resolution=" + getEncodedStr(deviceInfo.screenSize) + "&" +
			"orientation=" + deviceInfo.orientation + "&" +
			"os_platform=" + kOSTypeAndorid + "&" +
			"os_version=" + getEncodedStr(deviceInfo.osVersion) + "&" +
			"device_model=" + getEncodedStr(deviceInfo.model) + "&" +
			"app_version=" + getEncodedStr(deviceInfo.appVersion) + "&" +
			"paid_flag=" + deviceInfo.isInAppPurchasedUser + "&" +
			"custom_parameters=" + deviceInfo.getCustomParameterJSONString();
		
		return pmr;
	}
	private String getDisplayQuery()
	{
		// Uses the access token stored by the latest session, impression or active reply.
		String pmr =
			"access_token=" + adInfo.accessToken + "&req_time=" + reqTime + "&image_time=" + imageTime;
		return pmr;
	}
	
	private String getClickQuery()
	{
		String pmr =
			"access_token=" + adInfo.accessToken;
	
		return pmr;
	}
	
	private String getActiveQuery()
	{
		DeviceInfo deviceInfo = DeviceInfo.sharedDevcie();
		// Appended to the active URL after the question mark, so it travels as a GET query string
		// rather than as a body.
		String pmr =
			"access_token=" + adInfo.accessToken + "&" +
			"event_index=" + eventIndex + "&" +
			"locale=" + getEncodedStr(deviceInfo.locale) + "&" +
			"network_status=" + deviceInfo.networkStatus + "&" +
			"timezone_offset=" + deviceInfo.timezoneOffset + "&" +
			"local_time=" + getEncodedStr(deviceInfo.localTime) + "&" +
			"orientation=" + deviceInfo.orientation + "&" +
			"app_version=" + getEncodedStr(deviceInfo.appVersion) + "&" +
			"paid_flag=" + deviceInfo.isInAppPurchasedUser + "&" +
			"event_index=" + eventIndex + "&" +
			"custom_parameters=" + deviceInfo.getCustomParameterJSONString();
		
		return pmr;
	}
	
	private String getPushRunQuery(VeldeTixPushToken pushToken)
	{
		DeviceInfo deviceInfo = DeviceInfo.sharedDevcie();
		// pushToken must not be null here, because its rawJson is read unconditionally.
		String pmr =
			"api_key=" + getEncodedStr(deviceInfo.apiKey) + "&" +
			"os_platform=" + kOSTypeAndorid + "&" +
			"locale=" + getEncodedStr(deviceInfo.locale) + "&" +
			"device_id=" + getEncodedStr(deviceInfo.uniqueId) + "&" +
			"timezone_offset=" + deviceInfo.timezoneOffset + "&" +
			"local_time=" + getEncodedStr(deviceInfo.localTime) + "&" +
			"sdk_version=" + getEncodedStr(kSDKVersion) + "&" +
			"push_token=" + getEncodedStr(pushToken.rawJson);
		
		return pmr;
	}
	
	//
	// request
	//
	
	public boolean requestImpression(VeldeTixPushToken pushToken)
	{
		// Cached ads use a separate endpoint; both variants send the impression query by POST.
		try
		{
			byte[] data;
			
			if (this.isCached())
			{
				data = getData("https://tp.adserver.example/ad_requests/cached", getImpressionQuery(pushToken), kHttpMethodPOST);
			}
			else
			{
				data = getData("https://tp.adserver.example/ad_requests", getImpressionQuery(pushToken), kHttpMethodPOST);
			}
		
			// getData returns null for any transport failure, and this turns it into an impression
			// error.
			if (data == null)
			{
				throw new AdException(INVALID_ADREQEST_IMPRESSION);
			}
			
			String responseStr = new String(data, "UTF-8");

			Gson gson = new Gson();
			ImpressionJson json = gson.fromJson(responseStr, ImpressionJson.class);

			if (json == null)
			{
				throw new AdException(INVALID_ADREQEST_IMPRESSION);
			}
			
			// Marked before the error check, so even a parsed server error stops this token from
			// being sent again.
			if (pushToken != null)
			{
				pushToken.isAdRequested = true;
			}
		
			// A server error object supplies the type and message of the AdException passed to the
			// listener.
			if (json.error != null)
			{
				throw new AdException(json.error.type, json.error.message);
			}
			
			adInfo.accessToken = json.auth.access_token;
			adInfo.adImpressionId = Integer.toString(json.ad_impression.id);
			adInfo.adType = json.ad_impression.ad_type;
			adInfo.clickUrl = json.ad_impression.click_url;
			adInfo.adImagePath = json.ad_impression.image_url;
			adInfo.htmlCode = json.ad_impression.html_code;
			adInfo.barHeight = json.frame_data.bar_height;
			// The server sends the colour without a hash sign, so ff0000 becomes #ff0000.
			adInfo.frameColor = "#" + json.frame_data.frame_color;
			adInfo.hideBarTitleImage = json.frame_data.bar_title_image_flag;
			adInfo.viewType = json.view_data.view_type;
			adInfo.autoCloseTimeoutInterval = json.view_data.auto_close_timer;
			adInfo.isOverridingCloseMode = json.view_data.override_close_mode_flag;
			
			// Zero or negative means no expiry. Otherwise the expiry is now plus the seconds: 300
			// gives a date 300000 ms ahead.
			long expireSeconds = json.ad_impression.expire_seconds;
			
			if (expireSeconds <= 0)
			{
				adInfo.expireDate = null;
			}
			else
			{
				long time = (new Date()).getTime() + (expireSeconds * 1000);
				adInfo.expireDate = new Date(time);
			}
			
			// An impression id of "0" switches the ad into test mode.
			adInfo.setTestModeEnabled(
				adInfo.adImpressionId != null && adInfo.adImpressionId.equals("0") ? true : false
			);
			
			// A web ad is rejected unless its HTML contains action/back; the fields above are
			// already written into adInfo by then.
			if (adInfo.viewType == VeldeTixView.VIEW_TYPE_WEB &&
				(adInfo.htmlCode == null || adInfo.htmlCode.contains("action/back") == false))
			{
				throw new AdException(INVALID_ADREQEST_IMPRESSION);
			}
		}
		catch (AdException e)
		{
			this.status = STATUS_FAILED;
			if (exceptionListener != null) exceptionListener.onExceptionCaught(e);
			return false;
		}
		catch (Exception e)
		{
			// Any other failure, such as malformed JSON or a missing reply object, is wrapped so
			// the listener receives an AdException.
			this.status = STATUS_FAILED;
			if (exceptionListener != null) exceptionListener.onExceptionCaught(new AdException(e));
			return false;
		}
		
		this.status = STATUS_DONE;
		
		return true;
	}

	public boolean requestSession()
	{
		try
		{
			// Opens an app session by POST; on success the token and the session id are written to
			// adInfo.
			byte[] data = getData("https://tp.adserver.example/app_sessions", getSessionQuery(), kHttpMethodPOST);

			if (data == null)
			{
				throw new AdException(INVALID_SESSION_REQUEST);
			}

			String responseStr = new String(data, "UTF-8");
			
			Gson gson = new Gson();
			SessionJson json = gson.fromJson(responseStr, SessionJson.class);
			
			if (json == null)
			{
				throw new AdException(INVALID_SESSION_REQUEST);
			}
		
			if (json.error != null)
			{
				throw new AdException(json.error.type, json.error.message);
			}
			
			adInfo.accessToken = json.auth.access_token;
			// The numeric id is kept as a string.
			adInfo.sessionId = Integer.toString(json.session.id);
		}
		catch (AdException e)
		{
			this.status = STATUS_FAILED;
			if (exceptionListener != null) exceptionListener.onExceptionCaught(e);
			return false;
		}
		catch (Exception e)
		{
			this.status = STATUS_FAILED;
			if (exceptionListener != null) exceptionListener.onExceptionCaught(new AdException(e));
			return false;
		}
		
		this.status = STATUS_DONE;
		
		return true;
	}
	
	public boolean requstImage()
	{
		try
		{
			// The shared cache is tried first, keyed by image URL; a miss falls back to
			// downloadImage.
			Bitmap bitmap = VeldeTixCache.getSharedCache().getImage(adInfo.adImagePath);
			if (bitmap == null)
			{
				bitmap = this.downloadImage(adInfo.adImagePath);
			}
			
			if (bitmap == null)
			{
				throw new AdException(INVALID_ADREQEST_IMAGE);
			}
			
			adInfo.adImage = bitmap;
			// Also runs on a cache hit, putting the same bitmap back under the same key.
			VeldeTixCache.getSharedCache().setImage(adInfo.adImagePath, bitmap);
		}
		catch (AdException e)
		{
			this.status = STATUS_FAILED;
			if (exceptionListener != null) exceptionListener.onExceptionCaught(e);
		}
		catch (Exception e)
		{
			this.status = STATUS_FAILED;
			if (exceptionListener != null) exceptionListener.onExceptionCaught(new AdException(e));
		}
		
		// Success is judged by adInfo.adImage, not by which path ran, so an image left by an
		// earlier call on the same AdInfo still gives true after a failed fetch.
		if (adInfo.adImage == null)
		{
			this.status = STATUS_FAILED;
			return false;
		}
		else
		{
			this.status = STATUS_DONE;
			return true;
		}
	}
	
	public boolean requestDisplay()
	{
		try
		{
			// Reports the display by PUT to the impression's path, with the request and image
			// times in the body.
			byte[] data = getData("https://tp.adserver.example/ad_impressions/" + adInfo.adImpressionId, this.getDisplayQuery(), kHttpMethodPUT);
			if (data == null)
			{
				throw new AdException(INVALID_ADREQEST_DISPLAYED);
			}
		}
		catch (AdException e)
		{
			this.status = STATUS_FAILED;
			if (exceptionListener != null) exceptionListener.onExceptionCaught(e);
			return false;
		}
		catch (Exception e)
		{
			this.status = STATUS_FAILED;
			if (exceptionListener != null) exceptionListener.onExceptionCaught(new AdException(e));
			return false;
		}
		
		this.status = STATUS_DONE;
		
		return true;
	}
	
	public boolean requestClick()
	{
		try
		{
			// The token rides in the URL; the null body becomes empty, so nothing is written. Only
			// a non-null result from getData is checked, not the reply content.
			byte[] data = getData("https://tp.adserver.example/ad_impressions/" + adInfo.adImpressionId + "/clicked?" + this.getClickQuery(), null, kHttpMethodGET);
			if (data == null)
			{
				throw new AdException(INVALID_ADREQEST_CLICKED);
			}
		}
		catch (AdException e)
		{
			this.status = STATUS_FAILED;
			if (exceptionListener != null) exceptionListener.onExceptionCaught(e);
			return false;
		}
		catch (Exception e)
		{
			this.status = STATUS_FAILED;
			if (exceptionListener != null) exceptionListener.onExceptionCaught(new AdException(e));
			return false;
		}
		
		this.status = STATUS_DONE;
		
		return true;
	}
	
	public boolean requestActive()
	{
		try
		{
			byte[] data = getData("https://tp.adserver.example/ad_impressions/" + adInfo.adImpressionId + "/active?" + this.getActiveQuery(), null, kHttpMethodGET);
			
			if (data == null)
			{
				throw new AdException(INVALID_ADREQEST_ACTIVE);
			}
			
			String responseStr = new String(data, "UTF-8");
			
			Gson gson = new Gson();
			ImpressionActiveJson json = gson.fromJson(responseStr, ImpressionActiveJson.class);
			
			if (json == null)
			{
				throw new AdException(INVALID_ADREQEST_ACTIVE);
			}
		
			if (json.error != null)
			{
				throw new AdException(json.error.type, json.error.message);
			}
			
			// The refreshed access token replaces the stored one, so later calls send it.
			adInfo.accessToken = json.auth.access_token;
			adInfo.setActive(json.ad_impression.active);
		}
		catch (AdException e)
		{
			this.status = STATUS_FAILED;
			if (exceptionListener != null) exceptionListener.onExceptionCaught(e);
			return false;
		}
		catch (Exception e)
		{
			this.status = STATUS_FAILED;
			if (exceptionListener != null) exceptionListener.onExceptionCaught(new AdException(e));
			return false;
		}
		
		this.status = STATUS_DONE;
		
		return true;
	}
	
	public boolean requestPushRun(VeldeTixPushToken pushToken)
	{
		try
		{
			// Reports a push notification run by PUT to that notification's path.
			byte[] data = getData(
				"https://tp.adserver.example/push_notifications/" + pushToken.push_notification_id,
				this.getPushRunQuery(pushToken),
				kHttpMethodPUT
			);
			if (data == null)
			{
				throw new AdException(INVALID_PUSH_RUN_REQUEST);
			}
		}
		catch (AdException e)
		{
			this.status = STATUS_FAILED;
			if (exceptionListener != null) exceptionListener.onExceptionCaught(e);
			return false;
		}
		catch (Exception e)
		{
			this.status = STATUS_FAILED;
			if (exceptionListener != null) exceptionListener.onExceptionCaught(new AdException(e));
			return false;
		}
		
		this.status = STATUS_DONE;
		
		return true;
		
	}
	
	//
	// http requset
	//
	
	private String getEncodedStr(String str)
	{
		String newStr = null;
		
		try
		{
			// Form encoding, so a space becomes a plus sign. If the charset name were rejected the
			// result would stay null and be concatenated into the query as the text null.
			newStr = URLEncoder.encode(str, "UTF8");
		}
		catch (UnsupportedEncodingException e) {}
		
		return newStr;
	}
	
	private byte[] getData(String domain, String body, String method)
	{
		// Sends one call and returns the whole reply body, unzipped if gzipped, or null on any
		// failure.
		this.http = null;
		byte[] data;
		
		try
		{
			// The veldetix.server system property can swap the base host; when it is unset the URL
			// is used as given.
			URL url = new URL(domain.replace("https://tp.adserver.example", System.getProperty("veldetix.server", "https://tp.adserver.example")));
			if (body == null) body = "";
			
			// HTTPS URLs open an HttpsURLConnection; other schemes open a plain HttpURLConnection.
			if (url.getProtocol().toLowerCase().equals("https"))
			{
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				this.http = https;
			}
			else
			{
				this.http = (HttpURLConnection) url.openConnection();
			}
			
			this.http.setDefaultUseCaches(true);
			this.http.setDoInput(true);
			// Output is enabled for every method except GET, so POST and PUT can carry the form
			// body.
			this.http.setDoOutput(method != null && !method.equals(kHttpMethodGET));
			this.http.setRequestMethod(method);
			this.http.setConnectTimeout(this.timeoutInterval * 1000);
			this.http.setRequestProperty("Accept-Encoding", "gzip");
			this.http.setRequestProperty("User-agent", kUserAgent);
			this.http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			
			// An empty body skips writing, so GET calls never open an output stream.
			if (body != null && body.length() > 0)
			{
				DataOutputStream wr = new DataOutputStream(this.http.getOutputStream());
				wr.writeBytes(body);
				wr.flush();
				wr.close();
			}
			
			InputStream instream = this.http.getInputStream();
			
			// The reply is unzipped only when the server answers with gzip, which the
			// Accept-Encoding header invites.
			if (this.http.getContentEncoding() != null && this.http.getContentEncoding().equals("gzip"))
			{
				instream = new GZIPInputStream(instream);
			}
			else
			{
				instream = new BufferedInputStream(instream);
			}
			
			data = this.readBytes(instream);
			if (instream != null) instream.close();
			if (http != null)
			{
				http.disconnect();
				http = null;
			}
		}
		catch (UnknownHostException e)
		{
			// A missing host is reported here as no internet connection. The caller then reports
			// its own failure for the null result, so the listener is told twice.
			if (exceptionListener != null) exceptionListener.onExceptionCaught(new AdException(NO_INTERNET_CONNECTION));
			data = null;
		}
		catch (Exception e)
		{
			// Other failures return null silently, including HTTP error statuses, which make
			// getInputStream throw.
			data = null;
		}
		
		return data;
	}
	
	private Bitmap downloadImage(String path)
	{
		Bitmap bitmap;
		
		try
		{
			// A new Apache client for each download; the URL is the image URL from the impression
			// reply.
			this.httpClient = new DefaultHttpClient();
			HttpUriRequest request = new HttpGet(path);
			request.addHeader("Accept-Encoding", "gzip");
			
			HttpResponse response = this.httpClient.execute(request);
	
			InputStream instream = response.getEntity().getContent();
	
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			if ((contentEncoding != null) && contentEncoding.getValue().equalsIgnoreCase("gzip"))
			{
				instream = new GZIPInputStream(instream);
			}
			else
			{
				instream = new BufferedInputStream(instream, 1024);
			}
	
			// inPurgeable lets the system reclaim pixel memory. decodeStream returns null when the
			// data cannot be decoded, and requstImage treats that as a failure.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inDither = true;
			bitmap = BitmapFactory.decodeStream(instream, null, options);
			
			this.httpClient.getConnectionManager().shutdown();
		}
		catch (Exception e)
		{
			bitmap = null;
		}
		
		return bitmap;
	}
	
	//
	// util
	//
	
	private byte[] readBytes(InputStream inputStream) throws IOException
	{
		// Reads in 1024-byte chunks until end of stream; an empty stream gives an empty array, not
		// null.
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		
		int len = 0;
	
		while ((len = inputStream.read(buffer)) != -1)
		{
			byteBuffer.write(buffer, 0, len);
		}
	
		return byteBuffer.toByteArray();
	}
}
