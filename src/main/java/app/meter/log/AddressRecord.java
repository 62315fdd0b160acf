/*
 * Stores a device's location text (address, apartment, floor, placement and header text) with its
 * own uuid and a project uuid as a Realm-persisted object. Each public getter and setter delegates
 * to a matching realmGet$ or realmSet$ method instead of touching the field. Any override of those
 * accessors therefore sees every read and write made through the public API.
 */
package app.meter.log;

import io.realm.RealmObject;

/**
 * Class to hold information about device location
 */
@SuppressWarnings("unused")
public class AddressRecord extends RealmObject {
    /**
     * All fields are nullable strings with no validation; the project uuid is held as a plain
     * string, not a Realm object reference.
     */
    private String address;
    private String addressHeaders;
    private String apartment;
    private String floor;
    private String placement;
    private String projectUUID;
    private String uuid;

    /**
     * Direct field access lives only in these realmGet$ and realmSet$ pairs, so a new field needs
     * its own pair plus public wrappers in the same pattern.
     */
    public String realmGet$address() {
        return address;
    }

    public String realmGet$addressHeaders() {
        return addressHeaders;
    }

    public String realmGet$apartment() {
        return apartment;
    }

    public String realmGet$floor() {
        return floor;
    }

    public String realmGet$placement() {
        return placement;
    }

    public String realmGet$projectUUID() {
        return projectUUID;
    }

    public String realmGet$uuid() {
        return uuid;
    }

    public void realmSet$address(String address) {

        this.address = address;
    }

    public void realmSet$addressHeaders(String addressHeaders) {
        this.addressHeaders = addressHeaders;
    }

    public void realmSet$apartment(String apartment) {
        this.apartment = apartment;
    }

    public void realmSet$floor(String floor) {
        this.floor = floor;
    }

    public void realmSet$placement(String placement) {
        this.placement = placement;
    }

    public void realmSet$projectUUID(String projectUUID) {
        this.projectUUID = projectUUID;
    }

    public void realmSet$uuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Reads go through the accessor rather than the field, keeping the realmGet$ method the single
     * point of access.
     */
    public String getAddress() {
        return realmGet$address();
    }

    public void setAddress(String address) {
        realmSet$address(address);
    }

    public String getAddressHeaders() {
        return realmGet$addressHeaders();
    }

    public void setAddressHeaders(String addressHeaders) {
        realmSet$addressHeaders(addressHeaders);
    }

    public String getApartment() {
        return realmGet$apartment();
    }

    public void setApartment(String apartment) {
        realmSet$apartment(apartment);
    }

    public String getFloor() {
        return realmGet$floor();
    }

    public void setFloor(String floor) {
        realmSet$floor(floor);
    }

    public String getPlacement() {
        return realmGet$placement();
    }

    public void setPlacement(String placement) {
        realmSet$placement(placement);
    }

    public String getProjectUUID() {
        return realmGet$projectUUID();
    }

    public void setProjectUUID(String projectUUID) {
        realmSet$projectUUID(projectUUID);
    }

    public String getUuid() {
        return realmGet$uuid();
    }

    public void setUuid(String uuid) {
        realmSet$uuid(uuid);
    }
}
