/*
 * Keeps the pairing choices (address, apartment, floor, location and project titles, UUIDs, header
 * strings and two enabled flags) as separate SharedPreferences entries under keys prefixed
 * "PairingChoices.". Getters return null for a missing string and false for a missing flag. Each
 * setter writes one key: some use commit, which writes to disk before returning, and others use
 * apply, which writes later. Both update the in-memory value at once, so a getter called right
 * after either one sees the new value.
 */
package com.obronex.sonoapp.service;

import android.content.SharedPreferences;

/**
 *  A utility class for providing access points to set and get Sono settings
 *  with the aid of SharedPreferences.
 */
public class PairingChoicesStore {

    /**
     * Supplied by the caller. The store caches nothing, so every getter reads prefs directly.
     */
    private final SharedPreferences prefs;

    public PairingChoicesStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getAddressHeaders() {
        // The two header keys use upper-case suffixes, unlike the others; renaming any key makes
        // previously saved values unreadable.
        return prefs.getString("PairingChoices.ADDRESS_HEADERS", null);
    }

    public String getAddressHeadersValues() {
        return prefs.getString("PairingChoices.ADDRESS_HEADERS_VALUES", null);
    }

    public String getAddressTitle() {
        return prefs.getString("PairingChoices.AddressTitle", null);
    }

    public String getAddressUuid() {
        return prefs.getString("PairingChoices.AddressUUID", null);
    }

    /**
     * Defaults to false until setApartmentEnabled has stored a value.
     */
    public boolean isApartmentEnabled() {
        return prefs.getBoolean("PairingChoices.ApartmentEnabled", false);
    }

    public String getApartmentTitle() {
        return prefs.getString("PairingChoices.ApartmentTitle", null);
    }

    public boolean isFloorEnabled() {
        return prefs.getBoolean("PairingChoices.FloorEnabled", false);
    }

    public String getFloorTitle() {
        return prefs.getString("PairingChoices.FloorTitle", null);
    }

    public String getLocationTitle() {
        return prefs.getString("PairingChoices.LocationTitle", null);
    }

    public String getProjectTitle() {
        return prefs.getString("PairingChoices.ProjectTitle", null);
    }

    public String getProjectUuid() {
        return prefs.getString("PairingChoices.ProjectUUID", null);
    }

    /**
     * apply queues the disk write and returns at once.
     */
    public void setAddressHeaders(String addressHeaders) {
        prefs.edit()
                .putString("PairingChoices.ADDRESS_HEADERS", addressHeaders)
                .apply();
    }

    public void setAddressHeadersValues(String addressHeadersValues) {
        prefs.edit()
                .putString("PairingChoices.ADDRESS_HEADERS_VALUES", addressHeadersValues)
                .apply();
    }

    /**
     * commit blocks the calling thread until the value is written to disk.
     */
    public void setAddressTitle(String addressTitle) {
        prefs.edit()
                .putString("PairingChoices.AddressTitle", addressTitle)
                .commit();
    }

    public void setAddressUuid(String addressUuid) {
        prefs.edit()
                .putString("PairingChoices.AddressUUID", addressUuid)
                .commit();
    }

    public void setApartmentEnabled(boolean apartmentEnabled) {
        prefs.edit()
                .putBoolean("PairingChoices.ApartmentEnabled", apartmentEnabled)
                .commit();
    }

    public void setApartmentTitle(String apartmentTitle) {
        prefs.edit()
                .putString("PairingChoices.ApartmentTitle", apartmentTitle)
                .apply();
    }

    public void setFloorEnabled(boolean floorEnabled) {
        prefs.edit()
                .putBoolean("PairingChoices.FloorEnabled", floorEnabled)
                .commit();
    }

    public void setFloorTitle(String floorTitle) {
        prefs.edit()
                .putString("PairingChoices.FloorTitle", floorTitle)
                .apply();
    }

    public void setLocationTitle(String locationTitle) {
        prefs.edit()
                .putString("PairingChoices.LocationTitle", locationTitle)
                .apply();
    }

    public void setProjectTitle(String projectTitle) {
        prefs.edit()
                .putString("PairingChoices.ProjectTitle", projectTitle)
                .commit();
    }

    public void setProjectUuid(String projectUuid) {
        prefs.edit()
                .putString("PairingChoices.ProjectUUID", projectUuid)
                .commit();
    }
}
