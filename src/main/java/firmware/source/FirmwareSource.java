/*
 * Abstraction for obtaining Device firmware descriptions by module code or for the meter.
 */
package firmware.source;

import app.director.bits.Device;
import app.director.bits.ProtocolVersion;

public interface FirmwareSource {
    Device getModuleFirmware(String moduleCode, ProtocolVersion version);
    Device getMeterFirmware(ProtocolVersion version);
}
