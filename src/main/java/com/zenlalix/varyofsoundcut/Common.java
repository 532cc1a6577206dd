/*
 * Shared constants: the external storage root and a VaryOfSound folder under it, resolved once
 * when the class loads, plus an ID, a URL, a dialog code and ad switches.
 */
package com.zenlalix.varyofsoundcut;

public class Common {
	public static final String SD =  android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String FOLDER = SD + "/VaryOfSound";
	
	//comment 自己的魔術
	public static final String COMMENT = "com.zenlalix.varyofsoundcut";
	public static final String LIKE = "http://goo.gl/G2vqJg";
	
	
	public static final int DIALOG_DISMISS = 0;
	
	public static final boolean ADVENABLE = true;
	public static final boolean ADVTEST = false;
	
}
