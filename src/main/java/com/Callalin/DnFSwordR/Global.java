/*
 * Package-wide constants and mutable static fields, including the log tag and the flag file names
 * that BNVInstaller uses to mark and check installation.
 */
package com.Callalin.DnFSwordR;

class Global
{
    public static boolean b_check = false;
    public static String callUrl = "";
    public final static String TAG = "Debug_Android";
    public final static boolean USING_KOREAN = true;

	public static final String INSTALL_FILE_NAME        = "Resource.zip";           // archived resource file name.
	public static final String INSTALL_CHECK_FILE_NAME  = "Install.txt";
	public static final String INSTALL_CHECK_PROV_NAME  = "prov.txt";
}
