/*
 * Lets Unity scripts drive an NXMobilePlatform instance on Android and receive its results as
 * string messages. Each request method posts a Runnable to the activity's UI thread, which calls
 * the matching platform method and passes this object as the listener. The listener callbacks turn
 * results into JSON with Gson and send them to the Unity GameObject "NXMobilePlatform", naming one
 * C# method per event; action callbacks send an empty string. The only shared state is
 * mobilePlatform, set by the constructor's posted Runnable, so requests depend on being queued
 * after it on the same UI thread.
 */
package kr.co.callalin.mobileplatform.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.callalin.mobileplatform.NXException;
import kr.co.callalin.mobileplatform.NXMobilePlatform;
import kr.co.callalin.mobileplatform.NXMobilePlatform.NXMPFriendInfo;
import kr.co.callalin.mobileplatform.NXMobilePlatform.NXMPRecommendedFriendInfo;
import kr.co.callalin.mobileplatform.NXMobilePlatform.NXMPUserInfo;
import kr.co.callalin.mobileplatform.NXMobilePlatform.NXMobilePlatformListener;
import kr.co.callalin.util.NXLog;

public class NXMPUnity implements NXMobilePlatformListener {
	private NXMobilePlatform mobilePlatform;
	/**
	 * UnitySendMessage looks up a GameObject by this exact name, so the Unity scene must contain
	 * an object named "NXMobilePlatform" for any callback to arrive.
	 */
	private final String UNITY_MP_OBJECT = "NXMobilePlatform";
	/**
	 * Each of these strings must match a method name on that Unity object; renaming either side
	 * silently stops delivery of that event.
	 */
	private final String UNITY_MP_METHOD_ONLOGINSUCCESS= "OnLoginSuccess";
	private final String UNITY_MP_METHOD_ONERROR = "OnError";
	private final String UNITY_MP_METHOD_ONVALIDATESUCCESS = "OnValidateSuccess";
	private final String UNITY_MP_METHOD_ONREGISTSUCCESS = "OnRegistSuccess";

	// friend
	private final String UNITY_MP_METHOD_ONFRIENDLISTRECOMMENDEDSUCCESS = "OnFriendListRecommendedSuccess";
	/**
	 * Each friend action has its own success method name, so the Unity side can tell which request
	 * completed without parsing the empty payload.
	 */
	private final String UNITY_MP_METHOD_ONREMOVEFRIENDRECOMMENDEDSUCCESS = "OnRemoveFriendRecommendedSuccess";
	private final String UNITY_MP_METHOD_ONADDFRIENDSUCCESS = "OnAddFriendSuccess";
	private final String UNITY_MP_METHOD_ONFRIENDLISTPENDEDSUCCESS = "OnFriendListPendedSuccess";
	private final String UNITY_MP_METHOD_ONREMOVEFRIENDREQUESTSUCCESS = "OnRemoveFriendRequestSuccess";
	private final String UNITY_MP_METHOD_ONFRIENDLISTREQUESTEDSUCCESS = "OnFriendListRequestedSuccess";
	private final String UNITY_MP_METHOD_ONAPPROVEFRIENDSUCCESS = "OnApproveFriendSuccess";
	private final String UNITY_MP_METHOD_ONIGNOREFRIENDREQUESTSUCCESS = "OnIgnoreFriendRequestSuccess";
	private final String UNITY_MP_METHOD_ONBLOCKFRIENDSUCCESS = "OnBlockFriendSuccess";
	private final String UNITY_MP_METHOD_ONFRIENDLISTSUCCESS = "OnFriendListSuccess";
	private final String UNITY_MP_METHOD_ONREMOVEFRIENDSUCCESS = "OnRemoveFriendSuccess";
	private final String UNITY_MP_METHOD_ONFRIENDLISTBLOCKEDSUCCESS = "OnFriendListBlockedSuccess";
	private final String UNITY_MP_METHOD_ONUNBLOCKFRIENDSUCCESS = "OnUnblockFriendSuccess";
	private final String UNITY_MP_METHOD_ONONEWAYFRIENDLISTSUCCESS = "OnOneWayFriendListSuccess";
	private final String UNITY_MP_METHOD_ONREMOVEONEWAYFRIENDSUCCESS = "OnRemoveOneWayFriendSuccess";
	
