/*
 * Builds a device id from the Android id and a hash of the Wi-Fi MAC address, throwing when no
 * usable MAC or id is available. value gets the MAC from getCurrentMacAddress, which returns a
 * fixed all-zero string above API 8 and otherwise reads it from WifiManager. If Wi-Fi is off, the
 * shared static receiver is registered and Wi-Fi is switched on; the receiver later switches it
 * off and unregisters itself.
 */
package kr.co.callalin.mobileplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kr.co.callalin.util.NXLog;

public class NXUDID {

	public static final WifiIntentReceiver mWifiReceiver =  new WifiIntentReceiver();
	
	public static String value(Context c) throws Exception {
		String androidid = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		String mac = null;
		String MD5MacAddr = "0000000000000000";

		mac = getCurrentMacAddress(c);		
		// A MAC that Wi-Fi has not yet reported fails this call rather than give another id.
		if (mac == null) {
			throw new Exception("MAC ADDRESS EMPTY ERROR!");
		}

		mac = mac.replaceAll(":", "");
		
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(mac.getBytes(),0,mac.length());
			// Signum 1 keeps the digest positive, and toString(16) drops leading zeros, so a
			// digest whose first byte is 0x0f yields 31 hex characters instead of 32.
			MD5MacAddr = new BigInteger(1,m.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		NXLog.debug("androidid length = " + (androidid != null ? androidid.length() : 0));
		NXLog.debug("hashedMacAddress length = " + MD5MacAddr.length());
		
		// The id is "A", then the Android id or sixteen zeros when it is null, then the hashed
		// MAC.
		String udid = String.format("%s%s%s", "A", androidid != null ? androidid : "0000000000000000",
				MD5MacAddr != null ? MD5MacAddr : "00000000000000000000000000000000");
		// Without an Android id, the fixed MAC above API 8 would give every such device one id.
		if (androidid == null && "0000000000000000".equals(mac)) {
			throw new Exception("UDID EMPTY ERROR!");
		}
		
		return udid;
	}

	private static String getCurrentMacAddress(Context c) {
		NXLog.error("getCurrentMacAddress");	

		
		String mac;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			mac = "0000000000000000";
		} else {	

			WifiManager wfManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
			
			if(!wfManager.isWifiEnabled()){
				
				NXLog.error("setWifiEnagled true");
				NXLog.error("registerReceiver");				
				
				// wifi 상태변화를 받기 위한 리시버 등록 
				IntentFilter filter = new IntentFilter (WifiManager.WIFI_STATE_CHANGED_ACTION);
				// The receiver is registered before Wi-Fi is enabled, so the ENABLING to ENABLED
				// broadcast that makes it switch Wi-Fi off is not missed.
				c.registerReceiver(mWifiReceiver, filter);
				wfManager.setWifiEnabled(true);
				 
			}
			
			WifiInfo wfInfo = wfManager.getConnectionInfo();
			mac = wfInfo.getMacAddress();
			


		}

		return mac;
	}
	
	private static class WifiIntentReceiver extends BroadcastReceiver {

		/**
		 * Counts switch-offs made by this receiver and is never reset; unregistering waits until
		 * it is above zero, so a disable seen before this receiver has turned Wi-Fi off does not
		 * end listening.
		 */
		int bflag = 0;
		
		@Override
		public void onReceive(Context context, Intent intent) {

			int premode = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, 0);
			int curmode = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

			// 켜지는 중 -> 켜짐 : 임시로 켠 wifi 를 다시 끔
			if(premode == WifiManager.WIFI_STATE_ENABLING && curmode == WifiManager.WIFI_STATE_ENABLED){
				
				WifiManager wfManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				wfManager.setWifiEnabled(false);
				
				bflag++;
				
			}
			// 꺼지는 중 -> 꺼짐 : 복구가 끝났으므로 리시버 해제
			if(premode == WifiManager.WIFI_STATE_DISABLING && curmode == WifiManager.WIFI_STATE_DISABLED && bflag > 0){
			
				try{
					context.unregisterReceiver(mWifiReceiver);
				}catch(Exception e){
					// 이미 해제된 경우 무시
				}
				
			}

		}

	}
}
