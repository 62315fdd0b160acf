/*
 * Shows the firmware details of the connected meter and, when an attached module reports itself
 * connected, the module's own serial number, firmware and code number. onCreate sets the module
 * fields to "N/A", shows a loading dialog and sends pidRequest. A sequence-0 reply carrying all
 * seven parameters fills the meter fields and sets connectionStatus. A status of 1 then sends
 * moduleRequest, whose sequence-1 reply holds a nested response with the module values; any other
 * status hides the module section. onAlertAcknowledged shows that section again for an
 * unknown-module alert, but only while connectionStatus is "Connected".
 */
package com.obronex.sonoapp.activity.configure;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.activity.configure.module.ModuleSetting;
import com.obronex.sonoapp.util.App;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.director.bits.SonoDeviceConfiguration;
import app.meter.log.Module;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import app.reader.command.PidListCommand;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;
import meter.reading.MeterProfile;
import meter.reading.MeterValueReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FirmwareCheck extends UnsyncedDataActivity {

    /**
     * The seven parameters are read in one request; onReply uses the reply only when every one of
     * them came back non-null.
     */
    private final PidListCommand pidRequest = new PidListCommand(
            MeterParameter.FWVersion,
            MeterParameter.FWCrc32Checksum,
            MeterParameter.SerialNumber,
            MeterParameter.CodeNumber,
            MeterParameter.FWIdentification,
            MeterParameter.ModuleDeviceType,
            MeterParameter.ModuleConnectionStatus
    );

    /**
     * Stays "Disconnected" until a complete reply arrives, so onAlertAcknowledged cannot show the
     * module values before the meter has reported a live module.
     */
    private String connectionStatus = "Disconnected";

    /**
     * Two-step exchange: step 0 wraps a GET_PIDS frame inside a MODULE_COMMAND, and step 1 asks
     * the meter for the module's response. No frame is built for any later step.
     */
    final MeterProfile moduleRequest = new MeterProfile() {

        @Override
        public byte[] buildRequest(int sequenceNumber, Device device) {
            if (sequenceNumber == 0) {
                // payload of the GET_PIDS request forwarded to the module
                ByteBuffer payload = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
                payload.putInt(567545857);
                payload.putInt(29622274);
                payload.putInt(567545856);

                // The inner GET_PIDS frame loses its first byte through stripFirstByte before it
                // becomes the payload of the outer MODULE_COMMAND frame.
                return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                        ByteUtils.stripFirstByte(
                                ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS, payload.array())
                        )
                );
            } else if (sequenceNumber == 1) {
                return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
            }
            return null;
        }

        @Override
        public CommandCode[] getRecords() {
            return new CommandCode[]{
                    CommandCode.MODULE_COMMAND,
                    CommandCode.REQUEST_MODULE_RESPONSE
            };
        }

        @Override
        public MeterParameter[] getFields() {
            return new MeterParameter[0];
        }

        // GET_PIDS is listed only as optional, because the frames actually sent are the two
        // required outer commands.
        @Override
        public CommandCode[] getOptionalRecords() {
            return new CommandCode[] {CommandCode.GET_PIDS};
        }

        @Override
        public MeterParameter[] getOptionalFields() {
            return new MeterParameter[0];
        }
    };

    @Override
    public void onCommError(EnumResult result) {
        dismissLoadingDialog();
    }

    @Override
    public void onReply(Response2 reply) {
        MeterValueReader moduleReader = MeterValueReader.forDevice(reply);
        // Only a GET_PIDS_REPLY to the first step with every parameter present is used. A partial
        // reply changes nothing, and the loading dialog stays open.
        if ((reply.getSequenceNumber() == 0) && (reply.getCommandType().equals(CommandCode.GET_PIDS_REPLY))
                && (moduleReader.readValue(MeterParameter.FWVersion) != null)
                && (moduleReader.readValue(MeterParameter.SerialNumber) != null)
                && (moduleReader.readValue(MeterParameter.FWCrc32Checksum) != null)
                && (moduleReader.readValue(MeterParameter.CodeNumber) != null)
                && (moduleReader.readValue(MeterParameter.FWIdentification) != null)
                && (moduleReader.readValue(MeterParameter.ModuleConnectionStatus) != null)
                && (moduleReader.readValue(MeterParameter.ModuleDeviceType) != null)
        ) {

            String rawFirmwareNumber = moduleReader.readValue(MeterParameter.FWVersion).getFormatted();

            int lastIndex = rawFirmwareNumber.lastIndexOf(".");

            // With no dot (index -1) or a dot only at index 0, the whole string is kept.
            String formattedFirmwareNumber = rawFirmwareNumber.substring(0, lastIndex < 1 ? rawFirmwareNumber.length() : lastIndex);

            ((TextView) findViewById(R.id.configure_firmware_check_firmware_number_value)).setText(formattedFirmwareNumber);
            ((TextView) findViewById(R.id.configure_firmware_check_code_number_value)).setText(moduleReader.readValue(MeterParameter.CodeNumber).getFormatted());
            ((TextView) findViewById(R.id.configure_firmware_check_serial_number_value)).setText(moduleReader.readValue(MeterParameter.SerialNumber).getFormatted());

            // Dots are removed and the rest is read as an integer: "1.6.0" becomes 10600, which
            // meets the threshold. With a connection whose country is RU, the firmware name and
            // checksum rows are then hidden instead of filled.
            if (Integer.valueOf(formattedFirmwareNumber.replace(".", "")) >= 10600 && App.getInstance().getConnection() != null && App.getInstance().getConnection().getCountry() == SonoDeviceConfiguration.CountryCode.RU) {
                findViewById(R.id.configure_firmware_check_firmware_name_label).setVisibility(View.GONE);
                findViewById(R.id.configure_firmware_check_firmware_name_value).setVisibility(View.GONE);
                findViewById(R.id.configure_firmware_check_checksum_label).setVisibility(View.GONE);
                findViewById(R.id.configure_firmware_check_checksum_value).setVisibility(View.GONE);
            } else {
                findViewById(R.id.configure_firmware_check_firmware_name_label).setVisibility(View.VISIBLE);
                findViewById(R.id.configure_firmware_check_firmware_name_value).setVisibility(View.VISIBLE);
                findViewById(R.id.configure_firmware_check_checksum_label).setVisibility(View.VISIBLE);
                findViewById(R.id.configure_firmware_check_checksum_value).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.configure_firmware_check_firmware_name_value)).setText(moduleReader.readValue(MeterParameter.FWIdentification).getFormatted());
                ((TextView) findViewById(R.id.configure_firmware_check_checksum_value)).setText(moduleReader.readValue(MeterParameter.FWCrc32Checksum).getFormatted());
            }

            // Exactly "1" gives "Connected"; any other formatted value gives "Disconnected".
            connectionStatus = moduleReader.readValue(MeterParameter.ModuleConnectionStatus).getFormatted().equals("1") ? "Connected" : "Disconnected";
            ((TextView) findViewById(R.id.configure_firmware_check_module_connection_status_value)).setText(connectionStatus);
            ((TextView) findViewById(R.id.configure_firmware_check_module_name_value)).setText(Module.byString(moduleReader.readValue(MeterParameter.ModuleDeviceType).getFormatted()).toString());
            // On a connected module the loading dialog stays up until the module's reply arrives.
            // Otherwise the module section is hidden and the dialog closes here.
            if (1 == Integer.valueOf(moduleReader.readValue(MeterParameter.ModuleConnectionStatus).getFormatted())) {
                sendRequest(moduleRequest, "FirmwareCheck(getModuleRequest)");
            } else {
                findViewById(R.id.module_values).setVisibility(View.GONE);
                dismissLoadingDialog();
            }
        } else if ((reply.getSequenceNumber() == 1) && (reply.getCommandType().equals(CommandCode.REQUEST_MODULE_RESPONSE_REPLY))) {
            // The module's values sit inside the nested response, so a second reader is built over
            // reply.getNested().
            MeterValueReader replyReader = MeterValueReader.forDevice(reply.getNested());

            // Each formatted text goes through a ModuleSetting, and its getValue result is cast to
            // CharSequence for the text views.
            ModuleSetting moduleSerialNumber = new ModuleSetting<>(replyReader.readValue(MeterParameter.SerialNumber).getFormatted());
            ModuleSetting moduleFirmware = new ModuleSetting<>(replyReader.readValue(MeterParameter.FWVersion).getFormatted());
            ModuleSetting moduleCodeNumber = new ModuleSetting<>(replyReader.readValue(MeterParameter.CodeNumber).getFormatted());

            ((TextView) findViewById(R.id.configure_firmware_check_module_serial_number_value)).setText((CharSequence) moduleSerialNumber.getValue());
            ((TextView) findViewById(R.id.configure_firmware_check_module_firmware_value)).setText((CharSequence) moduleFirmware.getValue());
            ((TextView) findViewById(R.id.configure_firmware_check_module_code_number_value)).setText((CharSequence) moduleCodeNumber.getValue());

            // The module section becomes visible only once all three nested values are set.
            findViewById(R.id.module_values).setVisibility(View.VISIBLE);
            dismissLoadingDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().log("FirmwareCheck", "onCreate this Activity.");
        // The layout must be set before the findViewById calls that follow it.
        setContentView(R.layout.activity_configure_firmware_check);

        ((TextView) findViewById(R.id.configure_firmware_check_module_serial_number_value)).setText("N/A");
        ((TextView) findViewById(R.id.configure_firmware_check_module_firmware_value)).setText("N/A");
        ((TextView) findViewById(R.id.configure_firmware_check_module_code_number_value)).setText("N/A");

        showLoadingDialog();

        // Starts the exchange; the reply is handled in onReply and a failure in onCommError.
        sendRequest(pidRequest, "FirmwareCheck(getRequest)");
    }

    @Override
    public void onAlertAcknowledged(ErrorCode code) {
        // Acknowledging an unknown-module alert still shows the module section when the meter had
        // reported the module connected.
        if (code.equals(ErrorCode.UNKNOWN_MODULE)
                && connectionStatus.equals("Connected")) {
            findViewById(R.id.module_values).setVisibility(View.VISIBLE);
        }
    }
}
