/*
 * Drives one full game start on Robolectric and prints each result instead of asserting it.
 * ItarosActivity installs the sounds and builds the game view, and the test then calls the
 * renderer and NativeClass directly in place of the GL thread and the engine. It borrows the
 * waiting, dialog and log helpers from ItarosActivityTest. It points the ad view at an AdServer it
 * starts, so that property must be set before the banner is started. Screenshots go to target/ and
 * the engine's logged calls are printed at the end.
 */
package com.Callalin.DnFSwordR;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.veldetix.ads.VeldeTixView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import standin.AdServer;

/**
 * The game's start on Robolectric as the device: ItarosActivity installs and shows the game while
 * this class plays the GL surface's and the engine's part, then prints what the engine was told.
 * Run: mvn -q test -Dtest=GameStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart
{
	/**
	 * Measures and lays the view out at the full display size, so it can be drawn while not
	 * attached to a window, then renders it into an ARGB bitmap and writes a PNG. This needs the
	 * NATIVE graphics mode to produce real pixels. The target/ directory must already exist.
	 */
	static void screenshot(View view, String name) throws Exception
	{
		int width = view.getResources().getDisplayMetrics().widthPixels, height = view.getResources().getDisplayMetrics().heightPixels;
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/" + name);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/" + name);
	}

	@Test
	public void run() throws Exception
	{
		// Reports 50000 free blocks on the data directory so the installer's free-space check
		// passes; ItarosActivityTest shows that 3000 free blocks end the start with Error Code(2).
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		AdServer adServer = AdServer.start();
		// Read by the ad view when it contacts its server, so it must be set before the banner is
		// started.
		System.setProperty("veldetix.server", adServer.url());

		// The install screen shows until the main looper runs the installer's result.
		ActivityController<ItarosActivity> controller = Robolectric.buildActivity(ItarosActivity.class).create();
		// Only create() runs at first, so the screenshot catches the install screen before
		// start/resume and the installer's result on the main looper replace it.
		ItarosActivity activity = controller.get();
		screenshot(activity.findViewById(android.R.id.content), "install-screen.png");
		controller.start().resume().visible();
		// The GL view exists only after the installer's result has run on the main looper, so this
		// waits for it before the resources are counted.
		ItarosActivityTest.idleUntil(() -> activity.m_GLView != null);
		String resource = activity.getFilesDir().getPath() + "/Resource/";
		System.out.println("installed: " + new File(resource).list().length + " sounds, " + BNVInstaller.m_strResultMessage);

		// GL's part: the surface gets its size and draws frames.
		activity.m_Renderer.onSurfaceChanged(null, 800, 480);
		// Passing null for the GL handle works only as long as the renderer never uses it; each
		// frame is expected to reach the engine as OnNativeFrame().
		activity.m_Renderer.onDrawFrame(null);
		activity.m_Renderer.onDrawFrame(null);

		// The engine's part.
		NativeClass.Native_SetFps(30);
		System.out.println("engine asked: model " + NativeClass.Native_GetDeviceModel() + ", internal free " + NativeClass.Native_GetInternalMemorySize()
			+ ", external free " + NativeClass.Native_GetExternalMemorySize() + ", heap " + NativeClass.Native_GetHeapTotalMemory());
		NativeClass.SoundLoad("01_hit.ogg", 1);
		NativeClass.SoundPlay(1, false);
		// Registers a 60000 ms duration for the file so the shadow player will take it as a data
		// source; this has to come before BGMLoad.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(resource + "b1_Title.ogg"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		NativeClass.BGMLoad("b1_Title.ogg");
		NativeClass.BGMVolume(0.8f);
		NativeClass.BGMPlay(true);
		System.out.println("sound: 01_hit.ogg played " + shadowOf(activity.m_SoundPool.m_SoundPool).wasPathPlayed(resource + "01_hit.ogg")
			+ ", BGM b1_Title.ogg playing " + activity.m_MediaPlayer.m_MediaPlayer.isPlaying());

		// Opens the keypad dialog; latestAlert waits until it is showing, and the positive button
		// sends the typed text to the engine.
		NativeClass.Native_RunInKeyPad();
		AlertDialog keypad = ItarosActivityTest.latestAlert();
		((EditText)keypad.findViewById(R.id.Edit)).setText("Hero");
		ItarosActivityTest.click(keypad, DialogInterface.BUTTON_POSITIVE);

		// The buy runs asynchronously, so the test waits until the engine has been given an
		// OnNativeBuyResult.
		NativeClass.Native_tryBuyItem("potion_10", 1000);
		ItarosActivityTest.idleUntil(() -> ItarosActivityTest.engine().stream().anyMatch(c -> c.startsWith("OnNativeBuyResult")));

		InputStream png = activity.getAssets().open("fresca_logo.png");
		// Serves the bundled logo as a native ad whose click opens the given URL; the wait below
		// needs the view to be visible and the server to have one display reported.
		adServer.addNativeAd(png.readAllBytes(), "http://127.0.0.1/");
		NativeClass.Native_StartAdBanner();
		VeldeTixView adView = VeldeTixView.sharedAdView(activity);
		ItarosActivityTest.idleUntil(() -> adView.getVisibility() == View.VISIBLE && adServer.displays().size() == 1);
		System.out.println("ad banner: shown from " + adServer.url() + ", displays reported " + adServer.displays().size());
		screenshot(activity.findViewById(android.R.id.content), "game-screen.png");
		NativeClass.Native_StopAdBanner();
		ItarosActivityTest.idleUntil(() -> adView.getVisibility() != View.VISIBLE);

		// The positive button of the exit popup finishes the activity, which the next line prints.
		NativeClass.Native_ExitPopup();
		ItarosActivityTest.click(ItarosActivityTest.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		System.out.println("finishing: " + activity.isFinishing());
		// Everything the engine was told during the run is logged under the BNVModule tag and is
		// printed here in order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BNVModule"))
			System.out.println("engine: " + item.msg);
		adServer.stop();
	}
}
