/*
 * Stores app state in Android SharedPreferences: identity values, tokens, on/off flags, timestamps
 * and cached JSON strings. A single process-wide object comes from getInstance, which binds the
 * application context and a client ID. The preferences file and one shared editor are opened
 * lazily on the first read or write. Every setter puts its value through that shared editor and
 * commits at once, and every getter reads with a fixed default. The preferences file name depends
 * on the client ID, so different IDs get separate stores and a null ID uses the base file.
 */
package kr.co.callalin.nexonplay;

import android.content.Context;
import android.content.SharedPreferences;

public class NXPPrefCtl
{
	/**
	 * Base preferences file name; getPref appends the client ID, so clientId "abc" gives the file
	 * "nexonPlay.abc".
	 */
	private static final String NAME = "nexonPlay";
	private static final String NEW_EVENT_ID = "newEventID";
	private static final String NEW_NOTICE_ID = "newNoticeID";
	private static final String IS_INSTALL = "isinstall";
	private static final String LOADINGMODE = "loadingmode";
	private static final String NXPSN = "NXPSN";
	private static final String PLAY_ID = "playID";
	/**
	 * The stored key string differs from the constant name; existing values live under
	 * "RecommenderNXPSN", so changing this string would make previously saved recommender IDs
	 * unreadable.
	 */
	private static final String RECOMMENDER_PLAYID = "RecommenderNXPSN";
	private static final String ACCESSTOKEN = "ACCESSTOKEN";
	private static final String CTN = "CTN";
	private static final String CTN_HASH = "ctnHash";
	private static final String NEXON_COM_ID = "nexonComID";
	private static final String FIRSTLOAD = "firstLoad";
	private static final String IS_SERVICE_LIST = "isservicelist";
	private static final String NICKNAME = "nickname";
	private static final String PROFILE_IMAGE_URL = "profileImageURL";
	private static final String STATUS_MESSAGE = "statusMessage";
	private static final String STATUS = "status";
	private static final String LASTEST_VERSION_INSTALL_URL = "LastestVersionInstallUrl";
	private static final String AUTO_FRIEND_REGIST = "AutoFriendRegist";
	private static final String ALRAM_STATUS = "AlramStatus";
	private static final String CACHE_NOTICE_LIST = "CACHE_NOTICE_LIST";
	private static final String CACHE_GAMECENTER_LIST = "CACHE_GAMECENTER_LIST";
	private static final String CACHE_COMPACT_GAMECENTER_LIST = "CACHE_COMPACT_GAMECENTER_LIST";
	private static final String GCM_REGISTRATION_ID = "gcmRegistrationID";
	private static final String LAST_SYNC_TIME = "LastSyncTime";
	private static final String CURRENT_POINT_LOG = "currentPointLog";
	private static final String CACHE_EVENT_LIST = "CACHE_EVENT_LIST";
	private static final String SEND_SMS_TIME = "SendSMSTime";
	private static final String LASTESTVERSION = "LASTESTVERSION";
	private static final String CACHE_NXPFAQ_LIST = "CACHE_NXPFAQ_LIST";
	private static final String CACHE_GAMEFAQ_LIST = "CACHE_GAMEFAQ_LIST";
	private static final String SERIAL_NUMBER = "SerialNumber";
	private static final String ALRAM_SOUND_NAME = "alramSoundName";
	private static final String IS_SHOW_TUTORIAL = "isShowTutorial";
	private static final String ERROR_STACK = "errorStack";
	private static final String IS_EXIST_SHORT_CUT = "isExistShortCut";
	/**
	 * Key prefix rather than a full key: the service ID is appended, so service "42" is stored
	 * under "CACHED_SERVICEINFO42", one entry per service.
	 */
	private static final String CACHED_SERVICEINFO = "CACHED_SERVICEINFO";
	private static final String ERROR_VERSION = "errorVersion";
	private static final String EVENT_SHOW_TIME = "eventShowTime";
	private static final String GAME_AUTH_SEND_SMS_TIME = "gameAuthSendSMSTime";
	private static final String GAME_AUTH_PHONE_NUMBER = "gameAuthPhoneNumber";
	/**
	 * Key prefix: the rating string passed to the agree-check methods is appended, giving a
	 * separate boolean per rating.
	 */
	private static final String GAME_AUTH_AGREE_CHECK = "gameAuthAgreeCheck";
	private static final String NCS_SERVICE_LIST = "ncsServiceList";
	private static final String NCS_CATEGORY_LIST = "ncsCategoryList";
	private static final String NCS_BASE_INFO_LIST = "ncsBaseInfoList";
	private static final String NCS_POST_LIST = "ncsPostList";
	private static final String NCS_POST = "ncsPost";
	private static final String AGREE_TERMS = "agreeTerms";
	private static final String NXP_TERMS_COMPLETE = "nxpTermsComplete";
	private static final String SMS_AUTH_COMPLETE = "smsAuthComplete";
	private static final String IMAGE_CAPTURE_URI = "imageCaptureUri";
	private static final String IMAGE_CAPTURE_FILE_PATH = "imageCaptureFilePath";


