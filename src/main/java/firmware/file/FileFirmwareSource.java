/*
 * Loads firmware descriptions stored as JSON files in the app's internal files directory and
 * deserializes them with Gson into Device objects. getMeterFirmware and getModuleFirmware pick a
 * name prefix, buildFileName appends the protocol major version, and loadFirmware reads that file
 * under getFirmwareBasePath. Every path depends on the BluetoothApp singleton, because the base
 * directory comes from its application context.
 */
package firmware.file;

import android.content.Context;

import app.bluetooth.BluetoothApp;
import app.director.bits.Device;
import app.director.bits.MappingEntry;
import app.director.bits.MeterParameter;
import app.director.bits.ProtocolVersion;
import firmware.source.FirmwareSource;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class FileFirmwareSource implements FirmwareSource {
    private final Device registry;

    /**
     * Builds a fixed registry mapping each listed MeterParameter name to a MappingEntry of a hex
     * string and a number; keys are enum names, the same form readValue uses for lookups.
     */
    public FileFirmwareSource() {
        registry = new Device();
        HashMap<String, MappingEntry> map = new HashMap<>();
        map.put(MeterParameter.AccumulatedVolumePulse_I.name(),
                new MappingEntry("0x01343018", 4));
        map.put(MeterParameter.AccumulatedVolumePulse_II.name(),
                new MappingEntry("0x01343019", 4));
        map.put(MeterParameter.VolumePerPulseIn_I.name(),
                new MappingEntry("0x212410D8", 4));
        map.put(MeterParameter.VolumePerPulseIn_II.name(),
                new MappingEntry("0x212410D9", 4));
        map.put(MeterParameter.CodeNumber.name(),
                new MappingEntry("0x21D41000", 1));
        map.put(MeterParameter.AccessLevel.name(),
                new MappingEntry("0x0104002F", 4));
        map.put(MeterParameter.PrimaryDeviceAddress.name(),
                new MappingEntry("0x31044033", 4));
        map.put(MeterParameter.BaudrateWired.name(),
                new MappingEntry("0x21141046", 1));
        map.put(MeterParameter.WiredMBusEnableDiagnostic.name(),
                new MappingEntry("0x21043048", 3));
        map.put(MeterParameter.FWIdentification.name(),
                new MappingEntry("0x01C4000F", 1));
        this.registry.setMapping(map);
    }

    /**
     * Lines are joined without their line breaks before Gson parses the text. A missing file
     * yields null, and so does an IOException while reading, which is logged with the protocol
     * version.
     */
    private Device loadFirmware(String moduleName, ProtocolVersion protocolVersion) {
        File file = new File(FileFirmwareSource.getFirmwareBasePath() + FileFirmwareSource.buildFileName(moduleName, protocolVersion));
        if (file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                StringBuilder jsonString = new StringBuilder();
                String line;

                while ((line = br.readLine()) != null) {
                    jsonString.append(line);
                }

                Gson jsonParser = new Gson();
                Device device = jsonParser.fromJson(jsonString.toString(), Device.class);
                return device;
            } catch (IOException e) {
                BluetoothApp.getInstance().getLogger().error("FirmwareFile", "Error getting firmware: " + protocolVersion);
            }
        }

        return null;
    }

    /**
     * The code "METER" maps to the prefix "firmware"; any other code is used unchanged, and only
     * the major version is appended. For example, getModuleFirmware("X", major 2) looks for
     * "MODULE_X_2" and getMeterFirmware with major 3 for "firmware_3", with no extension.
     */
    public static String buildFileName(String moduleCode, ProtocolVersion protocolVersion) {
        String fileName;
        if ("METER".equals(moduleCode))
            fileName = "firmware" + "_" + protocolVersion.getMajor();
        else
            fileName = moduleCode + "_" + protocolVersion.getMajor();

        return fileName;
    }
    /**
     * Creates the firmwares directory with a single mkdir when it is absent; the File is returned
     * either way.
     */
    public static File getFirmwareDirectory(){
        File file = new File(FileFirmwareSource.getFirmwareBasePath());

        if(file.exists()){
            return file;
        } else {
            file.mkdir();
            return file;
        }
    }

    /**
     * The trailing separator lets callers append a bare file name directly.
     */
    private static String getFirmwareBasePath() {
        Context context = BluetoothApp.getInstance().getApplicationContext();
        String basePath = context.getFilesDir().getAbsolutePath();

        return basePath + File.separator + "firmwares" + File.separator;
    }

    @Override
    public Device getModuleFirmware(String moduleCode, ProtocolVersion protocolVersion) {
        return loadFirmware("MODULE_" + moduleCode, protocolVersion);
    }

    @Override
    public Device getMeterFirmware(ProtocolVersion protocolVersion) {
        return loadFirmware("METER", protocolVersion);
    }
}
