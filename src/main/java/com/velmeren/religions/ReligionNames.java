/*
 * Gives each ReligionType its localized plural label and supplies a fixed, ordered list of the
 * religions a user can choose from.
 */
package com.velmeren.religions;

import android.content.Context;

import java.util.ArrayList;

public class ReligionNames {
    /**
     * Built on the first call and shared after that.
     */
    private static ArrayList<ReligionType> cachedReligions;

    /**
     * A null type throws a NullPointerException at the switch.
     */
    public static String getReligionName(Context ctx, ReligionType type) {
        switch (type) {
            case CHRISTIAN:
                return ctx.getString(R.string.christians);
            case MUSLIM:
                return ctx.getString(R.string.muslims);
            case NA:
                return ctx.getString(R.string.unaffiliated);
            case HINDU:
                return ctx.getString(R.string.hindus);
            case BUDDHIST:
                return ctx.getString(R.string.buddhists);
            case FOLK:
                return ctx.getString(R.string.folkreligions);
            case OTHER:
                return ctx.getString(R.string.otherreligions);
            case JEW:
                return ctx.getString(R.string.jews);
            case ALL:
                return ctx.getString(R.string.allreligions);
        }
        return "";
    }

    /**
     * This order is the spinner order, and callers index the list by position; ALL is left out.
     */
    public static ArrayList<ReligionType> getReligions() {
        if (cachedReligions == null) {
            cachedReligions = new ArrayList<>();
            cachedReligions.add(ReligionType.CHRISTIAN);
            cachedReligions.add(ReligionType.MUSLIM);
            cachedReligions.add(ReligionType.HINDU);
            cachedReligions.add(ReligionType.BUDDHIST);
            cachedReligions.add(ReligionType.FOLK);
            cachedReligions.add(ReligionType.OTHER);
            cachedReligions.add(ReligionType.JEW);
            cachedReligions.add(ReligionType.NA);
        }
        return cachedReligions;
    }
}
