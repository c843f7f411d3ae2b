/*
 * Keeps the activity's population data in a fragment with no view that is retained across
 * configuration changes, so a recreated activity can read the data back instead of loading it
 * again. The activity stores the data with setData; until then every getter returns null and
 * hasData is false.
 */
package com.velmeren.religions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * fragment sans view qui conserve l'essentiel des données d'une activity,
 * spécifiquement les stats de chaque pays.
 *
 */
public class StatsHolderFragment extends Fragment {
    private MainActivity.PopulationData data;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the data field when the activity is destroyed and recreated
        // for a configuration change.
        setRetainInstance(true);
    }

    public void setData(MainActivity.PopulationData data) {
        this.data = data;
    }

    /**
     * Per-year maps of stats keyed by region code; null before setData.
     */
    public SparseArray<HashMap<String, RegionStats>> getSparseStats() {
        if (data == null) return null;
        return this.data.valuesByYearAndCode;
    }

    public HashMap<Integer, ArrayList<RegionStats>> getYearStats() {
        if (data == null) return null;
        return this.data.valuesByYear;
    }


    public ArrayList<Region> getCountries() {
        if (data == null) return null;
        return this.data.regions;
    }

    public boolean hasData(){
        return data != null;
    }

}
