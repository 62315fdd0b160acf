/*
 * Names the two pulse channels, each with its one-byte value 1 or 2.
 */
package app.meter.log;

public enum PulseChannel {
    PULSE_ONE((byte) 0x01),
    PULSE_TWO((byte) 0x02);

    private final byte mValue;

    PulseChannel(byte value) {
        mValue = value;
    }

    public byte getValue() {
        return mValue;
    }
}
