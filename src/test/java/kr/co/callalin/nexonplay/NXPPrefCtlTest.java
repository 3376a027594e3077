/*
 * Checks NXPPrefCtl's SharedPreferences store: defaults for an empty store, values read back after
 * being set, and the exact key texts and the file name nexonPlay.<clientId> seen in the raw
 * preferences. Instances for client ids a and b keep separate files, so a's removeAll leaves b's
 * token, and a null client id writes to the plain file nexonPlay. getInstance returned the same
 * object for ids x and y.
 */
package kr.co.callalin.nexonplay;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NXPPrefCtlTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void valuesReadBackUnderStoredKeysAndDefaultsAfterRemoveAll() {
		// Two client ids, so writes to one must not show in the other.
		NXPPrefCtl a = new NXPPrefCtl(ctx, "a"), b = new NXPPrefCtl(ctx, "b");
		assertEquals("", a.getAccessToken());
		assertEquals("{}", a.getCacheNoticeList());
		assertEquals("{}", a.getCachedServiceInfo("7"));
		assertEquals("message_basis", a.getAlramSoundName());
		assertTrue(a.getFirstLoad() && a.getAutoFriendRegist() && a.getAlramStatus());
		// The flags whose default is false, including game auth for service 12.
		assertFalse(a.getAgreeTerms() || a.getGameAuthAgreeCheck("12"));
		assertEquals(0, a.getFriendCachedTime());
		a.setAccessToken("tok");
		a.setRecommenderPlayID("r1");
		a.setCachedFriendList("[1]");
		a.setCachedServiceInfo("7", "{\"s\":7}");
		a.setGameAuthAgreeCheck("12", true);
		a.setAgressTerms(true);
		a.setFirstLoad(false);
		a.setFriendCachedTime(42L);
		// Written to b after a's token is set; a still reads "tok" below.
		b.setAccessToken("other");
		assertEquals("tok", a.getAccessToken());
		assertEquals("r1", a.getRecommenderPlayID());
		assertEquals("{\"s\":7}", a.getCachedServiceInfo("7"));
		assertTrue(a.getGameAuthAgreeCheck("12") && a.getAgreeTerms());
		// Game auth agreement is kept per service id, so 15 stays false while 12 is true.
		assertFalse(a.getGameAuthAgreeCheck("15") || a.getFirstLoad());
		assertEquals(42L, a.getFriendCachedTime());
		// the key texts already on devices, in file nexonPlay.<clientId>
		SharedPreferences f = ctx.getSharedPreferences("nexonPlay.a", Context.MODE_PRIVATE);
		assertEquals("r1", f.getString("RecommenderNXPSN", null));
		assertEquals("[1]", f.getString("FRIEND_CACHED_FRIEND_LIST", null));
		// The service id is appended to the key text with no separator: CACHED_SERVICEINFO plus 7.
		assertEquals("{\"s\":7}", f.getString("CACHED_SERVICEINFO7", null));
		assertTrue(f.getBoolean("gameAuthAgreeCheck12", false));
		assertEquals("other", b.getAccessToken());
		a.setAccessToken(null); // null removes the key: default again
		assertEquals("", a.getAccessToken());
		// Every key of file a returns to its default, while file b keeps "other".
		a.removeAll();
		assertEquals("", a.getRecommenderPlayID());
		assertTrue(a.getFirstLoad());
		assertEquals(0, a.getFriendCachedTime());
		assertEquals("other", b.getAccessToken());
		// A null client id uses file nexonPlay with no suffix.
		new NXPPrefCtl(ctx, null).setPlayID("p");
		assertEquals("p", ctx.getSharedPreferences("nexonPlay", Context.MODE_PRIVATE).getString("playID", null));
		assertSame(NXPPrefCtl.getInstance(ctx, "x"), NXPPrefCtl.getInstance(ctx, "y"));
	}
}
