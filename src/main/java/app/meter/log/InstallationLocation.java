/*
 * Location record whose uuid, floor, apartment and placement are final and declared null, so every
 * instance reports null for them; only the address map can take data.
 */
package app.meter.log;

import java.util.HashMap;
import java.util.Map;

public class InstallationLocation {
    private final String uuid = null;
    private final Map<String, String> address= new HashMap<String, String>();
    private final String floor = null;
    private final String apartment =  null;
    private final String placement =  null;

    public InstallationLocation() {

    }

    /**
     * Returns the map itself, so entries a caller puts are kept in this object.
     */
    public Map<String, String> getAddress() {
        return address;
    }

    public String getApartment() {
        return apartment;
    }

    public String getFloor() {
        return floor;
    }

    public String getPlacement() {
        return placement;
    }

    public String getUuid() {
        return uuid;
    }
}
