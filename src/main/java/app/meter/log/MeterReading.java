/*
 * Holds one meter reading as a Gson-mapped record, where each field's @SerializedName key (for
 * example "reading_energy") sets its JSON name. It keeps an old energy and volume next to the new
 * readings, a unit string for each energy value, two pulse readings and a total-hours reading. The
 * address is a nested Address built from a key/value map, a floor and an apartment. equals and
 * hashCode cover the same fifteen fields, so two readings match only when every value, unit and
 * address part matches.
 */
package app.meter.log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.Map;

/**
 * Only setters are shown, so reading values back out relies on the Gson field mappings.
 */
public class MeterReading {

	@SerializedName("uuid")
	@Expose
	private String UUID;

	@SerializedName("address")
	@Expose
	private Address address;

	@SerializedName("old_energy")
	@Expose
	private float oldEnergy;

	@SerializedName("old_energy_unit")
	@Expose
	private String oldEnergyUnit;

	@SerializedName("old_volume")
	@Expose
	private float oldVolume;

	@SerializedName("placement")
	@Expose
	private String placement;

	@SerializedName("project_uuid")
	@Expose
	private String projectUUID;

	@SerializedName("reading_energy")
	@Expose
	private float readingEnergy;

	@SerializedName("reading_energy_unit")
	@Expose
	private String readingEnergyUnit;

	@SerializedName("reading_pulse_1")
	@Expose
	private float readingPulse1;

	@SerializedName("reading_pulse_2")
	@Expose
	private float readingPulse2;

	@SerializedName("reading_total_hours")
	@Expose
	private float readingTotalHours;

	@SerializedName("reading_volume")
	@Expose
	private float readingVolume;

	@SerializedName("serial_number")
	@Expose
	private String serialNumber;

	@SerializedName("type")
	@Expose
	private String type;


	/**
	 * Compares field by field and returns false at the first mismatch; all float checks run before
	 * any string or address comparison.
	 */
	public @Override boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MeterReading that = (MeterReading) o;

