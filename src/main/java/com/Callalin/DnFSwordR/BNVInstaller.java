/*
 * Copies the app's sound assets into a writable directory and records that the copy finished.
 * InstallResource first requires at least 12 MiB free on the internal data partition. It then
 * copies each of the 56 .ogg files from the asset folder snd into Resource under the install path,
 * advancing a ProgressBar, and finally writes the flag file that CheckResource later reads.
 * Outcomes go through the static fields that SetResult sets, so callers read m_strResultMessage
 * after InstallResource returns. The flag is written only after every copy succeeds, so a failed
 * or interrupted install leaves CheckResource returning false.
 */
package com.Callalin.DnFSwordR;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

class BNVInstaller
{
	/**
	 * Written into the flag file as a single character with code 1; CheckResource and CheckAlzza
	 * accept a flag only if its first character has this code.
	 */
	private final static int    DATA_VERSION = 1;

	private final static int    RESULT_SUCCESS = 1;
	private final static int    RESULT_NO_MEMORY = 2;           // the available memory is insufficient.
	private final static int    RESULT_IOEXCEPTION = 3;         // IOException occurred while the resource files were being copied.
	private final static int    RESULT_WRITE_FAILED = 4;        // an error occurred while Install.txt file is creating


	public static String        m_strResultMessage = "";        // result message for user.
	private static int          m_nResult = 0;

	/**
	 * Stores the code and appends it to the message for every outcome, success included; for
	 * example, RESULT_SUCCESS yields "Installation was completed successfully. Error Code(1)".
	 */
	private static void SetResult(int nResult, String strMessage)
	{
		m_nResult = nResult;
		m_strResultMessage = strMessage + " Error Code(" + nResult + ")";
	}


	/**
	 * Returns true only when all 56 copies and the flag write succeed; on false,
	 * m_strResultMessage holds the reason. Existing files in Resource are overwritten, and files
	 * copied before a failure are left in place.
	 */
	public static boolean InstallResource(AssetManager Assets, String strInstallPath, ProgressBar PercentBar)
	{
		String  strFlagFile = strInstallPath + File.separator + Global.INSTALL_CHECK_FILE_NAME;

		try
		{
			int     OldPercent = 0;
			// 12 * 1024 * 1024 = 12,582,912 bytes; installation is refused when the data partition
			// has less than this free.
			long    zip_uncompress_size = 12 * 1024 * 1024;

            long    memory_size = getAvailableInternalMemorySize();

			// Base names without extension; the copy loop's bound of 56 must match this array's
			// length, and ".ogg" is appended to each name.
			String[] sndFileName = new String[56];
            sndFileName[0] = "01_hit";
            sndFileName[1] = "02_beamSwd";
            sndFileName[2] = "03_af_fire";
            sndFileName[3] = "04_af_ice";
            sndFileName[4] = "05_af_light";
            sndFileName[5] = "06_af_darklight";
            sndFileName[6] = "07_upper_slash_01";
            sndFileName[7] = "08_upper_slash_02";
            sndFileName[8] = "09_drawing_sword";
            sndFileName[9] = "10_fire_explosion";
            sndFileName[10] = "11_ghost_kajan";
            sndFileName[11] = "12_glass_crash";

            sndFileName[12] = "13_dmg";
            sndFileName[13] = "14_critical";
            sndFileName[14] = "15_buff_icon";
            sndFileName[15] = "16_levUp";
            sndFileName[16] = "17_goldDrop2";
            sndFileName[17] = "18_quest_accept";
            sndFileName[18] = "19_qcomplete";
            sndFileName[19] = "20_get_item";
            sndFileName[20] = "21_reward_open2";
            sndFileName[21] = "22_equip_strengthen";
            sndFileName[22] = "23_equip_strengthen_END";
            sndFileName[23] = "24_danjin_gamble";
            sndFileName[24] = "25_danjin_gamble_END";
            sndFileName[25] = "26_heart_loop";
            sndFileName[26] = "hit_miss";

            sndFileName[27] = "b1_Title";
            sndFileName[28] = "b2_hendonmyre";
            sndFileName[29] = "b3_westcoast";
            sndFileName[30] = "b4_stormpass";
            sndFileName[31] = "b5_evilspirit";
            sndFileName[32] = "b6_intro";
            sndFileName[33] = "b7_forest01";
            sndFileName[34] = "b8_forest02";
            sndFileName[35] = "b9_sc01";
            sndFileName[36] = "b10_scb01";
            sndFileName[37] = "b11_behemoth";
            sndFileName[38] = "b12_behemothb01";
            sndFileName[39] = "b13_charnakridge";
            sndFileName[40] = "b14_charnakridgeboss";
            sndFileName[41] = "b15_eviltower02";
            sndFileName[42] = "b16_hellmonster";
            sndFileName[43] = "b17_grenselostruce";
            sndFileName[44] = "b18_Char_select";

            sndFileName[45] = "27_gamestart";
            sndFileName[46] = "28_charclick";
            sndFileName[47] = "29_infopop";
            sndFileName[48] = "30_shoptrade";
            sndFileName[49] = "31_Itembuy";
            sndFileName[50] = "32_Itemsell";
            sndFileName[51] = "33_Itemfix";
            sndFileName[52] = "34_itemon";
            sndFileName[53] = "35_itemoff";
            sndFileName[54] = "36_button";
            sndFileName[55] = "37_cancel";

            // available memory check
            if(memory_size < zip_uncompress_size)
			{
				Log.e("Zip", "available memory size < zip uncompress size");

				SetResult(RESULT_NO_MEMORY, "Available memory for Install is not insufficient. Please, Re-install after you have enough memory.");
				return false;
			}

            // copy each sound asset into the Resource directory
            for (int fileIndex = 0; fileIndex < 56; fileIndex++) {
                // The asset path keeps the snd folder, e.g. snd/01_hit.ogg, while the destination
                // drops it, giving Resource/01_hit.ogg.
                String fileName = "snd" + File.separator + sndFileName[fileIndex] + ".ogg";
                String fileName2 = sndFileName[fileIndex] + ".ogg";
				Log.e("Zip", fileName);
				InputStream inputStream = Assets.open(fileName);
				// The whole asset is read into memory in 8 KiB chunks before writing, so heap use
				// per file is at least the file's size.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				for (int count; (count = inputStream.read(chunk)) != -1; )
					buffer.write(chunk, 0, count);
				inputStream.close();
				byte[] bytes = buffer.toByteArray();

				String outPath = strInstallPath + File.separator + "Resource" + File.separator + fileName2;
				File outFile = new File(outPath);
				// Creates the Resource directory on the first pass; FileOutputStream throws
				// FileNotFoundException when the parent directory is missing, which would end the
				// install with RESULT_IOEXCEPTION.
				File Path = outFile.getParentFile();
				Path.mkdirs();

				FileOutputStream fout = new FileOutputStream(outPath);
				try {
					fout.write(bytes);
				} finally {
					fout.close();
				}
                bytes = null;

				// Counts files finished before this one, using float division so the result is not
				// truncated to 0: index 28 gives 28 / 56 * 100 = 50, and the last file gives 98,
				// so 100 is set only after the flag is written.
				int Percent = (int) ((float) (fileIndex) / 56 * 100);
				if (OldPercent != Percent) {
					PercentBar.setProgress(Percent);
					OldPercent = Percent;
				}
			}
		}
		catch (IOException e)
		{
			Log.e("Zip", "Throw IOException, unpack zip file");

			SetResult(RESULT_IOEXCEPTION, "An error occurred during the installation, Please try installing again.");
			return false;
		}

		try
		{
			// Written only after every asset is copied, so its presence marks a complete install;
			// FileWriter replaces any earlier flag file.
			FileWriter ffout = new FileWriter(strFlagFile);

			try {
				// write(int) stores one character with code 1, not the digit '1', and that code is
				// what the checks' read() compares against.
				ffout.write(DATA_VERSION);
			} finally {
				ffout.close();
			}
		}
		catch (IOException e)
		{
			Log.e("Zip", "Throw IOException, cannot create 'install.txt' file");

			SetResult(RESULT_WRITE_FAILED, "An error occurred during the installation, Please try installing again.");
			return false;
		}

		PercentBar.setProgress(100);
		SetResult(RESULT_SUCCESS, "Installation was completed successfully.");

		return true;
	}


