/*
 * Pairs a raw readout byte array with a flag saying whether it was taken manually, and labels it
 * "MANUAL" or "AUTO" through getType. equals and hashCode compare the array contents, so two
 * instances with separate arrays holding the same bytes are equal.
 */
package app.meter.log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class ReadoutData {
    private static final String MANUAL = "MANUAL";
    private static final String AUTO = "AUTO";
    @SerializedName("data")
    @Expose
    private byte[] data;
    @SerializedName("manual")
    @Expose
    private boolean manual = false;

    public ReadoutData(byte[] data, boolean manual) {
        // Stores the array reference as given, so later changes the caller makes to it show up
        // here and in equals and hashCode.
        this.data = data;
        this.manual = manual;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReadoutData that = (ReadoutData) o;

        if (manual != that.manual) return false;
        return Arrays.equals(getData(), that.getData());

    }

    public byte[] getData() {
        return data;
    }

    public String getType() {
        if (manual) {
            return MANUAL;
        } else {
            return AUTO;
        }
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(getData());
        result = 31 * result + (manual ? 1 : 0);
        return result;
    }
}
