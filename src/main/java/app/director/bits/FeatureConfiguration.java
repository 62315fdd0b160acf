/*
 * Decides which features a device supports from its firmware identification and version. A lazily
 * created single instance fills a static table in its constructor. The table maps each firmware
 * identification to a sorted map of minimum version strings, each holding the features introduced
 * at that version. `hasFeature` compares the device's three-part version numerically against every
 * minimum version listed for its identification. It reports true once a version not newer than the
 * device lists the requested feature.
 */
package app.director.bits;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class FeatureConfiguration {
    private static final String TAG = "FeatureConfiguration";
    private static FeatureConfiguration instance = null;

        /**
         * Filled only by the constructor, so it is empty until `getInstance` has run once.
         * `Device.hasFeature` always goes through `getInstance`.
         */
        private static HashMap<FirmwareVersion, SortedMap<String, ArrayList<Feature>>> mFeatures = new HashMap<>();

    /**
     * Creates the inner sorted map and the feature list on first use. Adding the same feature
     * twice under one version stores it twice, which does not change lookup results.
     */
    private void addFeature(FirmwareVersion typeNumber, String version, Feature feature) {

        if (!mFeatures.containsKey(typeNumber))
        {
            TreeMap<String, ArrayList<Feature>> features = new TreeMap<>();
            mFeatures.put(typeNumber, features);
        }

        if (!mFeatures.get(typeNumber).containsKey(version)) {
            ArrayList<Feature> features = new ArrayList<>();
            mFeatures.get(typeNumber).put(version, features);
        }

        mFeatures.get(typeNumber).get(version).add(feature);
    }

    /**
     * A feature is listed at the lowest version that has it. Any device version at or above that
     * version also reports it. Example: `Tariff` at "1.06.00" for FW014C2624 is reported for
     * "1.06.00" and "2.00.00" but not for "1.05.09".
     */
    private FeatureConfiguration() {
        addFeature(FirmwareVersion.FW014C2654, "1.04.00", Feature.DailyLog);

        addFeature(FirmwareVersion.FW014C2606, "1.02.00", Feature.ExtendedMBusRecords);
        addFeature(FirmwareVersion.FW014C2608, "1.02.00", Feature.ExtendedMBusRecords);

        addFeature(FirmwareVersion.FW014C2620, "1.03.00", Feature.ExtendedMBusRecords);
        addFeature(FirmwareVersion.FW014C2624, "1.01.00", Feature.ExtendedMBusRecords);

        addFeature(FirmwareVersion.FW014C2620, "1.01.00", Feature.ApplicationSetupBits);
        addFeature(FirmwareVersion.FW014C2624, "1.01.00", Feature.ApplicationSetupBits);
        addFeature(FirmwareVersion.FW014C2624, "1.01.00", Feature.ApplicationSetupBitsInstallation);
        addFeature(FirmwareVersion.FW014C2624, "1.01.00", Feature.UseAppState);
        addFeature(FirmwareVersion.FW014C2624, "1.01.00", Feature.EnergyMeterMode);

        addFeature(FirmwareVersion.FW014C2606, "1.04.00", Feature.ModulePulseInOwnMBusAddress);
        addFeature(FirmwareVersion.FW014C2608, "1.04.00", Feature.ModulePulseInOwnMBusAddress);
        addFeature(FirmwareVersion.FW014C2610, "1.04.00", Feature.ModulePulseInOwnMBusAddress);
        addFeature(FirmwareVersion.FW014C2616, "1.04.00", Feature.ModulePulseInOwnMBusAddress);

        addFeature(FirmwareVersion.FW014C2624, "1.06.00", Feature.Tariff);

        addFeature(FirmwareVersion.FW014C2628, "1.02.00", Feature.ModulePulseOutWithValveControl);

        addFeature(FirmwareVersion.FW014C2624, "1.06.00", Feature.ExtendedAccountingLog);
    }



    /**
     * Builds the instance on the first call and returns the same one afterwards.
     */
    public static FeatureConfiguration getInstance()
    {
        if (instance == null) {
            instance = new FeatureConfiguration();
        }
        return instance;
    }

    /**
     * Returns false for a missing version, a version without exactly three parts, or an
     * identification absent from the table. Otherwise it scans every version entry for that
     * identification.
     */
    public boolean hasFeature(Device device, Feature feature) {
        if (device.getFwVersion()==null) {
            return false;
        }
        String fwVersion = device.getFwVersion();
        boolean result = false;
        String[] deviceVersion = fwVersion.split("\\.");
        // `Device.setFwVersion` stores three parts. This check still rejects any other shape
        // before indexing `deviceVersion[2]`.
        if (deviceVersion.length!=3) {
            return false;
        }

        if (!mFeatures.containsKey(device.getFirmwareIdentification())) {
            return false;
        }

        // Entries come in string order of their version keys. Order does not affect the result,
        // because the loop stops at the first matching entry.
        for(Map.Entry<String, ArrayList<Feature>> entry: mFeatures.get(device.getFirmwareIdentification()).entrySet()) {
            String[] requiredVersion = entry.getKey().split("\\.");
            // Keys that are not three-part are skipped. Every key added in the constructor has
            // three parts.
            if (requiredVersion.length!=3) { continue; }
            try {
                // Required version must not be newer than the device firmware (major.minor.patch)
                if (!(Integer.valueOf(requiredVersion[0]) > Integer.valueOf(deviceVersion[0])) &&
                        !(Integer.valueOf(requiredVersion[0]).equals(Integer.valueOf(deviceVersion[0])) && Integer.valueOf(requiredVersion[1]) > Integer.valueOf(deviceVersion[1])) &&
                        !(Integer.valueOf(requiredVersion[0]).equals(Integer.valueOf(deviceVersion[0])) && Integer.valueOf(requiredVersion[1]).equals(Integer.valueOf(deviceVersion[1])) && Integer.valueOf(requiredVersion[2]) > Integer.valueOf(deviceVersion[2]))
                ) {
                    // Example: device "1.05.02" with FW014C2624 passes "1.01.00" and finds
                    // `UseAppState` there. It does not pass "1.06.00", since minor 6 > 5.
                    if (entry.getValue().contains(feature)) {
                        result = true;
                        break;
                    }
                }
            } catch (NumberFormatException nfe) {
                // A non-numeric part in either version only skips this entry. The scan continues
                // and may still find the feature in another entry.
                Log.e(TAG, "Incorrect version format. Required FW: " + entry.getKey() + " Actual FW: "  + device.getFwVersion());
            }
        }
        return result;
    }
}
