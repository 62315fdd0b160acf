/*
 * Gson-mapped route record with an integer identifier, a name, start, finish and modified times,
 * and a list of DeviceInfo items. @Expose marks each field for a Gson instance built to require
 * that annotation, and @SerializedName fixes its JSON key. getName lets it serve as a radio-list
 * item.
 */
package app.meter.log;

import java.util.ArrayList;
import java.util.List;

import app.ui.dialog.RadioListDialog.RadioItem;

public class Route implements RadioItem {
	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("identifier")
	private int identifier;

	/**
	 * Dates are boxed Long, so an unset date stays null rather than 0.
	 */
	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("startDate")
	private Long startDate;

	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("finishedDate")
	private Long finishedDate;

	/**
	 * Starts as an empty list; getItems hands out this list itself, and setItems replaces it, null
	 * included.
	 */
	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("items")
	private List<DeviceInfo> items = new ArrayList<>();

	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("name")
	private String name;

	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("modified")
	private Long modified;

	public Route(){

	}

	public Long getFinishedDate() {
		return finishedDate;
	}

	public int getIdentifier() {
		return identifier;
	}

	public List<DeviceInfo> getItems() {
		return items;
	}

	@Override
	public String getName() {
		return name;
	}

	public Long getStartDate() {
		return startDate;
	}

	public void setFinishedDate(Long finishedDate) {
		this.finishedDate = finishedDate;
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	public void setItems(List<DeviceInfo> items) {
		this.items = items;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStartDate(Long startDate) {
		this.startDate = startDate;
	}
}
