/*
 * Shows the workspace URL and the time of the last sync, and runs all sync tasks when the big
 * button is pressed. Sync results come back through onResult, since this activity is registered as
 * App's listener between onResume and onPause. Two taps on the URL within 400 ms open a server
 * selection dialog, through ServerUrlTapCheck, ServerSelectDialogTask and
 * ServerSelectDismissListener.
 */
package com.obronex.sonoapp.activity.serverinfo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.module.ModuleSetting;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.service.SyncService;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.Callback2;
import com.obronex.sonoapp.util.DialogHelper;
import com.obronex.sonoapp.view.BigButton;

import app.meter.log.WorkspaceType;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServerInfoActivity extends UnsyncedDataActivity implements Callback2 {
	private Context context = this;

	private BigButton updateButton;
	TextView urlValue;
	private TextView lastSyncedValue;
	/**
	 * Read and reset by ServerUrlTapCheck; selectedServer is written by ServerSelectDialogTask and
	 * read by ServerSelectDismissListener.
	 */
	int urlTapCount = 0;
	ModuleSetting<WorkspaceType> selectedServer;

	@Override
	public void onResult(final String result) {
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				if( updateButton.isSpinning() ) {

					String lastSynced = new SimpleDateFormat("dd/MM/yyyy HH.mm.ss").format(new Date(App.getInstance().getLastSynchronisedTime()));
					lastSyncedValue.setText( lastSynced );
					updateButton.showText( getString(R.string.bigbutton_update) );

					if( !result.isEmpty() ) {
						String alertMessage = String.format( context.getString(R.string.dialog_text_server_connection_error), result );
						DialogHelper.showAlertWithCancelable(
								context, context.getString(R.string.dialog_header_error), alertMessage, null, false );
					}
				}
			}
		});
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_server_info );


		urlValue = (TextView) findViewById( R.id.server_info_url_value );
		lastSyncedValue = (TextView) findViewById( R.id.server_info_last_synchronised_value );

		updateButton = (BigButton) findViewById( R.id.bigButton );
		updateButton.setText( getString(R.string.bigbutton_update) );
		updateButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Clicks while spinning are ignored, so only one sync run starts at a time.
				if( !updateButton.isSpinning() ) {
					App.getInstance().resetNewestFirmwareModifiedTime();
					updateButton.startSpinner();
					SyncService.startAllTasks( context, App.getInstance().getSerialNumber() );
				}
			}
		});

		urlValue.setText( App.getInstance().getSonoWorkspaceUrl() );

		String lastSynced = new SimpleDateFormat("dd/MM/yyyy HH.mm.ss").format(new Date(App.getInstance().getLastSynchronisedTime()));
		lastSyncedValue.setText( lastSynced );
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The listener is cleared while paused, so results are delivered here only while the
		// screen is in front.
		App.getInstance().setListener( null );
	}

	@Override
	protected void onResume() {
		super.onResume();

		App.getInstance().setListener( this );
	}

	/**
	 * Each tap posts a check 400 ms later, and each check resets the count. Example: taps 200 ms
	 * apart make the first check see 2 and open the dialog; the second check sees 0. A single tap
	 * sees 1 and is discarded.
	 */
	public void serverUrlTapped( View view ) {
		urlTapCount++;
		Handler handler = new Handler();
		handler.postDelayed( new ServerUrlTapCheck( this, this ), 400 );
	}
}
