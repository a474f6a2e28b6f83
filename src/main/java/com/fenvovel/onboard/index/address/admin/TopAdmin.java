/*
 * Holds one top administrative area record and converts it to and from one pipe-delimited text
 * line. The record has a country; sets of state, county, city and locality names; admin types; a
 * name count; a population; and an optional lat/lon point. readFromLine parses nine fields in this
 * order: country, states, counties, cities, localities, point, types, name count, population.
 * generateLine writes them back in the same order. The has* checks report whether a name set
 * starts with a non-empty name, which matters because parsing an empty name field yields a set
 * holding one empty string.
 */
package com.fenvovel.onboard.index.address.admin;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TopAdmin {

	/**
	 * Not part of the line format: readFromLine never sets it and generateLine never writes it.
	 */
	private String id;
    private ACCountry country;
    private Set<String> stateNames;
    private Set<String> cityNames;
    private Set<String> countyNames;
    private Set<String> localityNames;
    private Set<TopAdminType> adminTypeSet;
    private int nameCount;
    private int population;
    private GeoPoint point;

    /**
     * Regex form for String.split, where a bare pipe would act as regex alternation.
     * FIELD_SEPERATOR_WRITE is the literal used when writing.
     */
    private static final String FIELD_SEPERATOR = "\\|";
    private static final String FIELD_SEPERATOR_WRITE = "|";
    private static final String WORD_SEPERATOR = ";";
    private static final String COMMA = ",";

    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ACCountry getCountry() {
        return country;
    }

    public void setCountry(ACCountry country) {
        this.country = country;
    }

    public Set<String> getStateNames() {
        return stateNames;
    }

    public void setStateNames(Set<String> stateNames) {
        this.stateNames = stateNames;
    }

    public Set<String> getCityNames() {
        return cityNames;
    }

    public void setCityNames(Set<String> cityNames) {
        this.cityNames = cityNames;
    }

    public Set<String> getCountyNames() {
        return countyNames;
    }

    public void setCountyNames(Set<String> countyNames) {
        this.countyNames = countyNames;
    }

    public Set<String> getLocalityNames() {
        return localityNames;
    }

    public void setLocalityNames(Set<String> localityNames) {
        this.localityNames = localityNames;
    }

    public Set<TopAdminType> getAdminTypeSet() {
        return adminTypeSet;
    }

    /**
     * The set is created lazily, so adminTypeSet stays null for a record that never gets a type. A
     * null from TopAdminType.get for an unknown name is stored as a null element.
     */
    public void addAdminType(TopAdminType adminType){
        if(adminTypeSet == null){
            this.adminTypeSet = new HashSet<>();
        }
        this.adminTypeSet.add(adminType);
    }

    public void setAdminTypeSet(Set<TopAdminType> adminTypeSet) {
        this.adminTypeSet = adminTypeSet;
    }

    public int getNameCount() {
        return nameCount;
    }

    public void setNameCount(int nameCount) {
        this.nameCount = nameCount;
    }

    public int getPopulation() {
        return population;
    }

    public void setPopulation(int population) {
        this.population = population;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public void setPoint(GeoPoint point) {
        this.point = point;
    }

    public static TopAdmin readFromLine(String line){
        TopAdmin result = new TopAdmin();
        // An empty or null line gives a record with a null country and null sets, and both counts
        // at zero.
        if(StringUtils.isEmpty(line)){
            return result;
        }
        // String.split drops trailing empty fields, so the line must still yield at least nine
        // pieces after that. Pieces beyond the ninth are ignored.
        String[] fields = line.split(FIELD_SEPERATOR);
        if(fields == null || fields.length < 9){
            throw new IllegalArgumentException("There is an error in Top Admin definition");
        }

        result.setCountry(ACCountry.parseBasicCountry(fields[0]));
        // Each name field is split on semicolons into a set, so duplicates collapse. An empty
        // field becomes a set holding one empty string.
        result.setStateNames(new HashSet<String>(Arrays.asList(fields[1].split(WORD_SEPERATOR))));
        result.setCountyNames(new HashSet<String>(Arrays.asList(fields[2].split(WORD_SEPERATOR))));
        result.setCityNames(new HashSet<String>(Arrays.asList(fields[3].split(WORD_SEPERATOR))));
        result.setLocalityNames(new HashSet<String>(Arrays.asList(fields[4].split(WORD_SEPERATOR))));
        if(StringUtils.isNotBlank(fields[5])){
            // The point field is "lat,lon", so "10.5,20.25" gives lat 10.5 and lon 20.25. A field
            // without a comma throws ArrayIndexOutOfBoundsException, and a non-number throws
            // NumberFormatException.
            double lat = Double.valueOf(fields[5].split(COMMA)[0]);
            double lon = Double.valueOf(fields[5].split(COMMA)[1]);
            result.setPoint(new GeoPoint(lat, lon));
        }
        if(StringUtils.isNotBlank(fields[6])){
            String[] topAdminTypes = fields[6].split(COMMA);
            // Type names are comma-separated and matched without regard to case.
            for(String topAdminType : topAdminTypes){
                result.addAdminType(TopAdminType.get(topAdminType));
            }
        }
        // Both counts must be plain integers; blank or non-numeric text makes Integer.parseInt
        // throw NumberFormatException.
        result.setNameCount(Integer.parseInt(fields[7]));
        result.setPopulation(Integer.parseInt(fields[8]));
        return result;
    }

    /**
     * Writes the same nine-field order readFromLine expects. Null or empty name and type sets
     * become empty fields. The country must be set.
     */
    public String generateLine(){
        StringBuilder builder = new StringBuilder();
        // The country is written with getIso2Name and read back by ACCountry.parseBasicCountry, so
        // those two must agree for a line to round-trip.
        builder.append(country.getIso2Name()).append(FIELD_SEPERATOR_WRITE);
        // HashSet iteration order is not fixed, so the joined names may come out in a different
        // order than they were read.
        if(CollectionUtils.isNotEmpty(stateNames)){
            builder.append(StringUtils.join(stateNames, WORD_SEPERATOR));
        }
        builder.append(FIELD_SEPERATOR_WRITE);
        if(CollectionUtils.isNotEmpty(countyNames)){
            builder.append(StringUtils.join(countyNames, WORD_SEPERATOR));
        }
        builder.append(FIELD_SEPERATOR_WRITE);
        if(CollectionUtils.isNotEmpty(cityNames)){
            builder.append(StringUtils.join(cityNames, WORD_SEPERATOR));
        }
        builder.append(FIELD_SEPERATOR_WRITE);
        if(CollectionUtils.isNotEmpty(localityNames)){
            builder.append(StringUtils.join(localityNames, WORD_SEPERATOR));
        }
        builder.append(FIELD_SEPERATOR_WRITE);
        if(point != null){
            builder.append(point.getLat()).append(COMMA).append(point.getLon());
        }
        // StringUtils.join returns null for a null set, and defaultString turns that into an empty
        // field. Types are written by the enum's toString, which is the constant name that
        // TopAdminType.get accepts.
        builder.append(FIELD_SEPERATOR_WRITE).append(StringUtils.defaultString(StringUtils.join(adminTypeSet, COMMA)));
        builder.append(FIELD_SEPERATOR_WRITE).append(nameCount);
        builder.append(FIELD_SEPERATOR_WRITE).append(population);
        return builder.toString();
    }

    /**
     * Only the first name returned by the set's iterator is checked, so a set holding both an
     * empty and a non-empty name can answer either way. hasCounties, hasCities and hasLocalities
     * follow the same rule.
     */
    public  boolean hasStates(){
        if(CollectionUtils.isEmpty(stateNames)){
            return false;
        }
        String entry = stateNames.iterator().next();
        if(StringUtils.isEmpty(entry)){
            return false;
        }
        return true;
    }

    public  boolean hasCounties(){
        if(CollectionUtils.isEmpty(countyNames)){
            return false;
        }
        String entry = countyNames.iterator().next();
        if(StringUtils.isEmpty(entry)){
            return false;
        }
        return true;
    }

    public  boolean hasCities(){
        if(CollectionUtils.isEmpty(cityNames)){
            return false;
        }
        String entry = cityNames.iterator().next();
        if(StringUtils.isEmpty(entry)){
            return false;
        }
        return true;
    }

    public  boolean hasLocalities(){
        if(CollectionUtils.isEmpty(localityNames)){
            return false;
        }
        String entry = localityNames.iterator().next();
        if(StringUtils.isEmpty(entry)){
            return false;
        }
        return true;
    }
}
