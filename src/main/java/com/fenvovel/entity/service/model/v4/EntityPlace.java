/*
 * Holds the descriptive data of a place: a name, alternate names, addresses, categories, contact
 * lists, brand and brand icon ids, place sources and a pv_id string. Every multi-valued field is a
 * List that stays null until it is set or added to. addAddress and addCategory create their list
 * on first use, so code that builds a place one item at a time needs no setup. The setters store
 * the caller's list directly, so later adds go into that same list object.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.Address;
import com.fenvovel.entity.service.model.common.Category;
import com.fenvovel.entity.service.model.common.NameValue;
import com.fenvovel.entity.service.model.common.PhoneNumber;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class EntityPlace {
    private String name;

    @SerializedName("alt_names")
    private List<AltName> altNames;

    private List<Address> address;

    private List<Category> category;

    /**
     * Both phone (as NameValue pairs) and phoneNumbers (as PhoneNumber objects) are kept. Nothing
     * here copies one into the other, so a writer that fills only one leaves the other null.
     */
    private List<NameValue> phone;

    @SerializedName("phone_numbers")
    private List<PhoneNumber> phoneNumbers;

    private List<NameValue> email;

    private List<NameValue> website;

    @SerializedName("brand_ids")
    private List<String> brandIds;

    /**
     * Held in a separate list from brandIds, and nothing here keeps the two the same length or
     * order.
     */
    @SerializedName("brand_icon_ids")
    private List<String> brandIconIds;

    @SerializedName("place_sources")
    private List<PlaceSource> placeSources;

    @SerializedName("pv_id")
    private String pvId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AltName> getAltNames() {
        return altNames;
    }

    public void setAltNames(List<AltName> altNames) {
        this.altNames = altNames;
    }

    public List<Address> getAddress() {
        return address;
    }

    public void setAddress(List<Address> address) {
        this.address = address;
    }

    public List<Category> getCategory() {
        return category;
    }

    public void setCategory(List<Category> category) {
        this.category = category;
    }

    public List<NameValue> getPhone() {
        return phone;
    }

    public void setPhone(List<NameValue> phone) {
        this.phone = phone;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public List<NameValue> getEmail() {
        return email;
    }

    public void setEmail(List<NameValue> email) {
        this.email = email;
    }

    public List<NameValue> getWebsite() {
        return website;
    }

    public void setWebsite(List<NameValue> website) {
        this.website = website;
    }

    public List<String> getBrandIds() {
        return brandIds;
    }

    public void setBrandIds(List<String> brandIds) {
        this.brandIds = brandIds;
    }

    public List<String> getBrandIconIds() {
        return brandIconIds;
    }

    public void setBrandIconIds(List<String> brandIconIds) {
        this.brandIconIds = brandIconIds;
    }

    public List<PlaceSource> getPlaceSources() {
        return placeSources;
    }

    public void setPlaceSources(List<PlaceSource> placeSources) {
        this.placeSources = placeSources;
    }

    public String getPvId() {
        return pvId;
    }

    public void setPvId(String pvId) {
        this.pvId = pvId;
    }

    /**
     * Creates an ArrayList on the first call, then appends; for example, two calls on a fresh
     * place give a list of size 2. A null argument is appended as a null element. A list passed
     * earlier through setAddress is the one appended to, so it must support add, or the call
     * throws UnsupportedOperationException.
     */
    public void addAddress(Address entityAddress) {
        if (address == null) {
            address = new ArrayList<Address>();
        }
        address.add(entityAddress);
    }

    /**
     * Works like addAddress but for categories: an ArrayList is created on the first call, and
     * each call appends to whatever list is current.
     */
    public void addCategory(Category entityCategory) {
        if (category == null) {
            category = new ArrayList<Category>();
        }
        category.add(entityCategory);
    }
}
