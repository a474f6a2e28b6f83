/*
 * Holds one customer's policy: its identifiers, its product, the place and address data sources it
 * allows, and a personalization engine setting. Callers fill it through setters and then ask
 * hasPlaceDataSource or hasAddressDataSource. The address check defers to each DataSourceConfig's
 * own country rules.
 */
package com.fenvovel.search.policy.datatypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Policy {
    private String policyId;

    private String customerId;

    private String product;

    private List<PlaceDataSource> placeDataSources = new ArrayList<PlaceDataSource>();

    private List<DataSourceConfig<AddressDataSource>> addressDataSources = new ArrayList<DataSourceConfig<AddressDataSource>>();

    /**
     * Off unless a setter changes it.
     */
    private PersonalizationEngine personalizationEngine = PersonalizationEngine.Off;

    /**
     * True at the first config that both names this source and allows the country; a null or empty
     * list gives false. Example: a HERE_ADDRESS_POINT config with exclude {"ALL"} rejects every
     * country even if its include set lists it, so the loop moves on to later configs.
     */
    public boolean hasAddressDataSource(AddressDataSource addressDataSource, String iso3CountryCode){
        boolean hasDataSource = false;
        if(addressDataSources != null){
            Iterator<DataSourceConfig<AddressDataSource>> iterator = addressDataSources.iterator();
            while(iterator.hasNext()){
                DataSourceConfig<AddressDataSource> dataSourceConfig = iterator.next();
                hasDataSource = dataSourceConfig.isDataSourceAvailable(addressDataSource, iso3CountryCode);
                if(hasDataSource){
                    break;
                }
            }
        }

        return hasDataSource;
    }

    public boolean hasPlaceDataSource(PlaceDataSource placeDataSource) {
        boolean hasDataSource = false;
        // A null argument or a null list gives false.
        if(placeDataSource != null && placeDataSources != null) {
            Iterator<PlaceDataSource> iterator = placeDataSources.iterator();
            while(iterator.hasNext()) {
                PlaceDataSource pds = iterator.next();
                // Plain enum equality, so an ALL entry in the list does not stand in for other
                // sources here.
                hasDataSource = placeDataSource.equals(pds);
                if(hasDataSource) {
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

	/**
	 * Returns the live list, so edits a caller makes to it change later lookups.
	 */
	public List<PlaceDataSource> getPlaceDataSources() {
		return placeDataSources;
	}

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

    /**
     * @return personalizationEngine
     */
    public PersonalizationEngine getPersonalizationEngine() {
        return personalizationEngine;
    }

    /**
     * @param personalizationEngine personalizationEngine to set
     */
    public void setPersonalizationEngine(PersonalizationEngine personalizationEngine) {
        this.personalizationEngine = personalizationEngine;
    }

}
