/*
 * Orders strings by String.compareTo, reversed when built with DOWM; any other state, including 0
 * from the no-argument constructor, sorts ascending.
 */
package com.mediatek.mdlogger;

import java.util.Comparator;

/**
 * Compares strings in ascending (UP) or descending (DOWM) order.
 */
public class UtilsSortString implements Comparator<String> {
    public static final int UP = 1;
    public static final int DOWM = -1;

    private int state;

    public UtilsSortString(int state) {
        this.state = state;
    }

    public UtilsSortString() {
    }

    @Override
    public int compare(String o1, String o2) {
        return state == DOWM ? sortDown(o1, o2) : sortUp(o1, o2);
    }

    private int sortUp(String o1, String o2) {
        // Clamps compareTo's difference to -1, 0 or 1; a null argument throws
        // NullPointerException.
        return o1.compareTo(o2) < 0 ? -1 : o1.compareTo(o2) > 0 ? 1 : 0;
    }

    private int sortDown(String o1, String o2) {
        return o1.compareTo(o2) > 0 ? -1 : o1.compareTo(o2) < 0 ? 1 : 0;
    }
}