		// Float.compare is used instead of ==, so NaN equals NaN while 0.0f and -0.0f differ; a
		// reading with -0.0f energy is not equal to one with 0.0f.
		if (Float.compare(that.oldEnergy, oldEnergy) != 0) return false;
		if (Float.compare(that.oldVolume, oldVolume) != 0) return false;
		if (Float.compare(that.readingEnergy, readingEnergy) != 0) return false;
		if (Float.compare(that.readingVolume, readingVolume) != 0) return false;
		if (Float.compare(that.readingTotalHours, readingTotalHours) != 0) return false;
		if (Float.compare(that.readingPulse1, readingPulse1) != 0) return false;
		if (Float.compare(that.readingPulse2, readingPulse2) != 0) return false;
		// Each object field is compared null-safely: two nulls match, null against non-null does
		// not, and otherwise String.equals or Address.equals decides.
		if (projectUUID != null ? !projectUUID.equals(that.projectUUID) : that.projectUUID != null)
			return false;
		if (UUID != null ? !UUID.equals(that.UUID) : that.UUID != null) return false;
		if (address != null ? !address.equals(that.address) : that.address != null) return false;
		if (serialNumber != null ? !serialNumber.equals(that.serialNumber) : that.serialNumber != null)
			return false;
		if (placement != null ? !placement.equals(that.placement) : that.placement != null)
			return false;
		if (type != null ? !type.equals(that.type) : that.type != null)
			return false;
		if (oldEnergyUnit != null ? !oldEnergyUnit.equals(that.oldEnergyUnit) : that.oldEnergyUnit != null)
			return false;
		return readingEnergyUnit != null ? readingEnergyUnit.equals(that.readingEnergyUnit) : that.readingEnergyUnit == null;

	}

	/**
	 * Folds all fifteen fields in a fixed order with multiplier 31, starting from projectUUID; a
	 * null field contributes 0.
	 */
	public @Override int hashCode() {
		int result = projectUUID != null ? projectUUID.hashCode() : 0;
		result = 31 * result + (UUID != null ? UUID.hashCode() : 0);
		result = 31 * result + (address != null ? address.hashCode() : 0);
		result = 31 * result + (serialNumber != null ? serialNumber.hashCode() : 0);
		result = 31 * result + (placement != null ? placement.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		// A float equal to +0.0f contributes 0, and since -0.0f != +0.0f is false, -0.0f also
		// contributes 0. Readings differing only in the sign of zero therefore share a hash while
		// equals tells them apart, which the hash contract allows. Any other value adds its bit
		// pattern, e.g. 1.0f adds 0x3F800000.
		result = 31 * result + (oldEnergy != +0.0f ? Float.floatToIntBits(oldEnergy) : 0);
		result = 31 * result + (oldEnergyUnit != null ? oldEnergyUnit.hashCode() : 0);
		result = 31 * result + (oldVolume != +0.0f ? Float.floatToIntBits(oldVolume) : 0);
		result = 31 * result + (readingEnergy != +0.0f ? Float.floatToIntBits(readingEnergy) : 0);
		result = 31 * result + (readingEnergyUnit != null ? readingEnergyUnit.hashCode() : 0);
		result = 31 * result + (readingVolume != +0.0f ? Float.floatToIntBits(readingVolume) : 0);
		result = 31 * result + (readingTotalHours != +0.0f ? Float.floatToIntBits(readingTotalHours) : 0);
		result = 31 * result + (readingPulse1 != +0.0f ? Float.floatToIntBits(readingPulse1) : 0);
		result = 31 * result + (readingPulse2 != +0.0f ? Float.floatToIntBits(readingPulse2) : 0);
		return result;
	}

	/**
	 * Non-static inner class holding the reading's address; its fields are final, so setAddress
	 * replaces an address as a whole rather than editing it.
	 */
	public class Address {
		@SerializedName("address")
		@Expose
		private final Map<String, String> address;

		@SerializedName("floor")
		@Expose
		private final String floor;

		@SerializedName("apartment")
		@Expose
		private final String apartment;

		public Address(Map<String, String> address, String floor, String apartment) {
			this.address = address;
			this.floor = floor;
			this.apartment = apartment;
		}

		public @Override boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Address address1 = (Address) o;

			// Map.equals compares entries, so two address maps with the same keys and values match
			// whatever their implementation or insertion order.
			if (address != null ? !address.equals(address1.address) : address1.address != null)
				return false;
			if (floor != null ? !floor.equals(address1.floor) : address1.floor != null) return false;
			return apartment != null ? apartment.equals(address1.apartment) : address1.apartment == null;

		}

		/**
		 * Combines map, floor and apartment with multiplier 31; Map.hashCode depends only on the
		 * entries, which keeps it in line with equals.
		 */
		public @Override int hashCode() {
			int result = address != null ? address.hashCode() : 0;
			result = 31 * result + (floor != null ? floor.hashCode() : 0);
			result = 31 * result + (apartment != null ? apartment.hashCode() : 0);
			return result;
		}
	}

	/**
	 * The given map reference is stored without a copy, so later changes the caller makes to that
	 * map show up in this reading.
	 */
	public void setAddress(Map<String, String> address, String floor, String apartment) {
		this.address = new Address(address, floor, apartment);
	}

	public void setOldEnergy(float oldEnergy) {
		this.oldEnergy = oldEnergy;
	}

	public void setOldEnergyUnit(String oldEnergyUnit) {
		this.oldEnergyUnit = oldEnergyUnit;
	}

	public void setOldVolume(float oldVolume) {
		this.oldVolume = oldVolume;
	}

	public void setPlacement(String placement) {
		this.placement = placement;
	}

	public void setProjectUUID(String projectUUID) {
		this.projectUUID = projectUUID;
	}

	public void setReadingEnergy(float readingEnergy) {
		this.readingEnergy = readingEnergy;
	}

	public void setReadingEnergyUnit(String readingEnergyUnit) {
		this.readingEnergyUnit = readingEnergyUnit;
	}

	public void setReadingPulse1(float readingPulse1) {
		this.readingPulse1 = readingPulse1;
	}

	public void setReadingPulse2(float readingPulse2) {
		this.readingPulse2 = readingPulse2;
	}

	public void setReadingTotalHours(float readingTotalHours) {
		this.readingTotalHours = readingTotalHours;
	}

	public void setReadingVolume(float readingVolume) {
		this.readingVolume = readingVolume;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}
}