	/**
	 * Friend-list cache entries: the saved time and interval are plain longs that default to 0,
	 * and the list itself is a string that defaults to "".
	 */
	private static final String FRIEND_CACHED_TIME = "FRIEND_CACHED_TIME";
	private static final String FRIEND_CACHED_TIME_INTERVAL = "FRIEND_CACHED_TIME_INTERVAL";
	private static final String CACHED_FRIEND_LIST = "FRIEND_CACHED_FRIEND_LIST";
	
	/**
	 * Unlike the other keys, this one is used without the class prefix; the stored key is the same
	 * either way.
	 */
	private static final String SDK_IS_LOGIN = "sdkIsLogin";

	/**
	 * Opened once by getPref and then reused by every getter and by getEditor.
	 */
	private SharedPreferences pref = null;
	/**
	 * One editor reused for all writes instead of calling edit() per write; each setter puts a
	 * value and commits on this same object.
	 */
	private SharedPreferences.Editor editor = null;
	
	/**
	 * getInstance passes the application context here, so the stored reference does not tie the
	 * singleton to an activity.
	 */
	private Context context = null;
	/**
	 * Chooses the preferences file; null selects the base file "nexonPlay".
	 */
	private String clientId = null;
	
	/**
	 * Process-wide singleton, created by the first getInstance call.
	 */
	private static NXPPrefCtl instance = null;
	
	/**
	 * The first call asks getPref for the preferences and creates the editor from them; later
	 * calls return the same editor, so all writes go to this client's file.
	 */
	private SharedPreferences.Editor getEditor(){
		if( editor == null ) {
			synchronized(NXPPrefCtl.class){
				editor = getPref().edit();
			}
		}
		return editor;
	}
	/**
	 * Opens the file on first use: with clientId "abc" it opens "nexonPlay.abc", and with a null
	 * clientId it opens "nexonPlay", both in private mode. The result is kept in pref, so the file
	 * choice is fixed after the first access.
	 */
	private SharedPreferences getPref(){
		if( pref == null ) {
			synchronized(NXPPrefCtl.class){
				if( clientId != null ) {
					pref = context.getSharedPreferences(NAME + "." + clientId, Context.MODE_PRIVATE);
				} else {
					pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
				}
			}
		}
		return pref;
	}
	
	
	/**
	 * Only stores the arguments; no file is opened until the first getter or setter runs.
	 */
	public NXPPrefCtl(Context applicationContext, String clientID){
		this.context = applicationContext;
		this.clientId = clientID;
	}
	
	/**
	 * Double-checked creation under the class lock. The first caller's context and client ID fix
	 * the instance, and so the preferences file, for the rest of the process; later calls ignore
	 * both arguments and return that same object.
	 */
	public static NXPPrefCtl getInstance(Context context, String clientID){
		if( instance == null ) {
			synchronized(NXPPrefCtl.class){
				if( instance == null ) {
					instance = new NXPPrefCtl(context.getApplicationContext(), clientID);
				}
			}
		}
		return instance;
	}

	/**
	 * Clears every key in this client's file, then commits. Afterwards getters return their
	 * defaults, for example getFirstLoad returns true again and getCacheNoticeList returns "{}".
	 */
	public void removeAll(){
		getEditor().clear().commit();
	}

