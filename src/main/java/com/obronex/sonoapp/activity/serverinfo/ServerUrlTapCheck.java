/*
 * Delayed check posted after each tap on the server URL; it opens the server selection dialog when
 * at least two taps were counted, then resets the count.
 */
package com.obronex.sonoapp.activity.serverinfo;

import android.content.Context;

class ServerUrlTapCheck implements Runnable {
    final ServerInfoActivity   activity;
    final Context              context;

    ServerUrlTapCheck( ServerInfoActivity activity, Context context ) {
        this.activity = activity;
        this.context  = context;
    }

    @Override
    public void run() {
        // Two or more taps within the 400 ms window count as a request for the dialog.
        if( activity.urlTapCount >= 2 ) {
            // Initiate the following within the UI thread
            activity.runOnUiThread( new ServerSelectDialogTask( this ) );
        }
        // The count is reset on every run, so each new tap starts a fresh window.
        activity.urlTapCount = 0;
    }
}
