/*
 * Serializable description of one meter: identity, modification stamp, firmware text and firmware
 * identification, setup-bit records, a parameter mapping and error codes. Most members are plain
 * accessors over these fields. The exceptions are `setFwVersion`, which keeps only a three-part
 * version string, and `hasFeature`, which hands this device to the shared `FeatureConfiguration`
 * table. That table reads back the stored firmware text and identification. Both must therefore be
 * set before feature checks can return true.
 */
package app.director.bits;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Device implements Serializable {

    private String id;
    private Long modified;

    private ApplicationSetupBits applicationSetupBits;
    private MbusLogBits applicationSetupBitsInstallation;

    
    private short majorVersion;
    private short minorVersion;
    private String type;
    private String fwVersion;
    /**
     * Starts as an empty map, so `getMapping` returns a non-null map unless `setMapping` stores
     * null.
     */
    private Map<String, MappingEntry> mapping = new HashMap<>();

    /**
     * Default identification used for feature lookups until `setFirmwareIdentification` replaces
     * it.
     */
    private FirmwareVersion firmwareIdentification = FirmwareVersion.FW014C2600;
    private Map<String, ErrorCode> errorCodes = new HashMap<>();

    public ApplicationSetupBits getApplicationSetupBits() {
        return applicationSetupBits;
    }

    public MbusLogBits getApplicationSetupBitsInstallation() {
        return applicationSetupBitsInstallation;
    }

    public Map<String, ErrorCode> getErrorCodes() {
        return errorCodes;
    }

    public FirmwareVersion getFirmwareIdentification() {
        return firmwareIdentification;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getId() {
        return id;
    }

    public short getMajorVersion() {
        return majorVersion;
    }

    
    /**
     * Returns the stored map itself, so changes made by the caller are seen by this device.
     */
    public Map<String, MappingEntry> getMapping() {
        return mapping;
    }

    public Long getModified() {
        return modified;
    }

    public String getType() {
        return type;
    }

    /**
     * Result depends on `fwVersion` and `firmwareIdentification`. With no version stored, the
     * answer is always false.
     */
    public boolean hasFeature(Feature feature) {
        return FeatureConfiguration.getInstance().hasFeature(this, feature);
    }

    public void setApplicationSetupBits(ApplicationSetupBits applicationSetupBits) {
        this.applicationSetupBits = applicationSetupBits;
    }

    public void setApplicationSetupBitsInstallation(MbusLogBits applicationSetupBitsInstallation) {
        this.applicationSetupBitsInstallation = applicationSetupBitsInstallation;
    }

    public void setErrorCodes(Map<String, ErrorCode> errorCodes) {
        this.errorCodes = errorCodes;
    }

    public void setFirmwareIdentification(FirmwareVersion firmwareIdentification) {
        this.firmwareIdentification = firmwareIdentification;
    }

    public void setFwVersion(String fwVersion) {
        final String[] vers = fwVersion.split("\\.");
        if (vers.length >= 3) {
            this.fwVersion = vers[0] + "." + vers[1] + "." + vers[2];
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMajorVersion(short majorVersion) {
        this.majorVersion = majorVersion;
    }

    
    public void setMapping(Map<String, MappingEntry> mapping) {
        this.mapping = mapping;
    }

    public void setMinorVersion(short minorVersion) {
        this.minorVersion = minorVersion;
    }

    public void setModified(Long modified) {
        this.modified = modified;
    }

    public void setType(String type) {
        this.type = type;
    }
}
