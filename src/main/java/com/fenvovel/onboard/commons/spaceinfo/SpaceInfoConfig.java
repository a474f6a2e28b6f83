package com.fenvovel.onboard.commons.spaceinfo;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.incremental.IncrementalService.LayerType;
import com.fenvovel.onboard.incremental.SpaceInfo;
import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;
import com.fenvovel.search.commons.types.Product;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The spaces (countries and their states) the indexes of a region are split into, per layer,
 * built from the space info configuration that SpaceInfoUtil loads. A country's states are the
 * entries of that configuration with a state code. No area grouping is configured, so the area
 * lists are null and callers use the country lists.
 */
public class SpaceInfoConfig {

    private static final Map<String, SpaceInfoConfig> instances = new ConcurrentHashMap<String, SpaceInfoConfig>();

    private final List<SpaceCountry> addressCountryList;
    private final List<SpaceCountry> poiCountryList;

    private SpaceInfoConfig(Region region) {
        this.addressCountryList = buildCountries(region, LayerType.ADDRESS);
        this.poiCountryList = buildCountries(region, LayerType.POI);
    }

    /**
     * One instance per region and program; the spaces depend on the region only.
     */
    public static SpaceInfoConfig getInstance(Region region, Product program) {
        String key = region + "." + program;
        SpaceInfoConfig config = instances.get(key);
        if (config == null) {
            synchronized (SpaceInfoConfig.class) {
                config = instances.get(key);
                if (config == null) {
                    config = new SpaceInfoConfig(region);
                    instances.put(key, config);
                }
            }
        }
        return config;
    }

    /**
     * Countries in the order the configuration first names them. A state is base enabled when
     * the layer's base index of the country is state based, delta enabled when its delta index
     * is.
     */
    private static List<SpaceCountry> buildCountries(Region region, LayerType layer) {
        SpaceInfoUtil util = SpaceInfoUtil.getInstance();
        Map<String, SpaceCountry> countries = new LinkedHashMap<String, SpaceCountry>();
        for (SpaceInfo spaceInfo : util.getAllSpaceInfo(region.name())) {
            ACCountry country = spaceInfo.getCountry();
            if (country == null && spaceInfo.getCountryCode() != null) {
                country = ACCountry.parseBasicCountry(spaceInfo.getCountryCode());
            }
            if (country == null) {
                continue;
            }
            String countryName = country.getIso3Name().toUpperCase(Locale.ROOT);
            SpaceCountry spaceCountry = countries.get(countryName);
            if (spaceCountry == null) {
                spaceCountry = new SpaceCountry(countryName, true, true);
                countries.put(countryName, spaceCountry);
            }

            String stateName = spaceInfo.getStateCode() != null ? spaceInfo.getStateCode() : spaceInfo.retrieveStateCode();
            if (stateName != null && spaceCountry.includeState(stateName) == null) {
                SpaceState state = new SpaceState(stateName, util.isBaseIndexStateBased(layer, countryName),
                        util.isDeltaIndexStateBased(countryName));
                state.setSpaceInfo(spaceInfo);
                spaceCountry.addState(state);
            }
        }
        return new ArrayList<SpaceCountry>(countries.values());
    }

    /**
     * @return null: no area grouping is configured for the address layer
     */
    public Collection<SpaceArea> getAddressAreaList() {
        return null;
    }

    public Collection<SpaceCountry> getAddressCountryList() {
        return addressCountryList;
    }

    /**
     * @return null: no area grouping is configured for the POI layer
     */
    public Collection<SpaceArea> getPoiAreaList() {
        return null;
    }

    public Collection<SpaceCountry> getPoiCountryList() {
        return poiCountryList;
    }
}
