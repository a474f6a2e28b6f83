/*
 * Bundles one country's component standardizers behind a single entry point. A subclass assigns
 * the component fields and the street pattern path. Then initialize loads the country's knowledge
 * repository once and hands it to each component in turn. After that, each standardize method
 * forwards the value, with the shared cleanup flag, to its component and casts the result to the
 * concrete address type. The initialized flag and the repository are shared by all calls, and both
 * initialize methods synchronize on the instance.
 */
package com.fenvovel.address.common.standardization;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.datatype.address.UnitName;
import com.fenvovel.address.common.standardization.door.DoorNumberStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Every standard member should extends this abstract class, this class will
 * provide some basic feature for normalization. The subclass should only
 * concentrate on differences between the country.
 */
public abstract class RegionStandardizer {
    // used to check if the object is initialized
    protected boolean initFlag = false;
    /**
     * Passed unchanged to every component call, so setting it changes cleanup for all components
     * at once.
     */
    protected boolean needCleanup = false;
    // normalizer fields, differ from different country
    protected ComponentStandardizer stateStandardizer;
    /**
     * All six component fields must be assigned before initialize, which calls each of them.
     */
    protected ComponentStandardizer adminStandardizer;
    protected ComponentStreetStandardizer streetStandardizer;
    protected ComponentStandardizer unitNameStandardizer;
    protected ComponentStandardizer postalStandardizer;
    protected DoorNumberStandardizer doorStandardizer;

    /**
     * Must be non-null before initialize, which lowercases it for the street standardizer.
     */
    protected String streetPatternPath;
    private KnowledgeRepository knowledgeRepository;
    /**
     * Nothing here adds entries, so getAdminMappingAttr returns null for any attribute a subclass
     * has not put in.
     */
    protected Map<AddressAttribute, AddressAttribute> reverseAdminMap = new HashMap<AddressAttribute, AddressAttribute>();

    public DoorNumberStandardizer getDoorStandardizer() {
        return doorStandardizer;
    }

    public ComponentStreetStandardizer getStreetStandardizer() {
        return streetStandardizer;
    }

    public void setStreetPatternPath(String path) {
        this.streetPatternPath = path;
    }

    public String getStreetPatternPath() {
        return streetPatternPath;
    }

    /**
     * every country should overwrite this method to return the correct max count
     */
    public abstract int getMaxWordCount();

    /**
     * to initialize specified region standardizer
     */
    public synchronized boolean initialize(ACCountry country) {
        // Same as passing a null language.
        return initialize(country, null);
    }

    /**
     * A null language selects the repository by country code alone. Components are set up in a
     * fixed order: admin, street, state, postal, unit name, door. The first one that reports
     * failure makes this return false with initFlag still unset, so a later call fetches the
     * repository again and retries.
     */
    public synchronized boolean initialize(ACCountry country, ACLanguage language) {
        long start = System.currentTimeMillis();
        // do not worry about multiple accessing, already do synchronize
        if (initFlag) {
            return true;
        } else {
            if (language != null) {
                knowledgeRepository = KnowledgeRepositoryFactory
                        .getKnowledgeRepository(country.getIso3Name(), language.getLanguage());
            } else {
                knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
            }

            long end = System.currentTimeMillis();
            start = System.currentTimeMillis();
            if (!adminStandardizer.initialize(knowledgeRepository)) {
                return false;
            }
            end = System.currentTimeMillis();
            start = end;
            if (!streetStandardizer.initialize(knowledgeRepository, streetPatternPath.toLowerCase())) {
                return false;
            }

            end = System.currentTimeMillis();
            start = end;
            if (!stateStandardizer.initialize(knowledgeRepository)) {
                return false;
            }
            end = System.currentTimeMillis();
            start = end;
            if (!postalStandardizer.initialize(knowledgeRepository)) {
                return false;
            }
            end = System.currentTimeMillis();
            start = end;
            if (!unitNameStandardizer.initialize(knowledgeRepository)) {
                return false;
            }
            end = System.currentTimeMillis();
            start = end;
            if (!doorStandardizer.initialize(knowledgeRepository)) {
                return false;
            }
            doorStandardizer.setCountry(country);
            // The flag is set last, so an early true return only ever follows a run where every
            // component succeeded.
            initFlag = true;
        }

        return true;
    }

    /**
     * Whether need cleanup input value.
     *
     * @param needCleanup
     */
    public void setCleanupFlag(boolean needCleanup) {
        this.needCleanup = needCleanup;
    }

    public Street standardizeStreet(String value) {
        // Passes true as the extra flag. The base street standardizer ignores it and falls back to
        // the two-argument form.
        return (Street) streetStandardizer.standardize(value, needCleanup, true);
    }

    public Street standardizeStreet(String value, boolean isCache) {
        // The isCache value travels in that same extra flag.
        return (Street) streetStandardizer.standardize(value, needCleanup, isCache);
    }

    public Admin standardizeAdmin(String value) {
        return (Admin) adminStandardizer.standardize(value, needCleanup);
    }

    public NormalizeName standardizeState(String value) {
        return stateStandardizer.standardize(value, needCleanup);
    }

    public abstract NormalizeName standardizeCountry(String value);

    public PostalCode standardizePostalCode(String value) {
        return (PostalCode) postalStandardizer.standardize(value, needCleanup);
    }

    public Door standardizeDoorNumber(String value) {
        return (Door) doorStandardizer.standardize(value, needCleanup);
    }

    /***
     * If matched with a door number pattern, no need for knowledge-based method to match again.
     */
    public Door standardizeDoorNumber(String value, DoorNumberPattern dp) {
        // Only the knowledge-based door standardizer receives the already matched pattern, wrapped
        // with the value. Any other kind ignores dp and parses the value itself.
        if (doorStandardizer instanceof KnowledgeBasedDoorNumberStandardizer) {
            return (Door) ((KnowledgeBasedDoorNumberStandardizer) doorStandardizer).standardize(value, needCleanup, new MatchedDoorNumber(dp, value));
        } else {
            return (Door) doorStandardizer.standardize(value, needCleanup);
        }
    }

    public UnitName standardizeUnitName(String value) {
        return (UnitName) unitNameStandardizer.standardize(value, needCleanup);
    }

    public AddressAttribute getAdminMappingAttr(AddressAttribute admin_code) {
        return reverseAdminMap.get(admin_code);
    }

    public abstract String removeRegionCodeFromQuery(String query);

    /**
     * Null until initialize has run.
     */
    public KnowledgeRepository getKnowledgeRepository() {
        return knowledgeRepository;
    }

    public String replaceDoorNumberBody(String input, String body) {
        return doorStandardizer.replaceBody(input, body);
    }
}
