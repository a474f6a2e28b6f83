/*
 * Plain holder of descriptive text for a place: opening hours, a short and a full review, a price
 * category, an overview keyword and a 24-hour flag, stored as strings with no checks or parsing.
 */
package com.fenvovel.onboard.commons.datatypes;

public class LonelyPlanetRichAttributes {

    private String openHour;
    private String summaryReview;
    private String fullReview;
    private String  priceCategory;
    private String  overviewKeyWord;
    /**
     * Stored as text rather than a boolean, so its format depends entirely on whoever sets it.
     */
    private String open24Hour;

    public String getOpenHour() {
        return openHour;
    }
    public void setOpenHour(String openHour) {
        this.openHour = openHour;
    }
    public String getSummaryReview() {
        return summaryReview;
    }
    public void setSummaryReview(String summaryReview) {
        this.summaryReview = summaryReview;
    }
    public String getFullReview() {
        return fullReview;
    }
    public void setFullReview(String fullReview) {
        this.fullReview = fullReview;
    }
    public String getPriceCategory() {
        return priceCategory;
    }
    /**
     * The parameter is named price but fills priceCategory.
     */
    public void setPriceCategory(String price) {
        this.priceCategory = price;
    }
    public String getOverviewKeyWord() {
        return overviewKeyWord;
    }
    public void setOverviewKeyWord(String keyWord) {
        this.overviewKeyWord = keyWord;
    }
    public String getOpen24Hour() {
        return open24Hour;
    }
    public void setOpen24Hour(String open24Hour) {
        this.open24Hour = open24Hour;
    }
}
