package kr.co.callalin.mobileplatform;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;

import kr.co.callalin.crypto.NXMPCrypto;
import kr.co.callalin.util.NXLog;

/**
 * Keeps user fields as one encrypted JSON map under a single preference, cached in a static map
 * shared by all callers.
 */
class NXMPPrefCtl {
	// Shared Preferences
	private static final String PREFS_NAME = "NXMPPREFS";

	private static final String PREFS_CRYPTED_USERINFO = "NXUSERINFO";
	
	// Shared Preferences Key
	private static final String PREFS_KEY_SN = "NXSN";
	private static final String PREFS_KEY_TOKEN = "NXTOKEN";
	private static final String PREFS_KEY_TOKENSECRET = "NXTOKENSECRET";
	private static final String PREFS_KEY_NICK = "NXNICK";
	private static final String PREFS_KEY_ID = "NXID";
	private static final String PREFS_KEY_AGE = "NXAGE";
	private static final String PREFS_KEY_ATL = "NXATL";
	private static final String PREFS_KEY_SUBATL = "NXSUBATL";
	private static final String PREFS_KEY_MEMBERSHIP = "NXMS";
	private static final String PREFS_KEY_WRTSTATCODE = "NXWSC";
	private static final String PREFS_KEY_SEX = "NXSEX";
	private static final String PREFS_KEY_MID = "NXMID";


	// 유저정보만 암호화해서 저장하기 위한 HashMap
	private static HashMap cachedMap = null;
	
	private static SharedPreferences.Editor getEditor(Context c) {
	    SharedPreferences sp = c.getSharedPreferences(NXMPPrefCtl.PREFS_NAME, Context.MODE_PRIVATE);
	    return sp.edit();
	}
	
	private static SharedPreferences getPrefs (Context c) {
		return c.getSharedPreferences(NXMPPrefCtl.PREFS_NAME, Context.MODE_PRIVATE);
	}	
	
