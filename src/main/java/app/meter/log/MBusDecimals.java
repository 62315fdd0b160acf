package app.meter.log;

import app.ui.dialog.RadioListDialog.RadioItem;

/**
 * Number of decimals (the resolution exponent) of a pulse-in M-Bus meter value. The ID is the byte
 * sent to and read from the module.
 */
public enum MBusDecimals implements RadioItem {
    Zero((byte) 0, "0"),
    One((byte) 1, "1"),
    Two((byte) 2, "2"),
    Three((byte) 3, "3");

    private final byte mID;
    private final String mName;

    MBusDecimals(byte ID, String name) {
        mID = ID;
        mName = name;
    }

    /**
     * Returns null for an unknown ID, so callers must check.
     */
    public static MBusDecimals getByID(byte ID) {
        for (MBusDecimals decimals : values())
            if (decimals.getID() == ID)
                return decimals;

        return null;
    }

    public byte getID() {
        return mID;
    }

    @Override
    public String getName() {
        return mName;
    }
}
