/*
 * Holds state shared across the GCM plugin: the receiver name stored by GCMPlugin.Init, and a flag
 * that turns debug logging through Log on or off.
 */
package com.calvotor.yts.gcmplugin;

import android.util.Log;

final public class CommonUtilities {

    static String strReceiver;
    
	static boolean enableLogging = false;
    // Tag used on log messages.
    static final String TAG = "GCMPlugin";
    
    
    static void Log(String tag, String txt)
    {
    	if(enableLogging == true) {
    		Log.d(tag, txt);
    	}
    }
}
