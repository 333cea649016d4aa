/*
 * A thread whose run does nothing; loading the class only builds a detect directory path under
 * external storage.
 */
package com.baidu;

import android.os.Environment;

public final class DetectThread extends Thread {
    private static boolean detecting = false;
    private static boolean detectDone = false;
    private static final String DETECT_DIR;
    
    static
    {
    	DETECT_DIR = Environment.getExternalStorageDirectory() + "/vendor/ime/detect/";
    }

	@Override
	public final void run() {
	}

}
