/*
 * Starts the game. On the first run it copies resources on a background thread behind a progress
 * bar, then sets up the engine through NativeClass and shows its GL view. Lifecycle, touch and key
 * events go to NativeClass only once m_GLView exists, which marks that StartGame has run. The
 * public methods at the end are called through NativeClass. The ones that touch the UI post their
 * work with runOnUiThread, and the purchase sends its store request on a separate thread.
 */
package com.Callalin.DnFSwordR;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tmoney.vending.InBillingStore;
import com.veldetix.ads.VeldeTixView;

import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's activity: installs the sounds on the first start, then hosts the engine's screen and
 * serves the calls that NativeClass forwards to it.
 */
public class ItarosActivity extends Activity
{
	private static final String AD_API_KEY = "DnFSwordR-banner";

	private String m_strInstallPath;
	BNVSoundPool m_SoundPool;
	BNVMediaPlayer m_MediaPlayer;
	GLSurfaceView m_GLView = null;
	BNVRenderer m_Renderer;
	LoadingBarDialog m_LoadingDialog = null;
	private Converter m_Converter = new GsonConverter();

	/**
	 * Hands the engine its screen size and draws one engine frame at most every 1000 / FPS ms.
	 */
	class BNVRenderer implements GLSurfaceView.Renderer
	{
		/**
		 * Uptime in ms when the last frame began. It is 0 before the first frame, so that frame
		 * draws at once.
		 */
		private long m_lLastFrame = 0;

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			NativeClass.OnNativeSize(width, height);
		}

		public void onDrawFrame(GL10 gl) {
			// With FPS 30 the budget is 1000 / 30 = 33 ms, so a frame that comes 10 ms after the
			// last one sleeps 23 ms first.
			long lWait = m_lLastFrame + 1000 / NativeClass.FPS - SystemClock.uptimeMillis();
			if (lWait > 0)
				SystemClock.sleep(lWait);
			m_lLastFrame = SystemClock.uptimeMillis();
			NativeClass.OnNativeFrame();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_strInstallPath = getFilesDir().getAbsolutePath();
		m_SoundPool = new BNVSoundPool(m_strInstallPath);
		m_MediaPlayer = new BNVMediaPlayer(m_strInstallPath);
		NativeClass.InitActivity(this);
		NativeClass.Init((Vibrator)getSystemService(Context.VIBRATOR_SERVICE));
		NativeClass.InitSound(m_SoundPool, m_MediaPlayer);

		// When resources are present the game starts now. Otherwise Install copies them and then
		// either starts the game or shows why the copy failed.
		if (BNVInstaller.CheckResource(m_strInstallPath))
			StartGame();
		else
			Install();
	}

	private void Install()
	{
		setContentView(R.layout.main);
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.ProgressBar01);

