package kr.co.callalin.mobileplatform.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.PlatformServer;

/**
 * The Unity bridge example (not a test: its name does not end in Test). Starts the platform server
 * stand-in, plays Unity's part against NXMPUnity and prints every UnitySendMessage it got.
 * Run: mvn -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	private int seen;

	@Test
	public void run() throws Exception {
		PlatformServer server = new PlatformServer("unity-key", "unity-secret").start();
		server.addAccount("alice", "alice-pw", "Alice", 25, 2);
		server.addAccount("bob", "bob-pw", "Bob", 31, 1);
		System.setProperty("nxmp.server", server.url());
		System.out.println("platform server stand-in at " + server.url());
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// A fixed Android id is needed because NXUDID.value throws without one.
			Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
			NXMPUnity unity = new NXMPUnity(activity, "unity-key", "unity-secret");

			// The wrong password comes first to show an OnError message.
			unity.login(activity, "alice", "wrong-pw");
			next();
			unity.login(activity, "alice", "alice-pw");
			String alice = token(next());
			unity.isLogin(activity, alice);
			next();
			unity.registerUser(activity, "dnf", "alice-char", "nexon", "push-alice");
			next();
			unity.login(activity, "bob", "bob-pw");
			String bob = token(next());
			unity.registerUser(activity, "dnf", "bob-char", "nexon", "push-bob");
			next();

			// Bob sees recommendations and asks alice-char; alice sees the request and approves
			// it; bob then lists his friends, page 1 of size 10.
			unity.friendListRecommeded(activity, bob, "bob-char", "dnf", "1");
			next();
			unity.addFriend(activity, bob, "bob-char", "dnf", "1", "alice-char", "hello");
			next();
			unity.friendListRequested(activity, alice, "alice-char", "dnf", "1");
			next();
			unity.approveFriend(activity, alice, "alice-char", "dnf", "1", "bob-char");
			next();
			unity.friendList(activity, bob, "bob-char", "dnf", "1", 1, 10);
			next();

			System.out.println("getMid() = " + unity.getMid());
			unity.logout();
			// Logout is not followed by next(); idling only runs whatever it posted to the main
			// thread.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("logout() done");
		} finally {
			server.stop();
		}
	}

	/** Waits for the next UnitySendMessage, prints it and returns its message. */
	private String next() throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 seconds, each running the main looper's queued
		// tasks first.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
			if (logs.size() > seen) {
				String msg = logs.get(seen++).msg;
				System.out.println("UnitySendMessage: " + msg);
				// The limit of 3 keeps the JSON message whole even when it holds spaces.
				return msg.split(" ", 3)[2];
			}
			Thread.sleep(10);
		}
		// Thrown when no message came within the wait, so the example stops instead of hanging.
		throw new IllegalStateException("no UnitySendMessage");
	}

	private static String token(String loginMessage) {
		return (String) new Gson().fromJson(loginMessage, Map.class).get("AccessToken");
	}
}