	public void setPlayID(String playID)
	{
		getEditor().putString(PLAY_ID, playID).commit();
	}

	/**
	 * Returns "" when no play ID was saved, so callers test for an empty string rather than null.
	 */
	public String getPlayID()
	{
		return getPref().getString(PLAY_ID, "");
	}

	public void setAccessToken(String accessToken)
	{
		getEditor().putString(ACCESSTOKEN, accessToken).commit();
	}

	public String getAccessToken()
	{
		return getPref().getString(ACCESSTOKEN, "");
	}

	/**
	 * Written with commit, so the value is on disk when the call returns.
	 */
	public void setFriendCachedTime(long friend_cached_time)
	{
		getEditor().putLong(FRIEND_CACHED_TIME, friend_cached_time).commit();
	}

	public long getFriendCachedTime()
	{
		// Returns 0 when unset.
		return getPref().getLong(FRIEND_CACHED_TIME, 0);
	}

	public void setFriendCachedTimeInterval(long friend_cached_time_interval)
	{
		getEditor().putLong(FRIEND_CACHED_TIME_INTERVAL, friend_cached_time_interval).commit();
	}

	public long getFriendCachedTimeInterval()
	{
		return getPref().getLong(FRIEND_CACHED_TIME_INTERVAL, 0);
	}

	public void setCachedFriendList(String cached_friend_list)
	{
		getEditor().putString(CACHED_FRIEND_LIST, cached_friend_list).commit();
	}

	public String getCachedFriendList()
	{
		return getPref().getString(CACHED_FRIEND_LIST, "");
	}

	/**
	 * The parameter shares the constant's name and hides it, so the key has to be written as
	 * NXPPrefCtl.CTN; an unqualified CTN would use the phone value itself as the key.
	 */
	public void setCTN(String CTN)
	{
		getEditor().putString(NXPPrefCtl.CTN, CTN).commit();
	}

	public String getCTN()
	{
		return getPref().getString(NXPPrefCtl.CTN, "");
	}

	public void setCTNHash(String ctnHash)
	{
		getEditor().putString(NXPPrefCtl.CTN_HASH, ctnHash).commit();
	}
	public String getCTNHash()
	{
		return getPref().getString(NXPPrefCtl.CTN_HASH, "");
	}

	public void setNexonComID(String nexonComID)
	{
		getEditor().putString(NXPPrefCtl.NEXON_COM_ID, nexonComID).commit();
	}

	public String getNexonComID()
	{
		return getPref().getString(NXPPrefCtl.NEXON_COM_ID, "");
	}

	/**
	 * The event and notice IDs are ints that default to 0 when unset.
	 */
	public void setNewEventID(int newEventID){
		getEditor().putInt(NXPPrefCtl.NEW_EVENT_ID, newEventID).commit();
	}
	public int getNewEventID(){
		return getPref().getInt(NXPPrefCtl.NEW_EVENT_ID, 0);
	}

	public void setNewNoticeID(int newNoticeID){
		getEditor().putInt(NXPPrefCtl.NEW_NOTICE_ID, newNoticeID).commit();
	}
	public int getNewNoticeID(){
		return getPref().getInt(NXPPrefCtl.NEW_NOTICE_ID, 0);
	}

	public void setIsInstall(boolean isinstall)
	{
		getEditor().putBoolean(NXPPrefCtl.IS_INSTALL, isinstall).commit();
	}
	public boolean getIsInstall()
	{
		return getPref().getBoolean(NXPPrefCtl.IS_INSTALL, false);
	}

	public void setLoadingMode(int loadingmode)
	{
		getEditor().putInt(NXPPrefCtl.LOADINGMODE, loadingmode).commit();
	}

	public int getLoadingMode()
	{
		return getPref().getInt(NXPPrefCtl.LOADINGMODE, 0);
	}

	public void setFirstLoad(boolean firstload)
	{
		getEditor().putBoolean(NXPPrefCtl.FIRSTLOAD, firstload).commit();
	}

