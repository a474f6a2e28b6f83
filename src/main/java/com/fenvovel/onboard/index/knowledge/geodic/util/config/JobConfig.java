/*
 * Holds one job's settings: the product, region and mode it applies to, grid and version numbers,
 * storage and scoring flags, two frequency cutoffs and per-entity indexing settings. ConfigLoader
 * builds these from JSON through Gson, which uses the no-argument constructor here. Any field
 * missing from the JSON therefore keeps the default set in this class.
 */
package com.fenvovel.onboard.index.knowledge.geodic.util.config;

import java.util.ArrayList;
import java.util.List;

public class JobConfig {
	
	private String product;
	private String region;
	private String mode;
	private int geohashGrid = 0;
	private int version = 0;
	private boolean preferredOnly;
	private boolean geohashStored;
	private boolean countryStored;
	private boolean stateStored;
	private boolean scoringEnabled;
	/**
	 * With no configured value the cutoff is Integer.MAX_VALUE, the largest int, so no int count
	 * can exceed it.
	 */
	private int brandFrequencyCutoff = Integer.MAX_VALUE;
	private int streetFrequencyCutoff = Integer.MAX_VALUE;
	private List<EntityIndexingConfig> entities;
	
	/**
	 * Leaves mode null and every flag false; the entity list starts empty and can be added to.
	 */
	public JobConfig(String product, String region) {
		this.product = product;
		this.region = region;

		entities = new ArrayList<>();
	}
	
	public JobConfig() {
		// Empty product and region make isValid return false, which marks a job that was never
		// configured.
		this("", "");
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public int getGeohashGrid() {
		return geohashGrid;
	}

	public void setGeohashGrid(int geohashGrid) {
		this.geohashGrid = geohashGrid;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
	
	public boolean isPreferredOnly() {
		return preferredOnly;
	}

	public void setPreferredOnly(boolean preferredOnly) {
		this.preferredOnly = preferredOnly;
	}

	public boolean isGeohashStored() {
		return geohashStored;
	}

	public void setGeohashStored(boolean geohashStored) {
		this.geohashStored = geohashStored;
	}
	
	public boolean isCountryStored() {
		return countryStored;
	}

	public void setCountryStored(boolean countryStored) {
		this.countryStored = countryStored;
	}

	public boolean isStateStored() {
		return stateStored;
	}

	public void setStateStored(boolean stateStored) {
		this.stateStored = stateStored;
	}
	
	public boolean isScoringEnabled() {
		return scoringEnabled;
	}

	public void setScoringEnabled(boolean scoringEnabled) {
		this.scoringEnabled = scoringEnabled;
	}

	public int getBrandFrequencyCutoff() {
		return brandFrequencyCutoff;
	}

	public void setBrandFrequencyCutoff(int brandFrequencyCutoff) {
		this.brandFrequencyCutoff = brandFrequencyCutoff;
	}

	public int getStreetFrequencyCutoff() {
		return streetFrequencyCutoff;
	}

	public void setStreetFrequencyCutoff(int streetFrequencyCutoff) {
		this.streetFrequencyCutoff = streetFrequencyCutoff;
	}
	
	public boolean isValid() {
		// True only when both product and region are non-empty; mode and the other settings are
		// not checked.
		return !product.isEmpty() && !region.isEmpty();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Renders only product and region: "p" and "eu" give "p+eu". Mode and all other fields are
		// left out.
		sb.append(product).append("+").append(region);
		return sb.toString();
	}

	public List<EntityIndexingConfig> getEntitiesConfig() {
		// Returns the held list itself, so changes the caller makes to it show up in this object.
		return entities;
	}

	public void setEntitiesConfig(List<EntityIndexingConfig> entities) {
		this.entities = entities;
	}
	
	

}