	// HashMap 에 데이터를 입력한 후 암호화 하는 메소드
	private static void secureUserinfoSave(Context c, String key, Object value) {
		SharedPreferences.Editor editor = getEditor(c);
		byte cryptUserinfoBytes[] = null;

		// JSON 을 HashMap 으로 디코드하여 초기화
		initUserinfoCacheMap(c);
		
		// 전달된 값을 HashMap 에 삽입
		cachedMap.put(key,value);
		NXLog.debug("cachedMap.size() = " + cachedMap.size());
		
		// Every save re-encrypts and rewrites the whole map. The key is NXUDID.value, so stored
		// fields can be read back only while the device id stays the same.
		try {
			// HashMap 데이터를 JSON 으로 인코딩 후 AES 암호화
			cryptUserinfoBytes = NXMPCrypto.AES128Encrypt(NXUDID.value(c), new Gson().toJson(cachedMap).getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 암호화된 값을 HEX 값으로 변환
		String hexCryptUserinfo = NXMPCrypto.bytesToHexString(cryptUserinfoBytes);
		
		// SharedPrefernce에 저장
		editor.putString(PREFS_CRYPTED_USERINFO, hexCryptUserinfo);	
		// commit() writes synchronously, so the value is on disk before the setter returns.
		editor.commit();
	}	
	
	
	// 저장되어있는 유저 정보로 HashMap 객체 초기화
	private static void initUserinfoCacheMap(Context c) {
		SharedPreferences prefs = getPrefs(c);
		byte decryptUserinfoBytes[] = null;
		
		// 이미 초기화가 되어있는 경우 동작 skip
		if(cachedMap == null) {
			// "{}" marks both "never saved" and "cleared by removeAll". Hex ciphertext has no
			// braces, so the two cannot collide.
			String userinfo = prefs.getString(PREFS_CRYPTED_USERINFO, "{}");
			
			
			// 처음 도는 경우
			if(userinfo.equalsIgnoreCase("{}")) {
				cachedMap = new HashMap();
			}
			
			else {
				
				// HEX 값을 bytes 값으로 변환
				byte cryptUserinfoBytes[] = NXMPCrypto.HexStringToBytes(userinfo);
	
				
				try  {
					// bytes 값을 (AES) 복호화
					decryptUserinfoBytes = NXMPCrypto.AES128Decrypt( NXUDID.value(c), cryptUserinfoBytes);
				} catch (Exception e) {
					// stored info that can't be read back counts as none
					e.printStackTrace();
					decryptUserinfoBytes = "{}".getBytes();
				}				

				// 복호화 된 bytes 값을 String 으로 변환
				String tmpStr = new String(decryptUserinfoBytes);
			
				// 변환된 String 을 JSON decode 하여 HashMap 초기화
				cachedMap = new Gson().fromJson(tmpStr, HashMap.class);
			}
		}
	}

	// Generic Method 에서 기본값을 produce하기 위한 메소드
	private static<T> Object defaultValueForType(Class<T> classType) {

		// Types are matched by simple name. Only Long and Integer get 0; every other type gets "".
		if(classType.getSimpleName().equals("Long")) {
			return 0l;
		}
		
		else if(classType.getSimpleName().equals("Integer")) {
			return 0;
		}

		// else (String)
		return "";
	}
	
	// 저장되어 있는 유저 정보에서 특정 데이터 조회하는 메소드
	@SuppressWarnings("unchecked")
	private static<T> Object secureUserinfoLoad(Context c, String key, Class<T> classType) {
		// JSON decode - HashMap 초기화
		initUserinfoCacheMap(c);
		
		// 전달받은 Key에 해당하는 데이터 Return
		NXLog.debug("cachedMap Info -> size = " + cachedMap.size());
		// A missing key gives 0 for Long or Integer and "" otherwise, so getters never see null
		// for an absent field.
		if(cachedMap.containsKey(key) == false) {
			// 기본값 Return
			return defaultValueForType(classType);
		}
		
		else {
			// Values put in this session keep their boxed Long or Integer type. Only values
			// reloaded from storage come back as Double.
			Class clazz = cachedMap.get(key).getClass();
					
			// JSON decode 시, 숫자 형식의 모든 값은 Double 형태로 나오기 때문에
			// Long / Integer 클래스 형식으로 매칭 하는 과정 필요
			
			// JSON decode 된 Value 가 Double 형태인데, 원하는 변수(classType) 가 Long / Integer 형 타입일 경우
			if(clazz.getSimpleName().equals("Double")) {
				if(classType.getSimpleName().equals("Long")) {
					// Gson writes a Long as exact digits but reads it back as Double, so a value
					// above 2^53 (9,007,199,254,740,992) is rounded on reload.
					return (long) ((double) cachedMap.get(key));
				}
				
				else if(classType.getSimpleName().equals("Integer")) {
					return (int) ((double) cachedMap.get(key));
				}
				
				// Double 변수에 원하는 변수값이 없는 경우
				else {
					// A Double requested as a String yields "" rather than its text.
					return defaultValueForType(classType);
				}
			}
			
			// Double 이 아닌 경우 요청된 타입으로 그대로 캐스팅
			else {
				return classType.cast(cachedMap.get(key));
			}	
		}
	}
	
	// 저장된 유저 정보 모두 제거
	public static void removeAll(Context c) {
		// Dropping the cache makes the next access reload from preferences. These now hold the
		// "{}" marker, so that reload yields an empty map.
		cachedMap = null;
		
		SharedPreferences.Editor editor = getEditor(c);
		// Remove
		editor.putString(PREFS_CRYPTED_USERINFO, "{}");
				
		// commit changes
		editor.commit();	
	}
	
	
	// 인증 파라미터
	public static long getNexonSN(Context c)
	{
		return (long) secureUserinfoLoad(c, PREFS_KEY_SN, Long.class);
	}
	
	public static void setNexonSN(Context c, long sn)
	{
	    secureUserinfoSave(c, PREFS_KEY_SN, sn);
	}
	public static String getAccessToken(Context c)
	{
	    return (String) secureUserinfoLoad(c, PREFS_KEY_TOKEN, String.class);
	}
	public static void setAccessToken(Context c, String token)
	{
	    secureUserinfoSave(c, PREFS_KEY_TOKEN, token);
	}
	public static String getAccessTokenSecret(Context c)
	{
	    return (String) secureUserinfoLoad(c, PREFS_KEY_TOKENSECRET, String.class);
	}
	public static void setAccessTokenSecret(Context c, String tokenSecret)
	{
	    secureUserinfoSave(c, PREFS_KEY_TOKENSECRET, tokenSecret);
	}
	 
	// 넥슨닉네임
	public static String getNexonNickname(Context c)
	{
		return (String) secureUserinfoLoad(c, PREFS_KEY_NICK, String.class);
	}

	public static void setNexonNickname(Context c, String nickname)
	{
	    secureUserinfoSave(c, PREFS_KEY_NICK, nickname);
	}

	// 넥슨아이디
	public static String getNexonID(Context c)
	{
		return (String) secureUserinfoLoad(c, PREFS_KEY_ID, String.class);
	}
	
	public static void setNexonID(Context c, String Id)
	{
	    secureUserinfoSave(c, PREFS_KEY_ID, Id);
	}

	// 나이
	public static int getAge(Context c)
	{
		return (int) secureUserinfoLoad(c, PREFS_KEY_AGE, Integer.class);
	}

	public static void setAge(Context c, int age)
	{
	    secureUserinfoSave(c, PREFS_KEY_AGE, age);
	}

	// ATL 값
	public static int getAuthLevel(Context c)
	{
		return (int) secureUserinfoLoad(c, PREFS_KEY_ATL, Integer.class);
	}

	public static void setAuthLevel(Context c, int atl)
	{	
	    secureUserinfoSave(c, PREFS_KEY_ATL, atl);
	}
	
	// SubATL
	public static int getSubAuthLevel(Context c)
	{
	    return (int) secureUserinfoLoad(c, PREFS_KEY_SUBATL, Integer.class);
	}

	public static void setSubAuthLevel(Context c, int subatl)
	{
	    secureUserinfoSave(c, PREFS_KEY_SUBATL, subatl);
	}

	// MemberShip
	public static int getMemberShip(Context c)
	{
		return (int) secureUserinfoLoad(c, PREFS_KEY_MEMBERSHIP, Integer.class);
	}

	public static void setMemberShip(Context c, int member)
	{
	    secureUserinfoSave(c, PREFS_KEY_MEMBERSHIP, member);
	}
	
	// Write Status Code
	public static int getWriteStatusCode(Context c)
	{
		return (int) secureUserinfoLoad(c, PREFS_KEY_WRTSTATCODE, Integer.class);
	}

	public static void setWriteStatusCode(Context c, int code)
	{
	    secureUserinfoSave(c, PREFS_KEY_WRTSTATCODE,code);
	}
	
	// 성별
	public static int getSex(Context c)
	{
		return (int) secureUserinfoLoad(c, PREFS_KEY_SEX, Integer.class);
	}

	public static void setSex(Context c, int sex)
	{
	    secureUserinfoSave(c, PREFS_KEY_SEX, sex);
	}

	// MID
	public static long getMid(Context c)
	{
		// MID lives in plain preferences outside the encrypted map, so removeAll leaves it
		// untouched.
		SharedPreferences prefs = getPrefs(c);
	    return prefs.getLong(PREFS_KEY_MID, 0);
	}

	public static void setMid(Context c, long mid)
	{
		SharedPreferences.Editor editor = getEditor(c);
		editor.putLong(PREFS_KEY_MID, mid);
		editor.commit();
	}

}
