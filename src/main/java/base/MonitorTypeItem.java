/*
 * Pairs a label shown in a spinner with the int monitor-type value it stands for. toString returns
 * the label, which is what an ArrayAdapter displays, and findPosition maps a stored value back to
 * a row so that row can be selected.
 */
package base;

import android.widget.ArrayAdapter;

/**
 * A spinner row: the label shown and the monitor type value it stands for.
 */
public class MonitorTypeItem {

    private final String label;
    private final int value;

    public MonitorTypeItem(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * The index of the row holding the value, or 0 when no row does.
     */
    public static int findPosition(ArrayAdapter<MonitorTypeItem> adapter, int value) {
        // The search is linear from the first row. With duplicate values the first match wins, and
        // an empty adapter or an unknown value falls through to row 0.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getValue() == value) {
                return i;
            }
        }
        return 0;
    }
}
