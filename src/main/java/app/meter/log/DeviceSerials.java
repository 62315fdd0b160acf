/*
 * Groups a device serial number with two pulse serial numbers as a Gson-mapped value object with
 * null-safe equality over all three strings.
 */
package app.meter.log;

public class DeviceSerials {
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("serialNumber")
    private String serialNumber;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("pulseSerialOne")
    private String pulseSerialOne;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("pulseSerialTwo")
    private String pulseSerialTwo;

    /**
     * Leaves all three serials null; Gson uses a no-argument constructor when one exists to create
     * instances before filling their fields.
     */
    @SuppressWarnings("unused")
    public DeviceSerials() {
    }

    public DeviceSerials(String serialNumber, String pulseSerialOne, String pulseSerialTwo) {
        this.serialNumber = serialNumber;
        this.pulseSerialOne = pulseSerialOne;
        this.pulseSerialTwo = pulseSerialTwo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceSerials that = (DeviceSerials) o;

        // Two nulls count as equal and a null against a non-null as different; the first mismatch
        // returns false.
        if (serialNumber != null ? !serialNumber.equals(that.serialNumber) : that.serialNumber != null)
            return false;
        if (pulseSerialOne != null ? !pulseSerialOne.equals(that.pulseSerialOne) : that.pulseSerialOne != null)
            return false;
        return !(pulseSerialTwo != null ? !pulseSerialTwo.equals(that.pulseSerialTwo) : that.pulseSerialTwo != null);

    }

    public String getPulseSerialOne() {
        return pulseSerialOne;
    }

    public String getPulseSerialTwo() {
        return pulseSerialTwo;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public int hashCode() {
        // Folds the three strings in field order with multiplier 31, a null counting 0:
        // serialNumber "A" (hash 65) with both pulse serials null gives 65 × 31 × 31 = 62465.
        int result = serialNumber != null ? serialNumber.hashCode() : 0;
        result = 31 * result + (pulseSerialOne != null ? pulseSerialOne.hashCode() : 0);
        result = 31 * result + (pulseSerialTwo != null ? pulseSerialTwo.hashCode() : 0);
        return result;
    }

    public void setPulseSerialOne(String pulseSerialOne) {
        this.pulseSerialOne = pulseSerialOne;
    }

    public void setPulseSerialTwo(String pulseSerialTwo) {
        this.pulseSerialTwo = pulseSerialTwo;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
