/*
 * Holds one meter's accounting log as a Gson-mapped object: a serial number, a version id and an
 * ordered list of AccountingLogItem records. Items arrive through addItem or deserialization.
 * Callers read them directly or converted to the LogItemV1, LogItemV2 or LogItemV3 shape, and each
 * conversion builds a fresh list in item order. Equality and hashing cover the serial number and
 * the items but not the version id.
 */
package app.meter.log;

import java.util.ArrayList;

/**
 * Serializable log file for meter
 */

public class AccountingLog {
    /**
     * SerializedName fixes the JSON key, so renaming the Java field does not change the file
     * format; Expose includes the field when Gson excludes unexposed fields.
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("serialNumber")
    private String serialNumber;

    /**
     * Starts as an empty list, so addItem and the conversions work on a new instance before
     * anything is loaded.
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("items")
    private ArrayList<AccountingLogItem> items = new ArrayList<>();

    /**
     * Serialized, but left out of equals and hashCode, so logs differing only here compare equal.
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("logVersionID")
    private int logVersionID;

    @SuppressWarnings("unused")
    public void addItem(AccountingLogItem item) {
        // Appends in call order and keeps duplicates; the conversions preserve this order.
        items.add(item);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccountingLog that = (AccountingLog) o;

        // Two null serial numbers match. The double negation on items reduces to a null-safe
        // items.equals, which compares elements pairwise in order.
        return (serialNumber != null ? serialNumber.equals(that.serialNumber) : that.serialNumber == null)
                && !(items != null ? !items.equals(that.items) : that.items != null);
    }

    @SuppressWarnings("unused")
    public ArrayList<AccountingLogItem> getItems() {
        // Returns the live list rather than a copy, so changes through it alter this log and its
        // equality.
        return items;
    }

    /**
     * Return log items as list of {@link LogItemV1}
     *
     * @return {@link ArrayList} list of {@link LogItemV1}
     */
    @SuppressWarnings("unused")
    public ArrayList<LogItemV1> getItemsAsLogItemV1() {
        ArrayList<LogItemV1> itemsAsDeprecatedList = new ArrayList<>();

        for (AccountingLogItem i : items) {
            // Keeps heating energy and volume, pulses, date, energy unit and log type; cooling,
            // tariff and maximum values are dropped. An empty log gives an empty list.
            itemsAsDeprecatedList.add(new LogItemV1(
                    i.getHeatingEnergy(),
                    i.getHeatingVolume(),
                    i.getPulseOne(),
                    i.getPulseTwo(),
                    i.getDate(),
                    i.getEnergyUnit(),
                    i.getAccoutingLogType()));
        }

        return itemsAsDeprecatedList;
    }

    /**
     * Return log items as list of {@link LogItemV2}
     *
     * @return {@link ArrayList} list of {@link LogItemV2}
     */
    @SuppressWarnings("unused")
    public ArrayList<LogItemV2> getItemsAsLogItemV2() {
        ArrayList<LogItemV2> itemsAsDeprecatedList = new ArrayList<>();

        for (AccountingLogItem i : items) {
            // Argument order must follow the LogItemV2 constructor: adjacent parameters share
            // types, so a swap still compiles.
            itemsAsDeprecatedList.add(new LogItemV2(
                    i.getHeatingEnergy(),
                    i.getHeatingVolume(),
                    i.getCoolingEnergy(),
                    i.getCoolingVolume(),
                    i.getTariffRegister1(),
                    i.getTariffRegister2(),
                    i.getPulseOne(),
                    i.getPulseTwo(),
                    i.getDate(),
                    i.getEnergyUnit(),
                    i.getAccoutingLogType()));
        }

        return itemsAsDeprecatedList;
    }

    public ArrayList<LogItemV3> getItemsAsLogItemV3() {
        ArrayList<LogItemV3> itemsAsDeprecatedList = new ArrayList<>();

        for (AccountingLogItem i : items) {
            // Passes every V3 field positionally, including the max values with their times and
            // the four unit strings, in the constructor's order.
            itemsAsDeprecatedList.add(new LogItemV3(
                    i.getHeatingEnergy(),
                    i.getHeatingVolume(),
                    i.getCoolingEnergy(),
                    i.getCoolingVolume(),
                    i.getTariffRegister1(),
                    i.getTariffRegister2(),
                    i.getPulseOne(),
                    i.getPulseTwo(),
                    i.getMaxFlowHeating(),
                    i.getMaxFlowHeatingTime(),
                    i.getMaxFlowCooling(),
                    i.getMaxFlowCoolingTime(),
                    i.getMaxPowerHeating(),
                    i.getMaxPowerHeatingTime(),
                    i.getMaxPowerCooling(),
                    i.getMaxPowerCoolingTime(),
                    i.getDate(),
                    i.getEnergyUnit(),
                    i.getPulseOneUnit(),
                    i.getPulseTwoUnit(),
                    i.getMaxFlowRateUnit(),
                    i.getMaxPowerUnit(),
                    i.getAccoutingLogType()));
        }

        return itemsAsDeprecatedList;
    }

    public int getLogVersionID() {
        return logVersionID;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public int hashCode() {
        int result = serialNumber != null ? serialNumber.hashCode() : 0;
        // Uses the same two fields as equals, so equal logs hash equally; a null field adds 0.
        result = 31 * result + (items != null ? items.hashCode() : 0);
        return result;
    }

    public void setLogVersionID(int logVersionID) {
        this.logVersionID = logVersionID;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public String toString() {
        return "AccountingLog{" +
                "serialNumber='" + serialNumber + '\'' +
                ", items=" + items.size() +
                ", logVersionID=" + logVersionID +
                '}';
    }
}
