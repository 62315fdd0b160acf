/*
 * Adds nothing to ReadingRecord; the constructor hands every argument straight on, so only the
 * class itself differs.
 */
package app.meter.protocol;

import app.director.bits.Device;
import app.director.bits.SonoDeviceConfiguration;
import app.reader.format.ReadingFormatter;

public class PrimaryRecord extends ReadingRecord {

    public PrimaryRecord(byte[] data, Device device, SonoDeviceConfiguration config, ReadingFormatter formatter) {
        super(data, device, config, formatter);
    }

}