	/**
	 * Defaults to true, so a fresh store, or one emptied by removeAll, reads as a first load until
	 * setFirstLoad(false) is called.
	 */
	public boolean getFirstLoad()
	{
		return getPref().getBoolean(NXPPrefCtl.FIRSTLOAD, true);
	}

	public void setIsServiceList(boolean isServiceList)
	{
		getEditor().putBoolean(NXPPrefCtl.IS_SERVICE_LIST, isServiceList).commit();
	}

	public boolean getIsServiceList()
	{
		return getPref().getBoolean(NXPPrefCtl.IS_SERVICE_LIST, false);
	}

	/**
	 * Kept apart from the game-auth SMS time under its own key; the two timestamps never overwrite
	 * each other.
	 */
	public void setSendSMSTime(long time)
	{
		getEditor().putLong(NXPPrefCtl.SEND_SMS_TIME, time).commit();
	}

	public long getSendSMSTime()
	{
		// Returns 0 when no send time was saved.
		return getPref().getLong(NXPPrefCtl.SEND_SMS_TIME, 0);
	}

	public String getNickname()
	{
		return getPref().getString(NXPPrefCtl.NICKNAME, "");
	}

	public void setNickname(String nickname)
	{
		getEditor().putString(NXPPrefCtl.NICKNAME, nickname).commit();
	}

	public String getProfileImageURL()
	{
		return getPref().getString(NXPPrefCtl.PROFILE_IMAGE_URL, "");
	}
	public void setProfileImageURL(String profileImageURL)
	{
		getEditor().putString(NXPPrefCtl.PROFILE_IMAGE_URL, profileImageURL).commit();
	}

	public String getStatusMessage()
	{
		return getPref().getString(NXPPrefCtl.STATUS_MESSAGE, "");
	}
	public void setStatusMessage(String statusMessage)
	{
		getEditor().putString(NXPPrefCtl.STATUS_MESSAGE, statusMessage).commit();
	}

	public String getStatus()
	{
		return getPref().getString(NXPPrefCtl.STATUS, "");
	}
	public void setStatus(String status)
	{
		getEditor().putString(NXPPrefCtl.STATUS, status).commit();
	}
	
	
	public String getLastestVersion()
	{
		return getPref().getString(NXPPrefCtl.LASTESTVERSION, "");
	}
	public void setLastestVersion(String lastestVersion)
	{
		getEditor().putString(NXPPrefCtl.LASTESTVERSION, lastestVersion).commit();
	}	
	
	public String getLastestVersionInstallUrl()
	{
		return getPref().getString(NXPPrefCtl.LASTEST_VERSION_INSTALL_URL, "");
	}
	public void setLastestVersionInstallUrl(String installUrl)
	{
		getEditor().putString(NXPPrefCtl.LASTEST_VERSION_INSTALL_URL, installUrl).commit();
	}	
	
	/**
	 * Defaults to true, so automatic friend registration counts as on until it is explicitly set
	 * false.
	 */
	public boolean getAutoFriendRegist()
	{
		return getPref().getBoolean(NXPPrefCtl.AUTO_FRIEND_REGIST, true);
	}
	public void setAutoFriendRegist(boolean bAutoFriendRegist)
	{
		getEditor().putBoolean(NXPPrefCtl.AUTO_FRIEND_REGIST, bAutoFriendRegist).commit();
	}
	
	/**
	 * Defaults to true, so the alarm status reads as on until it is turned off.
	 */
	public boolean getAlramStatus()
	{
		return getPref().getBoolean(NXPPrefCtl.ALRAM_STATUS, true);
	}
	public void setAlramStatus(boolean bAlramStatus)
	{
		getEditor().putBoolean(NXPPrefCtl.ALRAM_STATUS, bAlramStatus).commit();
	}	

	
	/**
	 * The cached JSON getters default to "{}", an empty JSON object literal, so a caller that
	 * parses the result gets an empty object when nothing is cached.
	 */
	public String getCacheNoticeList()
	{
		return getPref().getString(NXPPrefCtl.CACHE_NOTICE_LIST, "{}");
	}
	public void setCacheNoticeList(String noticeJson)
	{
		getEditor().putString(NXPPrefCtl.CACHE_NOTICE_LIST, noticeJson).commit();
	}

