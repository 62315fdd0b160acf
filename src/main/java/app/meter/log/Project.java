/*
 * Read-only view of a project loaded from JSON: Gson fills the fields from the snake_case keys and
 * callers read them through getters, and no setters are shown.
 */
package app.meter.log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Project {
	@SerializedName("address_headers")
	@Expose
	private String[] addressHeaders;

	@SerializedName("apartment_enabled")
	@Expose
	private boolean apartmentEnabled;

	@SerializedName("floor_enabled")
	@Expose
	private boolean floorEnabled;

	@SerializedName("last_modified")
	@Expose
	private long lastModified;

	@SerializedName("progress")
	@Expose
	private double progress;

	@SerializedName("title")
	@Expose
	private String title;

	@SerializedName("uuid")
	@Expose
	private String uuid;

	public String[] getAddressHeaders() {
		return addressHeaders;
	}

	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Casting truncates the stored double toward zero, so 99.9 gives 99 and any value between 0
	 * and 1 gives 0.
	 */
	public int getProgress() {
		return (int)this.progress;
	}

	public String getTitle() {
		return title;
	}

	public String getUuid() {
		return uuid;
	}

	public boolean isApartmentEnabled() {
		return apartmentEnabled;
	}

	public boolean isFloorEnabled() {
		return floorEnabled;
	}
}
