/*
 * Groups the LogItem records read from one device under its serial number and an execution
 * timestamp, and Gson writes them to JSON under the @SerializedName keys. Items are appended one
 * at a time with addItem. Two logs are equal when their serial, timestamp and item lists match,
 * with the items in the same order.
 */
package app.meter.log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DailyLog {
    @SerializedName("serialNumber")
    @Expose
    private String serialNumber;
    @SerializedName("executionTimestamp")
    @Expose
    private long executionTimestamp;
    /**
     * Starts as an empty list so addItem works without a prior setItems; setItems may replace it
     * with null, which equals and hashCode allow for but addItem does not.
     */
    @Expose
    @SerializedName("items")
    private ArrayList<LogItem> items = new ArrayList<LogItem>();

    public void addItem(LogItem logItem) {
        items.add(logItem);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DailyLog dailyLog = (DailyLog) o;

        if (serialNumber != null ? !serialNumber.equals(dailyLog.serialNumber) : dailyLog.serialNumber != null)
            return false;
        if (executionTimestamp != dailyLog.executionTimestamp) return false;
        return !(items != null ? !items.equals(dailyLog.items) : dailyLog.items != null);

    }

    public long getExecutionTimestamp() {
        return executionTimestamp;
    }

    /**
     * Returns the live list, so changes the caller makes to it alter this log.
     */
    public ArrayList<LogItem> getItems() {
        return items;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public int hashCode() {
        int result = serialNumber != null ? serialNumber.hashCode() : 0;
        // Folds the 64-bit timestamp into an int by XORing its high and low halves.
        result = 31 * result + (int) (executionTimestamp ^ (executionTimestamp >>> 32));
        result = 31 * result + (items != null ? items.hashCode() : 0);
        return result;
    }

    public void setExecutionTimestamp(long executionTimestamp) {
        this.executionTimestamp = executionTimestamp;
    }

    public void setItems(ArrayList<LogItem> items) {
        this.items = items;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
