/*
 * Groups the optional detail sections: open hours, overview, price info, price level, rating,
 * reviews, related entities, two vendor attribute blocks, gas prices, parking, access, ev
 * connectors and payment. Each section has its own type and stays null until set, so readers must
 * check each one before use. By default Gson leaves a null section out of the JSON. The sections
 * are independent, and setting one changes no other.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.Price;
import com.fenvovel.entity.service.model.common.parking.ParkingFacilityDetails;
import com.fenvovel.entity.service.model.common.vendor.MichelinAttributes;
import com.fenvovel.entity.service.model.common.vendor.WCityAttributes;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class Facet {
    @SerializedName("open_hours")
    private FacetOpenHours openHours;

    private FacetOverview overview;

    @SerializedName("price_info")
    private FacetPriceInfo priceInfo;

    @SerializedName("price_level")
    private FacetPriceLevel priceLevel;

    private FacetRating rating;

    /**
     * A list, so it can hold any number of Review entries, including none. It is null until set.
     */
    private List<Review> reviews;

    @SerializedName("related_entities")
    private RelatedEntities relatedEntities;

    /**
     * Gson reads and writes this field under michellin_attributes exactly as written, so renaming
     * the Java field or its accessors leaves the JSON key unchanged, while editing the annotation
     * changes it.
     */
    @SerializedName("michellin_attributes")
    private MichelinAttributes michellinAttributes;

    @SerializedName("wcity_attributes")
    private WCityAttributes wcityAttributes;

    /**
     * A list of Price entries rather than a single value, so several prices can be held at once.
     */
    @SerializedName("gas_price")
    private List<Price> gasPrice;

    private ParkingFacilityDetails parking;

    private FacetAccess access;

    /**
     * Maps to the key ev_connectors, and holds a FacetEvConnectors with a total and two lists.
     */
    @SerializedName("ev_connectors")
    private FacetEvConnectors evConnectors;

    private FacetPayment payment;

    public FacetOpenHours getOpenHours() {
        return openHours;
    }

    public void setOpenHours(FacetOpenHours openHours) {
        this.openHours = openHours;
    }

    public FacetOverview getOverview() {
        return overview;
    }

    public void setOverview(FacetOverview overview) {
        this.overview = overview;
    }

    public FacetPriceInfo getPriceInfo() {
        return priceInfo;
    }

    public void setPriceInfo(FacetPriceInfo priceInfo) {
        this.priceInfo = priceInfo;
    }

    public FacetPriceLevel getPriceLevel() {
        return priceLevel;
    }

    public void setPriceLevel(FacetPriceLevel priceLevel) {
        this.priceLevel = priceLevel;
    }

    public FacetRating getRating() {
        return rating;
    }

    public void setRating(FacetRating rating) {
        this.rating = rating;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    public void setReviews(List<Review> reviews) {
        this.reviews = reviews;
    }

    public RelatedEntities getRelatedEntities() {
        return relatedEntities;
    }

    public void setRelatedEntities(RelatedEntities relatedEntities) {
        this.relatedEntities = relatedEntities;
    }

    public MichelinAttributes getMichellinAttributes() {
        return michellinAttributes;
    }

    public void setMichellinAttributes(MichelinAttributes michellinAttributes) {
        this.michellinAttributes = michellinAttributes;
    }

    public WCityAttributes getWcityAttributes() {
        return wcityAttributes;
    }

    public void setWcityAttributes(WCityAttributes wcityAttributes) {
        this.wcityAttributes = wcityAttributes;
    }

    public List<Price> getGasPrice() {
        return gasPrice;
    }

    public void setGasPrice(List<Price> gasPrice) {
        this.gasPrice = gasPrice;
    }

    public ParkingFacilityDetails getParking() {
        return parking;
    }

    public void setParking(ParkingFacilityDetails parking) {
        this.parking = parking;
    }

    public FacetAccess getAccess() {
        return access;
    }

    public void setAccess(FacetAccess access) {
        this.access = access;
    }

    public FacetEvConnectors getEvConnectors() {
        return evConnectors;
    }

    public void setEvConnectors(FacetEvConnectors evConnectors) {
        this.evConnectors = evConnectors;
    }

    public FacetPayment getPayment() {
        return payment;
    }

    public void setPayment(FacetPayment payment) {
        this.payment = payment;
    }
}
