/*
 * Checks NXUDID.value: with no Android id it throws with the message "UDID EMPTY ERROR!", and with
 * one it returns "A", the Android id, then a fixed 32-character MD5 hex string.
 */
package kr.co.callalin.mobileplatform;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NXUDIDTest {

	@Test
	public void valueIsAPlusAndroidIdPlusMd5OfFixedMac() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		String md5 = "1e4a1b03d1b6cd8a174a826f76e009f4"; // MD5("0000000000000000"), the MAC used above API 8
		// Clearing the id through the settings provider drives the error path without a real
		// device.
		Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		try {
			NXUDID.value(c);
			fail("no Android id gave " + NXUDID.value(c));
		} catch (Exception e) {
			assertEquals("UDID EMPTY ERROR!", e.getMessage());
		}
		Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		String v = NXUDID.value(c);
		assertEquals("A9774d56d682e549c" + md5, v);
		// 1 + 16 + 32 = 49 characters.
		assertEquals(49, v.length());
	}
}
