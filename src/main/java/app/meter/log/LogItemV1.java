/*
 * Holds one accounting log record in its first JSON shape: date, volume, energy, an energy unit,
 * two pulse counters and a type code. AccountingLog fills it from heating values. It is the base
 * of LogItemV2 and LogItemV3, which add fields and chain their equals and hashCode onto this
 * class.
 */
package app.meter.log;

public class LogItemV1 {
    /**
     * The JSON keys differ from the field names here: date is written as "Date" and the pulses as
     * "pulse_1" and "pulse_2".
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("Date")
    private long date;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("volume")
    private float volume;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("energy")
    private float energy;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("energyUnit")
    private String energyUnit;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("pulse_1")
    private long pulseOne;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("pulse_2")
    private long pulseTwo;

    /**
     * Accounting log type of the record
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("type")
    private int type;

    @SuppressWarnings("unused")
    public LogItemV1(float energy, float volume, long pulseOne, long pulseTwo, long date, String energyUnit, int type) {
        this.date = date;
        this.volume = volume;
        this.energy = energy;
        this.energyUnit = energyUnit;
        this.pulseOne = pulseOne;
        this.pulseTwo = pulseTwo;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LogItemV1 that = (LogItemV1) o;

        // Floats use Float.compare, so NaN equals NaN while 0.0f and -0.0f differ. The getClass
        // check keeps subclass instances from equalling a plain LogItemV1.
        if (date != that.date) return false;
        if (Float.compare(that.volume, volume) != 0) return false;
        if (Float.compare(that.energy, energy) != 0) return false;
        if (type != that.type) return false;
        if (pulseOne != that.pulseOne) return false;
        if (pulseTwo != that.pulseTwo) return false;
        return !(energyUnit != null ? !energyUnit.equals(that.energyUnit) : that.energyUnit != null);

    }

    @SuppressWarnings("unused")
    public long getDate() {
        return date;
    }

    @SuppressWarnings("unused")
    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Longs fold their high and low halves by XOR: a date of 1L << 32 gives 0x100000001, which
        // casts to 1. Floats equal to zero, -0.0f included, hash as 0. This only adds collisions,
        // so equal objects still hash equally.
        int result = (int) (date ^ (date >>> 32));
        result = 31 * result + (volume != +0.0f ? Float.floatToIntBits(volume) : 0);
        result = 31 * result + (energy != +0.0f ? Float.floatToIntBits(energy) : 0);
        result = 31 * result + (energyUnit != null ? energyUnit.hashCode() : 0);
        result = 31 * result + type;
        result = 31 * result + (int) (pulseOne ^ (pulseOne >>> 32));
        result = 31 * result + (int) (pulseTwo ^ (pulseTwo >>> 32));
        return result;
    }
}
