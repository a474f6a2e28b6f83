package com.fenvovel.search.user.insight.data.db.model;

/**
 * One stored user action joined with the details of the entity it was about. RecentSearchService
 * turns rows of this class back into entities, and the profile retriever turns them into
 * preferences, so the formats noted on the fields below are relied on there.
 */
public class EntityRecord {
    /**
     * A leading "P-" prefix is stripped, ignoring case, when this becomes a POI id, so "p-123" and
     * "P-123" both give "123".
     */
    private String   entityId;
    
    private String   entityName;
    
    /**
     * Read back with EntityType.valueOf, so it must be non-null and spelled exactly as an
     * EntityType constant. Only "place" and "address" also fill in place or address details.
     */
    private String   entityType;
    
    /**
     * Comma-separated category ids such as "12,34". Place rows split it with no null check, so
     * place rows need a non-null value.
     */
    private String   categories;
    
    private String   entityAddress;
    
    /**
     * Boxed, so a missing coordinate stays null instead of becoming 0.0, and is copied as-is into
     * the GeoPoint.
     */
    private Double   entityLat;
    
    private Double   entityLon;
    
    private String   entityCity;
    
    private String   entityCounty;
    
    private String   entityState;
    
    private String   entityLocality;
    
    private String   entityCountry;
    
    private String   entityPostalCode;
    
    private String   entityHouseNumber;
    
    private String   entityStreet;
    
    private String   entityXStreet;
    
    /**
     * A primitive, so a score that was never set reads as 0.
     */
    private int      entityScore;
    
    private String   actionName;
    
    private String   timeBucket;
    
    /**
     * A primitive, so it defaults to 0. The same value is copied onto every brand, category and
     * action preference built from this record.
     */
    private int      frequency;
    
    private String   userId;
    
    /**
     * Parsed as "yyyy-MM-dd HH:mm:ss" to pick a time bucket from the hour. Any other format makes
     * the bucket null.
     */
    private String   actionTime;
    
    private String   language;
    
    /**
     * Repeated on every brand preference made from this record, one per category token.
     */
    private String   entityBrandId;
    
    /**
     * For "address" rows it is read with AddressType.valueOf, so it must exactly match an
     * AddressType constant name.
     */
    private String   addressType;
    
    private String   dataQuarter;

    /**
     * @return the entityId
     */
    public String getEntityId() {
        return entityId;
    }

    /**
     * @param entityId
     *            the entityId to set
     */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * @return the entityName
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * @param entityName
     *            the entityName to set
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * @return the entityType
     */
    public String getEntityType() {
        return entityType;
    }

    /**
     * @param entityType
     *            the entityType to set
     */
    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    /**
     * @return the categories
     */
    public String getCategories() {
        return categories;
    }

    /**
     * @param categories
     *            the categories to set
     */
    public void setCategories(String categories) {
        this.categories = categories;
    }

    /**
     * @return the entityAddress
     */
    public String getEntityAddress() {
        return entityAddress;
    }

    /**
     * @param entityAddress
     *            the entityAddress to set
     */
    public void setEntityAddress(String entityAddress) {
        this.entityAddress = entityAddress;
    }

    /**
     * @return the entityLat
     */
    public Double getEntityLat() {
        return entityLat;
    }

    /**
     * @param entityLat
     *            the entityLat to set
     */
    public void setEntityLat(Double entityLat) {
        this.entityLat = entityLat;
    }

    /**
     * @return the entityLon
     */
    public Double getEntityLon() {
        return entityLon;
    }

    /**
     * @param entityLon
     *            the entityLon to set
     */
    public void setEntityLon(Double entityLon) {
        this.entityLon = entityLon;
    }

    /**
     * @return the entityCity
     */
    public String getEntityCity() {
        return entityCity;
    }

    /**
     * @param entityCity
     *            the entityCity to set
     */
    public void setEntityCity(String entityCity) {
        this.entityCity = entityCity;
    }

    /**
     * @return the entityState
     */
    public String getEntityState() {
        return entityState;
    }

    /**
     * @param entityState
     *            the entityState to set
     */
    public void setEntityState(String entityState) {
        this.entityState = entityState;
    }

