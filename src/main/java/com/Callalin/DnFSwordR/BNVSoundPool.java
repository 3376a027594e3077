/*
 * Loads effect sounds from the Resource folder under the install path into one SoundPool and plays
 * them by a key the caller picks. m_SoundIds maps each key to its loaded sound. m_StreamIds maps
 * each key to the stream of its latest Play, and Stop, Release and SetVolume act on that stream.
 */
package com.Callalin.DnFSwordR;

import android.media.AudioManager;
import android.media.SoundPool;

import java.io.File;
import java.util.HashMap;

/**
 * Effect sounds for the engine. A key names one loaded file of strInstallPath/Resource.
 */
class BNVSoundPool
{
	/**
	 * Up to 8 streams can play at once, on the music stream.
	 */
	SoundPool m_SoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
	private String m_strResourcePath;
	private HashMap<Integer, Integer> m_SoundIds = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer> m_StreamIds = new HashMap<Integer, Integer>();
	private float m_fVolume = 1.0f;

	public BNVSoundPool(String strInstallPath)
	{
		m_strResourcePath = strInstallPath + File.separator + "Resource" + File.separator;
	}

	public void Load(String strFileName, int nKey)
	{
		m_SoundIds.put(nKey, m_SoundPool.load(m_strResourcePath + strFileName, 1));
	}

	public void Release(int nKey)
	{
		// Stopping first ends the key's stream before its sound is unloaded. An unknown key does
		// nothing.
		Stop(nKey);
		Integer soundId = m_SoundIds.remove(nKey);
		if (soundId != null)
			m_SoundPool.unload(soundId);
	}

	public void Play(int nKey, boolean bLoop)
	{
		Integer soundId = m_SoundIds.get(nKey);
		if (soundId != null)
			m_StreamIds.put(nKey, m_SoundPool.play(soundId, m_fVolume, m_fVolume, 1, bLoop ? -1 : 0, 1.0f));
	}

	public void Stop(int nKey)
	{
		Integer streamId = m_StreamIds.remove(nKey);
		if (streamId != null)
			m_SoundPool.stop(streamId);
	}

	public void SetVolume(float fVolume)
	{
		m_fVolume = fVolume;
		// Only streams still recorded in m_StreamIds change volume now. Later Plays use m_fVolume.
		for (Integer streamId : m_StreamIds.values())
			m_SoundPool.setVolume(streamId, fVolume, fVolume);
	}
}
