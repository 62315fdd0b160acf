/*
 * Drives the NB-IoT page of module setup. getState resets the views, clears the shared status,
 * shows a loading dialog and returns a MeterProfile. That profile's even steps send a module
 * command (a server-configuration item, connect or status), and each odd step sends a bare
 * response request. acceptsReply unwraps the nested reply: connect replies set connectionAccepted,
 * and status replies are stored in ModuleNBIoTDetails.nbIotStatus and update the views. createView
 * must run before getState or any reply, since those use the views it looks up.
 */
package com.obronex.sonoapp.activity.configure.module;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.ModuleSetup;
import com.obronex.sonoapp.activity.configure.ModulePage;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.DialogHelper;
import com.obronex.sonoapp.util.VibrationHelper;
import com.obronex.sonoapp.view.BigButton;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.log.ServerConfig;
import app.meter.log.ModuleStatus;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import meter.reading.MeterProfile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NbIotConfiguration extends ModulePage {
    /**
     * Static, so one scheduler thread is shared by every instance; it only delays status
     * re-requests.
     */
    private final static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private TextView connectionStatusText;
    private TextView serverStatusText;
    private ImageView serverStatusIcon;
    private BigButton connectButton;
    private ProgressBar signalProgress;

    /**
     * Steps 0, 2, 4 and 6 send the IP/port, host name, SIM PDN and public-key items; step 8
     * connects; step 10 asks for status; each odd step follows with a response request; any other
     * step returns null.
     */
    private final MeterProfile commandProvider = new MeterProfile() {


        @Override
        public byte[] buildRequest(int req, Device device) {

            if ( req == 0) {
                ServerConfig config = App.getInstance().getNbiotConfiguration();
                // No stored or valid configuration means no frame for this step.
                if ( config == null || !config.isValid() )
                    return null;

                String msg = "Send Server configuration IP address and port. \n" +
                        "IP Address 1: " + config.getIpAddressOne() + " Port: " + config.getPortOne() +
                        "\nIP Address 2: " + config.getIpAddressTwo() + " Port: " + config.getPortTwo();

                byte[] payload = new byte[41];
                String ipAddressOne = config.getIpAddressOne();
                String IpAddressTwo = config.getIpAddressTwo();
                Integer portOne = config.getPortOne();
                Integer portTwo = config.getPortTwo();

                payload[0] = NbIotConfigItem.IpAddressAndPort.getCode();
                System.arraycopy(ipAddressOne.getBytes(), 0, payload, 1, Math.min(ipAddressOne.getBytes().length, 16)); // Char* 2-17
                // The port goes in as a 4-byte little-endian int, e.g. 5683 (0x1633) becomes 33 16
                // 00 00.
                System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(portOne).array(), 0, payload, 17, 4); // Uint32 18-21
                System.arraycopy(IpAddressTwo.getBytes(), 0, payload, 21, Math.min(IpAddressTwo.getBytes().length, 16));
                System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(portTwo).array(), 0, payload, 37, 4);

                // The set-configuration frame goes through stripFirstByte and becomes the payload
                // of an outer MODULE_COMMAND frame; every module command below is nested the same
                // way.
                byte[] innerFrame = ByteUtils.buildCommandFrameWithPayload(CommandCode.NB_IOT_SET_SERVER_CONFIGURATION_REQUEST, payload);
                byte[] request = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(innerFrame));
                return request;

            } else if ( req == 1 ) {
                // The bare REQUEST_MODULE_RESPONSE frame sent after the module command of step 0.
                return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
            } else if (req == 2) {
                ServerConfig config = App.getInstance().getNbiotConfiguration();
                if (config == null || !config.isValid())
                    return null;

                // Byte 0 is the host-name item code; bytes 1–50 hold the name, zero-padded, with
                // longer names cut to 50 bytes.
                byte[] bufferHostName = new byte[51];
                String ServerHostName = config.getServerHostName();
                bufferHostName[0] = NbIotConfigItem.ServerHostName.getCode();
                System.arraycopy(ServerHostName.getBytes(), 0, bufferHostName, 1, Math.min(ServerHostName.getBytes().length, 50));

                byte[] innerFrame = ByteUtils.buildCommandFrameWithPayload(CommandCode.NB_IOT_SET_SERVER_CONFIGURATION_REQUEST, bufferHostName);
                byte[] request = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(innerFrame));
                return request;

            } else if ( req == 3 ) {
                return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);

            } else if (req == 4) {
                ServerConfig config = App.getInstance().getNbiotConfiguration();
                if ( config == null || !config.isValid() )
                    return null;

                // Byte 0 is the SIM PDN item code; bytes 1–32 hold the text, zero-padded, with
                // longer text cut to 32 bytes.
                byte[] bufferSimConfiguration = new byte[33];
                String SimCdn = config.getSimCdn();

                bufferSimConfiguration[0] = NbIotConfigItem.SimPdnConfiguration.getCode();
                System.arraycopy(SimCdn.getBytes(), 0, bufferSimConfiguration, 1, Math.min(SimCdn.getBytes().length, 32));

                byte[] innerFrame = ByteUtils.buildCommandFrameWithPayload(CommandCode.NB_IOT_SET_SERVER_CONFIGURATION_REQUEST, bufferSimConfiguration);
                byte[] request = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(innerFrame));
                return request;

            } else if ( req == 5 ) {
                return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
            } else if (req == 6) {
                ServerConfig config = App.getInstance().getNbiotConfiguration();
                if (config == null || !config.isValid())
                    return null;
                byte[] bufferCertificate = new byte[65];
                byte[] certificateData = config.getCertificateData();

                bufferCertificate[0] = NbIotConfigItem.PublicKeys.getCode();
                // The copy length is min(65, 64) = 64, so bytes 1–64 take the first 64 bytes of
                // the certificate data.
                System.arraycopy(certificateData, 0, bufferCertificate, 1, Math.min(bufferCertificate.length,64));

                byte[] innerFrame = ByteUtils.buildCommandFrameWithPayload(CommandCode.NB_IOT_SET_SERVER_CONFIGURATION_REQUEST, bufferCertificate);
                byte[] request = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(innerFrame));
                return request;
            } else if (req == 7) {
                return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
            } else if ( req == 8 ) {
                // The connect request carries no payload of its own, only the nesting inside
                // MODULE_COMMAND.
                byte[] innerFrame = ByteUtils.buildCommandFrame(CommandCode.NB_IOT_CONNECT_REQUEST);
                byte[] request = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(innerFrame));
                return request;
            } else if (req == 9) {
                return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
            } else if (req == 10 && connectionAccepted) {
                byte[] innerFrame = ByteUtils.buildCommandFrame(CommandCode.NB_IOT_STATUS_INFORMATION_REQUEST);
                byte[] request = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(innerFrame));
                return request;

            } else if ( req == 11 && connectionAccepted ) {
                return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);

            } else {
                return null;
            }

        }

        @Override
        public CommandCode[] getRecords() {
            // Both module command codes are listed only as optional records; no record is
            // required.
            return new CommandCode[0];
        }

        @Override
        public CommandCode[] getOptionalRecords() {
            return new CommandCode[] { CommandCode.MODULE_COMMAND, CommandCode.REQUEST_MODULE_RESPONSE };
        }

        @Override
        public MeterParameter[] getFields() {
            return new MeterParameter[0];
        }
    };

    /**
     * Shifts RSSI up by 110 and clamps below at 0, so -110 or lower gives 0 and -85 gives 25;
     * there is no upper clamp.
     */
    private int rssiToProgress(int rssi) {
        return Math.max(0, rssi + 110);
    }

    /**
     * Byte 0 of the reply is the result, and connectionAccepted is true only for 0. Result 1
     * carries a little-endian int error code in bytes 1–4. For it, an alert is shown, any pending
     * status re-request is cancelled, the Connect button is restored and the loading dialog is
     * dismissed. Only result 1 returns true; any other value returns false.
     */
    private boolean handleConnectReply(Response2 cmd) {
        boolean handled = false;
        ByteBuffer bb = ByteBuffer.wrap(cmd.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
        byte result = bb.get(0);
        // Assigned before branching, so any non-zero result also clears acceptance.
        connectionAccepted = (result == 0);
        if (result == 1) {
            int errorCode = bb.getInt(1);
            // The error code is formatted into the localized message text.
            String message = String.format(moduleSetup.getString(R.string.activity_configure_module_nbiot_connection_status_not_available), errorCode);

            DialogHelper.showAlert(moduleSetup,
                    moduleSetup.getString(R.string.activity_configure_module_nbiot_connection_status_failed),
                    message,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
            if (statusFuture != null) {
                // cancel(false) stops a pending re-request without interrupting one already
                // running; nulling the field drops the reference.
                statusFuture.cancel(false);
                statusFuture = null;
            }
            connectionStatusText.setText(R.string.activity_configure_module_nbiot_connection_status_disconnected);
            connectButton.setEnabled(true);
            connectButton.setOriginalText(moduleSetup.getString(R.string.bigbutton_connect));
            connectButton.showText(moduleSetup.getString(R.string.bigbutton_connect));
            moduleSetup.dismissLoadingDialog();
            handled = true;
        }
        return handled;
    }

    /**
     * Runs on the scheduler thread and sends the status request through
     * ModuleNBIoTDetails.requestHandler.
     */
    private final Runnable statusRequestTask = new Runnable() {

        @Override
        public void run() {
            moduleSetup.sendRequest(ModuleNBIoTDetails.requestHandler, "Status Request");
        }
    };

    /**
     * Holds the latest delayed re-request so a failed connect reply can cancel it.
     */
    private ScheduledFuture<?> statusFuture = null;
    private boolean connectionAccepted = false;
    /**
     * Keeps createView from inflating the layout into the container more than once per instance.
     */
    private boolean viewInflated = false;

    /**
     * Parses the payload into the static ModuleNBIoTDetails.nbIotStatus, shared with the details
     * screen. Completed updates the views and the signal bar, warns on poor signal and returns
     * true. UpdateInProgress re-requests after 10 s, and StatusNotAvailable only refreshes the
     * connection view. Every status other than Completed returns false.
     */
    private boolean handleStatusReply(Response2 cmd) {
        boolean handled=false;

        ModuleNBIoTDetails.nbIotStatus = new ModuleStatus(cmd.getPayload());

        switch (ModuleNBIoTDetails.nbIotStatus.getStatus()) {
            case Completed:
                updateConnectionView();
                // The average RSSI is rounded first, e.g. -92.6 becomes -93, which rssiToProgress
                // turns into 17.
                int signalStrength = Math.round(ModuleNBIoTDetails.nbIotStatus.getAvgRssi());
                int signalLevel = rssiToProgress(signalStrength);
                signalProgress.setProgress(signalLevel);

                if( ModuleNBIoTDetails.nbIotStatus.hasPoorSignalQuality() ) {
                    DialogHelper.showAlert(moduleSetup,
                            moduleSetup.getString(R.string.activity_configure_module_nbiot_details_error_status_low_antenna_signal_header),
                            moduleSetup.getString(R.string.activity_configure_module_nbiot_details_error_status_low_antenna_signal),
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                }
                handled = true;
                break;

            case UpdateInProgress:
                // Each in-progress reply schedules one new request; only the latest future is kept
                // in statusFuture.
                statusFuture = scheduler.schedule(statusRequestTask, 10, TimeUnit.SECONDS);
                connectionStatusText.setText(R.string.activity_configure_module_nbiot_connection_status_connecting);
                handled = false;
                break;

            case StatusNotAvailable:
                updateConnectionView();
                handled = false;
                break;
            default:
        }
        return handled;
    }

    /**
     * Dismisses the loading dialog if shown and re-enables the button. It shows connected only
     * when a stored status exists and reports a connection; a null status reads as disconnected.
     * If the button was spinning, a checkmark and a vibration mark completion.
     */
    private void updateConnectionView() {

        if ( moduleSetup.isLoadingDialogShowing() ) {
            moduleSetup.dismissLoadingDialog();
        }

        connectButton.setEnabled(true);
        boolean isConnected = ModuleNBIoTDetails.nbIotStatus != null
                && ModuleNBIoTDetails.nbIotStatus.isConnected();
        if ( isConnected ) {
            connectionStatusText.setText(R.string.activity_configure_module_nbiot_connection_status_connected);
        } else {
            connectionStatusText.setText(R.string.activity_configure_module_nbiot_connection_status_disconnected);
        }

        if (connectButton.isSpinning() ) {
            connectButton.showCheckmarkThenRestore();
            VibrationHelper.vibrate2();
        }
    }

    public NbIotConfiguration(ModuleSetup moduleSetup) {
        super(moduleSetup);
    }

    @Override
    public int getPageCount() {
        // The value returned is a string resource id.
        return R.string.module_014c2639;
    }

    @Override
    public void refresh() {
        // NOOP
    }

    /**
     * The same commandProvider is returned on every call; the resets here clear the signal bar,
     * the shared status and connectionAccepted before a new run.
     */
    @Override
    public MeterProfile getState() {
        connectionStatusText.setText(R.string.activity_configure_module_nbiot_connection_status_disconnected);
        signalProgress.setProgress(0);

        ModuleNBIoTDetails.nbIotStatus = null;
        moduleSetup.showLoadingDialogWithMessage( moduleSetup.getString(R.string.activity_configure_module_nbiot_connection_dialog) );
        connectionAccepted = false;
        return commandProvider;
    }

    @Override
    public boolean isSupportedPid(int pid) {
        return false;
    }

    @Override
    public byte[] buildRequest(int pid, Device device, Device changes) {
        // Delegates to the static request builder of ModuleNBIoTDetails.
        return ModuleNBIoTDetails.buildRequest(pid);
    }

    @Override
    public void handleReply(int pid, Response2 response) {
        // Routing happens inside acceptsReply, so its result is dropped here and the side effects
        // still happen.
        acceptsReply(pid, response);
    }

    @Override
    public boolean acceptsReply(int pid, Response2 response) {
        Response2 nestedMessage = response.getNested();
        // Only replies with a nested message carrying a known command type are handled; anything
        // else returns false.
        if(nestedMessage == null) return false;
        CommandCode command = nestedMessage.getCommandType();
        if(command == null) return false;

        boolean handled = false;
        if (command.equals(CommandCode.NB_IOT_CONNECT_REPLY) ) {
            handled = handleConnectReply(nestedMessage);
        } else if (command.equals(CommandCode.NB_IOT_STATUS_INFORMATION_REPLY)) {
            handled = handleStatusReply(nestedMessage);
        }
        return handled;
    }

    @Override
    protected void onDialogDismissed() {
        ServerConfig config = App.getInstance().getNbiotConfiguration();
        // The Connect button is enabled only while a valid server configuration is stored;
        // otherwise the error icon is shown.
        if ( config != null && config.isValid() ) {
            serverStatusText.setText(R.string.activity_configure_module_nbiot_server_configuration_ok);
            serverStatusIcon.setVisibility(View.GONE);
            connectButton.setEnabled(true);
        } else {
            serverStatusText.setText(R.string.activity_configure_module_nbiot_server_configuration_error);
            serverStatusIcon.setVisibility(View.VISIBLE);
            connectButton.setEnabled(false);
        }
    }

    private final View.OnClickListener serverConfigClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(moduleSetup, ModuleNBIoTServerConfiguration.class);
            moduleSetup.startActivity(intent);
        }
    };

    @Override
    public void setCallback(ModuleSetup.SetupItem item) {
        // Only the DETAILS item opens a screen; other items are ignored.
        if (item == ModuleSetup.SetupItem.DETAILS) {
            Intent intent = new Intent(moduleSetup, ModuleNBIoTDetails.class);
            moduleSetup.startActivity(intent);
        }
    }

    @Override
    public void createView(LayoutInflater inflater, final ViewGroup container) {
        if( viewInflated ) return;
        View view = inflater.inflate(R.layout.activity_configure_module_nb_iot, container);

        LinearLayout serverConfigLayout = (LinearLayout)view.findViewById(R.id.config_nbiot_server_status);
        serverStatusIcon = (ImageView)view.findViewById(R.id.config_nbiot_server_status_icon);
        serverStatusText = (TextView)view.findViewById(R.id.config_nbiot_server_status_text);
        connectionStatusText = (TextView)view.findViewById(R.id.config_nbiot_connection_status);
        connectionStatusText.setText(R.string.activity_configure_module_nbiot_connection_status_disconnected);

        signalProgress = (ProgressBar)view.findViewById(R.id.config_nbiot_signal_level);
        // The big button belongs to the setup activity and is relabelled Connect, with its
        // original text set to match.
        connectButton = moduleSetup.getBigButton();
        connectButton.setText(moduleSetup.getString(R.string.bigbutton_connect));
        connectButton.setOriginalText(moduleSetup.getString(R.string.bigbutton_connect));
        moduleSetup.setButtonEnabled(false);

        serverConfigLayout.setOnClickListener(serverConfigClickListener);
        viewInflated = true;
    }

    /**
     * Item codes written to byte 0 of each set-configuration payload.
     */
    private enum NbIotConfigItem {
        IpAddressAndPort(0),
        ServerHostName(1),
        SimPdnConfiguration(2),
        PublicKeys(3);

        private final byte byteCode;

        NbIotConfigItem(int byteCode) {
            // The narrowing cast is exact for the codes 0–3 used here.
            this.byteCode = (byte)byteCode;
        }

        public byte getCode() {
            return byteCode;
        }
    }
}
