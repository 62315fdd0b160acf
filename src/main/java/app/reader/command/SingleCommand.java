/*
 * Base for profiles with exactly one request. Index 0 delegates to the device-only buildRequest,
 * any other index gives null, and an exception thrown while building also gives null.
 */
package app.reader.command;

import app.director.bits.Device;
import meter.reading.MeterProfile;

public abstract class SingleCommand extends MeterProfile {

    @Override
    public byte[] buildRequest(int index, Device device) {
        byte[] bytes = null;
        if (index == 0) {
            try {
                bytes = buildRequest(device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    public abstract byte[] buildRequest(Device device);

}
