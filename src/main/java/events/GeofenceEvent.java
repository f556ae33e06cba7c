/*
 * Maps geofence transitions to int codes and to list positions. fromCode searches the values one
 * by one for a matching code, while fromPosition indexes values() directly, so the declaration
 * order must stay in step with the list.
 */
package events;

/**
 * Geofence transitions. The order is the order of R.array.events (list positions); the codes are
 * stored in query bundles and the names travel in pass-through bundles.
 */
public enum GeofenceEvent {
    ENTER(1),
    EXIT(2),
    DWELLING(4);

    private final int code;

    GeofenceEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The event with this code, or null if none has it.
     */
    public static GeofenceEvent fromCode(int code) {
        for (GeofenceEvent event : values()) {
            // Codes are matched exactly, so a combined value such as 3 matches no event and gives
            // null.
            if (event.code == code) {
                return event;
            }
        }
        return null;
    }

    /**
     * The event at this list position.
     */
    public static GeofenceEvent fromPosition(int position) {
        // The position must lie between 0 and values().length - 1; anything else throws
        // ArrayIndexOutOfBoundsException instead of giving null as fromCode does.
        return values()[position];
    }
}