    /**
     * @return the entityLocality
     */
    public String getEntityLocality() {
        return entityLocality;
    }

    /**
     * @param entityLocality
     *            the entityLocality to set
     */
    public void setEntityLocality(String entityLocality) {
        this.entityLocality = entityLocality;
    }

    /**
     * @return the entityCountry
     */
    public String getEntityCountry() {
        return entityCountry;
    }

    /**
     * @param entityCountry
     *            the entityCountry to set
     */
    public void setEntityCountry(String entityCountry) {
        this.entityCountry = entityCountry;
    }

    /**
     * @return the entityPostalCode
     */
    public String getEntityPostalCode() {
        return entityPostalCode;
    }

    /**
     * @param entityPostalCode
     *            the entityPostalCode to set
     */
    public void setEntityPostalCode(String entityPostalCode) {
        this.entityPostalCode = entityPostalCode;
    }

    /**
     * @return the entityHouseNumber
     */
    public String getEntityHouseNumber() {
        return entityHouseNumber;
    }

    /**
     * @param entityHouseNumber
     *            the entityHouseNumber to set
     */
    public void setEntityHouseNumber(String entityHouseNumber) {
        this.entityHouseNumber = entityHouseNumber;
    }

    /**
     * @return the entityStreet
     */
    public String getEntityStreet() {
        return entityStreet;
    }

    /**
     * @param entityStreet
     *            the entityStreet to set
     */
    public void setEntityStreet(String entityStreet) {
        this.entityStreet = entityStreet;
    }

    /**
     * @return the entityScore
     */
    public int getEntityScore() {
        return entityScore;
    }

    /**
     * @param entityScore
     *            the entityScore to set
     */
    public void setEntityScore(int entityScore) {
        this.entityScore = entityScore;
    }

    /**
     * @return the actionName
     */
    public String getActionName() {
        return actionName;
    }

    /**
     * @param actionName
     *            the actionName to set
     */
    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    /**
     * @return the timeBucket
     */
    public String getTimeBucket() {
        return timeBucket;
    }

    /**
     * @param timeBucket
     *            the timeBucket to set
     */
    public void setTimeBucket(String timeBucket) {
        this.timeBucket = timeBucket;
    }

    /**
     * @return the frequency
     */
    public int getFrequency() {
        return frequency;
    }

    /**
     * @param frequency
     *            the frequency to set
     */
    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId
     *            the userId to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the actionTime
     */
    public String getActionTime() {
        return actionTime;
    }

    /**
     * @param actionTime
     *            the actionTime to set
     */
    public void setActionTime(String actionTime) {
        this.actionTime = actionTime;
    }

    /**
     * @return the language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * @param language
     *            the language to set
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * @return the entityXStreet
     */
    public String getEntityXStreet() {
        return entityXStreet;
    }

    /**
     * @param entityXStreet
     *            the entityXStreet to set
     */
    public void setEntityXStreet(String entityXStreet) {
        this.entityXStreet = entityXStreet;
    }

    /**
     * @return the entityBrandId
     */
    public String getEntityBrandId() {
        return entityBrandId;
    }

    /**
     * @param entityBrandId
     *            the entityBrandId to set
     */
    public void setEntityBrandId(String entityBrandId) {
        this.entityBrandId = entityBrandId;
    }

    /**
     * @return the addressType
     */
    public String getAddressType() {
        return addressType;
    }

    /**
     * @param addressType
     *            the addressType to set
     */
    public void setAddressType(String addressType) {
        this.addressType = addressType;
    }

    /**
     * @return the dataQuarter
     */
    public String getDataQuarter() {
        return dataQuarter;
    }

    /**
     * @param dataQuarter
     *            the dataQuarter to set
     */
    public void setDataQuarter(String dataQuarter) {
        this.dataQuarter = dataQuarter;
    }

    /**
     * @return the entityCounty
     */
    public String getEntityCounty() {
        return entityCounty;
    }

    /**
     * @param entityCounty
     *            the entityCounty to set
     */
    public void setEntityCounty(String entityCounty) {
        this.entityCounty = entityCounty;
    }
}
