/*
 * Holds one entry of the preferred-entity list: its type, its name, address parts from street to
 * country, and the geohashes it belongs to. The geohash list starts empty rather than null.
 */
package com.fenvovel.onboard.index.knowledge.geodic.preferred;

import java.util.ArrayList;
import java.util.List;

/**
 * The data object of entity in preferred entity list.
 *
 */
public class PreferredEntity
{
    private PreferredEntityType entityType;
    private String name;

    private String street;
    private String zip;
    private String locality;
    private String city;
    private String county;
    private String state;
    private String country;

    private List<String> geohashList = new ArrayList<>();
}
