/*
 * Bridges Java and the native BNVModule library through static members only. The static block
 * loads the library when the class is first initialised, before any native method can run. The
 * native methods pass lifecycle, screen, path, input and purchase events into native code. The
 * Native_, sound and BGM methods forward to the activity, vibrator, sound pool and media player
 * that InitActivity, Init and InitSound store in shared static fields. Those setters must run
 * before the matching forwarding methods, because the fields start out null.
 */
package com.Callalin.DnFSwordR;

import android.os.Vibrator;

import java.io.FileDescriptor;

class NativeClass
{
    // Setup
	private static ItarosActivity m_Activity;
	private static Vibrator m_Vibrator = null;
	private static BNVSoundPool m_SoundPool;
	private static BNVMediaPlayer m_MediaPlayer;
	
	/**
	 * Set by Pause and cleared by Resume; in the shown code it only suppresses vibration.
	 */
	private static boolean m_isPause = false;
	
    // Static initialize.
    static {
    	// Load library
    	System.loadLibrary("BNVModule");
    }

    /**
     * Must be called before any Native_ method that uses the activity, or that call throws
     * NullPointerException.
     */
    public static void InitActivity(ItarosActivity activity) {
    	m_Activity = activity;
    }

    public static void Init(Vibrator vibrator) {
    	m_Vibrator = vibrator;
    }
    
    public static void Pause(){
    	m_isPause = true;
    }
    
    public static void Resume(){
    	m_isPause = false;
    }

    // Native handlers.
    public native static void OnNativeInitialize();
    public native static void OnNativeDestroy();
    public native static void OnNativePause();
    public native static void OnNativeResume();
    public native static void OnNativeFrame();

    public native static void OnVFSInitialize(FileDescriptor pMediaFile, long nMediaOffset, long nMediaSize);

    // Application field
    public native static void OnNativeRepleRegist();
    public native static void OnNativePath(String pCachePath);
    public native static void OnNativeSize(int nScreenWidth, int nScreenHeight);

    // Input
    public native static void OnNativeTouchPress(int nID, int nX, int nY, int nClick);
    public native static void OnNativeTouchRelease(int nID, int nX, int nY, int nClick);
    public native static void OnNativeTouchMove(int nID, int nX, int nY, int nClick);
    public native static void OnNativeBackKeyPress();
    public native static void OnNativeBackKeyRelease();
    public native static void OnNativeMenuKeyPress();
    public native static void OnNativeMenuKeyRelease();
    public native static void OnNativeKeyPadDone(byte[] text_encoded);

    //for NXSDK
    public native static void OnNativeNxLoginResult(int resultCode, String nxSn);
    public native static void OnNativeBuyResult(int resultCode, String purchaseID);
    
    public native static void OnNativeBuyResultWithReceipt(int resultCode, int length, byte []receiptData);
    
    /**
     * Does nothing while paused or when Init was given no vibrator; otherwise the int is widened
     * to the long millisecond duration that Vibrator.vibrate takes.
     */
    public static void OnVibrator(int nMilli) {
    	if (m_isPause) return;
    	if (m_Vibrator != null)
    		m_Vibrator.vibrate(nMilli);
    }
    
    public  static void Native_Exit(){
    	m_Activity.Exit();
    }
    public static void Native_ExitPopup(){
    	m_Activity.ExitPopup();
    }
    
    public static long Native_GetExternalMemorySize() {
    	return m_Activity.GetExternalMemorySize();
    }
    
    public static long Native_GetInternalMemorySize() {
    	return m_Activity.GetInternalMemorySize();
    }
    public static String Native_GetDeviceModel() {
    	return m_Activity.GetDeviceModel();
    }
    
    public static String Native_GetPhoneNumber() {
    	return m_Activity.GetPhoneNumber();
    }
    
    /*NXSDK */
    public  static void Native_tryBuyItem(String pID, int price){
    	m_Activity.tryBuyItem(pID, price);
    }
    
    public  static void Native_InvalidData(){
    	m_Activity.InvalidData();
    }
    
    /**
     * Returns a fixed figure instead of reading the Java heap; Native_GetHeapFreeMemory returns
     * the same figure.
     */
    public static long Native_GetHeapTotalMemory() {
		return 12000000;
	}

	public static long Native_GetHeapFreeMemory() {
		return 12000000;
	}
	
	public static void Native_RunInKeyPad() {
		m_Activity.RunInKeyPad();
	}
 
	/**
	 * Overwrites the shared FPS field, which holds 33 until this is called.
	 */
	public static void Native_SetFps(int fps) {
		FPS = fps;
	}
	public static void Native_StartAdBanner(){
		m_Activity.downToAdView();
	}
	public static void Native_StopAdBanner(){
		m_Activity.upToAdView();
	}
	/**
	 * Public and mutable, so any code can read or change it.
	 */
	public static int FPS = 33;
	
	//---------------------------------------------------------------------------
	// the sound section
	public static void SoundLoad(String strFileName, int nKey) {
		// Every sound and BGM call needs InitSound first. Before that, m_SoundPool and
		// m_MediaPlayer are null and the call throws.
		m_SoundPool.Load(strFileName, nKey);
	}

	public static void SoundRelease(int nKey) {
		m_SoundPool.Release(nKey);
	}

	public static void SoundPlay(int nKey, boolean bLoop) {
		m_SoundPool.Play(nKey, bLoop);
	}

	public static void SoundStop(int nKey) {
		m_SoundPool.Stop(nKey);
	}

	public static void SoundVolume(float fVolume) {
		m_SoundPool.SetVolume(fVolume);
	}

	public static void BGMLoad(String strFileName) {
		m_MediaPlayer.Load(strFileName);
	}

	public static void BGMRelease() {
		m_MediaPlayer.Release();
	}

	public static void BGMPlay(boolean bLoop) {
		m_MediaPlayer.Play(bLoop);
	}

	public static void BGMStop() {
		m_MediaPlayer.Stop();
	}

	public static void BGMVolume(float fVolume) {
		m_MediaPlayer.SetVolume(fVolume);
	}
	
	/**
	 * Stores the pool and player that every Sound and BGM method uses; a null argument leaves the
	 * matching methods throwing.
	 */
	public static void InitSound(BNVSoundPool sndPool, BNVMediaPlayer mdaPlayer) {
		m_SoundPool = sndPool;
		m_MediaPlayer = mdaPlayer;
	}
}
