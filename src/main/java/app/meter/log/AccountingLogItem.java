/*
 * Holds one accounting log record of a meter: heating and cooling energy and volume, two tariff
 * registers, two pulse counters, heating and cooling flow and power maxima each with a time value,
 * unit strings, a date and an integer log type. Three constructors chain from the seven-argument
 * one up to the full one, and each adds fields. Anything a constructor does not take stays 0 or
 * keeps its field default. Every numeric field has a setter, and equals and hashCode read the
 * current values, so mutating an item changes its equality and hash.
 */
package app.meter.log;

public class AccountingLogItem {
    /**
     * Each maximum is paired with the long field after it, which holds its time; both stay 0
     * unless the full constructor or a setter sets them.
     */
    private float maxFlowHeating;
    private long maxFlowHeatingTime;
    private float maxFlowCooling;
    private long maxFlowCoolingTime;
    private float maxPowerHeating;
    private long maxPowerHeatingTime;
    private float maxPowerCooling;
    private long maxPowerCoolingTime;
    /**
     * Unit strings start as empty strings, but the full constructor assigns its arguments
     * unchanged, so null can be stored; only that constructor assigns these four fields.
     */
    private String pulseOneUnit = "";
    private String pulseTwoUnit = "";
    private String maxFlowRateUnit = "";
    private String maxPowerUnit = "";

    /**
     * Cooling values and tariff registers are left at 0 by the seven-argument constructor.
     */
    private float coolingVolume;
    private float coolingEnergy;
    private long tariffRegister1;
    private long tariffRegister2;
    private long date;
    private float heatingVolume;
    private float heatingEnergy;
    /**
     * energyUnit has no initializer, so it is null unless a constructor or setEnergyUnit supplies
     * a value; equals, hashCode and toString all tolerate null here.
     */
    private String energyUnit;
    private long pulseOne;
    private long pulseTwo;
    private int accoutingLogType;

    /**
     * Base constructor: sets the heating values, both pulse counters, date, energy unit and type;
     * the other two constructors call it first through this(...).
     */
    public AccountingLogItem(float heatingEnergy, float heatingVolume, long pulseOne, long pulseTwo,
                             long date, String energyUnit, int accoutingLogType) {
        this.date = date;
        this.heatingVolume = heatingVolume;
        this.heatingEnergy = heatingEnergy;
        this.energyUnit = energyUnit;
        this.pulseOne = pulseOne;
        this.pulseTwo = pulseTwo;
        this.accoutingLogType = accoutingLogType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null, and it lets a subclass instance compare equal to a base
        // instance.
        if (!(o instanceof AccountingLogItem)) return false;

        AccountingLogItem that = (AccountingLogItem) o;

        if (date != that.date) return false;
        if (Float.compare(that.heatingEnergy, heatingEnergy) != 0) return false;
        if (Float.compare(that.heatingVolume, heatingVolume) != 0) return false;
        if (Float.compare(that.coolingEnergy, coolingEnergy) != 0) return false;
        if (Float.compare(that.coolingVolume, coolingVolume) != 0) return false;
        if (tariffRegister1 != that.tariffRegister1) return false;
        if (tariffRegister2 != that.tariffRegister2) return false;
        if (pulseOne != that.pulseOne) return false;
        if (pulseTwo != that.pulseTwo) return false;
        if (Float.compare(that.maxFlowHeating, maxFlowHeating) != 0) return false;
        if (maxFlowHeatingTime != that.maxFlowHeatingTime) return false;
        if (Float.compare(that.maxFlowCooling, maxFlowCooling) != 0) return false;
        if (maxFlowCoolingTime != that.maxFlowCoolingTime) return false;
        if (Float.compare(that.maxPowerHeating, maxPowerHeating) != 0) return false;
        if (maxPowerHeatingTime != that.maxPowerHeatingTime) return false;
        if (Float.compare(that.maxPowerCooling, maxPowerCooling) != 0) return false;
        if (maxPowerCoolingTime != that.maxPowerCoolingTime) return false;
        if (accoutingLogType != that.accoutingLogType) return false;
        // energyUnit may be null, so it is compared null-safely
        if (energyUnit == null ? that.energyUnit != null : !energyUnit.equals(that.energyUnit)) return false;
        // unit strings may be null, so each one is compared null-safely
        return ((pulseOneUnit == null && that.pulseOneUnit == null) || (pulseOneUnit != null && that.pulseOneUnit != null && pulseOneUnit.equals(that.pulseOneUnit)))
                && ((pulseTwoUnit == null && that.pulseTwoUnit == null) || (pulseTwoUnit != null && that.pulseTwoUnit != null && pulseTwoUnit.equals(that.pulseTwoUnit)))
                && ((maxFlowRateUnit == null && that.maxFlowRateUnit == null) || (maxFlowRateUnit != null && that.maxFlowRateUnit != null && maxFlowRateUnit.equals(that.maxFlowRateUnit)))
                && ((maxPowerUnit == null && that.maxPowerUnit == null) || (maxPowerUnit != null && that.maxPowerUnit != null && maxPowerUnit.equals(that.maxPowerUnit)));
    }