	private String consumerKey;
	private String consumerSecret;

	/**
	 * mobilePlatform is assigned only when the posted runnable runs on the UI thread, so it can
	 * still be null after this constructor returns. If getInstance fails, mobilePlatform stays
	 * null and Unity gets OnError. The consumer key and secret are also kept in fields, which
	 * nothing else here reads.
	 */
	public NXMPUnity(final Activity activity, final String consumerKey, final String consumerSecret) throws NXException {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;

		// Activity.runOnUiThread runs the Runnable at once when the constructor is already on the
		// UI thread, and otherwise queues it, which is why mobilePlatform may or may not be set
		// when the constructor returns.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Uses the activity's base context, not the activity itself, as the argument
					// to getInstance.
					mobilePlatform = NXMobilePlatform.getInstance(activity.getBaseContext());
					mobilePlatform.setConsumerInfo(consumerKey, consumerSecret);
				} catch (NXException e) {
					e.printStackTrace();
					// mobilePlatform may still be null here if getInstance threw, which is
					// harmless because error ignores its platform argument and only serializes the
					// exception.
					error(mobilePlatform, e);
				}
			}
		});
	}


	public void login(final Activity activity, final String id, final String pw) {
		// Inside the anonymous Runnable, plain "this" would be the Runnable, so NXMPUnity.this is
		// needed to pass this bridge as the listener; a login success comes back through
		// loginSuccess as OnLoginSuccess.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.login(id, pw, NXMPUnity.this);
			}
		});
	}

	/**
	 * Despite the name, this checks an access token by calling validateAccessToken; a success is
	 * forwarded by validateSuccess as OnValidateSuccess with the user info JSON.
	 */
	public void isLogin(final Activity activity, final String accessToken) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.validateAccessToken(accessToken, NXMPUnity.this);
			}
		});
	}

	/**
	 * Unlike the other entry points, this runs synchronously on the caller's thread and returns 0
	 * while the constructor's Runnable has not yet set mobilePlatform, so a caller cannot tell
	 * "not ready" from a mid of 0.
	 */
	public long getMid() {
		if(mobilePlatform == null)
            return 0;
		NXLog.debug("Call GetMid " + mobilePlatform.getMid());
		return mobilePlatform.getMid();
	}

	/**
	 * Posted to the main looper, as the other requests are posted to the UI thread, so it runs
	 * after the constructor's runnable. No message is sent back to Unity.
	 */
	public void logout() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.initUserinfo();
			}
		});
	}

	/**
	 * A successful registration is reported by registSuccess as OnRegistSuccess with an empty
	 * string.
	 */
	public void registerUser(final Activity activity, final String serviceID, final String userKey, final String linkType, final String pushRegistId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.registerUser(serviceID, userKey, linkType, pushRegistId, NXMPUnity.this);
			}
		});
	}

	// friend


	public void friendListRecommeded(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode, final int pageIndex, final int pageSize) {
		// Paged form: pageIndex and pageSize are handed to the platform unchanged, and the page
		// actually returned is echoed back as "pageIndex" in the JSON built by
		// onFriendListRecommeded.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.friendListRecommeded(accessToken, characterID, serviceID, serverCode, pageIndex, pageSize, NXMPUnity.this);
			}
		});
	}

	/**
	 * The overload without paging arguments calls the platform's shorter overload, leaving paging
	 * to it; every list request below comes in the same two forms.
	 */
	public void friendListRecommeded(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.friendListRecommeded(accessToken, characterID, serviceID, serverCode, NXMPUnity.this);
			}
		});
	}

	/**
	 * Action requests like this one name the other character through targetCharacterID, and their
	 * success callbacks send an empty string, so the Unity side gets no data beyond the fact of
	 * success.
	 */
	public void removeFriendRecommended(final Activity activity, final String accessToken,final String characterID, final String serviceID, final String serverCode, final String targetCharacterID) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.removeFriendRecommended(accessToken,characterID,serviceID,serverCode,targetCharacterID,NXMPUnity.this);
			}
		});
	}

	/**
	 * message is the only extra argument among the action requests, passed as is alongside the
	 * target character.
	 */
	public void addFriend(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode, final String targetCharacterID, final String message)	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.addFriend(accessToken,characterID,serviceID,serverCode,targetCharacterID,message,NXMPUnity.this);
			}
		});
	}

	/**
	 * Pending, requested, blocked, normal and one-way lists all go through the same
	 * post-and-forward pattern; their results share the JSON shape built in the list callbacks.
	 */
	public void friendListPended(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode, final int pageIndex, final int pageSize) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.friendListPended(accessToken, characterID, serviceID, serverCode, pageIndex, pageSize, NXMPUnity.this);
			}
		});
	}

	public void friendListPended(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.friendListPended(accessToken, characterID, serviceID, serverCode, NXMPUnity.this);
			}
		});
	}

	public void removeFriendRequest(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode, final String targetCharacterID) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.removeFriendRequest(accessToken,characterID,serviceID,serverCode,targetCharacterID,NXMPUnity.this);
			}
		});
	}

	public void friendListRequested(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode, final int pageIndex, final int pageSize) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.friendListRequested(accessToken, characterID, serviceID, serverCode, pageIndex, pageSize, NXMPUnity.this);
			}
		});
	}

	public void friendListRequested(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.friendListRequested(accessToken, characterID, serviceID, serverCode, NXMPUnity.this);
			}
		});
	}

	/**
	 * approveFriend and ignoreFriendRequest take the same arguments and differ only in the
	 * platform method and in the Unity success method that receives the empty-string reply.
	 */
	public void approveFriend(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode, final String targetCharacterID) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.approveFriend(accessToken, characterID, serviceID, serverCode, targetCharacterID, NXMPUnity.this);
			}
		});
	}

	public void ignoreFriendRequest(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode, final String targetCharacterID) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.ignoreFriendRequest(accessToken, characterID, serviceID, serverCode, targetCharacterID, NXMPUnity.this);
			}
		});
	}

	public void blockFriend(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode, final String targetCharacterID)	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.blockFriend(accessToken, characterID, serviceID, serverCode, targetCharacterID, NXMPUnity.this);
			}
		});
	}

	public void friendList(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode, final int pageIndex, final int pageSize) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.friendList(accessToken, characterID, serviceID, serverCode, pageIndex, pageSize, NXMPUnity.this);
			}
		});
	}

	public void friendList(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.friendList(accessToken, characterID, serviceID, serverCode, NXMPUnity.this);
			}
		});
	}

	public void removeFriend(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode, final String targetCharacterID)	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.removeFriend(accessToken, characterID, serviceID, serverCode, targetCharacterID, NXMPUnity.this);
			}
		});
	}

	public void friendListBlocked(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode, final int pageIndex, final int pageSize) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.friendListBlocked(accessToken, characterID, serviceID, serverCode, pageIndex, pageSize, NXMPUnity.this);
			}
		});
	}

	public void friendListBlocked(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.friendListBlocked(accessToken, characterID, serviceID, serverCode, NXMPUnity.this);
			}
		});
	}

	public void unblockFriend(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode, final String targetCharacterID)	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.unblockFriend(accessToken, characterID, serviceID, serverCode, targetCharacterID, NXMPUnity.this);
			}
		});
	}

	public void oneWayFriendList(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode, final int pageIndex, final int pageSize) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.oneWayFriendList(accessToken, characterID, serviceID, serverCode, pageIndex, pageSize, NXMPUnity.this);
			}
		});
	}

	public void oneWayFriendList(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.oneWayFriendList(accessToken, characterID, serviceID, serverCode, NXMPUnity.this);
			}
		});
	}

	public void removeOneWayFriend(final Activity activity, final String accessToken, final String characterID, final String serviceID, final String serverCode, final String targetCharacterID)	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mobilePlatform.removeOneWayFriend(accessToken, characterID, serviceID, serverCode, targetCharacterID, NXMPUnity.this);
			}
		});
	}

	@Override
	public void loginSuccess(NXMobilePlatform mobilePlatform, NXMPUserInfo loginInfo) {
		// A new Gson is created on each callback; serializing the map from toMap gives a JSON
		// object whose keys are that map's keys.
		Gson gson = new Gson();
		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONLOGINSUCCESS, gson.toJson(loginInfo.toMap()));
	}

	@Override
	public void error(NXMobilePlatform mobilePlatform, NXException ex) {
		// Failures from any request, and from the constructor, all reach Unity through the single
		// OnError method, so the Unity side has to read the error JSON itself to tell which call
		// failed.
		Gson gson = new Gson();
		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONERROR, gson.toJson(ex.toMap()));
	}

	@Override
	public void validateSuccess(NXMobilePlatform mobilePlatform, NXMPUserInfo userinfo) {
		// Same payload format as loginSuccess, built from the user info map, but sent to
		// OnValidateSuccess.
		Gson gson = new Gson();
		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONVALIDATESUCCESS, gson.toJson(userinfo.toMap()));
	}


	// friend callbacks
	@Override
	public void onFriendListRecommeded(NXMobilePlatform mobilePlatform, int currentPageIndex, int totalCount, ArrayList<NXMPRecommendedFriendInfo> resultArray) {
		Gson gson = new Gson();

		HashMap<String, Object> retMap = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> friendMap = new ArrayList<HashMap<String, Object>>();

		// Each friend info is turned into its own map so that Gson writes the list as an array of
		// JSON objects; an empty resultArray gives "entry":[] and a null one throws at size().
		for(int i = 0; i < resultArray.size(); i++) {
			NXMPRecommendedFriendInfo info = resultArray.get(i);
			friendMap.add(info.toMap());
		}

		// For page 1 of 42 results with two entries the message is
		// {"totalCount":42,"pageIndex":1,"entry":[{...},{...}]}, though HashMap does not fix key
		// order, so the Unity side must read fields by name.
		retMap.put("totalCount", totalCount);
		retMap.put("pageIndex",currentPageIndex);
		retMap.put("entry", friendMap);

		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONFRIENDLISTRECOMMENDEDSUCCESS, gson.toJson(retMap));
	}

	@Override
	public void onRemoveFriendRecommended(NXMobilePlatform mobilePlatform) {
		// An empty string is sent because UnitySendMessage always takes a string argument; the
		// Unity method receives "" rather than JSON.
		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONREMOVEFRIENDRECOMMENDEDSUCCESS, "");
	}
	@Override
	public void onAddFriend(NXMobilePlatform mobilePlatform) {
		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONADDFRIENDSUCCESS, "");
	}

	@Override
	public void onFriendListPended(NXMobilePlatform mobilePlatform, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray) {
		Gson gson = new Gson();

		HashMap<String, Object> retMap = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> friendMap = new ArrayList<HashMap<String, Object>>();

		for(int i = 0; i < resultArray.size(); i++) {
			NXMPFriendInfo info = resultArray.get(i);
			friendMap.add(info.toMap());
		}

		retMap.put("totalCount", totalCount);
		retMap.put("pageIndex",currentPageIndex);
		retMap.put("entry", friendMap);

		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONFRIENDLISTPENDEDSUCCESS, gson.toJson(retMap));
	}

	@Override
	public void onRemoveFriendRequest(NXMobilePlatform mobilePlatform) {
		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONREMOVEFRIENDREQUESTSUCCESS, "");
	}
	@Override
	public void onFriendListRequested(NXMobilePlatform mobilePlatform, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray) {
		Gson gson = new Gson();

		HashMap<String, Object> retMap = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> friendMap = new ArrayList<HashMap<String, Object>>();

		for(int i = 0; i < resultArray.size(); i++) {
			NXMPFriendInfo info = resultArray.get(i);
			friendMap.add(info.toMap());
		}

		retMap.put("totalCount", totalCount);
		retMap.put("pageIndex",currentPageIndex);
		retMap.put("entry", friendMap);

		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONFRIENDLISTREQUESTEDSUCCESS, gson.toJson(retMap));
	}
	@Override
	public void onApproveFriend(NXMobilePlatform mobilePlatform) {
		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONAPPROVEFRIENDSUCCESS, "");
	}

	@Override
	public void onIgnoreFriendReq(NXMobilePlatform mobilePlatform) {
		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONIGNOREFRIENDREQUESTSUCCESS, "");
	}

	@Override
	public void onBlockFriend(NXMobilePlatform mobilePlatform) {
		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONBLOCKFRIENDSUCCESS, "");
	}
	@Override
	public void onFriendList(NXMobilePlatform mobilePlatform, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray) {
		Gson gson = new Gson();

		HashMap<String, Object> retMap = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> friendMap = new ArrayList<HashMap<String, Object>>();

		for(int i = 0; i < resultArray.size(); i++) {
			NXMPFriendInfo info = resultArray.get(i);
			friendMap.add(info.toMap());
		}

		retMap.put("totalCount", totalCount);
		retMap.put("pageIndex",currentPageIndex);
		retMap.put("entry", friendMap);

		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONFRIENDLISTSUCCESS, gson.toJson(retMap));
	}

	@Override
	public void onRemoveFriend(NXMobilePlatform mobilePlatform) {
		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONREMOVEFRIENDSUCCESS, "");
	}

	@Override
	public void onFriendListBlocked(NXMobilePlatform mobilePlatform, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray) {
		Gson gson = new Gson();

		HashMap<String, Object> retMap = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> friendMap = new ArrayList<HashMap<String, Object>>();

		for(int i = 0; i < resultArray.size(); i++) {
			NXMPFriendInfo info = resultArray.get(i);
			friendMap.add(info.toMap());
		}

		retMap.put("totalCount", totalCount);
		retMap.put("pageIndex",currentPageIndex);
		retMap.put("entry", friendMap);

		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONFRIENDLISTBLOCKEDSUCCESS, gson.toJson(retMap));
	}

	@Override
	public void onUnblockFriend(NXMobilePlatform mobilePlatform) {
		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONUNBLOCKFRIENDSUCCESS, "");
	}
	@Override
	public void onOneWayFriendList(NXMobilePlatform mobilePlatform, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray) {
		Gson gson = new Gson();

		HashMap<String, Object> retMap = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> friendMap = new ArrayList<HashMap<String, Object>>();

		for(int i = 0; i < resultArray.size(); i++) {
			NXMPFriendInfo info = resultArray.get(i);
			friendMap.add(info.toMap());
		}

		retMap.put("totalCount", totalCount);
		retMap.put("pageIndex",currentPageIndex);
		retMap.put("entry", friendMap);

		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONONEWAYFRIENDLISTSUCCESS, gson.toJson(retMap));
	}
	@Override
	public void onRemoveOneWayFriend(NXMobilePlatform mobilePlatform) {
		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONREMOVEONEWAYFRIENDSUCCESS, "");
	}

	@Override
	public void registSuccess(NXMobilePlatform mobilePlatform) {
		UnityPlayer.UnitySendMessage(UNITY_MP_OBJECT, UNITY_MP_METHOD_ONREGISTSUCCESS, "");
	}
	
}
