/*
 * Lists the request kinds; builders store each kind by ordinal and RequestValidator looks it up
 * the same way, so inserting or reordering constants changes the stored type numbers.
 */
package symefen.request;

/**
 * Enumeration of all request types
 */
public enum RequestType {
    STATUS_CHANGE,
    QUERY_GEOFENCE_EVENT,
    FIRE_GEOCODING,
    FIRE_DISTANCE,
    FIRE_LOCATION,
    QUERY_LOCATION,
    FIRE_GEOFENCE,
    @Deprecated
    FIRE_CURRENT_PLACES,
    READ_COMPASS,
    QUERY_GEOFENCE_STATE,
    FIRE_QUERY_MONITOR_STATUS,
    FIRE_ORIENTATION
}