    public int getAccoutingLogType() {
        return accoutingLogType;
    }

    public float getCoolingEnergy() {
        return coolingEnergy;
    }

    public float getCoolingVolume() {
        return coolingVolume;
    }

    public long getDate() {
        return date;
    }

    public String getEnergyUnit() {
        return energyUnit;
    }

    public float getHeatingEnergy() {
        return heatingEnergy;
    }

    public float getHeatingVolume() {
        return heatingVolume;
    }

    public float getMaxFlowCooling() {
        return maxFlowCooling;
    }

    public long getMaxFlowCoolingTime() {
        return maxFlowCoolingTime;
    }

    public float getMaxFlowHeating() {
        return maxFlowHeating;
    }

    public long getMaxFlowHeatingTime() {
        return maxFlowHeatingTime;
    }

    /**
     * Unlike getPulseOneUnit and getPulseTwoUnit, this getter turns a stored null into an empty
     * string, so callers never receive null from it.
     */
    public String getMaxFlowRateUnit() {
        return maxFlowRateUnit == null ? "" : maxFlowRateUnit;
    }

    public float getMaxPowerCooling() {
        return maxPowerCooling;
    }

    public long getMaxPowerCoolingTime() {
        return maxPowerCoolingTime;
    }

    public float getMaxPowerHeating() {
        return maxPowerHeating;
    }

    public long getMaxPowerHeatingTime() {
        return maxPowerHeatingTime;
    }

    /**
     * Same null-to-empty rule as getMaxFlowRateUnit.
     */
    public String getMaxPowerUnit() {
        return maxPowerUnit == null ? "" : maxPowerUnit;
    }

    public long getPulseOne() {
        return pulseOne;
    }

    /**
     * Returns the stored value as is, which is null when the full constructor was given null.
     */
    public String getPulseOneUnit() {
        return pulseOneUnit;
    }

    public long getPulseTwo() {
        return pulseTwo;
    }

    public String getPulseTwoUnit() {
        return pulseTwoUnit;
    }

    public long getTariffRegister1() {
        return tariffRegister1;
    }

    public long getTariffRegister2() {
        return tariffRegister2;
    }

