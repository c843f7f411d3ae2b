package com.velmeren.religions;

/**
 * interface commune aux pages affichées, implémentée par les fiches
 */
interface CountryPage {
    /**
     * Methods every displayed page provides.
     */
    int getHomeAsUpIndicator();
    boolean showsActionBar();
    String getTitle();
}
