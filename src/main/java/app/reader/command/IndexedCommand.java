/*
 * Base for profiles that send a fixed number of indexed requests, with each subclass building its
 * frames in buildRequest2.
 */
package app.reader.command;

import app.director.bits.Device;
import meter.reading.MeterProfile;

public abstract class IndexedCommand extends MeterProfile {

    private final int count;

    public IndexedCommand(int count) {
        this.count = count;
    }

    @Override
    public byte[] buildRequest(int index, Device device) {
        byte[] bytes = null;
        try {
            // Indexes at or past count yield null, and so does any exception thrown by
            // buildRequest2.
            bytes = index < count ? buildRequest2(index, device) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public abstract byte[] buildRequest2(int index, Device device);

}