    @Override
    public int hashCode() {
        // A long is reduced to an int by XORing its upper 32 bits into the lower ones: date
        // 0x100000001 gives 0x100000000 after the XOR, and its int cast is 0.
        int result = (int) (date ^ (date >>> 32));
        // -0.0f != +0.0f is false, so both zeros hash to 0 even though equals tells them apart;
        // this still keeps the contract, which only requires equal items to share a hash. Other
        // values use their bit pattern, and floatToIntBits maps every NaN to one canonical
        // pattern.
        result = 31 * result + (heatingEnergy != +0.0f ? Float.floatToIntBits(heatingEnergy) : 0);
        result = 31 * result + (heatingVolume != +0.0f ? Float.floatToIntBits(heatingVolume) : 0);
        result = 31 * result + (coolingEnergy != +0.0f ? Float.floatToIntBits(coolingEnergy) : 0);
        result = 31 * result + (coolingVolume != +0.0f ? Float.floatToIntBits(coolingVolume) : 0);
        result = 31 * result + (int) (tariffRegister1 ^ (tariffRegister1 >>> 32));
        result = 31 * result + (int) (tariffRegister2 ^ (tariffRegister2 >>> 32));
        result = 31 * result + (int) (pulseOne ^ (pulseOne >>> 32));
        result = 31 * result + (int) (pulseTwo ^ (pulseTwo >>> 32));
        result = 31 * result + (maxFlowHeating != +0.0f ? Float.floatToIntBits(maxFlowHeating) : 0);
        result = 31 * result + (int) (maxFlowHeatingTime ^ (maxFlowHeatingTime >>> 32));
        result = 31 * result + (maxFlowCooling != +0.0f ? Float.floatToIntBits(maxFlowCooling) : 0);
        result = 31 * result + (int) (maxFlowCoolingTime ^ (maxFlowCoolingTime >>> 32));
        result = 31 * result + (maxPowerHeating != +0.0f ? Float.floatToIntBits(maxPowerHeating) : 0);
        result = 31 * result + (int) (maxPowerHeatingTime ^ (maxPowerHeatingTime >>> 32));
        result = 31 * result + (maxPowerCooling != +0.0f ? Float.floatToIntBits(maxPowerCooling) : 0);
        result = 31 * result + (int) (maxPowerCoolingTime ^ (maxPowerCoolingTime >>> 32));
        // energyUnit is null-safe here, as in equals.
        result = 31 * result + (energyUnit != null ? energyUnit.hashCode() : 0);
        result = 31 * result + (pulseOneUnit != null ? pulseOneUnit.hashCode() : 0);
        result = 31 * result + (pulseTwoUnit != null ? pulseTwoUnit.hashCode() : 0);
        result = 31 * result + (maxFlowRateUnit != null ? maxFlowRateUnit.hashCode() : 0);
        result = 31 * result + (maxPowerUnit != null ? maxPowerUnit.hashCode() : 0);
        result = 31 * result + (int) (accoutingLogType ^ (accoutingLogType >>> 32));
        return result;
    }

    /**
     * Setters change fields read by equals and hashCode, so changing an item stored in a HashSet
     * or used as a HashMap key leaves it filed under its old hash.
     */
    public void setAccoutingLogType(int accoutingLogType) {
        this.accoutingLogType = accoutingLogType;
    }

    public void setCoolingEnergy(float coolingEnergy) {
        this.coolingEnergy = coolingEnergy;
    }

