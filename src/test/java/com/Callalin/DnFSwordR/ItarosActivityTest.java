/*
 * Checks ItarosActivity and NativeClass on Robolectric: installing the sounds, the engine calls
 * made on start, frame pacing, lifecycle, touch and keys, device queries, sound, keypad, exit,
 * purchase and the ad banner. Calls into the engine are read back as the messages logged under the
 * BNVModule tag, through engine(). Work posted to the main looper or done on background threads is
 * waited out by idleUntil, which runs the looper until a condition holds or fails the test. Each
 * test starts from freeSpace's storage and frame-rate settings, and static store or property state
 * changed by a test is reset in a finally block.
 */
package com.Callalin.DnFSwordR;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.tmoney.vending.InBillingStore;
import com.veldetix.ads.VeldeTixView;

import standin.AdServer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ItarosActivityTest
{
	/**
	 * Runs before each test: enough free space to install, and the frame rate put back to 33,
	 * because NativeClass.FPS is static and a rate set by one test would otherwise carry into the
	 * next.
	 */
	@Before
	public void freeSpace()
	{
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		NativeClass.FPS = 33;
	}

	/**
	 * Copies the message of every BNVModule log item, in logging order; ShadowLog.clear() empties
	 * it, so tests clear it to look only at the calls that follow.
	 */
	static List<String> engine()
	{
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BNVModule"))
			calls.add(item.msg);
		return calls;
	}

	/**
	 * Runs the main looper and sleeps 10 ms, up to 500 rounds (about 5 s plus the looper's own
	 * time), stopping early once the condition is true; it then asserts the condition, so a
	 * timeout fails the test instead of returning.
	 */
	static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 500 && !done.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	/**
	 * setup() runs create, start and resume, but the game view is built only when the installer's
	 * result reaches the main looper, so this waits for m_GLView.
	 */
	static ActivityController<ItarosActivity> startGame() throws Exception
	{
		final ActivityController<ItarosActivity> controller = Robolectric.buildActivity(ItarosActivity.class).setup();
		idleUntil(() -> controller.get().m_GLView != null);
		return controller;
	}

	/**
	 * Waits until the most recent dialog is an AlertDialog that is showing, since dialogs are
	 * raised through the main looper and may not exist yet when the engine call returns.
	 */
	static AlertDialog latestAlert() throws Exception
	{
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	/**
	 * Runs the main looper after the click so the button's handler has finished before the caller
	 * checks its effect.
	 */
	static void click(AlertDialog alert, int which)
	{
		alert.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Two lowercase hex digits per byte; a negative byte such as -1 comes out as ff, so the result
	 * is always twice the byte count long (bytes 0x0a, 0xff give "0aff").
	 */
	static String hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	@Test
	public void firstStartInstallsSoundsAndLaterStartSkips() throws Exception
	{
		ItarosActivity first = startGame().get();
		String dir = first.getFilesDir().getPath();
		// A first start installs 56 files into Resource and leaves the flag that CheckResource
		// reads.
		assertEquals(56, new File(dir, "Resource").list().length);
		assertTrue(new File(dir, "Resource/b18_Char_select.ogg").length() > 0);
		assertTrue(BNVInstaller.CheckResource(dir));

		ShadowLog.clear();
		ItarosActivity second = Robolectric.buildActivity(ItarosActivity.class).setup().get();
		assertNotNull(second.m_GLView);
		// The installer logs under Zip while extracting, so an empty Zip log shows the second
		// start skipped installing.
		assertTrue(ShadowLog.getLogsForTag("Zip").isEmpty());
	}

	@Test
	public void tooLittleSpaceShowsTheMessageAndEnds() throws Exception
	{
		// Only 3000 free blocks on the data directory, too few for the installer, which must
		// report Error Code(2), install nothing and end the activity when the alert is confirmed.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 3000, 3000);
		ItarosActivity activity = Robolectric.buildActivity(ItarosActivity.class).setup().get();
		AlertDialog alert = latestAlert();
		assertTrue(shadowOf(alert).getMessage().toString().endsWith("Error Code(2)"));
		assertFalse(BNVInstaller.CheckResource(activity.getFilesDir().getPath()));
		click(alert, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertNull(activity.m_GLView);
	}

	@Test
	public void gameScreenTellsTheEngineAndPacesFrames() throws Exception
	{
		ItarosActivity activity = startGame().get();
		FrameLayout frame = (FrameLayout)activity.findViewById(R.id.MainFrameLayout);
		assertTrue(frame.getChildAt(0) instanceof GLSurfaceView);
		List<String> calls = engine();
		// Length of the R.raw.assets resource, which the third argument of OnVFSInitialize must
		// equal; the first two arguments are only checked to be numbers.
		long length = activity.getResources().openRawResourceFd(R.raw.assets).getLength();
		// The four start calls must come in this order with nothing between them, counted from
		// OnNativeRepleRegist().
		int start = calls.indexOf("OnNativeRepleRegist()");
		assertEquals("OnNativePath(" + activity.getFilesDir().getPath() + ")", calls.get(start + 1));
		assertTrue(calls.get(start + 2).matches("OnVFSInitialize\\(\\d+, \\d+, " + length + "\\)"));
		assertEquals("OnNativeInitialize()", calls.get(start + 3));

		activity.m_Renderer.onSurfaceChanged(null, 800, 480);
		// At 10 fps a frame is 100 ms; two frames must take at least 100 ms, so at least one wait
		// of a full frame interval is required.
		NativeClass.Native_SetFps(10);
		long before = SystemClock.uptimeMillis();
		activity.m_Renderer.onDrawFrame(null);
		activity.m_Renderer.onDrawFrame(null);
		assertTrue(SystemClock.uptimeMillis() - before >= 100);
		calls = engine();
		assertTrue(calls.contains("OnNativeSize(800, 480)"));
		assertEquals(2, calls.stream().filter(c -> c.equals("OnNativeFrame()")).count());
	}

	@Test
	public void lifecycleReachesTheEngineAndPauseStopsVibration() throws Exception
	{
		ActivityController<ItarosActivity> controller = startGame();
		Vibrator vibrator = (Vibrator)controller.get().getSystemService(Context.VIBRATOR_SERVICE);
		// While paused OnVibrator must not start the vibrator; after resume the same 50 ms request
		// must reach it.
		controller.pause();
		NativeClass.OnVibrator(50);
		assertFalse(shadowOf(vibrator).isVibrating());
		controller.resume();
		NativeClass.OnVibrator(50);
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
		controller.destroy();
		List<String> calls = engine();
		int pause = calls.indexOf("OnNativePause()");
		// indexOf gives the first match, so the first resume must come after the first pause, and
		// destroy must be the last call the engine gets.
		assertTrue(pause > 0 && calls.indexOf("OnNativeResume()") > pause);
		assertEquals("OnNativeDestroy()", calls.get(calls.size() - 1));
	}

	/**
	 * Builds an event with xy.length / 2 pointers, pointer i having id i at (xy[2i], xy[2i+1]); an
	 * odd trailing value is ignored. Times, meta state, device and source are 0 and precision is
	 * 1.
	 */
	static MotionEvent touch(int action, int... xy)
	{
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesPerPointerAndKeysReachTheEngine() throws Exception
	{
		ItarosActivity activity = startGame().get();
		ShadowLog.clear();
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		// The pointer index goes in the bits above ACTION_POINTER_INDEX_SHIFT, so this is a second
		// finger going down at index 1 while the first is still at (10, 20).
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
		for (int code : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU })
		{
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		// Each touch call carries the pointer id, its coordinates and the number of pointers in
		// the event: the second finger's press and release have 2, the first finger's lone press
		// and release have 1. One MOVE event gives one call per pointer. Back and menu must not
		// finish the activity.
		assertEquals(java.util.Arrays.asList(
			"OnNativeTouchPress(0, 10, 20, 1)", "OnNativeTouchPress(1, 30, 40, 2)",
			"OnNativeTouchMove(0, 11, 21, 2)", "OnNativeTouchMove(1, 31, 41, 2)",
			"OnNativeTouchRelease(1, 31, 41, 2)", "OnNativeTouchRelease(0, 11, 21, 1)",
			"OnNativeBackKeyPress()", "OnNativeBackKeyRelease()", "OnNativeMenuKeyPress()", "OnNativeMenuKeyRelease()"), engine());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void engineServicesAnswerFromTheDevice() throws Exception
	{
		ItarosActivity activity = startGame().get();
		shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");
		assertEquals("01012345678", NativeClass.Native_GetPhoneNumber());
		assertEquals(Build.MODEL, NativeClass.Native_GetDeviceModel());
		// Internal free space comes back as the 50000 available blocks registered in freeSpace
		// times the shadow's 4096-byte block size.
		assertEquals(50000L * 4096, NativeClass.Native_GetInternalMemorySize());
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 700, 600);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(600L * 4096, NativeClass.Native_GetExternalMemorySize());
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// When external storage is not mounted the answer is -1, whatever blocks are registered
		// for it.
		assertEquals(-1, NativeClass.Native_GetExternalMemorySize());
		// Total and free heap both give 12000000 under Robolectric.
		assertEquals(12000000, NativeClass.Native_GetHeapTotalMemory());
		assertEquals(12000000, NativeClass.Native_GetHeapFreeMemory());
	}

	@Test
	public void soundAndMusicPlayTheInstalledFiles() throws Exception
	{
		ItarosActivity activity = startGame().get();
		String resource = activity.getFilesDir().getPath() + "/Resource/";
		NativeClass.SoundLoad("01_hit.ogg", 7);
		NativeClass.SoundVolume(0.5f);
		NativeClass.SoundPlay(7, false);
		assertTrue(shadowOf(activity.m_SoundPool.m_SoundPool).wasPathPlayed(resource + "01_hit.ogg"));
		NativeClass.SoundStop(7);
		NativeClass.SoundRelease(7);
		NativeClass.SoundPlay(7, false);
		assertEquals(1, shadowOf(activity.m_SoundPool.m_SoundPool).getPathPlaybacks(resource + "01_hit.ogg").size());

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(resource + "b1_Title.ogg"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		NativeClass.BGMLoad("b1_Title.ogg");
		NativeClass.BGMVolume(0.25f);
		NativeClass.BGMPlay(true);
		MediaPlayer player = activity.m_MediaPlayer.m_MediaPlayer;
		assertEquals(DataSource.toDataSource(resource + "b1_Title.ogg"), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying() && player.isLooping());
		assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0);
		NativeClass.BGMStop();
		assertFalse(player.isPlaying());
		NativeClass.BGMRelease();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void keyPadSendsTheEnteredTextAsBytes() throws Exception
	{
		startGame();
		NativeClass.Native_RunInKeyPad();
		AlertDialog alert = latestAlert();
		((EditText)alert.findViewById(R.id.Edit)).setText("검 sword");
		click(alert, DialogInterface.BUTTON_POSITIVE);
		// The keypad is expected to send the text as EUC-KR bytes: their count, then their hex.
		byte[] bytes = "검 sword".getBytes("EUC-KR");
		assertTrue(engine().contains("OnNativeKeyPadDone(" + bytes.length + ", " + hex(bytes) + ")"));

		NativeClass.Native_RunInKeyPad();
		AlertDialog empty = latestAlert();
		assertNotSame(alert, empty);
		((EditText)empty.findViewById(R.id.Edit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// IME_ACTION_DONE on the empty field must close the dialog once the looper runs and send a
		// zero length with no hex digits.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(empty.isShowing());
		assertEquals("OnNativeKeyPadDone(0, )", engine().get(engine().size() - 1));
	}

	@Test
	public void exitPopupNoKeepsTheGameYesEndsIt() throws Exception
	{
		ItarosActivity activity = startGame().get();
		NativeClass.Native_ExitPopup();
		// The negative button must leave the game running; only the positive one finishes it.
		click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		NativeClass.Native_ExitPopup();
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void invalidDataEndsAndTheNextStartInstallsAgain() throws Exception
	{
		ItarosActivity activity = startGame().get();
		NativeClass.Native_InvalidData();
		// The installed flag must be cleared as soon as the engine reports invalid data, before
		// the alert is confirmed, so the next start installs again.
		assertFalse(BNVInstaller.CheckResource(activity.getFilesDir().getPath()));
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		ShadowLog.clear();
		startGame();
		// A full reinstall logs one Zip entry per file, the same 56 as the first install.
		assertEquals(56, ShadowLog.getLogsForTag("Zip").size());
	}

	@Test
	public void purchaseAnswersUnpaidUnlessTheStorePaid() throws Exception
	{
		ItarosActivity activity = startGame().get();
		ShadowLog.clear();
		NativeClass.Native_tryBuyItem("sword_01", 1100);
		shadowOf(Looper.getMainLooper()).idle();
		// The purchase shows a LoadingBarDialog once the main looper has run, and the result
		// reaches the engine only after that dialog is gone.
		final Dialog loading = activity.m_LoadingDialog;
		assertTrue(loading instanceof LoadingBarDialog);
		idleUntil(() -> !loading.isShowing());
		// Without payment the engine gets exactly one call, with the store's unpaid code and an
		// empty second argument.
		assertEquals(java.util.Arrays.asList("OnNativeBuyResult(" + InBillingStore.CODE_UNPAID + ", )"), engine());

		InBillingStore.setPaid(true);
		try
		{
			ShadowLog.clear();
			NativeClass.Native_tryBuyItem("sword_01", 1100);
			idleUntil(() -> engine().size() == 2);
		}
		finally
		{
			// InBillingStore's paid flag is static, so it is put back even when the wait fails, so
			// later tests see an unpaid store.
			InBillingStore.setPaid(false);
		}
		// The transaction id is the second argument of the first paid call, which must start with
		// TX; it is needed to rebuild the receipt.
		String txid = engine().get(0).replaceAll("OnNativeBuyResult\\(0, (TX.+)\\)", "$1");
		byte[] receipt = ("{\"appid\":\"" + activity.getPackageName() + "\",\"product_id\":[\"sword_01\"],\"txid\":\"" + txid + "\"}").getBytes();
		// The receipt is JSON with the package name, the bought product and that id; its byte
		// length appears twice before its hex.
		assertEquals("OnNativeBuyResultWithReceipt(0, " + receipt.length + ", " + receipt.length + ", " + hex(receipt) + ")", engine().get(1));
	}

	@Test
	public void adBannerShowsOverTheGameAndCloses() throws Exception
	{
		AdServer server = AdServer.start();
		System.setProperty("veldetix.server", server.url());
		try
		{
			final ItarosActivity activity = startGame().get();
			InputStream png = activity.getAssets().open("fresca_top.png");
			server.addNativeAd(png.readAllBytes(), "http://127.0.0.1/click");
			final VeldeTixView adView = VeldeTixView.sharedAdView(activity);
			// Clears the shared ad cache, which may still hold an ad from another test, so this
			// banner comes from the server set above.
			adView.clearCache();
			NativeClass.Native_StartAdBanner();
			idleUntil(() -> adView.getVisibility() == View.VISIBLE && adView.getParent() != null);
			// The banner is expected in the activity's own window, under its decor view, drawn
			// over the game.
			assertSame(activity.getWindow().getDecorView(), adView.getRootView());
			idleUntil(() -> server.displays().size() == 1);
			NativeClass.Native_StopAdBanner();
			idleUntil(() -> adView.getVisibility() != View.VISIBLE);
		}
		finally
		{
			// The property and the server are removed in finally so a failed wait does not leave
			// later tests pointing at a stopped server.
			System.clearProperty("veldetix.server");
			server.stop();
		}
	}
}
