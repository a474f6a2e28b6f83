/*
 * Extends Address with an AddressType, an AdminType and a RichAddress, each bound to a snake_case
 * JSON key.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.Address;
import com.google.gson.annotations.SerializedName;

/**
 * An address entity: the address itself plus its type and, on request, its rich (multilingual) form.
 */
public class EntityAddress extends Address {
    @SerializedName("address_type")
    private AddressType addressType;

    /**
     * Separate from addressType. Nothing here ties an admin kind to a particular address kind, and
     * either may be null.
     */
    @SerializedName("admin_type")
    private AdminType adminType;

    /**
     * Left null unless the input carries rich_address, so callers must check it before use.
     */
    @SerializedName("rich_address")
    private RichAddress richAddress;

    public AddressType getAddressType() {
        return addressType;
    }

    public void setAddressType(AddressType addressType) {
        this.addressType = addressType;
    }

    public AdminType getAdminType() {
        return adminType;
    }

    public void setAdminType(AdminType adminType) {
        this.adminType = adminType;
    }

    public RichAddress getRichAddress() {
        return richAddress;
    }

    public void setRichAddress(RichAddress richAddress) {
        this.richAddress = richAddress;
    }
}
