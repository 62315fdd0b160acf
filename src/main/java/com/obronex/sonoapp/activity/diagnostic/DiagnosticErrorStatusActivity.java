/*
 * Shows the meter's alarm code, the meter's error list and a connected module's error list.
 * statusRequestHandler first requests the alarm code, then ErrorBits and ModuleConnectionStatus.
 * onReply fills the views from those replies, and when a module is connected it starts
 * pollRequestHandler. That handler sends a module command wrapping GET_PID for ErrorBits, then
 * asks for the module's response, which onReply unpacks. The statusRequestPending flag is shared
 * by both handlers, onReply and onAlertAcknowledged, and decides whether the module steps run and
 * when the run may finish.
 */
package com.obronex.sonoapp.activity.diagnostic;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.VibrationHelper;
import com.obronex.sonoapp.view.BigButton;

import app.director.bits.AlarmBits;
import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import meter.reading.MeterProfile;
import meter.reading.MeterValueReader;
import app.reader.errors.ErrorCode;
import app.meter.log.ErrorFormatter;

public class DiagnosticErrorStatusActivity extends UnsyncedDataActivity {
	
	
	private TextView meterErrorCodeView;
	private TextView meterErrorListView;
	private TextView moduleErrorListView;
	private BigButton actionButton;
	/**
	 * Set to true only when the GET_PIDS reply reports module connection status "1". It gates both
	 * frames of pollRequestHandler and the UNKNOWN_MODULE finish in onAlertAcknowledged.
	 */
	private boolean statusRequestPending = false;
	
	/**
	 * Runs before every query, so text and the module flag from an earlier run never mix with new
	 * replies.
	 */
	private void resetViews() {
		statusRequestPending = false;
		meterErrorCodeView.setText("");
		meterErrorListView.setText("");
		moduleErrorListView.setText("");
	}
	

    @Override
    protected void onReply(Response2 reply) {
    	// Built for every reply but read only in the GET_PIDS branch.
    	MeterValueReader pr = MeterValueReader.forDevice(reply);
    	if (reply.getCommandType().equals(CommandCode.GET_ALARM_E_CODE_REPLY)) {
            AlarmBits eCode = AlarmBits.wrap(reply.getPayload());
            String meterErrorCodeString = eCode.alarmRepresentation(getResources().getString(R.string.no_errors));
            meterErrorCodeView.setText(meterErrorCodeString);
    		
    	} else if (reply.getCommandType().equals(CommandCode.GET_PIDS_REPLY)) {
    		
    		// Compares formatted text, so only exactly "1" counts as a connected module. Any other
    		// value, such as "0", takes the no-module branch below.
    		statusRequestPending = pr.readValue(MeterParameter.ModuleConnectionStatus).getFormatted().equals("1");
    		// The first argument is true here for the meter list and false for the module list
    		// further down.
    		meterErrorListView.setText(ErrorFormatter.getHtmlFormatted(true, reply.getAddress(), pr.readValue(MeterParameter.ErrorBits).getFormatted()));
    		
    		if (statusRequestPending) {
                // Starts the second exchange. The loading dialog and spinner stay up until the
                // nested module reply or an UNKNOWN_MODULE alert ends the run.
                sendRequest(pollRequestHandler, "ErrorStatu(getRequest)");

    		} else {
                moduleErrorListView.setText(R.string.activity_configure_module_setup_no_module_found);
                dismissLoadingDialog();
                // The automatic query from onCreate never starts the spinner, so in that case only
                // the dialog is dismissed.
                if (actionButton.isSpinning()) {
                    actionButton.showCheckmarkThenRestore();
                    VibrationHelper.vibrate2();
                }
    		}
    		
    	} else if (reply.getCommandType().equals(CommandCode.REQUEST_MODULE_RESPONSE_REPLY)) {
    		// The reply wraps the module's own response, and that inner response supplies both the
    		// values and the address for formatting.
    		Response2 moduleResponse = reply.getNested();
    		MeterValueReader modulePr = MeterValueReader.forDevice(moduleResponse);
    		// If the module reply carries no ErrorBits, no view changes and the dialog stays open.
    		if (modulePr.readValue(MeterParameter.ErrorBits) != null) {
        		moduleErrorListView.setText(ErrorFormatter.getHtmlFormatted(false, moduleResponse.getAddress(), 
                	    modulePr.readValue(MeterParameter.ErrorBits).getFormatted()));
                dismissLoadingDialog();
                if (actionButton.isSpinning()) {
                    actionButton.showCheckmarkThenRestore();
                    VibrationHelper.vibrate2();
                }
    		}
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_diagnostic_error_status);
        meterErrorCodeView = (TextView)findViewById(R.id.activity_diagnostic_error_status_meter_error_code);
        meterErrorListView = (TextView)findViewById(R.id.activity_diagnostic_error_status_meter_error_list);
        moduleErrorListView = (TextView)findViewById(R.id.activity_diagnostic_error_status_module_error_list);
        actionButton = (BigButton) findViewById(R.id.bigButton);
        resetViews();
        actionButton.setOnClickListener(new View.OnClickListener() {
    	    @Override
            public void onClick(View v) {
                // Taps during a running query are ignored, so two request chains never overlap.
                if (!actionButton.isSpinning()) {
            	    resetViews();
                    actionButton.startSpinner();
                    DiagnosticErrorStatusActivity.this.showLoadingDialog();
                    sendRequest(statusRequestHandler, "ErrorStatu(getRequest)");            	    
                }
            }
        });
        // Queries once automatically on open, with the dialog but without the button spinner.
        showLoadingDialog();
        sendRequest(statusRequestHandler, "ErrorStatu(getRequest)");
    }

