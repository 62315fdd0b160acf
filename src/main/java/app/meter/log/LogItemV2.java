/*
 * Extends the first log record shape with cooling volume and energy and two tariff registers,
 * leaving every base field to the parent.
 */
package app.meter.log;

public class LogItemV2 extends LogItemV1 {
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("coolingVolume")
    private float coolingVolume;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("coolingEnergy")
    private float coolingEnergy;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("tariffRegister1")
    private long tariffRegister1;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("tariffRegister2")
    private long tariffRegister2;

    public LogItemV2(float energy, float volume, float coolingEnergy, float coolingVolume, long tariffRegister1, long tariffRegister2, long pulseOne, long pulseTwo, long date, String energyUnit, int type) {
        // Base fields go to the parent in its own parameter order; the four new values are stored
        // afterwards.
        super(energy, volume, pulseOne, pulseTwo, date, energyUnit, type);
        this.coolingVolume = coolingVolume;
        this.coolingEnergy = coolingEnergy;
        this.tariffRegister1 = tariffRegister1;
        this.tariffRegister2 = tariffRegister2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The parent check runs first and already compares base fields. getClass equality keeps a
        // LogItemV2 from matching a LogItemV3 with the same values.
        if (!super.equals(o)) return false;

        LogItemV2 that = (LogItemV2) o;

        if (Float.compare(that.coolingVolume, coolingVolume) != 0) return false;
        if (Float.compare(that.coolingEnergy, coolingEnergy) != 0) return false;
        if (tariffRegister1 != that.tariffRegister1) return false;
        return tariffRegister2 == that.tariffRegister2;

    }

    @Override
    public int hashCode() {
        // Starts from the parent hash and appends the new fields with the same multiplier-31
        // scheme, so equal objects still hash equally.
        int result = super.hashCode();
        result = 31 * result + (coolingVolume != +0.0f ? Float.floatToIntBits(coolingVolume) : 0);
        result = 31 * result + (coolingEnergy != +0.0f ? Float.floatToIntBits(coolingEnergy) : 0);
        result = 31 * result + (int) (tariffRegister1 ^ (tariffRegister1 >>> 32));
        result = 31 * result + (int) (tariffRegister2 ^ (tariffRegister2 >>> 32));
        return result;
    }
}
