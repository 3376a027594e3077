/*
 * Wraps account login, access-token validation, user registration and friend-list requests behind
 * one process-wide object that apps obtain through getInstance. Each public request stores the
 * caller's listener, then hands the work to one of two API objects, openApi for login and token
 * checks and mobileApi for registration and friend operations, passing or registering this object
 * as their listener. Their callbacks come back into the override methods near the end of the
 * class, which save user data through NXMPPrefCtl where needed and relay the result to the stored
 * listener with this object as the source. getInstance must run first, and setConsumerInfo must
 * run before login or validateAccessToken, which otherwise report an error instead of sending
 * anything. Only one listener is held at a time, so each new request redirects every later
 * callback, including those for requests still in flight.
 */
package kr.co.callalin.mobileplatform;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kr.co.callalin.mobileplatform.p2.NXMPP2OpenApi;
import kr.co.callalin.util.NXLog;

/**
 * Implements both API listener interfaces so that a single object receives results from openApi
 * and mobileApi and can translate them into NXMobilePlatformListener calls.
 */
public class NXMobilePlatform implements NXMPP2OpenApi.NXMPP2OpenApiLoginListener, NXMPMobileApi.NXMPMobileApiListener
{
	/**
	 * 싱글톤
	 */
	private static volatile NXMobilePlatform instance;

	/**
	 * Stays null until setConsumerInfo runs; login and validateAccessToken check for null and
	 * report an error through the listener rather than calling it.
	 */
	private NXMPP2OpenApi openApi = null;
	/**
	 * Created in getInstance with this object registered as its listener; the request methods
	 * below create a fresh one only when it is null.
	 */
	private NXMPMobileApi mobileApi = null;

	/**
	 * Replaced on every public request by setListener, so callbacks go to whichever listener was
	 * passed last, and it is null until the first request.
	 */
	private NXMobilePlatformListener targetListener;

	/**
	 * Holds the application context; every NXMPPrefCtl read and write in this class uses it.
	 */
	private Context appContext;

	/**
	 * 연결 제한 시간
	 */
	private int connectionTimeOut = 30000;

	/**
	 * 응답 제한 시간
	 */
	private int responseTimeOut = 30000;
	
	private String consumerKey; 
	private String consumerSecret;

	/**
	 * Private so that instances come only from getInstance, which performs the rest of the setup
	 * after construction.
	 */
	private NXMobilePlatform(Context c)
	{
		appContext = c;
	}

