package kr.co.callalin.mobileplatform.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import kr.co.callalin.mobileplatform.NXException;
import kr.co.callalin.mobileplatform.NXMPMobileApi;
import kr.co.callalin.mobileplatform.NXMobilePlatform;
import kr.co.callalin.mobileplatform.NXMobilePlatform.NXMPUserInfo;
import kr.co.callalin.mobileplatform.NXMobilePlatform.NXMobilePlatformListener;
import kr.co.callalin.mobileplatform.NXUDID;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.PlatformServer;

/**
 * MID, login, token check, logout, registration and friends through NXMPUnity (and
 * NXMobilePlatform, a singleton shared by all tests here, so a_ runs first) against the platform
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NXMPUnityTest {

	/**
	 * The server is given the same consumer key and secret as NXMPUnity; a mismatched secret is
	 * refused with 10002 in x_loginErrors.
	 */
	private static final String KEY = "key", SECRET = "secret";
	/**
	 * Static because JUnit makes a new test instance per method while the server must live for the
	 * whole class.
	 */
	private static PlatformServer server;

	private Activity activity;
	private NXMPUnity unity;
	/**
	 * Index of the next unread "Unity" log entry.
	 */
	private int seen;

	@Before
	public void setUp() throws Exception {
		// Only the first setUp starts the server; stopServer ends it after the last test.
		if (server == null) {
			server = new PlatformServer(KEY, SECRET).start();
			server.addAccount("alice", "pw-a", "Alice", 25, 2);
			server.addAccount("bob", "pw-b", "Bob", 31, 1);
			// The platform calls go to this address, as x_loginErrors shows by changing it.
			System.setProperty("nxmp.server", server.url());
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A fixed Android id keeps NXUDID.value, and so the MID the server issues for it, the same
		// in every test.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Waits for the next UnitySendMessage, checks its method and returns its message. */
	private String next(String method) throws InterruptedException {
		waitFor(() -> ShadowLog.getLogsForTag("Unity").size() > seen);
		// The limit of 3 keeps the JSON message whole even when it holds spaces: m[0] is the
		// object, m[1] the method, m[2] the message.
		String[] m = ShadowLog.getLogsForTag("Unity").get(seen++).msg.split(" ", 3);
		// The message is the assertion text, so a wrong callback such as OnError shows its whole
		// body on failure.
		assertEquals(m[2], method, m[1]);
		return m[2];
	}

	private static Map json(String s) {
		return new Gson().fromJson(s, Map.class);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 seconds; each round runs the main looper's queued
		// tasks, since callbacks posted to the main thread only run when the looper is idled.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private String login(String id, String pw) throws Exception {
		// Created on first use and then reused for the rest of the test.
		if (unity == null)
			unity = new NXMPUnity(activity, KEY, SECRET);
		unity.login(activity, id, pw);
		return (String) json(next("OnLoginSuccess")).get("AccessToken");
	}

	private void error(int code) throws InterruptedException {
		// Gson reads every JSON number as a Double, hence Number.intValue.
		assertEquals(code, ((Number) json(next("OnError")).get("ErrorCode")).intValue());
	}

	@Test
	public void a_midIssuedAndLoginWithoutConsumerKey() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// no device id: Unity is told, and the next call tries again
		Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		new NXMPUnity(activity, KEY, SECRET);
		error(9000);
		Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		NXMobilePlatform mp = NXMobilePlatform.getInstance(c);
		final List<Integer> errors = new ArrayList<>();
		// The proxy listener records the second argument of any callback as an NXException; the
		// list is checked right after the call, so login before a MID exists fails at once with
		// 12121.
		mp.login("alice", "pw-a", (NXMobilePlatformListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { NXMobilePlatformListener.class }, (p, m, a) -> errors.add(((NXException) a[1]).errorCode)));
		assertEquals(List.of(12121), errors);

		// The MID arrives asynchronously, so it is polled until non-zero.
		waitFor(() -> mp.getMid() != 0);
		// The server keeps issued MIDs by device UDID.
		assertEquals(server.issuedMid(NXUDID.value(c)), mp.getMid());
	}

	/** Drops a static of the platform SDK, as a new process starts without it. */
	private static void drop(String className, String field) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		// A null target sets the static field.
		f.set(null, null);
	}

	@Test
	public void b_freshInstallLoginStoresUserAndMatchesIssuedMid() throws Exception {
		drop("kr.co.callalin.mobileplatform.NXMobilePlatform", "instance");
		drop("kr.co.callalin.mobileplatform.NXMPPrefCtl", "cachedMap");
		// the MID request is slow to leave: the worker is busy while the login is made
		CountDownLatch busy = new CountDownLatch(1);
		NXMPMobileApi.worker.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		unity = new NXMPUnity(activity, KEY, SECRET);
		unity.login(activity, "alice", "pw-a");
		shadowOf(Looper.getMainLooper()).idle();
		// 300 ms lets the login go out before the worker is freed.
		Thread.sleep(300);
		busy.countDown();

		Map user = json(next("OnLoginSuccess"));
		assertEquals("Alice", user.get("NexonNickName"));
		// Gson numbers are Doubles, so 25 arrives as 25.0.
		assertEquals(25.0, user.get("LegalAge"));
		assertEquals(1.0, user.get("IsMembership"));
		long mid = server.issuedMid(NXUDID.value(activity));
		// The SN is matched to the MID after login, asynchronously.
		waitFor(() -> server.matchedSN(mid) != 0);
		assertEquals(((Double) user.get("NexonSN")).longValue(), server.matchedSN(mid));
		assertEquals(mid, unity.getMid());
		shadowOf(Looper.getMainLooper()).idle();
		// No further Unity message arrived beyond those already read.
		assertEquals(seen, ShadowLog.getLogsForTag("Unity").size());
	}

	@Test
	public void c_isLogin() throws Exception {
		String token = login("bob", "pw-b");
		unity.isLogin(activity, token);
		Map user = json(next("OnValidateSuccess"));
		assertEquals(token, user.get("AccessToken"));
		assertEquals("bob", user.get("NexonID"));

		// An empty token is refused before any request with 12121; a token the server never issued
		// gives 10003.
		unity.isLogin(activity, "");
		error(12121);
		unity.isLogin(activity, "not-issued");
		error(10003);
	}

	@Test
	public void d_storedUserInfoSurvivesAndLogoutClearsIt() throws Exception {
		String token = login("alice", "pw-a");
		// a new process: drop NXMPPrefCtl's cache so the info is read back from the encrypted store
		drop("kr.co.callalin.mobileplatform.NXMPPrefCtl", "cachedMap");
		NXMobilePlatform mp = NXMobilePlatform.getInstance(activity);
		NXMPUserInfo info = mp.getUserInfo();
		assertEquals(token, info.getAccessToken());
		assertEquals("alice", info.getNexonID());
		assertEquals(25, info.getAge());
		assertEquals(2, info.getSex());
		assertEquals(1, info.getMemberShip());
		long mid = unity.getMid();

		// Logout clears token, id and SN but keeps the MID.
		unity.logout();
		shadowOf(Looper.getMainLooper()).idle();
		info = mp.getUserInfo();
		assertEquals("", info.getAccessToken());
		assertEquals("", info.getNexonID());
		assertEquals(0, info.getNexonSN());
		assertEquals(mid, mp.getMid());

		// stored info sealed under another device id reads as none
		login("alice", "pw-a");
		drop("kr.co.callalin.mobileplatform.NXMPPrefCtl", "cachedMap");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		assertEquals("", mp.getUserInfo().getAccessToken());
	}

	@Test
	public void e_registerUser() throws Exception {
		login("alice", "pw-a");
		assertFalse(server.isRegistered("svc5", "user5"));
		unity.registerUser(activity, "svc5", "user5", "nexon", "push5");
		next("OnRegistSuccess");
		assertTrue(server.isRegistered("svc5", "user5"));
	}

	/**
	 * Reads the next message of the given method, asserts its totalCount and returns its entry
	 * list.
	 */
	private List<Map> list(String method, int total) throws InterruptedException {
		Map m = json(next(method));
		assertEquals(total, ((Number) m.get("totalCount")).intValue());
		return (List<Map>) m.get("entry");
	}

	@Test
	public void f_friends() throws Exception {
		// The two tokens are passed explicitly on every friend call, so which login came last does
		// not matter.
		String a = login("alice", "pw-a"), b = login("bob", "pw-b");
		for (String c : new String[] { "a6", "b6", "c6" }) {
			unity.registerUser(activity, "dnf", c, "nexon", "");
			next("OnRegistSuccess");
		}
		// recommendations: everyone else in the service; page 2 of size 1 holds the second
		unity.friendListRecommeded(activity, b, "b6", "dnf", "1", 2, 1);
		Map m = json(next("OnFriendListRecommendedSuccess"));
		assertEquals(2.0, m.get("totalCount"));
		assertEquals(2.0, m.get("pageIndex"));
		assertEquals("c6", ((Map) ((List) m.get("entry")).get(0)).get("characterID"));
		unity.removeFriendRecommended(activity, b, "b6", "dnf", "1", "c6");
		next("OnRemoveFriendRecommendedSuccess");
		// With c6 removed from b6's recommendations only a6 is left.
		unity.friendListRecommeded(activity, b, "b6", "dnf", "1");
		assertEquals("a6", list("OnFriendListRecommendedSuccess", 1).get(0).get("characterID"));

		// a request: pended for its sender, removed, sent again, requested for its target, ignored
		unity.addFriend(activity, b, "b6", "dnf", "1", "a6", "hi");
		next("OnAddFriendSuccess");
		unity.friendListPended(activity, b, "b6", "dnf", "1");
		assertEquals("hi", list("OnFriendListPendedSuccess", 1).get(0).get("message"));
		unity.removeFriendRequest(activity, b, "b6", "dnf", "1", "a6");
		next("OnRemoveFriendRequestSuccess");
		unity.friendListPended(activity, b, "b6", "dnf", "1", 1, 10);
		list("OnFriendListPendedSuccess", 0);
		unity.addFriend(activity, b, "b6", "dnf", "1", "a6", "hi");
		next("OnAddFriendSuccess");
		unity.friendListRequested(activity, a, "a6", "dnf", "1", 1, 10);
		assertEquals("Bob", list("OnFriendListRequestedSuccess", 1).get(0).get("characterName"));
		unity.ignoreFriendRequest(activity, a, "a6", "dnf", "1", "b6");
		next("OnIgnoreFriendRequestSuccess");
		unity.friendListRequested(activity, a, "a6", "dnf", "1");
		list("OnFriendListRequestedSuccess", 0);

		// approved: friends both ways; removed by one side: one-way for the other
		unity.addFriend(activity, b, "b6", "dnf", "1", "a6", "hi");
		next("OnAddFriendSuccess");
		unity.approveFriend(activity, a, "a6", "dnf", "1", "b6");
		next("OnApproveFriendSuccess");
		unity.friendList(activity, a, "a6", "dnf", "1");
		assertEquals(true, list("OnFriendListSuccess", 1).get(0).get("isTwoway"));
		unity.removeFriend(activity, b, "b6", "dnf", "1", "a6");
		next("OnRemoveFriendSuccess");
		unity.friendList(activity, a, "a6", "dnf", "1", 1, 10);
		assertEquals(false, list("OnFriendListSuccess", 1).get(0).get("isTwoway"));
		unity.oneWayFriendList(activity, a, "a6", "dnf", "1", 1, 10);
		assertEquals("b6", list("OnOneWayFriendListSuccess", 1).get(0).get("characterID"));
		unity.removeOneWayFriend(activity, a, "a6", "dnf", "1", "b6");
		next("OnRemoveOneWayFriendSuccess");
		unity.oneWayFriendList(activity, a, "a6", "dnf", "1");
		list("OnOneWayFriendListSuccess", 0);

		// a block ends requests and hides the blocked one until unblocked
		unity.addFriend(activity, a, "a6", "dnf", "1", "c6", "hi");
		next("OnAddFriendSuccess");
		unity.blockFriend(activity, a, "a6", "dnf", "1", "c6");
		next("OnBlockFriendSuccess");
		unity.friendListBlocked(activity, a, "a6", "dnf", "1", 1, 10);
		assertEquals("c6", list("OnFriendListBlockedSuccess", 1).get(0).get("characterID"));
		unity.friendListPended(activity, a, "a6", "dnf", "1");
		list("OnFriendListPendedSuccess", 0);
		unity.addFriend(activity, a, "a6", "dnf", "1", "c6", "hi");
		// A request to a blocked character is refused with 20005.
		error(20005);
		unity.unblockFriend(activity, a, "a6", "dnf", "1", "c6");
		next("OnUnblockFriendSuccess");
		unity.friendListBlocked(activity, a, "a6", "dnf", "1");
		list("OnFriendListBlockedSuccess", 0);

		// a character belongs to the account that first used it
		unity.friendList(activity, b, "a6", "dnf", "1");
		// Bob's token with alice's character a6 is refused with 20002.
		error(20002);
	}

	@Test
	public void x_loginErrors() throws Exception {
		login("alice", "pw-a");
		unity.login(activity, "alice", "wrong");
		Map e = json(next("OnError"));
		// Gson numbers are Doubles, so code 2 arrives as 2.0.
		assertEquals(2.0, e.get("ErrorCode"));
		assertEquals("비밀번호가 일치하지 않습니다.", e.get("ErrorMessage"));

		// a signature made with another secret is refused
		new NXMPUnity(activity, KEY, "other-secret").login(activity, "alice", "pw-a");
		error(10002);
		// no consumer key: sent unsigned, refused by the server
		new NXMPUnity(activity, null, null).login(activity, "alice", "pw-a");
		error(10001);

		String url = System.getProperty("nxmp.server");
		// Port 0 yields a free port; closing the socket leaves nothing listening there, so the
		// connection is refused and reported as -999999999.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("nxmp.server", "http://127.0.0.1:" + s.getLocalPort());
		}
		try {
			new NXMPUnity(activity, KEY, SECRET).login(activity, "alice", "pw-a");
			error(-999999999);
			// a server that takes the connection and never answers: the response timeout set before login ends it
			try (ServerSocket silent = new ServerSocket(0)) {
				System.setProperty("nxmp.server", "http://127.0.0.1:" + silent.getLocalPort());
				// The silent socket takes the connection into its backlog and never replies, so
				// only this 300 ms response timeout ends the call.
				NXMobilePlatform.getInstance(activity).setResponseTimeOut(300);
				unity.login(activity, "alice", "pw-a");
				error(-999999999);
			}
		} finally {
			// The shared server address is put back even if an assertion fails.
			System.setProperty("nxmp.server", url);
		}
	}
}
