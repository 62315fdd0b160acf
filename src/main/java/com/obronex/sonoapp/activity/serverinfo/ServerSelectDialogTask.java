/*
 * Runnable that opens a radio list of four workspace types. The user's choice goes into a setting
 * stored on the activity, and ServerSelectDismissListener handles it when the dialog closes.
 */
package com.obronex.sonoapp.activity.serverinfo;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.dialog.RadioListDialog;
import com.obronex.sonoapp.activity.configure.module.ModuleSetting;
import com.obronex.sonoapp.util.App;

import app.meter.log.WorkspaceType;

import java.util.ArrayList;
import java.util.List;

class ServerSelectDialogTask implements Runnable {
    final ServerUrlTapCheck tapCheck;



    ServerSelectDialogTask( ServerUrlTapCheck tapCheck ) {
        this.tapCheck = tapCheck;
    }

    @Override
    public void run() {
        // A fresh setting seeded with the current workspace is stored on the activity, where the
        // dismiss listener reads it.
        tapCheck.activity.selectedServer = new ModuleSetting<>( App.getInstance().getSonoWorkspace() );

        // The order of this list is the order of choices in the dialog.
        List<WorkspaceType> items = new ArrayList<>();
        items.add( WorkspaceType.SonoWorkspace );
        items.add( WorkspaceType.ReleaseSonoWorkspace );
        items.add( WorkspaceType.DevelopmentSonoWorkspace );
        items.add( WorkspaceType.NBIoTSonoWorkspace );

        RadioListDialog<WorkspaceType> dlg = new RadioListDialog<>( items, R.string.activity_login_select_server );

        dlg.show( tapCheck.context, new ServerSelectDismissListener( this ), tapCheck.activity.selectedServer );
    }
}
