/*
 * Holds fifteen vendor attributes, all as plain strings with no parsing, so values such as rating
 * or averageCost are stored exactly as given and may be null. toString joins the non-empty values
 * into one space-separated line, in the fixed order in which the fields are declared.
 */
package com.fenvovel.entity.service.model.common.vendor;

import org.apache.commons.lang.StringUtils;

/**
 * WCity Specific Data Holder used in the Vendor Output
 */
public class WCityAttributes {
    /**
     * Every field here must also have its own block in toString, or its value will not appear in
     * the joined output.
     */
    private String openHours;
    private String creditCard;
    private String averageCost;
    private String subCatid;
    private String checkin;
    private String checkout;
    private String currencyCode;
    private String disabledAccess;
    private String hotelServices;
    private String imageFile;
    private String longDesc;
    private String shortDesc;
    private String neighborhood;
    private String rating;
    private String takeawayAvailable;

    public String getOpenHours() {
        return openHours;
    }

    public void setOpenHours(String openHours) {
        this.openHours = openHours;
    }

    public String getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(String creditCard) {
        this.creditCard = creditCard;
    }

    public String getAverageCost() {
        return averageCost;
    }

    public void setAverageCost(String averageCost) {
        this.averageCost = averageCost;
    }

    public String getSubCatid() {
        return subCatid;
    }

    public void setSubCatid(String subCatid) {
        this.subCatid = subCatid;
    }

    public String getCheckin() {
        return checkin;
    }

    public void setCheckin(String checkin) {
        this.checkin = checkin;
    }

    public String getCheckout() {
        return checkout;
    }

    public void setCheckout(String checkout) {
        this.checkout = checkout;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getDisabledAccess() {
        return disabledAccess;
    }

    public void setDisabledAccess(String disabledAccess) {
        this.disabledAccess = disabledAccess;
    }

    public String getHotelServices() {
        return hotelServices;
    }

    public void setHotelServices(String hotelServices) {
        this.hotelServices = hotelServices;
    }

    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public String getLongDesc() {
        return longDesc;
    }

    public void setLongDesc(String longDesc) {
        this.longDesc = longDesc;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getTakeawayAvailable() {
        return takeawayAvailable;
    }

    public void setTakeawayAvailable(String takeawayAvailable) {
        this.takeawayAvailable = takeawayAvailable;
    }

    @Override
    public String toString() {
        // Builds text with no field labels, so a reader cannot tell which value came from which
        // field. A missing field also leaves no gap, so later values shift into its place.
        StringBuffer sb = new StringBuffer();
        // StringUtils.isNotEmpty skips null and "" but keeps whitespace-only values, so a field
        // holding " " still adds itself plus a separator.
        if(StringUtils.isNotEmpty(openHours)) {
            // Each kept value is followed by a space, so the result ends with a trailing space.
            // For example, openHours "9-17" and rating "4" alone give "9-17 4 ".
            sb.append(openHours + " ");
        }
        if(StringUtils.isNotEmpty(creditCard)) {
            sb.append(creditCard + " ");
        }
        if(StringUtils.isNotEmpty(averageCost)) {
            sb.append(averageCost + " ");
        }
        if(StringUtils.isNotEmpty(subCatid)) {
            sb.append(subCatid + " ");
        }
        if(StringUtils.isNotEmpty(checkin)) {
            sb.append(checkin + " ");
        }
        if(StringUtils.isNotEmpty(checkout)) {
            sb.append(checkout + " ");
        }
        if(StringUtils.isNotEmpty(currencyCode)) {
            sb.append(currencyCode + " ");
        }
        if(StringUtils.isNotEmpty(disabledAccess)) {
            sb.append(disabledAccess + " ");
        }
        if(StringUtils.isNotEmpty(hotelServices)) {
            sb.append(hotelServices + " ");
        }
        if(StringUtils.isNotEmpty(imageFile)) {
            sb.append(imageFile + " ");
        }
        // longDesc and shortDesc are appended independently when set, so both descriptions appear
        // one after the other if both are filled.
        if(StringUtils.isNotEmpty(longDesc)) {
            sb.append(longDesc + " ");
        }
        if(StringUtils.isNotEmpty(shortDesc)) {
            sb.append(shortDesc + " ");
        }
        if(StringUtils.isNotEmpty(neighborhood)) {
            sb.append(neighborhood + " ");
        }
        if(StringUtils.isNotEmpty(rating)) {
            sb.append(rating + " ");
        }
        if(StringUtils.isNotEmpty(takeawayAvailable)) {
            sb.append(takeawayAvailable + " ");
        }
        // With every field null or empty, the result is the empty string rather than null.
        return sb.toString();
    }
}
