/*
 * Shows the NB-IoT server configuration that `App` holds and lets the user start a download of it
 * for the current serial number through `SyncService`. While resumed, the activity registers
 * itself as the `App` listener. `onResult` moves onto the UI thread, and `reloadOnUiThread`
 * redraws only while the button spinner runs, which also restores the button text.
 * `showConfiguration` fills the fields and an error line from whatever configuration `App`
 * returns.
 */
package com.obronex.sonoapp.activity.configure.module;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.service.SyncService;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.Callback2;
import com.obronex.sonoapp.view.BigButton;

import app.meter.log.ServerConfig;

/**
 * Retrieves the NB IoT configuration from the server.
 */
public class ModuleNBIoTServerConfiguration extends UnsyncedDataActivity implements Callback2 {

    private TextView hostNameView;
    private TextView simCdnView;
    private TextView certificateView;
    private TextView ipOneView;
    private TextView portOneView;
    private TextView ipTwoView;
    private TextView portTwoView;
    private TextView errorStatusView;
    private BigButton updateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_module_nbio_server_configuration);

        hostNameView = (TextView) findViewById(R.id.server_host_name);
        simCdnView = (TextView) findViewById(R.id.sim_cdn_configuration);
        certificateView = (TextView) findViewById(R.id.server_certificate);
        ipOneView = (TextView) findViewById(R.id.server_one_ip_address);
        portOneView = (TextView) findViewById(R.id.server_one_port);
        ipTwoView = (TextView) findViewById(R.id.server_two_ip_address);
        portTwoView = (TextView) findViewById(R.id.server_two_port);
        errorStatusView = (TextView) findViewById(R.id.server_error_status);

        updateButton = (BigButton) findViewById(R.id.bigButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Clicks while the spinner runs are ignored, so only one download task is started at a
            // time.
            if (!updateButton.isSpinning() && !updateButton.isSpinning()) {
                // The server setting is ensured before the task is started.
                App.getInstance().ensureSonoWorkspace();

                updateButton.startSpinner();

                // The task runs in `SyncService`; completion reaches this screen only through the
                // `App` listener set in `onResume`.
                SyncService.startTask(ModuleNBIoTServerConfiguration.this,
                        App.getInstance().getSerialNumber(),
                        SyncService.SyncTask.DownloadNbIoTConfiguration);
            }
            }
        });

        showConfiguration();
    }

    /**
     * Does nothing unless a download was started from this screen. When `onResume` calls it with
     * the spinner running, it stops the spinner and shows whatever configuration `App` holds,
     * whether or not the download has finished.
     */
    private void reloadOnUiThread() {
        if (updateButton.isSpinning()) {
            updateButton.showText(getString(R.string.bigbutton_update));
            showConfiguration();
        }
    }

    /**
     * When `App` has no configuration, only the error line changes and the other fields keep their
     * previous text; a configuration that is present but invalid is still displayed in full.
     */
    private void showConfiguration() {
        final ServerConfig configuration = App.getInstance().getNbiotConfiguration();
        if (configuration != null) {
            hostNameView.setText(configuration.getServerHostName());
            simCdnView.setText(configuration.getSimCdn());
            certificateView.setText(configuration.getCertificateFileName());
            ipOneView.setText(configuration.getIpAddressOne());
            // Ports go through `String.valueOf` because `TextView.setText(int)` would treat the
            // number as a string resource id.
            portOneView.setText(String.valueOf(configuration.getPortOne()));
            ipTwoView.setText(configuration.getIpAddressTwo());
            portTwoView.setText(String.valueOf(configuration.getPortTwo()));

            if (configuration.isValid()) {
                errorStatusView.setText("");
            } else {
                errorStatusView.setText(R.string.activity_configure_module_nbiot_server_invalid_configuration);
            }
        } else {
            errorStatusView.setText(R.string.activity_configure_module_nbiot_server_no_configuration);
        }
    }

    @Override
    public void onResult(String result) {
        // The result text is ignored; the reload is posted to the UI thread because it touches
        // views.
        runOnUiThread(() -> reloadOnUiThread());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is cleared while paused and set again in `onResume`, so results only reach
        // a visible screen.
        App.getInstance().setListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().setListener(this);
        reloadOnUiThread();
    }
}
