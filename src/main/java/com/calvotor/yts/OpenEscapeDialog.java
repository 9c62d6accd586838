/*
 * Called from Unity script to show the quit dialog; it posts a DialogWorker to the current
 * activity's UI thread and logs any exception raised while posting.
 */
package com.calvotor.yts;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class OpenEscapeDialog {

    public void openEscapeDialog(String title,String message, String yesmsg,String nomsg) {
        try {

            UnityPlayer.currentActivity
                    .runOnUiThread(new DialogWorker(UnityPlayer.currentActivity,title, message,yesmsg,nomsg));

        } catch (Exception e) {

            Log.d("OpenReview", "Error Start Thread..", e);
        }
    }

}
