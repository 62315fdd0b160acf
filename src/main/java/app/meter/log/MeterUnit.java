/*
 * Lists the units a meter value can use, each with a one-byte ID and the label the radio list
 * dialog shows through getName.
 */
package app.meter.log;

import app.ui.dialog.RadioListDialog.RadioItem;

public enum MeterUnit implements RadioItem {
    CubicMeter((byte) 1, "m³"),
    KiloWattHours((byte) 2, "kWh"),
    MegaWattHours((byte) 3, "MWh"),
    GigaJoule((byte) 4, "GJ"),
    GigaCalorie((byte) 5, "Gcal");

    private final byte mID;
    private final String mName;

    MeterUnit(int ID, String name) {
        mID = (byte)ID;
        mName = name;
    }

    /**
     * Linear search over values(); an ID with no matching unit, such as 0 or 6, yields null.
     */
    public static MeterUnit getByID(byte ID) {
        for (MeterUnit unit : values())
            if (unit.getID() == ID)
                return unit;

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