	public String getCacheEventList()
	{
		return getPref().getString(NXPPrefCtl.CACHE_EVENT_LIST, "{}");
	}
	public void setCacheEventList(String eventJson)
	{
		getEditor().putString(NXPPrefCtl.CACHE_EVENT_LIST, eventJson).commit();
	}

	public String getCacheGamecenterList()
	{
		return getPref().getString(NXPPrefCtl.CACHE_GAMECENTER_LIST, "{}");
	}
	public void setCacheGamecenterList(String gamecenterJson)
	{
		getEditor().putString(NXPPrefCtl.CACHE_GAMECENTER_LIST, gamecenterJson).commit();
	}
	
	public String getCacheCompactGamecenterList()
	{
		return getPref().getString(NXPPrefCtl.CACHE_COMPACT_GAMECENTER_LIST, "{}");
	}
	public void setCacheCompactGamecenterList(String gamecenterJson)
	{
		getEditor().putString(NXPPrefCtl.CACHE_COMPACT_GAMECENTER_LIST, gamecenterJson).commit();
	}

	public String getGCMRegistrationID()
	{
		return getPref().getString(NXPPrefCtl.GCM_REGISTRATION_ID, "");
	}

	public void setGCMRegistrationID(String gcmRegistrationID)
	{
		getEditor().putString(NXPPrefCtl.GCM_REGISTRATION_ID, gcmRegistrationID).commit();
	}
	
	/**
	 * Stored as a String, unlike the other times here, which are longs; the caller decides its
	 * format.
	 */
	public String getLastSyncTime()
	{
		return getPref().getString(NXPPrefCtl.LAST_SYNC_TIME, "");
	}

	public void setLastSyncTime(String lastSyncTime)
	{
		getEditor().putString(NXPPrefCtl.LAST_SYNC_TIME, lastSyncTime).commit();
	}
	
	/**
	 * The play ID goes under the "RecommenderNXPSN" key, which setRecommenderPlayID and
	 * getRecommenderPlayID share.
	 */
	public void setRecommenderPlayID(String recommenderNXPSN)
	{
		getEditor().putString(NXPPrefCtl.RECOMMENDER_PLAYID, recommenderNXPSN).commit();
	}

	public String getRecommenderPlayID()
	{
		return getPref().getString(NXPPrefCtl.RECOMMENDER_PLAYID, "");
	}
	
	public void setCurrentPointLog(long currentPoint)
	{
		getEditor().putLong(NXPPrefCtl.CURRENT_POINT_LOG, currentPoint).commit();
	}

	public long getCurrentPointLog()
	{
		// Returns 0 when no point value was logged.
		return getPref().getLong(NXPPrefCtl.CURRENT_POINT_LOG, 0);
	}
	
	public String getSerialNumber()
	{
		return getPref().getString(NXPPrefCtl.SERIAL_NUMBER,"");
	}
	
	public void setSerialNumber(String serialNum)
	{
		getEditor().putString(NXPPrefCtl.SERIAL_NUMBER, serialNum).commit();
	}

	public String getCacheNXPFAQList()
	{
		return getPref().getString(NXPPrefCtl.CACHE_NXPFAQ_LIST, "{}");
	}
	
	public void setCacheNXPFAQList(String nxpFAQJson)
	{
		getEditor().putString(NXPPrefCtl.CACHE_NXPFAQ_LIST, nxpFAQJson).commit();
	}
	
	public String getCacheGameFAQList()
	{
		return getPref().getString(NXPPrefCtl.CACHE_GAMEFAQ_LIST, "{}");
	}
	
	public void setCacheGameFAQList(String gameFAQJson)
	{
		getEditor().putString(NXPPrefCtl.CACHE_GAMEFAQ_LIST, gameFAQJson).commit();
	}
	
	public String getAlramSoundName()
	{
		// Returns "message_basis" when no sound name was saved.
		return getPref().getString(NXPPrefCtl.ALRAM_SOUND_NAME, "message_basis");
	}
	
