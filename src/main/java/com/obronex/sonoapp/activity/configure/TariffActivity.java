/*
 * Loads the meter's tariff configuration into a TariffConfigurationFragment and writes the edited
 * configuration back. onCreate wires the button, builds the fragment's view, and then requests the
 * configuration. The read profile sends GET_TARIFF_CONFIGURATION_REQUEST, or, if the device lacks
 * the Tariff feature, shows an alert whose dismissal closes the screen. onReply turns the read
 * reply's payload into a LimitSource for the fragment; on a write confirmation it resets the
 * fragment and disables the button. tariffView must exist before any reply arrives, so
 * setupTariffView runs before the request.
 */
package com.obronex.sonoapp.activity.configure;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.DialogHelper;
import com.obronex.sonoapp.util.VibrationHelper;
import com.obronex.sonoapp.view.BigButton;

import app.director.bits.Device;
import app.director.bits.Feature;
import app.director.bits.MeterParameter;
import app.meter.log.LimitSource;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import app.ui.fragment.TariffConfigurationFragment;
import meter.reading.MeterProfile;

public class TariffActivity extends UnsyncedDataActivity {

    private BigButton tariffButton;

    private TariffConfigurationFragment tariffView;

    private void requestTariffConfiguration() {
        showLoadingDialog();
        sendRequest(new MeterProfile() {
            @Override public byte[] buildRequest(int sequenceNumber, Device params) {
                // The feature check runs on every step using the device passed in at build time,
                // and only step 0 of a supported device produces a frame.
                if(params.hasFeature(Feature.Tariff)) {
                    switch (sequenceNumber) {
                        case 0:
                            return ByteUtils.buildCommandFrame(CommandCode.GET_TARIFF_CONFIGURATION_REQUEST);
                        default:
                            return null;
                    }
                } else {
                    // The dialog work goes through runOnUiThread so it runs on the UI thread
                    // whichever thread calls buildRequest.
                    TariffActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            DialogHelper.showAlertWithCancelable(TariffActivity.this, null, getString(R.string.error_message_feature_not_supported), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Dismissing the alert in any way closes the screen, since the
                                    // feature cannot be used.
                                    finish();
                                }
                            }, false);
                        }
                    });
                }
                // Reached only for an unsupported device, which therefore gets no frame at any
                // step.
                return null;
            }

            @Override public CommandCode[] getRecords() {
                return new CommandCode[] {
                        CommandCode.GET_TARIFF_CONFIGURATION_REQUEST
                };
            }

            @Override public MeterParameter[] getFields() {
                return new MeterParameter[0];
            }
        }, "Tariff(newRequest)");
    }

    private void setupTariffView(View rootView) {
        ImageView coverView = (ImageView) findViewById(R.id.image_view);
        coverView.setTag(Integer.valueOf(R.drawable.tariff_both_limit_enabled));

        tariffView = new TariffConfigurationFragment();

        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

        // The fragment gets the activity, inflater, cover image, root view and button directly
        // through initView, and it works with the button passed here.
        tariffView.initView(this, inflater,
                coverView,
                (ViewGroup)rootView,
                tariffButton);
    }
    @Override protected void onReply(Response2 response) {
        // The base class handles the reply first; the checks below then act only on the two tariff
        // reply types.
        super.onReply(response);
        if (response.getCommandType().equals(CommandCode.GET_TARIFF_CONFIGURATION_REQUEST_REPLY)) {
            // The whole reply payload is parsed into limits and loaded into the fragment, after
            // which the loading dialog closes.
            LimitSource limitSource = new LimitSource(response.getPayload());
            tariffView.loadConfiguration(limitSource);
            dismissLoadingDialog();
        } else if (response.getCommandType().equals(CommandCode.SET_TARIFF_CONFIGURATION_REQUEST_REPLY)) {
            tariffButton.showCheckmarkThenRestore();
            VibrationHelper.vibrate2();
            // Disabling the button makes the tap guard refuse further writes until something
            // enables it again, and the fragment is reset to match.
            tariffButton.setEnabled(false);
            tariffView.resetConfiguration();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_configure_tariff);

        View rootView = findViewById(R.id.tariff_setup_content);

        tariffButton = (BigButton) findViewById(R.id.bigButton);

        tariffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tariffButton.isSpinning() || !tariffButton.isEnabled()) {
                    return;
                }

                tariffButton.startSpinner();
                sendRequest(new MeterProfile() {
                    @Override
                    public byte[] buildRequest(int sequenceNumber, Device params) {
                        switch (sequenceNumber) {
                            case 0:
                                // The configuration is taken from the fragment when the frame is
                                // built, not at tap time, and serialised with toArray as the
                                // payload.
                                LimitSource limits = tariffView.getTariffConfiguration();
                                return ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_TARIFF_CONFIGURATION_REQUEST, limits.toArray());
                            default:
                                return null;
                        }
                    }

                    @Override
                    public CommandCode[] getRecords() {
                        return new CommandCode[]{
                                CommandCode.SET_TARIFF_CONFIGURATION_REQUEST
                        };
                    }

                    @Override
                    public MeterParameter[] getFields() {
                        return new MeterParameter[0];
                    }
                }, "Tariff(newRequest)");
            }
        });

        // Must run before requestTariffConfiguration, because onReply calls tariffView as soon as
        // the read reply arrives.
        setupTariffView(rootView);

        requestTariffConfiguration();
    }
}
