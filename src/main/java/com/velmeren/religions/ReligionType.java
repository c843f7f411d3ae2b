/*
 * Religion categories used to pick a figure from RegionStats and to label it.
 */
package com.velmeren.religions;

public enum ReligionType {
    NA,
    CHRISTIAN,
    MUSLIM,
    HINDU,
    BUDDHIST,
    FOLK,
    OTHER,
    JEW,
    ALL
}