	public void setAlramSoundName(String alramSoundName)
	{
		getEditor().putString(NXPPrefCtl.ALRAM_SOUND_NAME, alramSoundName).commit();
	}
	
	public boolean getShowTutorial()
	{
		// Defaults to false until setShowTutorial stores a value.
		return getPref().getBoolean(NXPPrefCtl.IS_SHOW_TUTORIAL, false);
	}
	
	public void setShowTutorial(boolean isShow)
	{
		getEditor().putBoolean(NXPPrefCtl.IS_SHOW_TUTORIAL, isShow).commit();
	}
	
	public String getErrorStack()
	{
		return getPref().getString(NXPPrefCtl.ERROR_STACK, "");
	}
	
	public void setErrorStack(String errorStack)
	{
		getEditor().putString(NXPPrefCtl.ERROR_STACK, errorStack).commit();
	}
	
	public boolean getShotcutExist()
	{
		return getPref().getBoolean(NXPPrefCtl.IS_EXIST_SHORT_CUT, false);
	}
	
	public void setShotcutExist(boolean isExist)
	{
		getEditor().putBoolean(NXPPrefCtl.IS_EXIST_SHORT_CUT, isExist).commit();
	}
	
	public void setCachedServiceInfo(String serviceID, String cachedServiceInfo)
	{
		// The service ID is appended to the prefix, so each service's info is kept and replaced on
		// its own.
		getEditor().putString(NXPPrefCtl.CACHED_SERVICEINFO + serviceID, cachedServiceInfo).commit();
	}
	
	public String getCachedServiceInfo(String serviceID)
	{
		// An unknown service ID yields "{}", like the other JSON caches.
		return getPref().getString(NXPPrefCtl.CACHED_SERVICEINFO + serviceID, "{}");
	}
	
	public void setErrorVersion(String errVersion)
	{
		getEditor().putString(NXPPrefCtl.ERROR_VERSION, errVersion).commit();
	}
	
	public String getErrorVersion()
	{
		return getPref().getString(NXPPrefCtl.ERROR_VERSION, "");
	}
	
	public void setEventShowTime(long time)
	{
		// Uses the key without the class prefix; the stored key is the same.
		getEditor().putLong(EVENT_SHOW_TIME, time).commit();
	}
	
	public long getEventShowTime()
	{
		return getPref().getLong(EVENT_SHOW_TIME, 0);
	}
	
	/**
	 * Separate from the general SMS send time under its own key.
	 */
	public void setGameAuthSendSMSTime(long time)
	{
		getEditor().putLong(NXPPrefCtl.GAME_AUTH_SEND_SMS_TIME, time).commit();
	}

	public long getGameAuthSendSMSTime()
	{
		return getPref().getLong(NXPPrefCtl.GAME_AUTH_SEND_SMS_TIME, 0);
	}
	
	public void setGameAuthPhoneNumber(String phoneNum)
	{
		getEditor().putString(NXPPrefCtl.GAME_AUTH_PHONE_NUMBER, phoneNum).commit();
	}
	
	public String getGameAuthPhoneNumber()
	{
		return getPref().getString(NXPPrefCtl.GAME_AUTH_PHONE_NUMBER, "");
	}
	
	public boolean getGameAuthAgreeCheck(String gameAuthRating)
	{
		// Reads the flag for one rating only: "gameAuthAgreeCheck" plus the rating, false if that
		// rating was never stored.
		return getPref().getBoolean(NXPPrefCtl.GAME_AUTH_AGREE_CHECK+gameAuthRating, false);
	}
	
	/**
	 * Writes under the same composed key that getGameAuthAgreeCheck reads, so both must be passed
	 * the identical rating string.
	 */
	public void setGameAuthAgreeCheck(String gameAuthRating, boolean isChecked)
	{
		getEditor().putBoolean(NXPPrefCtl.GAME_AUTH_AGREE_CHECK+gameAuthRating, isChecked).commit();
	}
	
	public String getNCSServiceList()
	{
		return getPref().getString(NXPPrefCtl.NCS_SERVICE_LIST, "{}");
	}
	
	public void setNCSServiceList(String ncsServiceList)
	{
		getEditor().putString(NXPPrefCtl.NCS_SERVICE_LIST, ncsServiceList).commit();
	}
	
