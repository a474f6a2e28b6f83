/*
 * Holds a set of weighted patterns, where each pattern is an ordered list of EntitySchema
 * constants and each weight is a Double. The static lists declared first are shared key templates
 * that subclasses can reuse by reference. Construction runs init, which calls the subclass's
 * initPatternMap to fill patternMap and then normalize. normalize rejects a map whose weights do
 * not sum above zero and multiplies each weight by proportion in place. After construction,
 * callers read the live weights through getPatternMap, language and country through their getters,
 * and an optional second pattern set through getXstreetPattern.
 */
package com.fenvovel.onebox.parser.patterns;

import com.fenvovel.onebox.parser.datatypes.EntitySchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for a set of weighted patterns, each an ordered list of entity types. A subclass fills
 * patternMap in initPatternMap, and the constructor then checks the weights and scales them by
 * proportion. The static lists below are shared key templates for those maps.
 */
public abstract class InputPattern {
    /**
     * Each list is an ordered sequence of entity types and is used as a map key. ArrayList
     * equality and hash codes follow the elements in order, so BrandCity and CityBrand are
     * distinct keys. Two lists with the same elements in the same order are a single key. These
     * lists are static and shared by every subclass and instance. Adding, removing or reordering
     * elements after a list is used as a key changes its hash code and strands that entry in any
     * HashMap that holds it.
     */
    protected static final List<EntitySchema> Brand = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME));
    /**
     * This list has two elements, so it never equals the one-element Brand list even though both
     * start with BRAND_NAME. List equality needs equal sizes, so a lookup with [BRAND_NAME,
     * COUNTRY] reaches only this key and never falls back to Brand.
     */
    protected static final List<EntitySchema> BrandCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> BrandCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.CITY));
    /**
     * Any List holding CITY then BRAND_NAME finds this entry, including one built with
     * Arrays.asList. List equality and hashCode are defined by the elements alone, not by the
     * implementing class.
     */
    protected static final List<EntitySchema> CityBrand = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CITY, EntitySchema.BRAND_NAME));
    /**
     * BrandCity is the first two elements of this list, but a map lookup never matches on a
     * prefix. A map that holds only BrandCity returns null for a [BRAND_NAME, CITY, COUNTRY] key.
     */
    protected static final List<EntitySchema> BrandCityCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.CITY, EntitySchema.COUNTRY));
    /**
     * The field names call PROVINCE State and POSTAL_CODE Zip, but only the listed elements and
     * their order decide the key. Renaming a field changes nothing in any map.
     */
    protected static final List<EntitySchema> BrandCityStateCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.COUNTRY));
    /**
     * This list has three elements ending in PROVINCE. BrandState drops CITY and is a separate
     * two-element key.
     */
    protected static final List<EntitySchema> BrandCityState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.CITY, EntitySchema.PROVINCE));
    /**
     * This list stops at POSTAL_CODE. BrandCityStateZipCountry appends COUNTRY, so the two differ
     * in size and hold separate weights.
     */
    protected static final List<EntitySchema> BrandCityStateZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE));
    /**
     * PROVINCE is skipped between CITY and POSTAL_CODE, so this three-element list never equals
     * the four-element BrandCityStateZip.
     */
    protected static final List<EntitySchema> BrandCityZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.CITY, EntitySchema.POSTAL_CODE));
    /**
     * Appending COUNTRY to BrandCityStateZip yields a new five-element key rather than extending
     * that one.
     */
    protected static final List<EntitySchema> BrandCityStateZipCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE, EntitySchema.COUNTRY));
    /**
     * STREET sits between BRAND_NAME and CITY, giving six elements against five in
     * BrandCityStateZipCountry.
     */
    protected static final List<EntitySchema> BrandStreetCityStateZipCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> BrandZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.POSTAL_CODE));
    /**
     * This is the reverse of BrandZip. A subclass that wants both orders scored must put both
     * lists, each with its own weight.
     */
    protected static final List<EntitySchema> ZipBrand = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.POSTAL_CODE, EntitySchema.BRAND_NAME));
    /**
     * COUNTRY follows POSTAL_CODE directly. A [BRAND_NAME, POSTAL_CODE] lookup matches BrandZip
     * instead.
     */
    protected static final List<EntitySchema> BrandZipCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.POSTAL_CODE, EntitySchema.COUNTRY));
    /**
     * BrandAddress holds the same elements in the same order as BrandDoorStreetCityStateZip. A map
     * given both keeps a single entry, and the later put replaces the earlier weight.
     */
    protected static final List<EntitySchema> BrandAddress = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE));
    /**
     * DOOR_NUMBER comes before STREET here. BrandStreetDoor holds the same three elements in the
     * other order and is a different key.
     */
    protected static final List<EntitySchema> BrandDoorStreet = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.DOOR_NUMBER, EntitySchema.STREET));
    /**
     * BrandStreetDoorZip holds these four elements with DOOR_NUMBER and STREET swapped, and the
     * swap alone makes it unequal.
     */
    protected static final List<EntitySchema> BrandDoorStreetZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.POSTAL_CODE));
    /**
     * STREET directly follows BRAND_NAME with no DOOR_NUMBER. StreetBrand, declared further down,
     * reverses the pair.
     */
    protected static final List<EntitySchema> BrandStreet = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET));
    /**
     * This list has three elements. BrandStreetCityState extends it by PROVINCE and is looked up
     * separately.
     */
    protected static final List<EntitySchema> BrandStreetCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.CITY));
    protected static final List<EntitySchema> BrandStreetCityState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.PROVINCE));
    /**
     * This list lacks only DOOR_NUMBER compared with BrandAddress. A five-element lookup never
     * reaches the six-element BrandAddress weight.
     */
    protected static final List<EntitySchema> BrandStreetCityStateZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE));
    /**
     * This list is equal to BrandAddress, so either field can read the weight stored under the
     * other.
     */
    protected static final List<EntitySchema> BrandDoorStreetCityStateZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE));
    /**
     * CITY is skipped here, so PROVINCE follows STREET directly. BrandDoorStreetCityStateZip has
     * one more element and is a different key.
     */
    protected static final List<EntitySchema> BrandDoorStreetStateZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE));
    /**
     * PROVINCE is skipped between CITY and POSTAL_CODE, so this list differs in size from
     * BrandStreetCityStateZip.
     */
    protected static final List<EntitySchema> BrandStreetCityZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.POSTAL_CODE));
    protected static final List<EntitySchema> BrandStreetZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.POSTAL_CODE));
    /**
     * This list has two elements. BrandStateZip appends POSTAL_CODE and is a separate key.
     */
    protected static final List<EntitySchema> BrandState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.PROVINCE));
    protected static final List<EntitySchema> BrandStateZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE));
    /**
     * No BRAND_NAME leads this list, so it differs from its brand-prefixed counterpart. For
     * example, this five-element list versus the six-element BrandDoorStreetCityStateZip.
     */
    protected static final List<EntitySchema> DoorStreetCityStateZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE));
    /**
     * COUNTRY follows CITY directly. DoorStreetCityStateCountry inserts PROVINCE between them.
     */
    protected static final List<EntitySchema> DoorStreetCityCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> DoorStreetCityStateCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.COUNTRY));
    /**
     * StreetDoorCityZip, declared next, swaps the first two elements. DoorStreetZipCity swaps the
     * last two. All three are separate keys.
     */
    protected static final List<EntitySchema> DoorStreetCityZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.POSTAL_CODE));
    /**
     * The StreetDoor lists put STREET before DOOR_NUMBER. They are separate keys from the
     * DoorStreet lists that hold the same entity types.
     */
    protected static final List<EntitySchema> StreetDoorCityZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY, EntitySchema.POSTAL_CODE));
    /**
     * COUNTRY comes before POSTAL_CODE here. DoorStreetCityStateZipCountry swaps the last two and
     * is a separate key.
     */
    protected static final List<EntitySchema> DoorStreetCityStateCountryZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.COUNTRY, EntitySchema.POSTAL_CODE));
    /**
     * This matches DoorStreetCityStateCountryZip except that the first two elements trade places,
     * which alone gives a different key.
     */
    protected static final List<EntitySchema> StreetDoorCityStateCountryZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.COUNTRY, EntitySchema.POSTAL_CODE));
    /**
     * BrandStreetDoorCityStateZipCountry holds these seven elements with the last two swapped.
     */
    protected static final List<EntitySchema> BrandStreetDoorCityStateCountryZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.COUNTRY, EntitySchema.POSTAL_CODE));

    /**
     * This list has four elements. DoorStreetCityStateZip and DoorStreetCityStateCountry each
     * extend it by one element and hold their own weights.
     */
    protected static final List<EntitySchema> DoorStreetCityState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.PROVINCE));
    protected static final List<EntitySchema> DoorStreetCityStateZipCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE, EntitySchema.COUNTRY));
    /**
     * CITY is skipped, so PROVINCE follows STREET directly. DoorStreetCityStateZipCountry has six
     * elements and never matches.
     */
    protected static final List<EntitySchema> DoorStreetStateZipCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE, EntitySchema.COUNTRY));
    /**
     * This list has four elements. DoorStreetStateZipCountry appends COUNTRY to it.
     */
    protected static final List<EntitySchema> DoorStreetStateZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE));
    /**
     * This list has three elements ending in PROVINCE. A lookup that adds CITY or POSTAL_CODE
     * lands on a different key.
     */
    protected static final List<EntitySchema> DoorStreetState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.PROVINCE));
    /**
     * DoorStreetCityStateZipCountry holds these six elements with DOOR_NUMBER first.
     */
    protected static final List<EntitySchema> StreetDoorCityStateZipCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE, EntitySchema.COUNTRY));
    /**
     * POSTAL_CODE comes before PROVINCE here, unlike StreetDoorCityStateZipCountry. Order alone
     * makes these two different keys.
     */
    protected static final List<EntitySchema> StreetDoorCityZipStateCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY, EntitySchema.POSTAL_CODE, EntitySchema.PROVINCE, EntitySchema.COUNTRY));
    /**
     * This is the brand-prefixed form of StreetDoorCityZipStateCountry. It has seven elements,
     * with POSTAL_CODE before PROVINCE.
     */
    protected static final List<EntitySchema> BrandStreetDoorCityZipStateCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY, EntitySchema.POSTAL_CODE, EntitySchema.PROVINCE, EntitySchema.COUNTRY));

    /**
     * DoorStreetCityStateZip holds the same five elements with DOOR_NUMBER and STREET in the other
     * order.
     */
    protected static final List<EntitySchema> StreetDoorCityStateZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE));
    /**
     * This is the brand-prefixed form of DoorStreetCityStateZipCountry.
     * BrandStreetDoorCityStateZipCountry below holds the same seven elements with STREET and
     * DOOR_NUMBER swapped.
     */
    protected static final List<EntitySchema> BrandDoorStreetCityStateZipCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> BrandStreetDoorCityStateZipCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE, EntitySchema.COUNTRY));
    /**
     * BrandDoorStreetStateZipCountry holds these six elements with DOOR_NUMBER before STREET.
     */
    protected static final List<EntitySchema> BrandStreetDoorStateZipCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> BrandStreetDoorStateZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE));
    protected static final List<EntitySchema> BrandStreetDoorState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.PROVINCE));
    protected static final List<EntitySchema> BrandStreetDoorCityStateZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE));
    /**
     * CITY is skipped between STREET and PROVINCE, so this list never equals
     * BrandDoorStreetCityStateZipCountry, which has one more element.
     */
    protected static final List<EntitySchema> BrandDoorStreetStateZipCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> BrandDoorStreetCityZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.POSTAL_CODE));
    protected static final List<EntitySchema> BrandDoorStreetCityState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.PROVINCE));
    /**
     * BrandStreetDoorState holds the same four elements with STREET first.
     */
    protected static final List<EntitySchema> BrandDoorStreetState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.PROVINCE));
    protected static final List<EntitySchema> BrandDoorStreetCityCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.CITY, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> BrandDoorStreetCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.CITY));
    /**
     * StreetDoorCity reverses the first two elements and is weighted separately.
     */
    protected static final List<EntitySchema> DoorStreetCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.CITY));
    protected static final List<EntitySchema> DoorStreetZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.POSTAL_CODE));
    /**
     * This list has two elements. StreetDoor reverses them, and the longer DoorStreet lists never
     * match a two-element lookup.
     */
    protected static final List<EntitySchema> DoorStreet = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.DOOR_NUMBER, EntitySchema.STREET));
    /**
     * This is the three-element tail of BrandCityStateZip, but it matches only a lookup of exactly
     * these three elements in this order.
     */
    protected static final List<EntitySchema> CityStateZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE));
    protected static final List<EntitySchema> CityZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CITY, EntitySchema.POSTAL_CODE));
    /**
     * StateCity, in the county group, holds the same pair with PROVINCE first.
     */
    protected static final List<EntitySchema> CityState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CITY, EntitySchema.PROVINCE));
    /**
     * This list holds CITY alone. CityCountry, CityState and CityZip each have two elements and
     * never match it.
     */
    protected static final List<EntitySchema> City = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CITY));
    protected static final List<EntitySchema> CityCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CITY, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> CityStateCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> CityStateZipCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE, EntitySchema.COUNTRY));
    /**
     * CityStateZipCountry holds these four elements with the last two swapped.
     */
    protected static final List<EntitySchema> CityStateCountryZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.COUNTRY, EntitySchema.POSTAL_CODE));
    /**
     * This list holds POSTAL_CODE alone. It differs in size from ZipCountry, CountryZip and
     * ZipCity.
     */
    protected static final List<EntitySchema> Zip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.POSTAL_CODE));
    protected static final List<EntitySchema> ZipCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.POSTAL_CODE, EntitySchema.COUNTRY));
    /**
     * ZipCountry holds the same pair in the other order, so the two keep separate weights.
     */
    protected static final List<EntitySchema> CountryZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.COUNTRY, EntitySchema.POSTAL_CODE));
    /**
     * This list holds PROVINCE alone, so [PROVINCE] matches only this key and not StateCountry,
     * StateZip, StateCity or StateCounty.
     */
    protected static final List<EntitySchema> State = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.PROVINCE));
    protected static final List<EntitySchema> StateCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.PROVINCE, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> StateZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE));
    /**
     * This list holds STREET alone. It does not equal a list of STREET2, because the two are
     * different constants.
     */
    protected static final List<EntitySchema> Street = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET));
    /**
     * COUNTRY directly follows STREET with no CITY or PROVINCE between them.
     */
    protected static final List<EntitySchema> StreetCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> StreetCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.CITY));
    protected static final List<EntitySchema> StreetCityState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.CITY, EntitySchema.PROVINCE));
    /**
     * PROVINCE follows STREET with no CITY. StreetCityState has three elements and is a different
     * key.
     */
    protected static final List<EntitySchema> StreetState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.PROVINCE));
    protected static final List<EntitySchema> StreetCityStateZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE));
    protected static final List<EntitySchema> StreetCityStateCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> StreetCityStateZipCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> StreetCityZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.CITY, EntitySchema.POSTAL_CODE));
    /**
     * POSTAL_CODE comes directly before CITY here and in each list through BrandDoorStreetZipCity.
     * Those lists are separate keys from the orderings that put CITY first.
     */
    protected static final List<EntitySchema> StreetDoorZipCityCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.POSTAL_CODE, EntitySchema.CITY, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> StreetDoorZipCityStateCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.POSTAL_CODE, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.COUNTRY));
    /**
     * This list holds the same four elements as CityStateZipCountry with POSTAL_CODE moved to the
     * front, so it is a separate key.
     */
    protected static final List<EntitySchema> ZipCityStateCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.POSTAL_CODE, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> DoorStreetZipCityCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.POSTAL_CODE, EntitySchema.CITY, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> DoorStreetZipCityStateCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.POSTAL_CODE, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.COUNTRY));
    /**
     * DoorStreetCityZip holds these four elements with the last two swapped.
     */
    protected static final List<EntitySchema> DoorStreetZipCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.POSTAL_CODE, EntitySchema.CITY));
    protected static final List<EntitySchema> BrandStreetDoorZipCityCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.POSTAL_CODE, EntitySchema.CITY, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> BrandStreetDoorZipCityStateCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.POSTAL_CODE, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.COUNTRY));
    /**
     * BrandStreetDoorZipCityCountry holds these six elements with STREET and DOOR_NUMBER swapped.
     */
    protected static final List<EntitySchema> BrandDoorStreetZipCityCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.POSTAL_CODE, EntitySchema.CITY, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> BrandDoorStreetZipCityStateCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.POSTAL_CODE, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> BrandStreetDoorZipCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.POSTAL_CODE, EntitySchema.CITY));
    protected static final List<EntitySchema> BrandStreetDoorZipCityState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.POSTAL_CODE, EntitySchema.CITY, EntitySchema.PROVINCE));
    protected static final List<EntitySchema> BrandDoorStreetZipCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.DOOR_NUMBER, EntitySchema.STREET, EntitySchema.POSTAL_CODE, EntitySchema.CITY));
    protected static final List<EntitySchema> BrandStreetDoorCityCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> BrandStreetDoorCityStateCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> BrandStreetDoorCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY));
    /**
     * BrandDoorStreet swaps the last two elements, and StreetDoorBrand moves BRAND_NAME to the
     * end. All three are distinct keys.
     */
    protected static final List<EntitySchema> BrandStreetDoor = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER));
    protected static final List<EntitySchema> BrandStreetDoorZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.POSTAL_CODE));
    protected static final List<EntitySchema> BrandStreetDoorCityState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY, EntitySchema.PROVINCE));
    /**
     * StreetDoorCityZip holds these four elements with CITY and POSTAL_CODE swapped.
     */
    protected static final List<EntitySchema> StreetDoorZipCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.POSTAL_CODE, EntitySchema.CITY));
    protected static final List<EntitySchema> StreetDoorZipCityState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.POSTAL_CODE, EntitySchema.CITY, EntitySchema.PROVINCE));
    protected static final List<EntitySchema> StreetDoorZipState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.POSTAL_CODE, EntitySchema.PROVINCE));
    /**
     * StreetCityZip holds the same three elements with CITY before POSTAL_CODE.
     */
    protected static final List<EntitySchema> StreetZipCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.POSTAL_CODE, EntitySchema.CITY));
    protected static final List<EntitySchema> StreetZipCityCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.POSTAL_CODE, EntitySchema.CITY, EntitySchema.COUNTRY));
    /**
     * This list has two elements. StreetZipCity and StreetZipCountry each append one element and
     * are separate keys.
     */
    protected static final List<EntitySchema> StreetZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.POSTAL_CODE));
    protected static final List<EntitySchema> StreetZipCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.POSTAL_CODE, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> StreetDoorZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.POSTAL_CODE));
    protected static final List<EntitySchema> StreetDoor = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER));
    /**
     * CityZip is the reverse pair and holds its own weight.
     */
    protected static final List<EntitySchema> ZipCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.POSTAL_CODE, EntitySchema.CITY));
    /**
     * BrandCityZip holds these three elements with the last two swapped.
     */
    protected static final List<EntitySchema> BrandZipCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.BRAND_NAME, EntitySchema.POSTAL_CODE, EntitySchema.CITY));
    /**
     * POSTAL_CODE leads, then CITY and COUNTRY. CityCountry has two elements and never matches it.
     */
    protected static final List<EntitySchema> ZipCityCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.POSTAL_CODE, EntitySchema.CITY, EntitySchema.COUNTRY));
    /**
     * DoorStreetCityCountry holds these four elements with DOOR_NUMBER first.
     */
    protected static final List<EntitySchema> StreetDoorCityCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> StreetDoorCityStateCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> StreetDoorCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY));
    protected static final List<EntitySchema> StreetDoorCityState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.CITY, EntitySchema.PROVINCE));

    /**
     * Category patterns come in three parallel forms, one for each of CATEGORY,
     * CATEGORY_TRANSLATED and CATEGORY_ALIAS. Each form is weighted as its own key.
     */
    protected static final List<EntitySchema> Category = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CATEGORY));
    /**
     * This list holds CATEGORY_TRANSLATED alone. A lookup with [CATEGORY] never reads this weight,
     * because the constants differ.
     */
    protected static final List<EntitySchema> CategoryTranslated = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CATEGORY_TRANSLATED));
    /**
     * This list holds CATEGORY_ALIAS alone and is separate from both Category and
     * CategoryTranslated.
     */
    protected static final List<EntitySchema> CategoryAlias = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CATEGORY_ALIAS));
    /**
     * StreetCategory further down reverses this pair and is weighted on its own.
     */
    protected static final List<EntitySchema> CategoryStreet = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CATEGORY, EntitySchema.STREET));
    protected static final List<EntitySchema> CategoryTranslatedStreet = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CATEGORY_TRANSLATED, EntitySchema.STREET));
    protected static final List<EntitySchema> CategoryAliasStreet = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CATEGORY_ALIAS, EntitySchema.STREET));
    /**
     * CityCategory, declared next to this group, holds the same pair with CITY first.
     */
    protected static final List<EntitySchema> CategoryCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CATEGORY, EntitySchema.CITY));
    protected static final List<EntitySchema> CategoryTranslatedCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CATEGORY_TRANSLATED, EntitySchema.CITY));
    protected static final List<EntitySchema> CategoryAliasCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CATEGORY_ALIAS, EntitySchema.CITY));
    /**
     * Each City-first list here reverses the matching CategoryCity form, and each is weighted
     * separately.
     */
    protected static final List<EntitySchema> CityCategory = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CITY, EntitySchema.CATEGORY));
    protected static final List<EntitySchema> CityCategoryTranslated = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CITY, EntitySchema.CATEGORY_TRANSLATED));
    /**
     * This is the alias form of CityCategory. A lookup using CATEGORY instead of CATEGORY_ALIAS
     * misses it.
     */
    protected static final List<EntitySchema> CityCategoryAlias = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CITY, EntitySchema.CATEGORY_ALIAS));

    /**
     * Cross-street patterns. In every list of this group XMARK sits between STREET and STREET2.
     */
    protected static final List<EntitySchema> StreetXMarkStreet2 = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.XMARK, EntitySchema.STREET2));
    /**
     * Every longer XMARK list starts with the same three elements as StreetXMarkStreet2. Adding
     * CITY makes a four-element key that a three-element lookup will not reach.
     */
    protected static final List<EntitySchema> StreetXMarkStreet2City = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.XMARK, EntitySchema.STREET2, EntitySchema.CITY));
    protected static final List<EntitySchema> StreetXMarkStreet2CityState = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.XMARK, EntitySchema.STREET2, EntitySchema.CITY, EntitySchema.PROVINCE));
    /**
     * COUNTRY follows PROVINCE directly. StreetXMarkStreet2CityStateZipCountry inserts POSTAL_CODE
     * between them.
     */
    protected static final List<EntitySchema> StreetXMarkStreet2CityStateCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.XMARK, EntitySchema.STREET2, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.COUNTRY));
    /**
     * This list has seven elements and is the longest in the cross-street group.
     */
    protected static final List<EntitySchema> StreetXMarkStreet2CityStateZipCountry = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.XMARK, EntitySchema.STREET2, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE, EntitySchema.COUNTRY));
    protected static final List<EntitySchema> StreetXMarkStreet2CityStateZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.XMARK, EntitySchema.STREET2, EntitySchema.CITY, EntitySchema.PROVINCE, EntitySchema.POSTAL_CODE));
    protected static final List<EntitySchema> StreetXMarkStreet2CityZip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.XMARK, EntitySchema.STREET2, EntitySchema.CITY, EntitySchema.POSTAL_CODE));
    /**
     * POSTAL_CODE follows STREET2 directly, with no CITY.
     */
    protected static final List<EntitySchema> StreetXMarkStreet2Zip = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.XMARK, EntitySchema.STREET2, EntitySchema.POSTAL_CODE));

    /**
     * County patterns. COUNTY appears only in this group.
     */
    protected static final List<EntitySchema> County = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.COUNTY));
    /**
     * COUNTY comes after CITY. StateCityCounty prepends PROVINCE and forms a separate
     * three-element key.
     */
    protected static final List<EntitySchema> CityCounty = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.CITY, EntitySchema.COUNTY));
    /**
     * PROVINCE leads here, then CITY. CityState and its extensions put CITY first.
     */
    protected static final List<EntitySchema> StateCityCounty = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.PROVINCE, EntitySchema.CITY, EntitySchema.COUNTY));
    /**
     * This is the reverse of CityState, so the two pairs hold independent weights.
     */
    protected static final List<EntitySchema> StateCity = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.PROVINCE, EntitySchema.CITY));
    /**
     * PROVINCE then COUNTY with no CITY. It differs in size from StateCityCounty.
     */
    protected static final List<EntitySchema> StateCounty = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.PROVINCE, EntitySchema.COUNTY));

    /**
     * Street-first patterns. These reverse the order of BrandStreet, StreetDoor-with-brand and
     * CategoryStreet, so they are separate keys from those lists.
     */
    protected static final List<EntitySchema> StreetBrand = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.BRAND_NAME));
    /**
     * BRAND_NAME comes last here. BrandStreetDoor holds the same three elements with BRAND_NAME
     * first.
     */
    protected static final List<EntitySchema> StreetDoorBrand = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.DOOR_NUMBER, EntitySchema.BRAND_NAME));
    /**
     * This list uses CATEGORY only. No STREET-first list here pairs STREET with
     * CATEGORY_TRANSLATED or CATEGORY_ALIAS.
     */
    protected static final List<EntitySchema> StreetCategory = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.CATEGORY));
    /**
     * Two streets with no XMARK between them. This is a different key from StreetXMarkStreet2.
     */
    protected static final List<EntitySchema> StreetStreet2 = new ArrayList<EntitySchema>(
            Arrays.asList(EntitySchema.STREET, EntitySchema.STREET2));

    /**
     * Weight for each pattern, keyed by the ordered entity list. It is filled by initPatternMap
     * and scaled once by normalize during construction. A HashMap has no iteration order, so
     * nothing may depend on the order in which patterns were put.
     */
    protected Map<List<EntitySchema>, Double> patternMap = new HashMap<List<EntitySchema>, Double>();
    /**
     * Multiplier applied to every weight in normalize. It is read inside the base constructor, so
     * only a value set within initPatternMap reaches the stored weights. A value assigned later in
     * a subclass constructor or instance initializer does not. A null here makes normalize throw
     * NullPointerException when the value is unboxed.
     */
    protected Double proportion = 1D;
    /**
     * These stay null until a subclass assigns them; the base class never sets either one.
     */
    protected String language,country;
    /**
     * Null unless a subclass supplies a pattern for cross-street input. Callers of
     * getXstreetPattern must handle null.
     */
    protected InputPattern xstreetPattern = null;



    /**
     * Checks that the weights sum to a positive number, then multiplies each weight by proportion.
     * The sum serves only as the guard. Example: weights 2.0 and 3.0 with proportion 0.5 become
     * 1.0 and 1.5. With the default proportion of 1 they stay as they were put.
     */
    protected void normalize() {
        // The running sum is a primitive double, so each boxed weight is unboxed once. For
        // example, weights 0.4, 0.6 and -0.2 sum to 0.8, which passes the check below.
        double total = 0;
        // A null weight throws NullPointerException here when it is unboxed.
        for (Double v : patternMap.values()) {
            // A NaN weight makes total NaN, and NaN <= 0 is false, so such a map passes the check.
            // A positive infinite weight also passes.
            total += v;
        }
        // An empty map sums to 0 and fails here, and so do all-zero weights. Every subclass must
        // therefore put at least one positive weight. A single weight may be zero or negative as
        // long as the sum stays above 0. Because this runs from the constructor, the exception
        // aborts creation of the subclass instance.
        if(total <= 0) {
            // RuntimeException is unchecked, so the constructor needs no throws clause. A subclass
            // cannot catch it around its super() call, because super() must come first.
            throw new RuntimeException("invalid patterns");
        }
        // setValue writes through to the map entry, so the scaling happens in place. Calling
        // normalize a second time would multiply every weight by proportion again.
        for(Map.Entry<List<EntitySchema>, Double> entry : patternMap.entrySet()) {
            // Changing an entry's value is not a structural change, so this loop raises no
            // ConcurrentModificationException. For example, proportion 2.0 turns 0.25 into 0.5. A
            // zero proportion makes every weight 0.0, and nothing checks again after this loop.
            entry.setValue(entry.getValue() * proportion);
        }
    }

    /**
     * The order matters: the map must be filled before normalize sums it and scales it.
     */
    protected void init() {
        // patternMap is not final, so an override may either put into the existing HashMap or
        // assign a new map. normalize reads whatever the field holds afterward.
        initPatternMap();
        // If initPatternMap throws, this line is never reached and the exception propagates out of
        // the constructor.
        normalize();
    }

    /**
     * language is a field of this class, so it is initialized before initPatternMap runs. A value
     * assigned there survives construction unless later subclass code assigns it again.
     */
    public String getLanguage() {
        return language;
    }

    /**
     * The same construction order as for language applies, so a value set in initPatternMap is
     * kept.
     */
    public String getCountry() {
        return country;
    }

    /**
     * This calls the abstract initPatternMap before any subclass constructor body, field
     * initializer or instance initializer has run. Inside initPatternMap a subclass's own instance
     * fields still hold their default values (null, 0, false). Anything that method needs must be
     * static or built within it. Fields of this class, including patternMap and proportion, are
     * already initialized at that point.
     */
    public InputPattern() {
        // init is called by dynamic dispatch, so a subclass that overrides init changes what runs
        // here. With the version above, a constructed instance has passed normalize once.
        init();
    }

    /**
     * Puts the subclass's patterns and their weights into patternMap. It runs once, from the base
     * constructor; see the constructor for which state is available then. It must leave a positive
     * weight sum, or construction fails in normalize.
     */
    protected abstract void initPatternMap();

    /**
     * Returns the live map, not a copy. Changes made by callers alter this pattern's weights, and
     * normalize does not check them again.
     */
    public Map<List<EntitySchema>, Double> getPatternMap() {
        // For example, a caller that puts a new key with weight 5.0 sees it at once through this
        // map. The value stays unscaled by proportion, because normalize does not run again.
        return patternMap;
    }

    /**
     * May return null when the subclass sets no cross-street pattern.
     */
    public InputPattern getXstreetPattern() {
        // A non-null result carries its own patternMap and proportion, read through the same
        // getters as this instance.
        return xstreetPattern;
    }
}
