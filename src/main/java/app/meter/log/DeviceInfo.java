/*
 * Holds a device's address, type, status and raw bytes, and orders devices by location through
 * compareTo: city, then zipcode, then street. Fields are public and mutable; the full constructor
 * leaves date, hasError and rawdata at null, false and null.
 */
package app.meter.log;

import java.io.Serializable;

public class DeviceInfo implements Comparable, Serializable {
    public String secondaryaddress = "";
	public String street = "";
	public String zipcode = "";
	public String city = "";
	public DeviceStatus status = DeviceStatus.NotFound;
	
	public Long date;
	public boolean hasError;
	public String deviceType = "";
	public byte[] rawdata = null;
	
	public enum DeviceStatus {
		UnknownDevice(0), NotFound(1), Found(2), AdHoc(3);
		private final int value;
		private DeviceStatus(int value) {
			this.value = value;
		}
		/**
		 * Searches the constants linearly by numeric value; for example byInt(2) gives Found and
		 * byInt(7) gives null, so callers must handle null.
		 */
		public static DeviceStatus byInt(int value) {
			for (DeviceStatus e : values()) {
				if (e.value == value) return e;
			}
			return null;
		}
		public int getValue() { return value; }
	}
	
	public DeviceInfo() {
	}

    /**
     * A key is compared only when both sides are non-null; otherwise it is skipped, so a null city
     * falls through to zipcode. The cast throws ClassCastException for any argument that is not a
     * DeviceInfo.
     */
    public int compareTo(Object o) {
        DeviceInfo other = (DeviceInfo) o;
        int retval = 0;

        // compare city
        if (city != null && other.city != null) {
            retval = city.compareTo(other.city);
            if (retval != 0) {
                return retval;
            }
        }

        // compare zipcode
        if (zipcode != null && other.zipcode != null) {
            retval = zipcode.compareTo(other.zipcode);
            if (retval != 0) {
                return retval;
            }
        }

        // compare street
        if (street != null && other.street != null) {
            retval = street.compareTo(other.street);
        }

        return retval;
    }
	
	public DeviceInfo(String secondaryaddress, String street, String zipcode, String city, String deviceType, DeviceStatus st) {
		this.secondaryaddress = secondaryaddress;
        this.street = street;
        this.zipcode = zipcode;
        this.city = city;
		this.deviceType = deviceType;
        this.status = st;
	}

}