	public String getNCSCategoryList()
	{
		return getPref().getString(NXPPrefCtl.NCS_CATEGORY_LIST, "{}");
	}
	
	public void setNCSCategoryList(String ncsCategoryList)
	{
		getEditor().putString(NXPPrefCtl.NCS_CATEGORY_LIST, ncsCategoryList).commit();
	}
	
	public String getNCSBaseInfoList()
	{
		return getPref().getString(NXPPrefCtl.NCS_BASE_INFO_LIST, "{}");
	}
	
	public void setNCSBaseInfoList(String ncsBaseInfoList)
	{
		getEditor().putString(NXPPrefCtl.NCS_BASE_INFO_LIST, ncsBaseInfoList).commit();
	}
	
	public String getNCSPostList()
	{
		return getPref().getString(NXPPrefCtl.NCS_POST_LIST, "{}");
	}
	
	public void setNCSPostList(String ncsPostList)
	{
		getEditor().putString(NXPPrefCtl.NCS_POST_LIST, ncsPostList).commit();
	}
	
	
	public String getNCSPost()
	{
		return getPref().getString(NXPPrefCtl.NCS_POST, "{}");
	}
	
	public void setNCSPost(String ncsPost)
	{
		getEditor().putString(NXPPrefCtl.NCS_POST, ncsPost).commit();
	}
	
	public boolean getAgreeTerms()
	{
		return getPref().getBoolean(NXPPrefCtl.AGREE_TERMS, false);
	}
	
	/**
	 * Despite the different spelling of the method name, this writes AGREE_TERMS, the key
	 * getAgreeTerms reads.
	 */
	public void setAgressTerms(boolean agressTerms)
	{
		getEditor().putBoolean(NXPPrefCtl.AGREE_TERMS, agressTerms).commit();
	}
	
	public boolean getNXPTermsComplete()
	{
		// Defaults to false until setNXPTermsComplete stores a value.
		return getPref().getBoolean(NXPPrefCtl.NXP_TERMS_COMPLETE, false);
	}
	
	public void setNXPTermsComplete(boolean isNXPTermsComplete)
	{
		getEditor().putBoolean(NXPPrefCtl.NXP_TERMS_COMPLETE, isNXPTermsComplete).commit();
	}
	
	public boolean getSMSAuthComplete()
	{
		// Defaults to false until setSMSAuthComplete stores a value.
		return getPref().getBoolean(NXPPrefCtl.SMS_AUTH_COMPLETE, false);
	}
	
	public void setSMSAuthComplete(boolean isSMSAuthComplete)
	{
		getEditor().putBoolean(NXPPrefCtl.SMS_AUTH_COMPLETE, isSMSAuthComplete).commit();
	}
	
	/**
	 * The capture URI and file path are saved as plain strings with "" defaults, so a value
	 * written by one call can be read by a later one.
	 */
	public String getImageCaptureUri()
	{
		return getPref().getString(NXPPrefCtl.IMAGE_CAPTURE_URI, "");
	}
	
	public void setImageCaptureUri(String imageCaptureUri)
	{
		getEditor().putString(NXPPrefCtl.IMAGE_CAPTURE_URI, imageCaptureUri).commit();
	}
	
	public String getImageCaptureFilePath()
	{
		return getPref().getString(NXPPrefCtl.IMAGE_CAPTURE_FILE_PATH, "");
	}
	
	public void setImageCaptureFilePath(String imageCaptureFilePath)
	{
		getEditor().putString(NXPPrefCtl.IMAGE_CAPTURE_FILE_PATH, imageCaptureFilePath).commit();
	}

	public void setSdkIsLogin(boolean isLogin)
	{
		// Written with commit like the other setters, so getSdkIsLogin sees the new value as soon
		// as this returns.
		getEditor().putBoolean(SDK_IS_LOGIN, isLogin).commit();
	}

	public boolean getSdkIsLogin()
	{
		// Returns false when no login state has been stored, including after removeAll.
		return getPref().getBoolean(SDK_IS_LOGIN, false);
	}
}
