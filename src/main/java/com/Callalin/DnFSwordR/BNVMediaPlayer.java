/*
 * Plays one background track at a time from the Resource folder under the install path. Load
 * replaces any earlier player and Play starts it. The volume from SetVolume is kept, so a later
 * Load applies it too.
 */
package com.Callalin.DnFSwordR;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Background music for the engine: one file of strInstallPath/Resource at a time.
 */
class BNVMediaPlayer
{
	MediaPlayer m_MediaPlayer = null;
	private String m_strResourcePath;
	private float m_fVolume = 1.0f;

	public BNVMediaPlayer(String strInstallPath)
	{
		m_strResourcePath = strInstallPath + File.separator + "Resource" + File.separator;
	}

	public void Load(String strFileName)
	{
		// Releasing first keeps a single player alive. A failed load below leaves m_MediaPlayer
		// null, so Play, Stop and SetVolume then do nothing.
		Release();
		m_MediaPlayer = new MediaPlayer();
		try
		{
			m_MediaPlayer.setDataSource(m_strResourcePath + strFileName);
			m_MediaPlayer.prepare();
			m_MediaPlayer.setVolume(m_fVolume, m_fVolume);
		}
		catch (IOException e)
		{
			Log.e(Global.TAG, "BGMLoad failed: " + strFileName);
			Release();
		}
	}

	public void Release()
	{
		if (m_MediaPlayer != null)
		{
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}
	}

	public void Play(boolean bLoop)
	{
		if (m_MediaPlayer != null)
		{
			m_MediaPlayer.setLooping(bLoop);
			m_MediaPlayer.start();
		}
	}

	public void Stop()
	{
		if (m_MediaPlayer != null && m_MediaPlayer.isPlaying())
		{
			// Pausing and then seeking to 0 rewinds, so the next Play starts from the beginning.
			m_MediaPlayer.pause();
			m_MediaPlayer.seekTo(0);
		}
	}

	public void SetVolume(float fVolume)
	{
		m_fVolume = fVolume;
		if (m_MediaPlayer != null)
			m_MediaPlayer.setVolume(fVolume, fVolume);
	}
}
