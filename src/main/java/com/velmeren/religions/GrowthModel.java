/*
 * Describes a quantity that grows linearly with time from a start instant, kept as two independent
 * series, a truncated long and a double, each with its own base and per-second rate, plus a label,
 * an icon resource, an enabled flag and a free tag.
 */
package com.velmeren.religions;

import java.util.Calendar;

public class GrowthModel {

    String label;
    long startTime;
    double rate; // par sec
    long baseValue;
    int iconDrawable;
    double baseDouble;
    double rateDouble;
    boolean enabled;
    Object tag;

    public GrowthModel(String label, long time, long valeur, double rate, double baseDouble, double rateDouble, int iconDrawable, boolean enable, Object tag) {
        this.label = label;
        this.startTime = time;
        this.rate = rate;
        this.iconDrawable = iconDrawable;
        this.baseValue = valeur;
        this.baseDouble = baseDouble;
        this.rateDouble = rateDouble;
        this.enabled = enable;
        this.tag = tag;
    }

    /**
     * Elapsed milliseconds become seconds, so rate 2 after 1500 ms adds 3 to baseValue.
     */
    public long longValueAt(Calendar cal) {
        double diff = cal.getTimeInMillis() - startTime;
        return (long) (baseValue + rate*diff / 1000.);
    }

    public double doubleValueAt(Calendar cal) {
        double diff = cal.getTimeInMillis() - startTime;
        return baseDouble + rateDouble*diff / 1000.;
    }
}
