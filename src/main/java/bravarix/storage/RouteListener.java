/*
 * Receives RouteDatabase events: an item found, an ad-hoc item added, activity changed.
 */
package bravarix.storage;

public interface RouteListener {

    void onItemFound(String deviceNumber, boolean error);

    void onActiveChanged(boolean routeActive);

    void onAdHocItemAdded(String deviceNumber, String deviceType, boolean error);

}
