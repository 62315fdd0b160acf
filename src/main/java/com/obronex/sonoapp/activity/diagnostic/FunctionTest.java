/*
 * Checks whether the meter works acceptably. A button tap requests six PIDs, and onReply handles
 * only the GET_PIDS reply. When filtered flow rate, temperature difference and error bits are all
 * present, each set error bit is turned into a message through the device's error-code map. A
 * reverse-flow or negative temperature-difference message is also added when the measured value is
 * negative but its alarm bit is not set. The run layout is then hidden and either a bulleted error
 * list with the unacceptable text or the acceptable text is shown.
 */
package com.obronex.sonoapp.activity.diagnostic;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.MessageTextProvider;
import com.obronex.sonoapp.view.BigButton;

import app.director.bits.ErrorCode;
import app.director.bits.MeterParameter;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import meter.reading.MeterValueReader;
import app.reader.command.PidListCommand;
import app.reader.errors.EnumResult;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Map;

public class FunctionTest extends UnsyncedDataActivity {

	private BigButton runButton;
	private View runLayout;
	private View acceptableText;
	private View unacceptableText;
	private TextView errorCodesView;


    @Override
    public void onReply(Response2 reply) {
    	if (!reply.getCommandType().equals(CommandCode.GET_PIDS_REPLY)) {
    		return;
    	}

    	MeterValueReader pr = MeterValueReader.forDevice(reply);
    	ArrayList<String> errorList = new ArrayList<String>();
		// Screen changes happen only inside this branch, so a reply missing any of the three
		// values leaves the screen as it is.
		if(pr.readValue(MeterParameter.FlowRateFiltered) != null && pr.readValue(MeterParameter.TemperatureDifference) != null && pr.readValue(MeterParameter.ErrorBits) != null) {
    		float flowRate = Float.parseFloat(pr.readValue(MeterParameter.FlowRateFiltered).getFormatted());
    		float temperaturedifference = Float.parseFloat(pr.readValue(MeterParameter.TemperatureDifference).getFormatted());
    		String errorHex = pr.readValue(MeterParameter.ErrorBits).getFormatted();
    		// BigInteger(String) parses base 10, and the value is then written in binary. For
    		// example, "5" becomes "101", so bits 0 and 2 are set.
    		BigInteger bigInteger = new BigInteger(errorHex);
    		String errorbits = bigInteger.toString(2);
    		
    		boolean reverseFlow = false;
    		boolean differenceTemperature = false;
    		
    		for(int x=0; x<errorbits.length(); x++) {
	    		// x counts from the least significant bit and is matched against each
	    		// ErrorCode id.
	    		if(errorbits.charAt(errorbits.length()-1-x) == '1') {
	    			// The device's map of error keys to codes is read again for each set bit.
	    			Map<String, ErrorCode> errorCodes = reply.getAddress().getErrorCodes();
	    			for(String errorCodesKey : errorCodes.keySet()) {
	    				ErrorCode errorCodesValue = errorCodes.get(errorCodesKey);
	    				if(errorCodesValue.id.equals(x)) {
	    					// These two flags record whether the meter already flagged the alarm,
	    					// so the checks after the loop do not add it a second time.
	    					if(errorCodesValue.eCode.equals("ReverseFlowAlarm")) {
	    						reverseFlow = true;
	    					}
	    					if(errorCodesValue.eCode.equals("DifferenceTemperatureAlarmNegative")) {
	    						differenceTemperature = true;
	    					}
	    					errorList.add(MessageTextProvider.getErrorCodeText(errorCodesKey));
	    					// only the first matching error code is reported per bit
	    					break;
	    				}
	    			}
	    		}
    		}
    		
			// Example: a flow rate of -0.3 with no ReverseFlowAlarm bit still adds the
			// reverse-flow message.
			if(flowRate < 0.0f && !reverseFlow) {
				errorList.add(App.getInstance().getResources().getString(R.string.diagnostic_info_message_reverseflowalarm));
			}
			if(temperaturedifference < 0.0f && !differenceTemperature) {
				errorList.add(App.getInstance().getResources().getString(R.string.diagnostic_info_message_differencetemperaturealarmnegative));
			}
						
			runLayout.setVisibility(View.GONE);
			if(errorList.size()>0) {
    			String errorCodeText = "";
    			for(String error : errorList) {
    				// Each entry gets an HTML bullet entity and two line breaks, which
    				// Html.fromHtml renders below.
    				errorCodeText += "&#8226; " + error + "<br/><br/>";
    			}
    			errorCodesView.setText(Html.fromHtml(errorCodeText));
    			errorCodesView.setVisibility(View.VISIBLE);
    			unacceptableText.setVisibility(View.VISIBLE);
			} else {
				acceptableText.setVisibility(View.VISIBLE);
			}
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().info("FunctionTest", "onCreate this Activity.");
        setContentView(R.layout.activity_diagnostic_function_test);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);        
        runLayout = findViewById(R.id.runLayout);
        acceptableText = findViewById(R.id.acceptableFunctionTestText);
        unacceptableText = findViewById(R.id.unacceptableFunctionTestText);
        errorCodesView = (TextView)findViewById(R.id.errorCodes);
        runButton = (BigButton) findViewById(R.id.bigButton);
        runButton.setOnClickListener(new View.OnClickListener() {
    	    @Override
            public void onClick(View v) {
    	    	// There is no spinning check here, so every tap sends another request.
    	    	runButton.startSpinner();
                // Unit and decimal PIDs are requested together with the three values that onReply
                // reads.
                sendRequest(new PidListCommand(MeterParameter.ErrorBits, MeterParameter.FlowRateUnit, MeterParameter.FlowRateDecimals, 
                		MeterParameter.DifferenceTemperatureDecimals, MeterParameter.FlowRateFiltered, MeterParameter.TemperatureDifference), "FunctionTest(getRequest)");
            }
        });
    }

	@Override
	public void onCommError(EnumResult error) {
	}
}