    public void setCoolingVolume(float coolingVolume) {
        this.coolingVolume = coolingVolume;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setEnergyUnit(String energyUnit) {
        this.energyUnit = energyUnit;
    }

    public void setHeatingEnergy(float heatingEnergy) {
        this.heatingEnergy = heatingEnergy;
    }

    public void setHeatingVolume(float heatingVolume) {
        this.heatingVolume = heatingVolume;
    }

    public void setMaxFlowCooling(float maxFlowCooling) {
        this.maxFlowCooling = maxFlowCooling;
    }

    public void setMaxFlowCoolingTime(long maxFlowCoolingTime) {
        this.maxFlowCoolingTime = maxFlowCoolingTime;
    }

    public void setMaxFlowHeating(float maxFlowHeating) {
        this.maxFlowHeating = maxFlowHeating;
    }

    public void setMaxFlowHeatingTime(long maxFlowHeatingTime) {
        this.maxFlowHeatingTime = maxFlowHeatingTime;
    }

    public void setMaxPowerCooling(float maxPowerCooling) {
        this.maxPowerCooling = maxPowerCooling;
    }

    public void setMaxPowerCoolingTime(long maxPowerCoolingTime) {
        this.maxPowerCoolingTime = maxPowerCoolingTime;
    }

    public void setMaxPowerHeating(float maxPowerHeating) {
        this.maxPowerHeating = maxPowerHeating;
    }

    public void setMaxPowerHeatingTime(long maxPowerHeatingTime) {
        this.maxPowerHeatingTime = maxPowerHeatingTime;
    }

    public void setPulseOne(long pulseOne) {
        this.pulseOne = pulseOne;
    }

    public void setPulseTwo(long pulseTwo) {
        this.pulseTwo = pulseTwo;
    }

    public void setTariffRegister1(long tariffRegister1) {
        this.tariffRegister1 = tariffRegister1;
    }

    public void setTariffRegister2(long tariffRegister2) {
        this.tariffRegister2 = tariffRegister2;
    }

    @Override
    public String toString() {
        return "AccoutingLogItem{" +
                "date=" + date +
                ", heatingEnergy=" + heatingEnergy +
                ", heatingVolume=" + heatingVolume +
                ", coolingEnergy=" + coolingEnergy +
                ", coolingVolume=" + coolingVolume +
                ", tariffRegister1=" + tariffRegister1 +
                ", tariffRegister2=" + tariffRegister2 +
                ", pulseOne=" + pulseOne +
                ", pulseTwo=" + pulseTwo +
                ", maxFlowHeating=" + maxFlowHeating +
                ", maxFlowHeatingTime=" + maxFlowHeatingTime +
                ", maxFlowCooling=" + maxFlowCooling +
                ", maxFlowCoolingTime=" + maxFlowCoolingTime +
                ", maxPowerHeating=" + maxPowerHeating +
                ", maxPowerHeatingTime=" + maxPowerHeatingTime +
                ", maxPowerCooling=" + maxPowerCooling +
                ", maxPowerCoolingTime=" + maxPowerCoolingTime +
                ", energyUnit='" + energyUnit + '\'' +
                ", accoutingLogType=" + accoutingLogType +
                '}';
    }

    /**
     * Delegates heating, pulse, date, unit and type to the base constructor, then fills in the
     * cooling values and tariff registers. Here date comes after the pulses, but in the full
     * constructor it comes after the maxima, so positional calls must follow each signature
     * exactly.
     */
    public AccountingLogItem(float heatingEnergy, float heatingVolume, float coolingEnergy, float coolingVolume, long tariffRegister1, long tariffRegister2,
                             long pulseOne, long pulseTwo, long date, String energyUnit, int accoutingLogType) {
        this(heatingEnergy, heatingVolume, pulseOne, pulseTwo, date, energyUnit, accoutingLogType);
        this.coolingVolume = coolingVolume;
        this.coolingEnergy = coolingEnergy;
        this.tariffRegister1 = tariffRegister1;
        this.tariffRegister2 = tariffRegister2;
    }

    /**
     * Builds on the eleven-argument constructor and adds the maxima, their times and the four
     * extra unit strings, which are stored as passed, null included.
     */
    public AccountingLogItem(float heatingEnergy, float heatingVolume, float coolingEnergy, float coolingVolume,long tariffRegister1, long tariffRegister2,
                             long pulseOne, long pulseTwo, float maxFlowHeating, long maxFlowHeatingTime, float maxFlowCooling, long maxFlowCoolingTime,
                             float maxPowerHeating, long maxPowerHeatingTime, float maxPowerCooling, long maxPowerCoolingTime, long date, String energyUnit, String pulseOneUnit, String pulseTwoUnit,
                             String maxFlowRateUnit, String maxPowerUnit, int accoutingLogType) {
        this(heatingEnergy, heatingVolume, coolingEnergy, coolingVolume, tariffRegister1, tariffRegister2, pulseOne, pulseTwo, date, energyUnit, accoutingLogType);
        this.maxFlowHeating = maxFlowHeating;
        this.maxFlowHeatingTime = maxFlowHeatingTime;
        this.maxFlowCooling = maxFlowCooling;
        this.maxFlowCoolingTime = maxFlowCoolingTime;
        this.maxPowerHeating = maxPowerHeating;
        this.maxPowerHeatingTime = maxPowerHeatingTime;
        this.maxPowerCooling = maxPowerCooling;
        this.maxPowerCoolingTime = maxPowerCoolingTime;
        this.pulseOneUnit = pulseOneUnit;
        this.pulseTwoUnit = pulseTwoUnit;
        this.maxFlowRateUnit = maxFlowRateUnit;
        this.maxPowerUnit = maxPowerUnit;
    }
}