	@Override
	public void onAlertAcknowledged(ErrorCode errorCode) {
		// An acknowledged UNKNOWN_MODULE alert during the module poll ends the run the same way a
		// module reply does. Without this the dialog would stay open.
		if (errorCode.equals(ErrorCode.UNKNOWN_MODULE)) {
			if (statusRequestPending) {
				dismissLoadingDialog();
				if (actionButton.isSpinning()) {
					actionButton.showCheckmarkThenRestore();
					VibrationHelper.vibrate2();
				}
			}
		}
	}
    
	
	
	
	private final MeterProfile statusRequestHandler = new MeterProfile(){
        @Override
        public byte[] buildRequest(int depth, Device mapping) {
        	// depth selects the step: 0 gives the alarm-code frame, 1 gives the PID frame, and
        	// from depth 2 on no frame is built.
        	if (depth == 0) {
        		// Clears the flag at the start of each chain, so a module seen in an earlier run
        		// cannot enable pollRequestHandler before the new GET_PIDS reply arrives.
        		statusRequestPending = false;
        		return ByteUtils.buildCommandFrame(CommandCode.GET_ALARM_E_CODE);
        	} else if (depth == 1) {
        		// PID definitions are resolved against the device mapping passed in for this
        		// request.
        		PidDefinition pid1 = PidDefinition.fromKey(MeterParameter.ErrorBits, mapping);
        		PidDefinition pid2 = PidDefinition.fromKey(MeterParameter.ModuleConnectionStatus, mapping);
            	return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS, ByteUtils.encodeParamVarargs(pid1, pid2));
        	} else {
        		return null;
        	}
        }
        
        @Override
        public CommandCode[] getRecords() {
        	return new CommandCode[]{CommandCode.GET_ALARM_E_CODE, CommandCode.GET_PIDS};
        }
        
        @Override
        public MeterParameter[] getFields() {
        	return new MeterParameter[] {};
        }
    };


	private final MeterProfile pollRequestHandler = new MeterProfile(){
        @Override
        public byte[] buildRequest(int depth, Device mapping) {
        	// Both frames require statusRequestPending, so this handler builds nothing unless the
        	// last GET_PIDS reply reported a connected module.
        	if (depth == 0 && statusRequestPending) {
        		PidDefinition pid1 = PidDefinition.fromKey(MeterParameter.ErrorBits, mapping);
        		// A complete GET_PID frame is built, its first byte is removed, and the rest
        		// becomes the payload of MODULE_COMMAND, so the module query travels inside the
        		// meter command.
        		byte[] payload = ByteUtils.stripFirstByte(ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID, ByteUtils.pidToBytes(pid1)));
        		return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, payload);
        	} else if (depth == 1 && statusRequestPending) {
        		// Fetches the module's answer, which comes back as REQUEST_MODULE_RESPONSE_REPLY
        		// holding the nested response read in onReply.
        		return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
        	} else {
        		return null;
        	}
        }

        @Override
        public CommandCode[] getRecords() {
        	return new CommandCode[]{};
        }

        // GET_PIDS is listed as optional while getRecords lists none.
        @Override
        public CommandCode[] getOptionalRecords() {
        	return new CommandCode[]{CommandCode.GET_PIDS};
        }

        @Override
        public MeterParameter[] getFields() {
        	return new MeterParameter[] {};
        }
    };

}
