/*
 * Adds maximum flow and power values to the second log record shape, for heating and for cooling,
 * each paired with a time field. It also adds units for those maxima and for the two pulse
 * counters. AccountingLog builds it by passing all 23 constructor arguments positionally. This
 * class stores its 12 own fields and hands the rest to LogItemV2, and equality and hashing extend
 * the parent chain so the fields of every level count.
 */
package app.meter.log;

public class LogItemV3 extends LogItemV2 {
    /**
     * Each max value is a float and each time field a long; nothing checks that a time is set
     * whenever its value is.
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("maxFlowHeating")
    private float maxFlowHeating;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("maxFlowHeatingTime")
    private long maxFlowHeatingTime;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("maxFlowCooling")
    private float maxFlowCooling;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("maxFlowCoolingTime")
    private long maxFlowCoolingTime;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("maxPowerHeating")
    private float maxPowerHeating;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("maxPowerHeatingTime")
    private long maxPowerHeatingTime;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("maxPowerCooling")
    private float maxPowerCooling;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("maxPowerCoolingTime")
    private long maxPowerCoolingTime;

    /**
     * Four nullable unit strings; the pulse units live here although the pulse counts are in
     * LogItemV1.
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("maxFlowRateUnit")
    private String maxFlowRateUnit;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("maxPowerUnit")
    private String maxPowerUnit;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("pulseOneUnit")
    private String pulseOneUnit;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("pulseTwoUnit")
    private String pulseTwoUnit;


    /**
     * Argument order is not field order. Date and energyUnit follow the max fields, and the unit
     * strings run pulseOneUnit, pulseTwoUnit, maxFlowRateUnit, maxPowerUnit, unlike their
     * declaration order. Swapping same-typed neighbours compiles without error, so keep
     * AccountingLog's call aligned when editing.
     */
    public LogItemV3(float energy, float volume, float coolingEnergy, float coolingVolume, long tariffRegister1, long tariffRegister2, long pulseOne, long pulseTwo, float maxFlowHeating, long maxFlowHeatingTime, float maxFlowCooling, long maxFlowCoolingTime, float maxPowerHeating, long maxPowerHeatingTime, float maxPowerCooling, long maxPowerCoolingTime, long date, String energyUnit, String pulseOneUnit, String pulseTwoUnit, String maxFlowRateUnit, String maxPowerUnit, int type) {
        // Date, energyUnit and type travel through LogItemV2 up to LogItemV1.
        super(energy, volume, coolingEnergy, coolingVolume, tariffRegister1, tariffRegister2, pulseOne, pulseTwo, date, energyUnit, type);

        this.maxFlowHeating = maxFlowHeating;
        this.maxFlowHeatingTime = maxFlowHeatingTime;
        this.maxFlowCooling = maxFlowCooling;
        this.maxFlowCoolingTime = maxFlowCoolingTime;
        this.maxPowerHeating = maxPowerHeating;
        this.maxPowerHeatingTime = maxPowerHeatingTime;
        this.maxPowerCooling = maxPowerCooling;
        this.maxPowerCoolingTime = maxPowerCoolingTime;

        this.maxFlowRateUnit = maxFlowRateUnit;
        this.maxPowerUnit = maxPowerUnit;

        this.pulseOneUnit = pulseOneUnit;
        this.pulseTwoUnit = pulseTwoUnit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Parent equality already covers base and V2 fields. The remaining checks compare max
        // values with Float.compare, times exactly and units null-safely, stopping at the first
        // difference.
        if (!super.equals(o)) return false;

        LogItemV3 that = (LogItemV3) o;

        if (Float.compare(that.maxFlowHeating, maxFlowHeating) != 0) return false;
        if (maxFlowHeatingTime != that.maxFlowHeatingTime) return false;
        if (Float.compare(that.maxFlowCooling, maxFlowCooling) != 0) return false;
        if (maxFlowCoolingTime != that.maxFlowCoolingTime) return false;
        if (Float.compare(that.maxPowerHeating, maxPowerHeating) != 0) return false;
        if (maxPowerHeatingTime != that.maxPowerHeatingTime) return false;
        if (Float.compare(that.maxPowerCooling, maxPowerCooling) != 0) return false;
        if (maxPowerCoolingTime != that.maxPowerCoolingTime) return false;
        if (maxFlowRateUnit != null ? !maxFlowRateUnit.equals(that.maxFlowRateUnit) : that.maxFlowRateUnit != null)
            return false;
        if (maxPowerUnit != null ? !maxPowerUnit.equals(that.maxPowerUnit) : that.maxPowerUnit != null)
            return false;
        if (pulseOneUnit != null ? !pulseOneUnit.equals(that.pulseOneUnit) : that.pulseOneUnit != null)
            return false;
        return pulseTwoUnit != null ? pulseTwoUnit.equals(that.pulseTwoUnit) : that.pulseTwoUnit == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A float that is exactly zero adds 0, otherwise its bit pattern; each long folds to 32
        // bits as in LogItemV1, then everything combines in field order with multiplier 31.
        result = 31 * result + (maxFlowHeating != +0.0f ? Float.floatToIntBits(maxFlowHeating) : 0);
        result = 31 * result + (int) (maxFlowHeatingTime ^ (maxFlowHeatingTime >>> 32));
        result = 31 * result + (maxFlowCooling != +0.0f ? Float.floatToIntBits(maxFlowCooling) : 0);
        result = 31 * result + (int) (maxFlowCoolingTime ^ (maxFlowCoolingTime >>> 32));
        result = 31 * result + (maxPowerHeating != +0.0f ? Float.floatToIntBits(maxPowerHeating) : 0);
        result = 31 * result + (int) (maxPowerHeatingTime ^ (maxPowerHeatingTime >>> 32));
        result = 31 * result + (maxPowerCooling != +0.0f ? Float.floatToIntBits(maxPowerCooling) : 0);
        result = 31 * result + (int) (maxPowerCoolingTime ^ (maxPowerCoolingTime >>> 32));
        result = 31 * result + (maxFlowRateUnit != null ? maxFlowRateUnit.hashCode() : 0);
        result = 31 * result + (maxPowerUnit != null ? maxPowerUnit.hashCode() : 0);
        result = 31 * result + (pulseOneUnit != null ? pulseOneUnit.hashCode() : 0);
        result = 31 * result + (pulseTwoUnit != null ? pulseTwoUnit.hashCode() : 0);
        return result;
    }
}
