/*
 * Shows a non-cancelable two-button confirm dialog on the given activity and reports which button
 * was chosen back to Unity by message. It is a Runnable so a caller can post it to the UI thread,
 * where the AlertDialog must be built and shown; OpenEscapeDialog does this.
 */
package com.calvotor.yts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

class DialogWorker
        implements Runnable {

    private Activity activity;
    private String title;
    private String message;
    private String yesmsg;
    private String nomsg;

    public DialogWorker(Activity activity, String title, String message, String yesmsg,String nomsg) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.yesmsg = yesmsg;
        this.nomsg = nomsg;
    }



    public void run() {
        showDialog();
    }

    private void showDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        // Positive button: calls ApplicationQuit on the Unity GameObject AppQuitDialogControl,
        // passing an empty string.
        alertDialogBuilder.setPositiveButton(yesmsg, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                UnityPlayer.UnitySendMessage("AppQuitDialogControl", "ApplicationQuit", "");

            }
        });

        // Negative button: calls OnCloseEscapeDialog on the same GameObject instead.
        alertDialogBuilder.setNegativeButton(nomsg, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                UnityPlayer.UnitySendMessage("AppQuitDialogControl", "OnCloseEscapeDialog", "");
            }
        });

        // Without this, back or an outside tap would close the dialog with no message sent to
        // Unity.
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