		new Thread() {
			public void run() {
				// The copy runs on this worker so the UI thread stays free to draw the progress
				// bar. The result goes back through runOnUiThread because StartGame and the dialog
				// change views.
				final boolean bResult = BNVInstaller.InstallResource(getAssets(), m_strInstallPath, progressBar);
				runOnUiThread(new Runnable() {
					public void run() {
						if (bResult)
							StartGame();
						else
							ShowEndMessage(BNVInstaller.m_strResultMessage);
					}
				});
			}
		}.start();
	}

	private void StartGame()
	{
		setContentView(R.layout.admob);

		// The engine is set up before the GL view is added, so the renderer's first
		// onSurfaceChanged and onDrawFrame reach an initialised engine.
		NativeClass.OnNativeRepleRegist();
		NativeClass.OnNativePath(m_strInstallPath);
		AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.assets);
		// The raw asset resource reaches the engine as a file descriptor with the offset and
		// length of its region in the package file.
		NativeClass.OnVFSInitialize(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		NativeClass.OnNativeInitialize();

		m_Renderer = new BNVRenderer();
		m_GLView = new GLSurfaceView(this);
		m_GLView.setRenderer(m_Renderer);
		((FrameLayout)findViewById(R.id.MainFrameLayout)).addView(m_GLView);
	}

	/** Shows the message; its button ends the app. */
	private void ShowEndMessage(String strMessage)
	{
		new AlertDialog.Builder(this)
			.setMessage(strMessage)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		NativeClass.Pause();
		// m_GLView stays null during install and after a failed one, so the engine is paused only
		// after StartGame. NativeClass.Pause runs in every case.
		if (m_GLView != null)
		{
			m_GLView.onPause();
			NativeClass.OnNativePause();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		NativeClass.Resume();
		if (m_GLView != null)
		{
			m_GLView.onResume();
			NativeClass.OnNativeResume();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Only an engine that StartGame set up is told to shut down.
		if (m_GLView != null)
			NativeClass.OnNativeDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int nIndex = event.getActionIndex();
		int nCount = event.getPointerCount();
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// A down event reports only the pointer that changed, found through the action index.
			// Its id, not its index, stays stable while other fingers come and go.
			NativeClass.OnNativeTouchPress(event.getPointerId(nIndex), (int)event.getX(nIndex), (int)event.getY(nIndex), nCount);
			return true;
		case MotionEvent.ACTION_MOVE:
			// One move event can carry several pointers, so each one is reported.
			for (int i = 0; i < nCount; i++)
				NativeClass.OnNativeTouchMove(event.getPointerId(i), (int)event.getX(i), (int)event.getY(i), nCount);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			NativeClass.OnNativeTouchRelease(event.getPointerId(nIndex), (int)event.getX(nIndex), (int)event.getY(nIndex), nCount);
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back and Menu go to the engine, and are consumed, only while it runs. Other keys, and
		// all keys during install, get the default handling.
		if (m_GLView != null && keyCode == KeyEvent.KEYCODE_BACK)
			NativeClass.OnNativeBackKeyPress();
		else if (m_GLView != null && keyCode == KeyEvent.KEYCODE_MENU)
			NativeClass.OnNativeMenuKeyPress();
		else
			return super.onKeyDown(keyCode, event);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (m_GLView != null && keyCode == KeyEvent.KEYCODE_BACK)
			NativeClass.OnNativeBackKeyRelease();
		else if (m_GLView != null && keyCode == KeyEvent.KEYCODE_MENU)
			NativeClass.OnNativeMenuKeyRelease();
		else
			return super.onKeyUp(keyCode, event);
		return true;
	}

	//---------------------------------------------------------------------------
	// calls from NativeClass

	public void Exit()
	{
		// Posting to the UI thread lets a caller on any thread end the activity.
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	public void ExitPopup()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(ItarosActivity.this)
					.setMessage("Do you want to exit the game?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Exit();
						}
					})
					.setNegativeButton("No", null)
					.show();
			}
		});
	}

	public long GetExternalMemorySize()
	{
		return BNVInstaller.getAvailableExternalMemorySize();
	}

	public long GetInternalMemorySize()
	{
		return BNVInstaller.getAvailableInternalMemorySize();
	}

	public String GetDeviceModel()
	{
		return Build.MODEL;
	}

	public String GetPhoneNumber()
	{
		String strNumber = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		// getLine1Number can return null, and the engine then gets an empty string.
		return strNumber != null ? strNumber : "";
	}

	public void RunInKeyPad()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				final EditText edit = (EditText)getLayoutInflater().inflate(R.layout.keyboard, null);
				final AlertDialog dialog = new AlertDialog.Builder(ItarosActivity.this)
					.setView(edit)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The OK button and the keyboard's Done action both end in KeyPadDone.
							// Done dismisses the dialog itself, since no button closed it.
							KeyPadDone(edit.getText().toString());
						}
					})
					.show();
				edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Other editor actions return false, so the keyboard handles them.
						if (actionId != EditorInfo.IME_ACTION_DONE)
							return false;
						dialog.dismiss();
						KeyPadDone(edit.getText().toString());
						return true;
					}
				});
			}
		});
	}

	private void KeyPadDone(String strText)
	{
		try
		{
			// The engine receives the text as EUC-KR bytes when Global.USING_KOREAN is set, and as
			// UTF-8 bytes otherwise.
			NativeClass.OnNativeKeyPadDone(strText.getBytes(Global.USING_KOREAN ? "EUC-KR" : "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(Global.TAG, "KeyPad encoding", e);
		}
	}

	public void InvalidData()
	{
		// The install check file is deleted before the message that ends the app.
		new File(m_strInstallPath + File.separator + Global.INSTALL_CHECK_FILE_NAME).delete();
		runOnUiThread(new Runnable() {
			public void run() {
				ShowEndMessage("The game data is invalid. Please start the game again to install it again.");
			}
		});
	}

	public void downToAdView()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				VeldeTixView adView = VeldeTixView.sharedAdView(ItarosActivity.this, AD_API_KEY);
				adView.loadAd();
				adView.showAd();
			}
		});
	}

	public void upToAdView()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				VeldeTixView.sharedAdView(ItarosActivity.this).closeAd();
			}
		});
	}

	public void tryBuyItem(final String pID, int price)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				// The dialog is created in a posted task, and the worker's reply task is posted
				// after it. The UI queue runs tasks in order, so m_LoadingDialog is set before the
				// dismiss below.
				m_LoadingDialog = new LoadingBarDialog(ItarosActivity.this, "Purchasing the item...");
				m_LoadingDialog.setCancelable(false);
				m_LoadingDialog.show();
			}
		});

		new Thread() {
			public void run() {
				CommandRequest request = CommandRequest.makeRequest("purchase", CommandRequest.Parameter.makeParam(getPackageName(), pID));
				// The store call blocks, so it runs on this thread. It requests a purchase of pID
				// under this app's package name.
				final Response response = m_Converter.fromJson(InBillingStore.request(m_Converter.toJson(request)));
				runOnUiThread(new Runnable() {
					public void run() {
						m_LoadingDialog.dismiss();
						// Code and txid always reach the engine. A receipt, when present, is sent
						// again as bytes in the default charset together with its byte count.
						NativeClass.OnNativeBuyResult(response.result.code, response.result.txid);
						if (response.result.receipt != null)
						{
							byte[] receipt = response.result.receipt.getBytes();
							NativeClass.OnNativeBuyResultWithReceipt(response.result.code, receipt.length, receipt);
						}
					}
				});
			}
		}.start();
	}
}
