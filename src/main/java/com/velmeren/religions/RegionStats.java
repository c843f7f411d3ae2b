/*
 * Stores, for one region and year, a long and a double figure per religion type in two separate
 * maps, so the same type can carry one of each.
 */
package com.velmeren.religions;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Holds per-region values for each religion type, for one year.
 */
public class RegionStats implements Serializable {

    Region region;
    int year;

    HashMap<ReligionType, Long> longValues;
    HashMap<ReligionType, Double> doubleValues;

    static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-M-yyyy hh:mm:ss");

    public RegionStats(Region region, int year) {
        this.region = region;
        this.year = year;
        longValues = new HashMap<>();
        doubleValues = new HashMap<>();
    }

    /**
     * A type never set reads as 0 rather than null, so callers can sum without checks; getDouble
     * follows the same rule.
     */
    public long getLong(ReligionType religionType) {
        if (longValues.get(religionType) == null) {
            return 0;
        }
        return longValues.get(religionType);
    }

    public void setDouble(ReligionType religionType, double value) {
        doubleValues.put(religionType, value);
    }

    /**
     * Setting a type again replaces its earlier value.
     */
    public void setLong(ReligionType religionType, long load) {
        longValues.put(religionType, load);
    }

    public double getDouble(ReligionType religionType) {
        if (doubleValues.get(religionType) == null) {
            return 0;
        }
        return doubleValues.get(religionType);
    }
}