	/**
	 * 인스턴스를 구한다.
	 * @param c
	 * @return
	 */
	public static NXMobilePlatform getInstance(Context c) throws NXException
	{
		// 처음 생성할때만 동기화
		if (instance == null)
		{
			// The second null check inside the lock stops two threads that both passed the outer
			// check from each building an instance.
			synchronized (NXMobilePlatform.class)
			{
				if (instance == null)
				{
					NXLog.info("getInstance  Build.VERSION.SDK = "+Build.VERSION.SDK);
					// Build.VERSION.SDK is a string and is parsed before comparing; the permission
					// check runs only on levels below GINGERBREAD, and on later levels no
					// permission is checked here.
					if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.GINGERBREAD )
					{
						// Any one of the three permissions being denied is enough to throw code
						// 9000, and no instance is created in that case.
						if(c.checkCallingOrSelfPermission(Manifest.permission.INTERNET)==PackageManager.PERMISSION_DENIED
								||  c.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)==PackageManager.PERMISSION_DENIED
								||  c.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE)==PackageManager.PERMISSION_DENIED)
							throw new NXException(9000,"need permission. INTERNET, ACCESS_WIFI_STATE, CHANGE_WIFI_STATE");
					}


					// The application context is stored instead of the passed context, so the
					// singleton keeps no reference to a shorter-lived context such as an Activity.
					instance = new NXMobilePlatform(c.getApplicationContext());
					instance.mobileApi = new NXMPMobileApi();
					// The listener is registered before issueMid is called so that issueMidSuccess
					// can reach this object and save the id.
					instance.mobileApi.setMobileApiListener(instance);
					// If the device id can't be read, the instance is dropped again, so the next
					// call retries, and the caller gets code 9000.
					try{ instance.mobileApi.issueMid(NXUDID.value(c.getApplicationContext()));}
					catch(Exception e){ instance = null; throw new NXException(9000, e.getMessage());}
				}
			}
		}
		// Later calls return the existing instance unchanged; the context argument is then ignored
		// and no permission check runs.
		return instance;
	}

	/**
	 * listener 저장
	 * @param listener
	 */
	private void setListener(NXMobilePlatformListener listener)
	{
		// A null listener is swapped for an empty implementation, so the relay methods below can
		// call targetListener without their own null checks.
		targetListener = listener;
		if (targetListener == null)
		{
			targetListener = new NXMobilePlatformListener()
			{
				public void loginSuccess(NXMobilePlatform mp, NXMPUserInfo result)
				{
				}

				@Override
				public void onFriendListRecommeded( NXMobilePlatform mp, int curPageIndex,int totalCount,ArrayList<NXMPRecommendedFriendInfo> resultArray)
				{
				}

				@Override
				public void onRemoveFriendRecommended(NXMobilePlatform mp)
				{
				}

				@Override
				public void onAddFriend(NXMobilePlatform mp)
				{
				}

				@Override
				public void onFriendListPended(NXMobilePlatform mp,int curPageIndex,int totalCount,ArrayList<NXMPFriendInfo> resultArray)
				{
				}

				@Override
				public void onRemoveFriendRequest(NXMobilePlatform mp)
				{
				}

				@Override
				public void onFriendListRequested(NXMobilePlatform mp,int curPageIndex,int totalCount,ArrayList<NXMPFriendInfo> resultArray)
				{
				}

				@Override
				public void onApproveFriend(NXMobilePlatform mp)
				{
				}

				@Override
				public void onIgnoreFriendReq(NXMobilePlatform mp)
				{
				}

				@Override
				public void onBlockFriend(NXMobilePlatform mp)
				{
				}

				@Override
				public void onFriendList(NXMobilePlatform mp, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray)
				{
				}

				@Override
				public void onRemoveFriend(NXMobilePlatform mp)
				{
				}

				@Override
				public void onFriendListBlocked(NXMobilePlatform mp, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray)
				{
				}

				@Override
				public void onUnblockFriend(NXMobilePlatform mp)
				{
				}

				@Override
				public void onOneWayFriendList(NXMobilePlatform mp, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray)
				{
				}

				@Override
				public void onRemoveOneWayFriend(NXMobilePlatform mp)
				{
				}		

				@Override
				public void validateSuccess(NXMobilePlatform mp, NXMPUserInfo userInfo)
				{
				}

				@Override
				public void registSuccess(NXMobilePlatform mp)
				{
				}

				public void error(NXMobilePlatform mp, NXException ex)
				{
				}
			};
		}
	}

	/**
	 * ConsumerInfo 설정
	 * 
	 * @param consumerKey
	 * @param consumerSecret
	 */
	public void setConsumerInfo(String consumerKey, String consumerSecret)
	{
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		// Each call builds a new openApi and discards the previous one, so a login in progress on
		// the old object still reports to this class but through a replaced API object.
		openApi = new NXMPP2OpenApi(consumerKey, consumerSecret);
	}

	/**
	 * 연결 제한 시간 설정.
	 * @param timeout
	 */
	public void setConnectionTimeOut(int timeout)
	{
		// Only stored; see connectionTimeOut for when it is applied.
		this.connectionTimeOut = timeout;
	}

	/**
	 * 응답 제한 시간 설정.
	 * @param timeout
	 */
	public void setResponseTimeOut(int timeout)
	{
		// Only stored; copied into openApi at the next login.
		this.responseTimeOut = timeout;
	}


	public void login(String nexonID , String password , NXMobilePlatformListener listener){
		// The listener is set before the consumer check, so even the missing-key error reaches the
		// listener passed in this call.
		setListener(listener);
		// Stored user data is cleared before any login attempt, including one that fails at once
		// because openApi is null.
		initUserinfo() ;
		if (openApi == null)
		{
			// The error is delivered synchronously through the listener rather than thrown; the
			// message says that a ConsumerKey is required.
			targetListener.error(this, new NXException(12121, "ConsumerKey가 필요합니다."));
		}
		else
		{
			// Passes this object as the login listener, so the result arrives in loginSuccess or
			// error(NXMPP2OpenApi, NXException) below.
			openApi.login(nexonID,password,this);
			openApi.setConnectionTimeOut(connectionTimeOut);
			openApi.setResponseTimeOut(responseTimeOut);
		}

	}
	/**
	 * Clears only the locally stored user data; no request is sent from this method.
	 */
	public void logout(){
		initUserinfo() ;
	}

	public void validateAccessToken(String accessToken, NXMobilePlatformListener listener)
	{
		setListener(listener);
		// A null or empty token is rejected before the consumer check, so with no token the caller
		// gets the not-logged-in message even when openApi is also null.
		if (accessToken == null || accessToken.length() == 0)
		{
			targetListener.error(this, new NXException(12121, "로그인되어 있는 상태가 아닙니다."));
		}
		else
		{
			if (openApi == null)
			{
				targetListener.error(this, new NXException(12121, "ConsumerKey가 필요합니다."));
			}
			else
			{
				// On success validateSuccess below stores the returned token pair and relays the
				// stored user info.
				openApi.validateAccessToken(accessToken,this);
			}
		}
	}
	/**
	 * The outcome is reported through registSuccess or error(NXMPMobileApi, NXException) below.
	 */
	public void registerUser(String serviceID, String userKey, String linkType, String pushRegistId, NXMobilePlatformListener listener)
	{
		setListener(listener);
		// The same null-guarded creation opens every friend request method below.
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.registerUser(serviceID,userKey,linkType,pushRegistId);		
	}

	/**
	 * 저장된 사용자 정보를 지운다.
	 */
	public void initUserinfo(){
		// Called by login and logout; afterward getUserInfo reads whatever NXMPPrefCtl returns for
		// missing entries.
		NXMPPrefCtl.removeAll(appContext) ;
	}
	/**
	 * Builds a new snapshot from stored preferences on each call rather than caching, so it
	 * reflects the values loginSuccess or validateSuccess last wrote.
	 */
	public NXMPUserInfo getUserInfo()
	{
		NXMPUserInfo info = new NXMPUserInfo();
		info.nexonSN         = NXMPPrefCtl.getNexonSN(appContext);
		info.accessToken     = NXMPPrefCtl.getAccessToken(appContext);
		info.accessTokenSecret       = NXMPPrefCtl.getAccessTokenSecret(appContext);
		info.nexonNickname   = NXMPPrefCtl.getNexonNickname(appContext);
		info.nexonID         = NXMPPrefCtl.getNexonID(appContext);
		info.age             = NXMPPrefCtl.getAge(appContext);
		info.authLevel       = NXMPPrefCtl.getAuthLevel(appContext);
		info.subAuthLevel    = NXMPPrefCtl.getSubAuthLevel(appContext);
		info.memberShip      = NXMPPrefCtl.getMemberShip(appContext);                       
		info.writeStatusCode = NXMPPrefCtl.getWriteStatusCode(appContext);  
		info.sex             = NXMPPrefCtl.getSex(appContext);                             
		return info;
	}

	/**
	 * Returns the id that issueMidSuccess saved after getInstance called issueMid.
	 */
	public long getMid()
	{
		return NXMPPrefCtl.getMid(appContext);
	}


	/**
	 * Paged form of the request, with offset and count passed through unchanged; results come back
	 * in onFriendListRecommeded.
	 */
	public void friendListRecommeded(String accessToken, String characterID, String serviceID, String serverSN, int offset, int count, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.friendListRecommeded(accessToken, characterID, serviceID,serverSN, offset, count);
	}

	/**
	 * Overload without offset and count; what paging applies is decided inside mobileApi.
	 */
	public void friendListRecommeded(String accessToken, String characterID, String serviceID,String serverSN, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.friendListRecommeded(accessToken, characterID, serviceID,serverSN);
	}

	/**
	 * Completion is reported through onRemoveFriendRecommended.
	 */
	public void removeFriendRecommended(String accessToken, String characterID, String serviceID,String serverSN, String targetID, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.removeFriendRecommended(accessToken, characterID, serviceID,serverSN, targetID);
	}

	/**
	 * Sends targetID and comment together; completion arrives in onAddFriend.
	 */
	public void addFriend(String accessToken, String characterID, String serviceID,String serverSN, String targetID, String comment, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.addFriend(accessToken, characterID, serviceID,serverSN, targetID, comment);
	}

	/**
	 * Paged form; results arrive in onFriendListPended.
	 */
	public void friendListPended(String accessToken, String characterID, String serviceID,String serverSN, int offset, int count, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.friendListPended(accessToken, characterID, serviceID, serverSN,offset, count);
	}

	public void friendListPended(String accessToken, String characterID, String serviceID, String serverSN,NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.friendListPended(accessToken, characterID, serviceID,serverSN);
	}

	/**
	 * Completion arrives in onRemoveFriendRequest.
	 */
	public void removeFriendRequest(String accessToken, String characterID, String serviceID,String serverSN, String targetID, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.removeFriendRequest(accessToken, characterID, serviceID,serverSN, targetID);
	}

	/**
	 * Paged form; results arrive in onFriendListRequested.
	 */
	public void friendListRequested(String accessToken, String characterID, String serviceID,String serverSN, int offset, int count, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.friendListRequested(accessToken, characterID, serviceID,serverSN, offset, count);
	}

	public void friendListRequested(String accessToken, String characterID, String serviceID,String serverSN, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.friendListRequested(accessToken, characterID, serviceID,serverSN);
	}

	/**
	 * Completion arrives in onApproveFriend.
	 */
	public void approveFriend(String accessToken, String characterID, String serviceID,String serverSN, String targetID, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.approveFriend(accessToken, characterID, serviceID,serverSN, targetID);
	}

	/**
	 * Completion arrives in onIgnoreFriendReq, whose name differs from this method's.
	 */
	public void ignoreFriendRequest(String accessToken, String characterID, String serviceID,String serverSN, String targetID, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.ignoreFriendRequest(accessToken, characterID, serviceID,serverSN, targetID);
	}

	/**
	 * Completion arrives in onBlockFriend; blocked entries can be listed with friendListBlocked.
	 */
	public void blockFriend(String accessToken, String characterID, String serviceID,String serverSN, String targetID, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.blockFriend(accessToken, characterID, serviceID,serverSN, targetID);
	}

	/**
	 * Paged form; results arrive in onFriendList.
	 */
	public void friendList(String accessToken, String characterID, String serviceID,String serverSN, int offset, int count, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.friendList(accessToken, characterID,serviceID, serverSN,offset, count);
	}

	public void friendList(String accessToken, String characterID, String serviceID,String serverSN, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.friendList(accessToken, characterID,serviceID, serverSN);
	}

	/**
	 * Completion arrives in onRemoveFriend.
	 */
	public void removeFriend(String accessToken, String characterID, String serviceID,String serverSN, String targetID, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.removeFriend(accessToken, characterID, serviceID,serverSN ,targetID);
	}

	/**
	 * Paged form; results arrive in onFriendListBlocked.
	 */
	public void friendListBlocked(String accessToken, String characterID, String serviceID,String serverSN, int offset, int count, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.friendListBlocked(accessToken, characterID, serviceID,serverSN ,offset, count);
	}

	public void friendListBlocked(String accessToken, String characterID, String serviceID, String serverSN, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.friendListBlocked(accessToken, characterID, serviceID , serverSN);
	}

	/**
	 * Completion arrives in onUnblockFriend.
	 */
	public void unblockFriend(String accessToken, String characterID, String serviceID,String serverSN, String targetID, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.unblockFriend(accessToken, characterID, serviceID,serverSN ,targetID);
	}

	/**
	 * Paged form; results arrive in onOneWayFriendList.
	 */
	public void oneWayFriendList(String accessToken, String characterID, String serviceID, String serverSN,int offset, int count, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.oneWayFriendList(accessToken, characterID, serviceID,serverSN , offset, count);
	}

	public void oneWayFriendList(String accessToken, String characterID, String serviceID,String serverSN, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.oneWayFriendList(accessToken, characterID, serviceID, serverSN);
	}

	/**
	 * Completion arrives in onRemoveOneWayFriend.
	 */
	public void removeOneWayFriend(String accessToken, String characterID, String serviceID,String serverSN, String targetID, NXMobilePlatformListener listener)
	{
		setListener(listener);
		if(mobileApi == null){
			mobileApi = new NXMPMobileApi();
		}
		mobileApi.removeOneWayFriend(accessToken, characterID, serviceID,serverSN, targetID);
	}


	/**
	 * Numeric entries are cast to Double and narrowed, so a LegalAge of 20.0 is stored as 20, and
	 * the IsMembership Boolean is stored as 1 for true and 0 for false.
	 */
	@Override
	public void loginSuccess(NXMPP2OpenApi p2openApi, HashMap loginInfo)
	{
		NXMPPrefCtl.setAccessToken(appContext, (String) loginInfo.get("AccessToken"));
		NXMPPrefCtl.setAccessTokenSecret(appContext, (String) loginInfo.get("AccessTokenSecret"));
        NXMPPrefCtl.setAge(appContext, ((Double) loginInfo.get("LegalAge")).intValue());
        NXMPPrefCtl.setNexonID(appContext, (String) loginInfo.get("NexonID"));
        NXMPPrefCtl.setNexonNickname(appContext, (String) loginInfo.get("NexonNickName"));
        NXMPPrefCtl.setNexonSN(appContext, ((Double) loginInfo.get("NexonSN")).longValue());
        NXMPPrefCtl.setAuthLevel(appContext, ((Double) loginInfo.get("MainAuthLevel")).intValue());
        NXMPPrefCtl.setSubAuthLevel(appContext,((Double) loginInfo.get("SubAuthLevel")).intValue());
        NXMPPrefCtl.setMemberShip(appContext, ((Boolean) loginInfo.get("IsMembership")).booleanValue() ? 1:0 );
        NXMPPrefCtl.setWriteStatusCode(appContext, ((Double) loginInfo.get("WriteStatusCode")).intValue());
        NXMPPrefCtl.setSex(appContext,((Double) loginInfo.get("Sex")).intValue());
		// The listener is notified before matchMid, and getUserInfo here reads back the values
		// written just above.
		targetListener.loginSuccess(this,getUserInfo());
		// Sends the stored id together with the new access token; the reply is handled by
		// matchMidSuccess or the mobileApi error callback.
		mobileApi.matchMid(getMid(),NXMPPrefCtl.getAccessToken(appContext));
	}

	/**
	 * Errors from openApi, for both login and token validation, are relayed unchanged with this
	 * object as the source.
	 */
	@Override
	public void error(NXMPP2OpenApi p2openApi, NXException ex)
	{
		targetListener.error(this, ex);
	}

	/**
	 * Only the token and secret are overwritten; the remaining fields in the reported user info
	 * are whatever an earlier login stored.
	 */
	@Override
	public void validateSuccess(NXMPP2OpenApi p2openApi, String accessToken, String accessTokenSecret)
	{
		NXMPPrefCtl.setAccessToken(appContext, accessToken);
		NXMPPrefCtl.setAccessTokenSecret(appContext, accessTokenSecret);
		targetListener.validateSuccess(this, getUserInfo());
	}

	/**
	 * The result map is logged by name only and not passed on; the listener receives just this
	 * object.
	 */
	@Override
	public void registSuccess(NXMPMobileApi api, HashMap result)
	{
		NXLog.info("!!! NXMobilePlatform:registSuccess");
		targetListener.registSuccess(this);
	}

	/**
	 * Saves the id without notifying the listener, since no listener may exist yet when
	 * getInstance triggers this.
	 */
	@Override
	public void issueMidSuccess(NXMPMobileApi api, long mid)
	{
		NXLog.info("!!! NXMobilePlatform:issueMidSuccess");
		NXLog.debug("issueMidSuccess " + mid);
		NXMPPrefCtl.setMid(appContext, mid);
	}

	/**
	 * Only logs the result; the app is not told that matching finished.
	 */
	@Override
	public void matchMidSuccess(NXMPMobileApi api, HashMap result)
	{
		NXLog.info("!!!NXMobilePlatform:matchMidSuccess");
		NXLog.debug(result.toString()) ;
	}

	/**
	 * Checks for null because a failure from issueMid can arrive before any request has called
	 * setListener.
	 */
	@Override
	public void error(NXMPMobileApi api, NXException ex)
	{
		ex.printStackTrace();
		NXLog.debug(ex.toString()) ;
		if(targetListener != null){
			targetListener.error(this, ex);
		}
	}

	/**
	 * Page index, total count and result list are forwarded unchanged; the same pattern holds for
	 * every list callback below.
	 */
	@Override
	public void onFriendListRecommeded(NXMPMobileApi api, int curPageIndex, int totalCount,ArrayList<NXMPRecommendedFriendInfo> resultArray)
	{
		NXLog.info("!!! NXMobilePlatform:onFriendListRecommeded");
		targetListener.onFriendListRecommeded(this,curPageIndex,totalCount,resultArray);
	}

	/**
	 * Acknowledgement callbacks like this one carry no data, only the source object.
	 */
	@Override
	public void onRemoveFriendRecommended(NXMPMobileApi api)
	{
		NXLog.info("!!! NXMobilePlatform:onRemoveFriendRecommended");
		targetListener.onRemoveFriendRecommended(this);
	}
	
	@Override
	public void onAddFriend(NXMPMobileApi api)
	{
		NXLog.info("!!! NXMobilePlatform:onAddFriend");
		targetListener.onAddFriend(this);
	}
	
	@Override
	public void onFriendListPended(NXMPMobileApi api, int curPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray)
	{
		
		NXLog.info("!!! NXMobilePlatform:onFriendListPended");
		targetListener.onFriendListPended(this,curPageIndex,totalCount,resultArray);
	}

	@Override
	public void onRemoveFriendRequest(NXMPMobileApi api)
	{
		NXLog.info("!!! NXMobilePlatform:onRemoveFriendRequest");
		targetListener.onRemoveFriendRequest(this);
	}

	@Override
	public void onFriendListRequested(NXMPMobileApi api, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray)
	{
		NXLog.info("!!! NXMobilePlatform:onFriendListRequested");
		targetListener.onFriendListRequested(this,currentPageIndex,totalCount,resultArray);
	}

	@Override
	public void onApproveFriend(NXMPMobileApi api)
	{
		NXLog.info("!!! NXMobilePlatform:onApproveFriend");
		targetListener.onApproveFriend(this);
	}

	@Override
	public void onIgnoreFriendReq(NXMPMobileApi api)
	{
		NXLog.info("!!! NXMobilePlatform:onIgnoreFriendReq");
		targetListener.onIgnoreFriendReq(this);
	}

	@Override
	public void onBlockFriend(NXMPMobileApi api)
	{
		NXLog.info("!!! NXMobilePlatform:onBlockFriend");
		targetListener.onBlockFriend(this);
	}

	@Override
	public void onFriendList(NXMPMobileApi api, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray)
	{
		NXLog.info("!!! NXMobilePlatform:onFriendList");
		targetListener.onFriendList(this,currentPageIndex,totalCount,resultArray);
	}

	@Override
	public void onRemoveFriend(NXMPMobileApi api)
	{
		NXLog.info("!!! NXMobilePlatform:onRemoveFriend");
		targetListener.onRemoveFriend(this);
	}

	@Override
	public void onFriendListBlocked(NXMPMobileApi api, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray)
	{
		NXLog.info("!!! NXMobilePlatform:onFriendListBlocked");
		targetListener.onFriendListBlocked(this,currentPageIndex,totalCount,resultArray);
	}

	@Override
	public void onUnblockFriend(NXMPMobileApi api)
	{
		NXLog.info("!!! NXMobilePlatform:onUnblockFriend");
		targetListener.onUnblockFriend(this);
	}

	@Override
	public void onOneWayFriendList(NXMPMobileApi api, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray)
	{
		NXLog.info("!!! NXMobilePlatform:onOneWayFriendList");
		targetListener.onOneWayFriendList(this,currentPageIndex,totalCount,resultArray);
	}

	@Override
	public void onRemoveOneWayFriend(NXMPMobileApi api)
	{
		NXLog.info("!!! NXMobilePlatform:onRemoveOneWayFriend");
		targetListener.onRemoveOneWayFriend(this);
	}
	
	/**
	 * A non-static inner class, so an instance is tied to an enclosing NXMobilePlatform; its
	 * package-private fields are filled by getUserInfo.
	 */
	public class NXMPUserInfo
	{
		long   nexonSN 	;
		int    age;
		int    authLevel;
		int    subAuthLevel;
		int    memberShip;
		int    writeStatusCode;
		int    sex;
		String accessToken;
		String accessTokenSecret;
		String nexonNickname;
		String nexonID;

		public long getNexonSN(){
			return nexonSN;
		}

		public String getAccessToken(){
			return accessToken;
		}
		
		public String getAccessTokenSecret(){
			return accessTokenSecret;
		}
		
		public String getNexonNickname(){
			return nexonNickname;
		}
		
		public String getNexonID(){
			return nexonID;
		}

		public int getAge(){
			return age;
		}

		public int getAuthLevel(){
			return authLevel;
		}

		public int getSubAuthLevel(){
			return subAuthLevel;
		}

		public int getMemberShip(){
			return memberShip;
		}

		public int getWriteStatusCode(){
			return writeStatusCode;
		}

		public int getSex(){
			return sex;
		}

		/**
		 * Uses the same keys that loginSuccess reads, but values go in as Long and Integer rather
		 * than Double and Boolean, and IsMembership holds 1 or 0.
		 */
		public HashMap <String, Object> toMap()
		{
			HashMap <String, Object> map = new HashMap <String, Object> () ;
			map.put("NexonSN",nexonSN) ;
			map.put("AccessToken", accessToken) ;
			map.put("AccessTokenSecret", accessTokenSecret) ;
			map.put("NexonNickName",nexonNickname) ;
			map.put("NexonID",nexonID) ;
			map.put("LegalAge",age) ;
			map.put("MainAuthLevel",authLevel) ;
			map.put("IsMembership",memberShip) ;
			map.put("SubAuthLevel",subAuthLevel) ;
			map.put("WriteStatusCode",writeStatusCode) ;
			map.put("Sex",sex) ;
			return map ;
		}

		/**
		 * Built from toMap, and HashMap fixes no key order, so the text is meant for display or
		 * logging rather than comparison.
		 */
		public String toString(){
			return toMap().toString() ;
		}
	}

	/**
	 * Static, so it can be created without a platform instance; its fields are package-private and
	 * are set elsewhere in this package.
	 */
	public static class NXMPFriendInfo{

		String message;
		Date  date;
		String characterName;
		String characterID;
		boolean isTwoWay;

		public String getMessage(){
			return message;
		}

		public Date getDate(){
			return date;
		}

		public String getCharacterName(){
			return characterName;
		}
		
		public String getCharacterID(){
			return characterID;
		}
		
		public boolean getIsTwoWay(){
			return isTwoWay;
		}

		public HashMap <String, Object> toMap(){

			HashMap <String, Object> map = new HashMap <String, Object> () ;
			map.put("message",message) ;
			// A new formatter is created on each call, using the default time zone and locale;
			// date must be set before toMap is called.
			SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strDate = sformat.format(date);
			map.put("date",strDate) ;
			map.put("characterName",characterName) ;
			map.put("characterID",characterID) ;
			// The map key is spelled isTwoway, so code that reads the map must use that spelling
			// rather than the getter's casing.
			map.put("isTwoway",isTwoWay) ;
			
			return map ;
		}

		public String toString()
		{
			return toMap().toString() ;
		}
	}

	/**
	 * Holds one recommended-friend entry as delivered through onFriendListRecommeded; fields are
	 * package-private and set elsewhere in the package.
	 */
	public static class NXMPRecommendedFriendInfo
	{

		String characterID;
		int characterLevel;
		String characterName;
		long characterSN;
		String extraData;
		boolean isUse;
		long  nexonSN;
		boolean p2Ping;
		String recommendString;
		Date registrationDate;
		int score;
		String serviceID;
		int serviceServerSN;
		/**
		 * A raw HashMap, returned and placed in toMap as is, without copying.
		 */
		HashMap togetherPlayService;
		long userSN;
		
		public String getCharacterID()
		{
			return characterID;
		}
	
		public int getCharacterLevel()
		{
			return characterLevel;
		}
		public String getCharacterName()
		{
			return characterName;
		}
		public long getCharacterSN()
		{
			return characterSN;
		}
		public String getExtraData()
		{
			return extraData;
		}
		public boolean getIsUse()
		{
			return isUse;
		}
		public long getNexonSN()
		{
			return nexonSN;
		}
		public boolean getP2Ping()
		{
			return p2Ping;
		}
		public String getRecommendString()
		{
			return recommendString;
		}
		public Date getRegistrationDate()
		{
			return registrationDate;
		}
		public int getScore()
		{
			return score;
		}
		public String getServiceID()
		{
			return serviceID;
		}
		public int getServiceServerSN()
		{
			return serviceServerSN;
		}
		public HashMap getTogetherPlayService()
		{
			return togetherPlayService;
		}
		public long getUserSN()
		{
			return userSN;
		}
		
		public HashMap <String, Object> toMap()
		{
			HashMap <String, Object> map = new HashMap <String, Object>();
	
			map.put("characterID",characterID);
			map.put("characterLevel",characterLevel);
			map.put("characterName",characterName);
			map.put("characterSN",characterSN);
			map.put("extraData",extraData);
			map.put("isUse",isUse);
			map.put("nexonSN",nexonSN);
			map.put("p2Ping",p2Ping);
			map.put("recommendString",recommendString);
			// Same formatting as NXMPFriendInfo.toMap, so registrationDate must be set before this
			// method runs.
			SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strDate = sformat.format(registrationDate);
			map.put("registrationDate",strDate);
			map.put("score",score);
			map.put("serviceID",serviceID);
			map.put("serviceServerSN",serviceServerSN);
			map.put("togetherPlayService",togetherPlayService);
			map.put("userSN",userSN);
			
			return map;
			
		}
		public String toString(){
			return toMap().toString() ;
		}
	}

	/**
	 * NXMobileplatform Listener 
	 */
	public interface NXMobilePlatformListener
	{
		/**
		 * Receives a snapshot taken from stored preferences right after the login data is written.
		 */
		void loginSuccess(NXMobilePlatform mp, NXMPUserInfo result) ;

		/**
		 * Called after a successful token check with the refreshed snapshot.
		 */
		void validateSuccess(NXMobilePlatform mp, NXMPUserInfo userInfo);

		void registSuccess(NXMobilePlatform mp);

		/**
		 * Shared by every request type and both API objects, so the exception is the only
		 * indication of which operation failed.
		 */
		void error(NXMobilePlatform mp, NXException ex);

		/**
		 * The list callbacks receive the page index and total count exactly as mobileApi reported
		 * them.
		 */
		void onFriendListRecommeded(NXMobilePlatform mp, int curPageIndex,int totalCount, ArrayList<NXMPRecommendedFriendInfo> resultArray);

		void onRemoveFriendRecommended(NXMobilePlatform mp);
		
		void onAddFriend(NXMobilePlatform mp);

		void onFriendListPended(NXMobilePlatform mp, int curPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray);

		void onRemoveFriendRequest(NXMobilePlatform mp);

		void onFriendListRequested(NXMobilePlatform mp, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray);

		void onApproveFriend(NXMobilePlatform mp);

		void onIgnoreFriendReq(NXMobilePlatform mp);

		void onBlockFriend(NXMobilePlatform mp);

		void onFriendList(NXMobilePlatform mp, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray);

		void onRemoveFriend(NXMobilePlatform mp);

		void onFriendListBlocked(NXMobilePlatform mp, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray);

		void onUnblockFriend(NXMobilePlatform mp);

		void onOneWayFriendList(NXMobilePlatform mp, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray);

		/**
		 * Like every method here, it runs on whatever listener was passed to the most recent
		 * request.
		 */
		void onRemoveOneWayFriend(NXMobilePlatform mp);
	}
}
