package app.meter.log;

import java.util.ArrayList;
import java.util.List;

import app.meter.common.NamedItem;

/**
 * The boxed Long dates and the modified timestamp may be null when absent.
 */
public class Route implements NamedItem {
	@h.d.b.x.a
	@h.d.b.x.c("identifier")
	private int identifier;

	@h.d.b.x.a
	@h.d.b.x.c("startDate")
	private Long startDate;

	@h.d.b.x.a
	@h.d.b.x.c("finishedDate")
	private Long finishedDate;

	@h.d.b.x.a
	@h.d.b.x.c("items")
	private List<DeviceInfo> items = new ArrayList<>();

	@h.d.b.x.a
	@h.d.b.x.c("name")
	private String name;

	@h.d.b.x.a
	@h.d.b.x.c("modified")
	private Long modified;

	public Route(){

	}

	public Long getFinishedDate() {
		return finishedDate;
	}

	public int getIdentifier() {
		return identifier;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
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