	/*
	* CheckResource
	* this function checks the install file is exist or not.
	* If you want to check the data version, you can do it with Install.txt file reading.
	* */
	public static boolean CheckResource(String strInstallPath)
	{
		String  strFlagFile = strInstallPath + File.separator + Global.INSTALL_CHECK_FILE_NAME;
		try
		{
			// read the install.txt and check the data version here.
			FileReader fin = new FileReader(strFlagFile);
			// read() returns the first character's code, or -1 for an empty file, which fails the
			// check; a missing file throws FileNotFoundException, so the method also returns
			// false.
			int     nDataVstr = fin.read();

			if (nDataVstr != DATA_VERSION)
			{
				fin.close();

				return false;
			}
			fin.close();
		}
		catch (IOException e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Same check as CheckResource but against prov.txt in the install path: true only if its first
	 * character has code DATA_VERSION.
	 */
	public static boolean CheckAlzza(String strInstallPath)
	{
		String  strFlagFile = strInstallPath + File.separator + Global.INSTALL_CHECK_PROV_NAME;
		try
		{
			FileReader fin = new FileReader(strFlagFile);
			int     nDataVstr = fin.read();

			if (nDataVstr != DATA_VERSION)
			{
				fin.close();

				return false;
			}
			fin.close();
		}
		catch (IOException e)
		{
			return false;
		}

		return true;
	}

	// STORAGE SIZE CHECK METHODS

	public static long getAvailableInternalMemorySize() {
		// Free bytes are available blocks times block size; available blocks exclude those
		// reserved for the system, so this can be less than the total free space.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	public static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Same calculation for primary external storage, but returns -1 when it is not mounted, so
	 * callers must handle a negative value.
	 */
	public static long getAvailableExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		} else {
			return -1;
		}
	}
}
