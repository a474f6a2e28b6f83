/*
 * Holds one customer policy as a bean, filled by setters or by Gson through PolicyResourceLoader,
 * and answers whether a given place or address data source is enabled for it. Place sources are a
 * plain list matched by equality. Address sources are DataSourceConfig entries, each asked whether
 * a source is available for an ISO3 country code. The lists start empty and personalization starts
 * Off, so a policy whose JSON omits them reports no data sources.
 */
package com.fenvovel.search.policy.datatypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes policy definition.
 *
 */
public class Policy {
    private String policyId;
    private String customerId;
    private String product;
    private List<PlaceDataSource> placeDataSources = new ArrayList<PlaceDataSource>();
    private List<DataSourceConfig<AddressDataSource>> addressDataSources = new ArrayList<DataSourceConfig<AddressDataSource>>();
    private PersonalizationEngine personalizationEngine = PersonalizationEngine.Off;

    /**
     * Check whether includes specific address data source or not
     *
     * @param addressDataSource address data source
     * @param iso3CountryCode   iso3CountryCode
     * @return true for including
     */
    public boolean hasAddressDataSource(AddressDataSource addressDataSource, String iso3CountryCode) {
        boolean hasDataSource = false;
        if (addressDataSources != null) {
            // Returns true at the first config whose isDataSourceAvailable accepts the source and
            // country, and stops there; a null or empty list gives false.
            for (DataSourceConfig<AddressDataSource> dataSourceConfig : addressDataSources) {
                hasDataSource = dataSourceConfig.isDataSourceAvailable(addressDataSource, iso3CountryCode);
                if (hasDataSource) {
                    break;
                }
            }
        }

        return hasDataSource;
    }

    /**
     * Check whether includes specific place data source or not
     *
     * @param placeDataSource place data source
     * @return true for including
     */
    public boolean hasPlaceDataSource(PlaceDataSource placeDataSource) {
        boolean hasDataSource = false;

        // A null argument or a null list gives false. Matching is exact and ALL gets no special
        // meaning, so with placeDataSources set to [ALL], a query for HAC_FUEL returns false.
        if (placeDataSource != null && placeDataSources != null) {
            for (PlaceDataSource pds : placeDataSources) {
                hasDataSource = placeDataSource.equals(pds);
                if (hasDataSource) {
                    break;
                }
            }
        }

        return hasDataSource;
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public List<PlaceDataSource> getPlaceDataSources() {
        return placeDataSources;
    }

    /**
     * Null is accepted here; both has-methods then return false instead of failing.
     */
    public void setPlaceDataSources(List<PlaceDataSource> placeDataSources) {
        this.placeDataSources = placeDataSources;
    }

    public List<DataSourceConfig<AddressDataSource>> getAddressDataSources() {
        return addressDataSources;
    }

    public void setAddressDataSources(

            List<DataSourceConfig<AddressDataSource>> addressDataSources) {
        this.addressDataSources = addressDataSources;
    }

    public PersonalizationEngine getPersonalizationEngine() {
        return personalizationEngine;
    }

    public void setPersonalizationEngine(PersonalizationEngine personalizationEngine) {
        this.personalizationEngine = personalizationEngine;
    }
}
