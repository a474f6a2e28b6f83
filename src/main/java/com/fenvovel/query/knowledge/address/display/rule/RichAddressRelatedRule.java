/*
 * Provides a template for rules that need rich-address data. applyRule returns early when there is
 * no rich address, resolves a country from three sources in turn, asks skip whether to stop, and
 * only then calls the subclass's doApplyRule. The protected field name set at construction is
 * shared with subclasses as the DisplayElements entry they write. Subclasses implement only
 * doApplyRule, and callers go through applyRule so these checks run first.
 */
package com.fenvovel.query.knowledge.address.display.rule;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.display.DisplayElementsHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * the rule depends on rich address info
 */
public abstract class RichAddressRelatedRule implements DisplayRule {

    /**
     * Display field name this rule targets; isContain matches it ignoring case, and subclasses
     * pass it to DisplayElementsHelper.
     */
    protected String field = null;


    public RichAddressRelatedRule(String field) {
        this.field = field;
    }


    @Override
    public void applyRule(DisplayElements de, StdAddress unReducibleSAddress, RichAddress rAddress,
                          List<String> languageList) throws Exception {
        // A null rich address ends the rule before any country lookup or subclass call.
        if (rAddress == null) {
            return;
        }

        // The country comes from the rich address first, then from the unreducible standard
        // address, then from the country text already in the display elements; a blank display
        // country leaves it null.
        ACCountry country = rAddress.getCountry();

        if (country == null) {
            country = unReducibleSAddress == null ? null : unReducibleSAddress.getCountry();
        }

        if (country == null) {
            country = StringUtils.isBlank(de.getCountry()) ? null : ACCountry.parse(de.getCountry());
        }

        if (skip(unReducibleSAddress, country, de)) {
            return;
        }

        doApplyRule(de, unReducibleSAddress, rAddress, languageList);
    }

    // skipped when no country is known, or when under the Best city policy the field is already present and filled
    private boolean skip(StdAddress unReducibleSAddress, ACCountry country, DisplayElements de) {
        // Example: under the Best policy, field "city", a non-null city in the standard address
        // and a non-blank city already displayed mean the rule is skipped; under any other policy
        // only a missing country skips it.
        try {
            return country == null || (GeocodingConfigHelper.cityCandidatePolicyByCountry(
                    country.getIso2Name()) == GeocodingConfigHelper.CityCandidatePolicy.Best
                    && isContain(unReducibleSAddress, field) == true && StringUtils.isNotBlank(
                    DisplayElementsHelper.getValue(de, field)));
        } catch (Exception e) {
            // Any exception while reading the policy or the display value counts as a reason to
            // skip, so doApplyRule does not run.
            return true;
        }
    }

    private boolean isContain(StdAddress unReducibleSAddress, String fieldName) {
        if (unReducibleSAddress == null) {
            return false;
        } else if ("country".equalsIgnoreCase(fieldName)) {
            return unReducibleSAddress.getCountry() != null;
        } else if ("state".equalsIgnoreCase(fieldName)) {
            return unReducibleSAddress.getState() != null;
        } else if ("county".equalsIgnoreCase(fieldName)) {
            return unReducibleSAddress.getCounty() != null;
        } else if ("city".equalsIgnoreCase(fieldName)) {
            return unReducibleSAddress.getCity() != null;
        } else if ("locality".equalsIgnoreCase(fieldName)) {
            return unReducibleSAddress.getLocality() != null;
        } else if ("postalcode".equalsIgnoreCase(fieldName)) {
            return unReducibleSAddress.getPostalcode() != null;
        } else if ("street".equalsIgnoreCase(fieldName)) {
            return unReducibleSAddress.getStreet() != null;
        } else if ("xstreet".equalsIgnoreCase(fieldName)) {
            return unReducibleSAddress.getXstreet() != null;
        }
        // An unrecognised field name counts as absent, so the Best-policy skip never fires for it
        // and the rule runs whenever a country is known.
        return false;
    }

    /**
     * apply rule actually, add skip check
     */
    protected abstract void doApplyRule(DisplayElements de, StdAddress unReducibleSAddress, RichAddress rAddress,
                                        List<String> languageList) throws Exception;
}
