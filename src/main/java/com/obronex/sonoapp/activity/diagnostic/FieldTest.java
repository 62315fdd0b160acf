/*
 * Runs a field test as one request chain that alternates between a diagnostic run request (RUN)
 * and chunked reads of the resulting data (FETCH). The phase field is the shared state: onReply
 * advances it and buildRequest reads it to choose the next frame. Each data block starts with a
 * 4-byte little-endian length and is fetched in pieces of up to 200 bytes. After ten blocks the
 * phase becomes DONE, and the hex dumps are saved in front of earlier field tests before a sync is
 * started. A progress percentage is derived from each reply's sequence number.
 */
package com.obronex.sonoapp.activity.diagnostic;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.service.SyncService;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.DialogHelper;
import com.obronex.sonoapp.view.BigButton;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.crypto.params.ByteCodec;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import meter.reading.MeterProfile;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class FieldTest extends UnsyncedDataActivity {

	/**
	 * State that helps alternate between request run and fetch
	 */
	private enum Phase {
		RUN(1), FETCH(2), DONE(3);

		final int value;

		Phase(int value) {
			this.value = value;
		}

		/**
		 * Any value without a matching phase maps to DONE, so DONE.next() (4) stays DONE and
		 * RUN.previous() (0) also gives DONE.
		 */
		private static Phase fromValue(int target) {
			for (Phase phase : Phase.values()) {
				if (phase.value == target) {
					return phase;
				}
			}
			return DONE;
		}

		public Phase next() {
			return fromValue(value + 1);
		}

		public Phase previous() {
			return fromValue(value - 1);
		}
	}

	private final static byte[] actionRequestPayload = new byte[] { (byte) 0x01, (byte) 0xA5 };
	private final static byte[] endMarker = new byte[] { (byte) 0x00, (byte) 0x23 };
	private BigButton runButton;
	private boolean finished = false;
	private ArrayList<String> results = new ArrayList<String>();
	/**
	 * Initial estimate of the total reply count for the progress bar. The first FETCH reply of
	 * each block replaces it.
	 */
	private int progressTotal = 90;
	private int blockCount = 0;
	private int requestOffset = 0;
	/**
	 * Starts at 4 so the first read of a block fetches only the length prefix.
	 */
	private int requestLength = 4;
	private int expectedLength = 0;
	private byte[] receivedData = new byte[0];
	private Phase phase = Phase.RUN;

    @Override
    public void onReply(Response2 reply) {
    	
    	// Example: sequence number 9 with progressTotal 90 gives 9 / 90 * 100 = 10 percent.
    	double step = Double.valueOf(reply.getSequenceNumber());
    	double divisor = Double.valueOf((double)progressTotal);
    	int percentage = (int) ((step / divisor) * 100);
    	getLoadingDialog().setProgress(percentage);
            
    	switch (phase) {
	    	case RUN:
	    		// The reply to the run request moves straight to FETCH, and nothing in its payload
	    		// is read.
	    		phase = phase.next();
	    		break;
	    		
	    	case FETCH:
	    		if (receivedData.length == 0) {
	    			App.getInstance().getLogger().debug("FieldTest", "Handling start of diagnosis data");
	    			ByteBuffer bb = ByteBuffer.wrap(reply.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
	    			// The first 4 bytes give the block length. That length counts the prefix
	    			// itself, because the whole payload, prefix included, is appended at the next
	    			// step.
	    			expectedLength = bb.getInt();
	    			int chunkSize = 200;
	    			// Example: expectedLength 450 gives ceil(450 / 200) = 3, so progressTotal = 10
	    			// * 3 + 10 - 1 = 39.
	    			progressTotal = 10 * ((expectedLength + chunkSize - 1) / chunkSize) + 10 - 1;
	    		}
	    		receivedData = ByteCodec.concat(receivedData, reply.getPayload());
	    		requestOffset = receivedData.length;
	    		// Example with expectedLength 450: after the 4-byte prefix it reads 200 bytes at
	    		// offset 4, then 200 at 204, then min(450 - 404, 200) = 46 at 404, which reaches
	    		// 450.
	    		requestLength = Math.min(expectedLength - receivedData.length, 200);
	    		if (receivedData.length == expectedLength) {
	    			App.getInstance().getLogger().debug("FieldTest", "Handling end of diagnosis data");
	    			// endMarker is placed in front of the block before it is hex-encoded, and each
	    			// block becomes one result line.
	    			receivedData = ByteCodec.concat(endMarker, receivedData);
	    			results.add(ByteUtils.toHex(receivedData));
	    			receivedData = new byte[0];
	    			blockCount++;
	    			requestOffset = 0;
	    			requestLength = 4;
		    		// Fewer than ten blocks goes back to RUN for a fresh run request, while the
		    		// tenth block moves on to DONE.
		    		if (blockCount >= 10) {
		    			App.getInstance().getLogger().debug("FieldTest", "Finishing up...");
		    			phase = phase.next();
		    		} else {
		    			phase = phase.previous();
		    		}
	    		}
	    		break;
	    		
	    	default:
				break;
	    }
    	
    	// Setting finished stops the button from starting another test in this activity instance.
    	if (runButton.isSpinning() && Phase.DONE.equals(this.phase)) {
    		finished = true;
    		runButton.showCheckmarkThenRestore();
    		this.dismissLoadingDialog();
    		String formattedDump = "";
    		for (String singleLine : results) {
    			formattedDump += singleLine + "\n";
    		}
    		ArrayList<String> pendingDumps = new ArrayList<String>();
    		pendingDumps.add(formattedDump);
    		
    		// The new dump goes first and any stored dumps follow it.
    		ArrayList<String> preexistingDumps = App.getInstance().getFieldTests();
    		if (preexistingDumps != null) {
    			pendingDumps.addAll(preexistingDumps);
    		}
    		
    		App.getInstance().saveFieldTests(pendingDumps);
    		SyncService.startAllTasks(this, App.getInstance().getSerialNumber());
    	}
    }
    
    
	@Override
	protected ProgressDialog createDialog() {
        return DialogHelper.createLoadingDialog(this, true);
	}
	
	@Override
	public void onCommError(EnumResult error) {
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().info("FieldTest", "onCreate this Activity.");
        setContentView(R.layout.activity_diagnostic_field_test);
        // Keeps the screen on while the long run and read sequence is in progress.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
        runButton = (BigButton) findViewById(R.id.bigButton);
        runButton.setOnClickListener(new View.OnClickListener() {
    	    @Override
            public void onClick(View v) {
                if (!runButton.isSpinning() && !finished) {
                	runButton.startSpinner();
        	        showLoadingDialog();
        	        sendRequest(new MeterProfile(){
                        
                    	@Override
                    	public CommandCode[] getRecords() {
                    		return new CommandCode[] {CommandCode.DIAGNOSTIC_ACTION_REQUEST, CommandCode.DIAGNOSTIC_DATA_REQUEST};
                    	}
                    	
                        @Override
                        public byte[] buildRequest(int depth, Device meterMap) {
                        	// depth is ignored. The frame depends only on phase, and DONE yields
                        	// no frame.
                        	switch (phase) {
        			        	case RUN:
        			    			App.getInstance().getLogger().debug("FieldTest", "Generating request for fresh diagnostic run");
        			        		return ByteUtils.buildCommandFrameWithPayload(CommandCode.DIAGNOSTIC_ACTION_REQUEST, actionRequestPayload);
        			        		
        			        	case FETCH:
        			    			App.getInstance().getLogger().debug("FieldTest", "Generating request for diagnostic with offset: " + requestOffset + " length: " + requestLength);
        		        			// The payload is three shorts: 0, the offset and the length,
        		        			// for example 0, 4, 200 for the first chunk after the prefix.
        		        			return ByteUtils.buildCommandFrameWithPayload(CommandCode.DIAGNOSTIC_DATA_REQUEST, ByteUtils.packShorts(0, requestOffset, requestLength));
            	
        			        	default:
        			        		return null;        			        
                        	}
                        }
                        
                        @Override
                        public boolean acceptsError(ErrorCode error) { 
                        	// During RUN, NO_METER_DEVICE moves the phase to FETCH. The method
                        	// returns false only for that error and true for every other error.
                        	if (phase.equals(Phase.RUN) && ErrorCode.NO_METER_DEVICE.equals(error)) phase = phase.next();
                        	return !ErrorCode.NO_METER_DEVICE.equals(error); 
                        }                        

						@Override
						public MeterParameter[] getFields() {
							return new MeterParameter[] {};
						}
                    
                    }, "FieldTest(getRequest)");
                }
            }
        });
    }
    
}
