package com.velmeren.religions;

import java.util.ArrayList;

/**
 * Interface implémentée par l'activity pour que les fragments
 * puissent obtenir les statistiques des pays.
 *
 */
public interface StatsProvider {
    boolean isReady();
    ArrayList<RegionStats> getStatsList(int year);
    /**
     * CountryFragment treats a null result as no data for that year.
     */
    RegionStats getStats(int year,String code);
    ArrayList<Region> getCountries();
}
