/*
 * Applies a server choice when the selection dialog closes. If the setting changed, it stores the
 * new workspace, clears the missing-sync flag, resets the Retrofit client and updates the URL
 * label. It then starts OneTimeCode and closes the current task's activities.
 */
package com.obronex.sonoapp.activity.serverinfo;

import android.content.DialogInterface;
import android.content.Intent;

import com.obronex.sonoapp.activity.login.OneTimeCode;
import com.obronex.sonoapp.service.RetrofitClient;
import com.obronex.sonoapp.util.App;

class ServerSelectDismissListener implements DialogInterface.OnDismissListener {
    final ServerSelectDialogTask task;

    ServerSelectDismissListener( ServerSelectDialogTask task ) {
        this.task = task;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // If the setting is unchanged, closing the dialog does nothing.
        if( task.tapCheck.activity.selectedServer.isChanged() ) {
            App.getInstance().setSonoWorkspace( task.tapCheck.activity.selectedServer.getValue() );
            // The missing-sync flag is cleared and the client reset before the new workspace is used.
            App.getInstance().setMissingSync( false );
            RetrofitClient.reset();
            task.tapCheck.activity.urlValue.setText( App.getInstance().getSonoWorkspaceUrl() );

            Intent intent = new Intent( task.tapCheck.context, OneTimeCode.class );
            // Passes a boolean extra under this key to OneTimeCode.
            intent.putExtra( "BYPASS_IS_PAIRED", true );
            task.tapCheck.activity.startActivity( intent );
            // Closes this activity and the activities below it in the task that share its
            // affinity, so the app continues from the new OneTimeCode screen.
            task.tapCheck.activity.finishAffinity();
        }
    }
}
