/*
 * Models a place in a hierarchy of world, countries and regions, built from CSV lines by parse,
 * with children attached through addChild and flag drawables per region. Its kind comes from the
 * code and name: code 10000 is the world, a named entry is a country (PAYS), and an unnamed one is
 * a region.
 */
package com.velmeren.religions;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

public class Region implements Serializable {

    public enum RegionType {WORLD, PAYS, REGION}

    String code;
    String name;
    String displayName;
    /**
     * Being transient, the location is not serialized and reads back as null after
     * deserialization.
     */
    transient LatLng location;
    float area;
    RegionType regionType;

    ArrayList<Region> children;
    int flag64Drawable;
    int flagDrawable;

    public Region(String code) {
        this.code = code;
    }

    public Region(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    public static Region createWorld(Context context) {
        return new Region("10000", context.getString(R.string.world));
    }

    /**
     * Expects "code,name,latitude,longitude,area". The limit of 5 keeps any further commas inside
     * the area field. An unparseable area leaves 0, and an unparseable coordinate leaves
     * location null.
     */
    public static Region parse(String line) {

        // Lines with fewer than five fields make the later index reads throw instead of returning
        // null.
        String[] tok =  line.split(",", 5);
        if (tok == null) {
            return null;
        }

        Region region = new Region(tok[0]);
        region.name = tok[1].length() > 0 ? tok[1] : null;
        try {
            region.area = Float.parseFloat(tok[4]);
        } catch (NumberFormatException nfe) {
            // ignore
        }

        try {
            double latitude = Double.parseDouble(tok[2]);
            double longitude = Double.parseDouble(tok[3]);
            region.location = new LatLng(latitude, longitude);
        } catch (NumberFormatException nfe) {
            // ignore
        }

        region.regionType = "10000".equals(region.code) ? RegionType.WORLD : (region.name != null ? RegionType.PAYS : RegionType.REGION);
        return region;
    }

    public RegionType getType() {
        if ("10000".equals(this.code)) {
            return RegionType.WORLD;
        } else if (this.name == null) {
            return RegionType.REGION;
        } else {
            return RegionType.PAYS;
        }
    }

    /**
     * The child list stays null until the first child is added.
     */
    public void addChild(Region region) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(region);
    }

    @Override
    public String toString() {
        // Needs a non-empty displayName; "FRANCE" and "france" both give "France".
        return String.valueOf(displayName.charAt(0)).toUpperCase() + displayName.substring(1, displayName.length()).toLowerCase();
    }
}
