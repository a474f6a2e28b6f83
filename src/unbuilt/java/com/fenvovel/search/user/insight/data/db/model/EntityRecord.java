/*
 * Mutable bean that carries one entity a user acted on together with that action. Both services in
 * this document read it. The profile retriever uses the categories, names, ids, frequency and
 * action fields. RecentSearchService copies the entity and address fields into the entity model
 * and passes whole records to the action DAO for insertion. All fields start at Java defaults,
 * null for references and 0 for the ints, until they are set.
 */
package com.fenvovel.search.user.insight.data.db.model;

public class EntityRecord {

    /**
     * May carry a leading "P-", which the profile retriever strips before using the value as a POI
     * id.
     */
    private String entityId;

    private String entityName;

    /**
     * RecentSearchService branches on this exact, case-sensitive text, "place" or "address".
     */
    private String entityType;

    /**
     * Comma-separated category tokens such as "10,20". The retriever turns numeric ones into
     * category ids and uses all of them as brand categories.
     */
    private String categories;

    private String entityAddress;

    /**
     * Boxed, so a missing coordinate stays null instead of 0.0; it is copied into a GeoPoint
     * unchanged.
     */
    private Double entityLat;

    private Double entityLon;

    private String entityCity;

    private String entityState;

    private String entityLocality;

    private String entityCountry;

    private String entityPostalCode;

    private String entityHouseNumber;

    private String entityStreet;

    /**
     * Cross street, copied into its own Street object as the address's cross street.
     */
    private String entityXStreet;

    /**
     * Primitive, so an unset score reads as 0.
     */
    private int entityScore;

    /**
     * Matched case-insensitively against "direction" and "mapview" to choose an event id; other
     * names give an empty id.
     */
    private String actionName;

    /**
     * Stored as text; the retriever derives its own TimeBucket from actionTime instead of reading
     * this.
     */
    private String timeBucket;

    /**
     * Copied as the freq of every category, brand and action preference built from this record.
     */
    private int frequency;

    private String userId;

    /**
     * Kept as text. The retriever expects yyyy-MM-dd HH:mm:ss and gets a null time bucket for
     * anything it cannot parse.
     */
    private String actionTime;

    private String language;

    /**
     * Copied into the brand id of each BrandPreference built from this record.
     */
    private String entityBrandId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public String getEntityAddress() {
        return entityAddress;
    }

    public void setEntityAddress(String entityAddress) {
        this.entityAddress = entityAddress;
    }

    public Double getEntityLat() {
        return entityLat;
    }

    public void setEntityLat(Double entityLat) {
        this.entityLat = entityLat;
    }

    public Double getEntityLon() {
        return entityLon;
    }

    public void setEntityLon(Double entityLon) {
        this.entityLon = entityLon;
    }

    public String getEntityCity() {
        return entityCity;
    }

    public void setEntityCity(String entityCity) {
        this.entityCity = entityCity;
    }

    public String getEntityState() {
        return entityState;
    }

    public void setEntityState(String entityState) {
        this.entityState = entityState;
    }

    public String getEntityLocality() {
        return entityLocality;
    }

    public void setEntityLocality(String entityLocality) {
        this.entityLocality = entityLocality;
    }

    public String getEntityCountry() {
        return entityCountry;
    }

    public void setEntityCountry(String entityCountry) {
        this.entityCountry = entityCountry;
    }

    public String getEntityPostalCode() {
        return entityPostalCode;
    }

    public void setEntityPostalCode(String entityPostalCode) {
        this.entityPostalCode = entityPostalCode;
    }

    public String getEntityHouseNumber() {
        return entityHouseNumber;
    }

    public void setEntityHouseNumber(String entityHouseNumber) {
        this.entityHouseNumber = entityHouseNumber;
    }

    public String getEntityStreet() {
        return entityStreet;
    }

    public void setEntityStreet(String entityStreet) {
        this.entityStreet = entityStreet;
    }

    public int getEntityScore() {
        return entityScore;
    }

    public void setEntityScore(int entityScore) {
        this.entityScore = entityScore;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getTimeBucket() {
        return timeBucket;
    }

    public void setTimeBucket(String timeBucket) {
        this.timeBucket = timeBucket;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getActionTime() {
        return actionTime;
    }

    public void setActionTime(String actionTime) {
        this.actionTime = actionTime;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEntityXStreet() {
        return entityXStreet;
    }

    public void setEntityXStreet(String entityXStreet) {
        this.entityXStreet = entityXStreet;
    }

    public String getEntityBrandId() {
        return entityBrandId;
    }

    public void setEntityBrandId(String entityBrandId) {
        this.entityBrandId = entityBrandId;
    }
}
