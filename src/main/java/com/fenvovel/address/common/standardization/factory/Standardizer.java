/*
 * Turns raw address text into normalized address objects for one country and language, with a
 * separate ordered chain of standardizer commands for each of six address parts: admin area, door
 * number, postal code, state, street and unit name. initialize() picks the country's
 * CountryStandardizeDef, or the default one, and looks up a knowledge repository; it then builds
 * every chain, and until it runs the chains are empty and the repository is null. Each standardize
 * method wraps its input in a new StandardizeObject and passes that object through every command
 * of one chain in list order. It then reads back the NormalizeName the commands left on it.
 * Door-number, street, fuzzy door-pattern and cleaned-body results are memoized in a
 * StandardizedCache owned by the instance. The street-body helpers reuse standardizeStreet and the
 * repository's article word list.
 */
package com.fenvovel.address.common.standardization.factory;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.datatype.address.UnitName;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StemHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.AbstractStreetStandardizer;
import com.fenvovel.address.common.standardization.command.admin.CNAdminStandardizer;
import com.fenvovel.address.common.standardization.command.admin.CommonAdminStandardizer;
import com.fenvovel.address.common.standardization.command.admin.KRAdminPostStandardizer;
import com.fenvovel.address.common.standardization.command.admin.KRAdminPreStandardizer;
import com.fenvovel.address.common.standardization.command.admin.KRAdminStandardizer;
import com.fenvovel.address.common.standardization.command.admin.KRENGAdminStandardizer;
import com.fenvovel.address.common.standardization.command.admin.THAdminStandardizer;
import com.fenvovel.address.common.standardization.command.admin.TWAdminPostStandardizer;
import com.fenvovel.address.common.standardization.command.admin.TWAdminPreStandardizer;
import com.fenvovel.address.common.standardization.command.door.DoorNumberStandardizer;
import com.fenvovel.address.common.standardization.command.door.KnowledgeBasedDoorNumberStandardizer;
import com.fenvovel.address.common.standardization.command.door.USDoorNumberStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.command.locale.LocalePreCommand;
import com.fenvovel.address.common.standardization.command.postal.ADPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.ARPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.CAPostalCodeStandardizer;
import com.fenvovel.address.common.standardization.command.postal.CNPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.CZPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.CommonPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.FRPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.GBPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.GRPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.HRPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.IMPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.LVPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.MTPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.NLPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.PLPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.SEPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.SIPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.SKPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.command.postal.USPostalCodeStandardizer;
import com.fenvovel.address.common.standardization.command.state.CommonStateStandardizer;
import com.fenvovel.address.common.standardization.command.street.AEStreetStandardizer;
import com.fenvovel.address.common.standardization.command.street.CNStreetStandardizer;
import com.fenvovel.address.common.standardization.command.street.CommonStreetPostStandardizer;
import com.fenvovel.address.common.standardization.command.street.CommonStreetStandardizer;
import com.fenvovel.address.common.standardization.command.street.ESStreetPreStandardizer;
import com.fenvovel.address.common.standardization.command.street.FRStreetPreStandardizer;
import com.fenvovel.address.common.standardization.command.street.KRStreetStandardizer;
import com.fenvovel.address.common.standardization.command.street.StreetPostStandardizer;
import com.fenvovel.address.common.standardization.command.street.THStreetStandardizer;
import com.fenvovel.address.common.standardization.command.street.TWENGStreetPostStandardizer;
import com.fenvovel.address.common.standardization.command.street.TWStreetStandardizer;
import com.fenvovel.address.common.standardization.command.unitname.CommonUnitNameStandardizer;
import com.fenvovel.address.common.standardization.model.CountryStandardizeDef;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.address.common.standardization.utils.StandardizerUtils;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Apart from the cache, each standardize call keeps its working state in a fresh
 * StandardizeObject, so the chains themselves are only read after initialize has filled them.
 */
public class Standardizer {
    /**
     * Each chain runs in insertion order, which is the order of the names in the
     * CountryStandardizeDef. Every chain is filled once by initialize and ends up with at least
     * one command, because each builder adds a fallback when nothing else was added.
     */
    private List<AbstractStandardizer> adminStandardizerList = new ArrayList<AbstractStandardizer>();
    private List<AbstractStandardizer> doorNumberStandardizerList = new ArrayList<AbstractStandardizer>();
    private List<AbstractStandardizer> postalCodeStandardizerList = new ArrayList<AbstractStandardizer>();
    private List<AbstractStandardizer> stateStandardizerList = new ArrayList<AbstractStandardizer>();
    private List<AbstractStandardizer> streetStandardizerList = new ArrayList<AbstractStandardizer>();
    private List<AbstractStandardizer> unitNameStandardizerList = new ArrayList<AbstractStandardizer>();
    private ACCountry country;
    private ACLanguage language;
    /**
     * Resolved in initialize, first by country and language, then by country alone.
     * getCommonWordReplacedBody and removePrefixArticleWords read it, so both need initialize to
     * have run first.
     */
    private KnowledgeRepository knowledgeRepository;
    /**
     * Copied into every StandardizeObject built here. It is false by default and is changed by
     * setNeedCleanUp or by cleanupCopy.
     */
    private boolean needCleanUp;
    /**
     * Volatile so the double-checked test in initialize sees the lists fully built once another
     * thread has set this to true. The boxed Boolean is unboxed by the == true comparisons.
     */
    private volatile Boolean init = false;
    /**
     * Handed to every command's initialize, and used as the file name of the merged pattern map in
     * generatePatterns.
     */
    private String patterhPath;
    /**
     * Per-instance memo for door numbers, streets, fuzzy door patterns and cleaned bodies. The
     * standardize methods that do not touch it recompute on every call.
     */
    private StandardizedCache cache;

    
    /**
     * Only stores the arguments; no chain or repository is built until initialize is called.
     */
    public Standardizer(ACCountry country, ACLanguage language, String patterhPath) {
        this.country = country;
        this.language = language;
        this.patterhPath = patterhPath;
        cache = new StandardizedCache();
    }
    
    /**
     * Double-checked locking: the unsynchronized test keeps later calls cheap, and the second test
     * under the lock stops two racing threads from both appending commands. Appending twice would
     * run every command twice.
     */
    public void initialize() {
        if (init == true) return;
        
        synchronized (this) {
            if (init == true) return;
            
            STimer.push("Standardizer-Init");
            STimer.put("country-lang", country + "-" + language);
            // A country/language pair with no definition falls back to the default definition
            // rather than leaving the chains without configured commands.
            CountryStandardizeDef countryStandardizeDef = StandardizerUtils.getCountryStandardizeDef(country, language);
            if (countryStandardizeDef == null) {
                countryStandardizeDef = StandardizerUtils.getDefaultStandardizeDef();
            }
            
            // With a null language only the country-level repository is tried. country itself must
            // be non-null, since getIso3Name is called on it in both lookups.
            if (language != null) {
                knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name(), language.getLanguage());
            }
            if (knowledgeRepository == null) {
                knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
            }
            
            initializeAdminStandardizer(countryStandardizeDef, knowledgeRepository, patterhPath);
            initializeDoorNumberStandardizer(countryStandardizeDef, knowledgeRepository, patterhPath);
            initializePostalCodeStandardizer(countryStandardizeDef, knowledgeRepository, patterhPath);
            initializeStateStandardizer(countryStandardizeDef, knowledgeRepository, patterhPath);
            initializeStreetStandardizer(countryStandardizeDef, knowledgeRepository, patterhPath);
            initializeUnitNameStandardizer(countryStandardizeDef, knowledgeRepository, patterhPath);
            // Set only after all six chains are built, so a thread passing the first check never
            // sees half-filled lists through the volatile write.
            init = true;
            STimer.pop();
        }
    }

    /**
     * Maps each admin name in the definition to a new command, initializes it with the repository
     * and pattern path, and appends it. A definition list such as LOCALE, KR_ADMIN_PRE, KR_ADMIN
     * yields three commands run in that order. A name repeated in the definition yields a repeated
     * command.
     */
    private void initializeAdminStandardizer(CountryStandardizeDef countryStandardizeDef,
                    KnowledgeRepository knowledgeRepository, String patterhPath) {
        for (StandardizerName standardizerName : countryStandardizeDef.getAdminStandardizerList()) {
            AbstractStandardizer standardizer = null;
            switch (standardizerName) {
                case LOCALE:
                    standardizer = new LocalePreCommand();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    adminStandardizerList.add(standardizer);
                    break;
                case CN_ADMIN:
                    standardizer = new CNAdminStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    adminStandardizerList.add(standardizer);
                    break;
                case COMMON_ADMIN:
                    standardizer = new CommonAdminStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    adminStandardizerList.add(standardizer);
                    break;
                case TW_ADMIN_POST:
                    standardizer = new TWAdminPostStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    adminStandardizerList.add(standardizer);
                    break;
                case TW_ADMIN_PRE:
                    standardizer = new TWAdminPreStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    adminStandardizerList.add(standardizer);
                    break;
                case KR_ADMIN_PRE:
                    standardizer = new KRAdminPreStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    adminStandardizerList.add(standardizer);
                    break;
                case KR_ADMIN_POST:
                    standardizer = new KRAdminPostStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    adminStandardizerList.add(standardizer);
                    break;
                case KR_ADMIN:
                    standardizer = new KRAdminStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    adminStandardizerList.add(standardizer);
                    break;
                case KR_ENG_ADMIN:
                    standardizer = new KRENGAdminStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    adminStandardizerList.add(standardizer);
                    break;
                case TH_ADMIN:
                    standardizer = new THAdminStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    adminStandardizerList.add(standardizer);
                    break;
                // Names with no admin case are skipped without error, so a definition listing only
                // unknown names ends up with the fallback below.
                default:
                    //do nothing
            }
        }
        // Guarantees the chain is never empty: CommonAdminStandardizer runs alone when the
        // definition contributed nothing.
        if (CollectionUtils.isEmpty(adminStandardizerList)) {
            AbstractStandardizer standardizer = new CommonAdminStandardizer();
            standardizer.initialize(knowledgeRepository, patterhPath);
            adminStandardizerList.add(standardizer);
        }
    }
    
    /**
     * Builds the door-number chain the same way as the admin chain. LOCALE, the knowledge-based
     * standardizer and the US standardizer are the accepted names.
     */
    private void initializeDoorNumberStandardizer(CountryStandardizeDef countryStandardizeDef,
                    KnowledgeRepository knowledgeRepository, String patterhPath) {
        for (StandardizerName standardizerName : countryStandardizeDef.getDoorStandardizer()) {
            AbstractStandardizer standardizer = null;
            switch (standardizerName) {
                case LOCALE:
                    standardizer = new LocalePreCommand();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    doorNumberStandardizerList.add(standardizer);
                    break;
                // The knowledge-based command also needs its country, parsed from the definition's
                // own country string rather than from this instance's country field. When the
                // default definition is in use, it therefore receives the default definition's
                // country.
                case KNOWLEDGE_BASED_DOOR_NUMBER:
                    standardizer = new KnowledgeBasedDoorNumberStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    ((KnowledgeBasedDoorNumberStandardizer)standardizer).setCountry(ACCountry.parseBasicCountry(countryStandardizeDef.getCountry()));
                    doorNumberStandardizerList.add(standardizer);
                    break;
                case US_DOOR_NUMBER:
                    standardizer = new USDoorNumberStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    doorNumberStandardizerList.add(standardizer);
                    break;
                default:
                    //do nothing
            }
        }
        // The fallback is the knowledge-based command, again given the definition's country after
        // initialize.
        if (CollectionUtils.isEmpty(doorNumberStandardizerList)) {
            AbstractStandardizer standardizer = new KnowledgeBasedDoorNumberStandardizer();
            standardizer.initialize(knowledgeRepository, patterhPath);
            ((KnowledgeBasedDoorNumberStandardizer)standardizer).setCountry(ACCountry.parseBasicCountry(countryStandardizeDef.getCountry()));
            doorNumberStandardizerList.add(standardizer);
        }
    }
    
    /**
     * Builds the postal-code chain. Each recognized country code maps to its own command, LOCALE
     * and COMMON_POSTAL_CODE are also accepted, and other names are skipped.
     */
    private void initializePostalCodeStandardizer(CountryStandardizeDef countryStandardizeDef,
                    KnowledgeRepository knowledgeRepository, String patterhPath) {
        for (StandardizerName standardizerName : countryStandardizeDef.getPostalStandardizerList()) {
            AbstractStandardizer standardizer = null;
            switch (standardizerName) {
                case LOCALE:
                    standardizer = new LocalePreCommand();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case AD_POSTAL_CODE:
                    standardizer = new ADPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case AR_POSTAL_CODE:
                    standardizer = new ARPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case CA_POSTAL_CODE:
                    standardizer = new CAPostalCodeStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case CN_POSTAL_CODE:
                    standardizer = new CNPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case COMMON_POSTAL_CODE:
                    standardizer = new CommonPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case CZ_POSTAL_CODE:
                    standardizer = new CZPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case FR_POSTAL_CODE:
                    standardizer = new FRPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case GB_POSTAL_CODE:
                    standardizer = new GBPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case GR_POSTAL_CODE:
                    standardizer = new GRPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case HR_POSTAL_CODE:
                    standardizer = new HRPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case IM_POSTAL_CODE:
                    standardizer = new IMPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case LV_POSTAL_CODE:
                    standardizer = new LVPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case MT_POSTAL_CODE:
                    standardizer = new MTPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case NL_POSTAL_CODE:
                    standardizer = new NLPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case PL_POSTAL_CODE:
                    standardizer = new PLPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case SE_POSTAL_CODE:
                    standardizer = new SEPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case SI_POSTAL_CODE:
                    standardizer = new SIPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case SK_POSTAL_CODE:
                    standardizer = new SKPostalCodeStandandizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                case US_POSTAL_CODE:
                    standardizer = new USPostalCodeStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    postalCodeStandardizerList.add(standardizer);
                    break;
                default:
                    //do nothing
            }
        }
        // CommonPostalCodeStandandizer is the fallback when the definition adds no postal command.
        if (CollectionUtils.isEmpty(postalCodeStandardizerList)) {
            AbstractStandardizer standardizer = new CommonPostalCodeStandandizer();
            standardizer.initialize(knowledgeRepository, patterhPath);
            postalCodeStandardizerList.add(standardizer);
        }
    }
    
    /**
     * Builds the state chain from LOCALE and COMMON_STATE. CommonStateStandardizer is used when
     * neither appears.
     */
    private void initializeStateStandardizer(CountryStandardizeDef countryStandardizeDef,
                    KnowledgeRepository knowledgeRepository, String patterhPath) {
        for (StandardizerName standardizerName : countryStandardizeDef.getStateStandardizerList()) {
            AbstractStandardizer standardizer = null;
            switch (standardizerName) {
                case LOCALE:
                    standardizer = new LocalePreCommand();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    stateStandardizerList.add(standardizer);
                    break;
                case COMMON_STATE:
                    standardizer = new CommonStateStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    stateStandardizerList.add(standardizer);
                    break;
                default:
                    //do nothing
            }
        }
        if (CollectionUtils.isEmpty(stateStandardizerList)) {
            AbstractStandardizer standardizer = new CommonStateStandardizer();
            standardizer.initialize(knowledgeRepository, patterhPath);
            stateStandardizerList.add(standardizer);
        }
    }
    
    /**
     * Builds the street chain. Later methods depend on which classes end up here:
     * getCNStreetTypeStringTypePattern looks for a CNStreetStandardizer, and generatePatterns
     * writes one extra pattern file per street command.
     */
    private void initializeStreetStandardizer(CountryStandardizeDef countryStandardizeDef,
                    KnowledgeRepository knowledgeRepository, String patterhPath) {
        for (StandardizerName standardizerName : countryStandardizeDef.getStreetStandardizerList()) {
            AbstractStandardizer standardizer = null;
            switch (standardizerName) {
                case LOCALE:
                    standardizer = new LocalePreCommand();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    streetStandardizerList.add(standardizer);
                    break;
                case CN_STREET:
                    standardizer = new CNStreetStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    streetStandardizerList.add(standardizer);
                    break;
                case COMMON_STREET_POST:
                    standardizer = new CommonStreetPostStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    streetStandardizerList.add(standardizer);
                    break;
                case COMMON_STREET:
                    standardizer = new CommonStreetStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    streetStandardizerList.add(standardizer);
                    break;
                case ES_STREET_PRE:
                    standardizer = new ESStreetPreStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    streetStandardizerList.add(standardizer);
                    break;
                case FR_STREET_PRE:
                    standardizer = new FRStreetPreStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    streetStandardizerList.add(standardizer);
                    break;
                case STREET_POST:
                    standardizer = new StreetPostStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    streetStandardizerList.add(standardizer);
                    break;
                case TW_STREET:
                    standardizer = new TWStreetStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    streetStandardizerList.add(standardizer);
                    break;
                case KR_STREET:
                    standardizer = new KRStreetStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    streetStandardizerList.add(standardizer);
                    break;
                case TH_STREET:
                    standardizer = new THStreetStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    streetStandardizerList.add(standardizer);
                    break;
                // The TW_STREET_POST name maps to TWENGStreetPostStandardizer.
                case TW_STREET_POST:
                    standardizer = new TWENGStreetPostStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    streetStandardizerList.add(standardizer);
                    break;
                case AE_STREET:
                    standardizer = new AEStreetStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    streetStandardizerList.add(standardizer);
                    break;
                default:
                    //do nothing
            }
        }
        // CommonStreetStandardizer is the fallback street command when the definition supplies
        // none.
        if (CollectionUtils.isEmpty(streetStandardizerList)) {
            AbstractStreetStandardizer standardizer = new CommonStreetStandardizer();
            standardizer.initialize(knowledgeRepository, patterhPath);
            streetStandardizerList.add(standardizer);
        }
    }
    
    /**
     * Builds the unit-name chain from LOCALE and COMMON_UNIT_NAME, falling back to
     * CommonUnitNameStandardizer.
     */
    private void initializeUnitNameStandardizer(CountryStandardizeDef countryStandardizeDef,
                    KnowledgeRepository knowledgeRepository, String patterhPath) {
        for (StandardizerName standardizerName : countryStandardizeDef.getUnitNameStandardizerList()) {
            AbstractStandardizer standardizer = null;
            switch (standardizerName) {
                case LOCALE:
                    standardizer = new LocalePreCommand();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    unitNameStandardizerList.add(standardizer);
                    break;
                case COMMON_UNIT_NAME:
                    standardizer = new CommonUnitNameStandardizer();
                    standardizer.initialize(knowledgeRepository, patterhPath);
                    unitNameStandardizerList.add(standardizer);
                    break;
                default:
                    //do nothing
            }
        }
        if (CollectionUtils.isEmpty(unitNameStandardizerList)) {
            AbstractStandardizer standardizer = new CommonUnitNameStandardizer();
            standardizer.initialize(knowledgeRepository, patterhPath);
            unitNameStandardizerList.add(standardizer);
        }
    }
    
    /**
     * Not cached; the whole admin chain runs on every call. The result is null whenever the last
     * NormalizeName on the object is missing or is not an Admin.
     */
    public Admin standardizeAdmin(String admin) {
        StandardizeObject standardizeObject = StandardizeObject.createInstance(country, admin, null, needCleanUp);
        for (AbstractStandardizer standardizer : adminStandardizerList) {
            standardizer.standardize(standardizeObject);
        }
        if(standardizeObject.getNormalizeName() instanceof Admin){
            return (Admin)standardizeObject.getNormalizeName();
        }
        return null;
    }
    
    public Door standardizeDoorNumber(String doorNumber) {
        // Passing no pattern makes this overload take the cached path of the two-argument method.
        return standardizeDoorNumber(doorNumber, null);
    }
    
    public Door standardizeDoorNumber(String doorNumber, DoorNumberPattern pattern) {
        // Only calls without a pattern use the cache, because the key is the raw door number
        // alone. Only non-null results are stored, so an input that fails to
        // standardize is run through the whole list again on every call.
        Door doorObject = pattern == null ? cache.getDoorNumber(doorNumber) : null;
        if (doorObject != null) return doorObject;
        
        StandardizeObject standardizeObject = StandardizeObject.createInstance(country, doorNumber, null, needCleanUp);
        // Wrapping the caller's pattern with the raw text in a MatchedDoorNumber lets the commands
        // use that pattern instead of finding one themselves.
        if(pattern != null){
            standardizeObject.setMatchedDoorNumber(new MatchedDoorNumber(pattern, doorNumber));
        }
        for (AbstractStandardizer standardizer : doorNumberStandardizerList) {
            standardizer.standardize(standardizeObject);
        }
        // A null or non-Door result returns null and is not cached, so a later call with the same
        // text runs the chain again.
        if(standardizeObject.getNormalizeName() instanceof Door){
            doorObject = (Door)standardizeObject.getNormalizeName();
            if (pattern == null) cache.cacheDoorNumber(doorNumber, doorObject);
            return doorObject;
        }
        return null;
    }
    
    /**
     * Only the DoorNumberStandardizer commands in the chain take part, and each one overwrites the
     * running result, so the last such command in list order decides the value. The result is an
     * empty string when the chain holds none.
     */
    public String replaceDoorNumberBody(String doorNumber, String body) {
        String expected = "";
        for (AbstractStandardizer standardizer : doorNumberStandardizerList) {
            if(standardizer instanceof DoorNumberStandardizer){
                DoorNumberStandardizer doorStandardizer = (DoorNumberStandardizer)standardizer;
                expected = doorStandardizer.replaceBody(doorNumber, body);
            }
        }
        return expected;
    }
    
    /**
     * The cache key is the text lower-cased with Locale.ROOT, so Main and MAIN share one entry,
     * and the first casing looked up produces the stored result. A null contents throws before any
     * lookup.
     */
    public List<MatchedDoorNumber> getFuzzyMatchedDoorPatterns(String contents){
        List<MatchedDoorNumber> matchedNumbers = cache.getFuzzyDoorNumber(contents.toLowerCase(Locale.ROOT));
        if (matchedNumbers == null) {
            // The lookup itself receives the original casing, and its result is stored without a
            // null check, unlike the door-number and street results.
            matchedNumbers = DoorNumberPattern.getFuzzyMatchedDoorPatterns(contents, this.country);
            cache.cacheFuzzyDoorNumber(contents.toLowerCase(Locale.ROOT), matchedNumbers);
        }
        return matchedNumbers;
    }
    
    /**
     * Returns whatever NormalizeName the state chain leaves, of any subtype, or null. There is no
     * type check and no cache.
     */
    public NormalizeName standardizeState(String state) {
        StandardizeObject standardizeObject = StandardizeObject.createInstance(country, state, null, needCleanUp);
        for (AbstractStandardizer standardizer : stateStandardizerList) {
            standardizer.standardize(standardizeObject);
        }
        return standardizeObject.getNormalizeName();
    }
    
    /**
     * Returns null unless the postal chain leaves a PostalCode; not cached.
     */
    public PostalCode standardizePostalCode(String postalCode) {
        StandardizeObject standardizeObject = StandardizeObject.createInstance(country, postalCode, null, needCleanUp);
        for (AbstractStandardizer standardizer : postalCodeStandardizerList) {
            standardizer.standardize(standardizeObject);
        }
        if(standardizeObject.getNormalizeName() instanceof PostalCode){
            return (PostalCode)standardizeObject.getNormalizeName();
        }
        return null;
    }
    
    /**
     * Uses the seven-argument createInstance, with isRouteNumber false, the language and a
     * trailing true. It reads the object's whole normalized-name list instead of the single name.
     */
    public List<Street> standardizeStreetList(String expectedStreet) {
        StandardizeObject standardizeObject = StandardizeObject.createInstance(country, expectedStreet, null, needCleanUp, false, language, true);
        for (AbstractStandardizer standardizer : streetStandardizerList) {
            standardizer.standardize(standardizeObject);
        }
        List<Street> list = new ArrayList<Street>();
        List<NormalizeName> nameList = standardizeObject.getNormalizedNameList();
        // Entries that are not Street objects are dropped, and an absent or empty list gives an
        // empty result, so callers never receive null here.
        if(CollectionUtils.isNotEmpty(nameList)){
            for (NormalizeName normalizeName : nameList) {
                if(normalizeName instanceof Street){
                    list.add((Street)normalizeName);
                }
            }
        }
        return list;
    }
    
    public Street standardizeStreet(String expectedStreet) {
        return standardizeStreet(expectedStreet, false);
    }
    
    public Street standardizeStreet(String expectedStreet, boolean isRouteNumber) {
        // The key holds isRouteNumber as well as the raw street text, because the flag changes the
        // result. Only non-null results are cached.
        String key = isRouteNumber + "|" + expectedStreet;
        Street streetObject = cache.getStreet(key);
        if (streetObject != null) return streetObject;
        
        // Only this path and standardizeAllBodyStreet pass isRouteNumber and the language into the
        // StandardizeObject. The admin, door, postal, state and unit calls use the four-argument
        // form.
        StandardizeObject standardizeObject = StandardizeObject.createInstance(country, expectedStreet, null, needCleanUp, isRouteNumber, language);
        for (AbstractStandardizer standardizer : streetStandardizerList) {
            standardizer.standardize(standardizeObject);
        }
        if(standardizeObject.getNormalizeName() instanceof Street){
            streetObject = (Street)standardizeObject.getNormalizeName();
            // Stored under a key such as true|Main St, so the same text standardized as a route
            // number and as a plain street gets two separate entries.
            cache.cacheStreet(key, streetObject);
            return streetObject;
        }
        return null;
    }
    
    /**
     * Like standardizeStreet, but it sets the all-body flag on the object before the chain runs
     * and never reads or writes the cache.
     */
    public Street standardizeAllBodyStreet(String expectedStreet, boolean isRouteNumber) {
        Object doorNumber = null;
        StandardizeObject standardizeObject = StandardizeObject.createInstance(country, expectedStreet, null, needCleanUp, isRouteNumber, language);
        standardizeObject.setAllBodyStreetFlag(true);
        for (AbstractStandardizer standardizer : streetStandardizerList) {
            standardizer.standardize(standardizeObject);
        }
        if(standardizeObject.getNormalizeName() instanceof Street){
            return (Street)standardizeObject.getNormalizeName();
        }
        return null;
    }
    
    /**
     * Returns the pattern field of the first CNStreetStandardizer found in the street chain, or
     * null when the chain has none, for example for a country whose definition omits CN_STREET.
     */
    public Pattern getCNStreetTypeStringTypePattern(){
        for (AbstractStandardizer standardizer : streetStandardizerList) {
            if(standardizer instanceof CNStreetStandardizer){
                CNStreetStandardizer streetStandardizer = (CNStreetStandardizer)standardizer;
                return streetStandardizer.PATTERN_STREET_TYPE_STREET_TYPE;
            }
        }
        return null;
    }
    
    /**
     * Strips a leading article and then tries to reduce the body to its core name. For each part
     * the given street carries (suffix type, prefix direction, prefix type, suffix direction), it
     * re-standardizes the body to see whether that part is still present. Any exception inside the
     * try block is printed and the method returns null.
     */
    public String getRealStreetBody(Street street) {
        if(street == null) return null;
        String streetBody = removePrefixArticleWords(street.getBody());
        try {
            
            // The re-standardizing steps run only when the body has a space after its first
            // character, since a single-token body has nothing left to split off.
            if (streetBody.indexOf(" ") > 0) {
                if (StringUtils.isNotEmpty(street.getSuffixStreetType())) {
                    Street strObj = standardizeStreet(streetBody, street.isRouteNumber());
                    // When the body still standardizes with a suffix type and no suffix direction,
                    // that inner body is returned at once. A null from standardizeStreet here ends
                    // in the generic catch and a null return.
                    if (!strObj.getSuffixStreetType().isEmpty() && strObj.getSuffixDirection().isEmpty()) {
                        return strObj.getBody();
                    }
                }
                if (StringUtils.isNotEmpty(street.getPrefixDirection())) {
                    // A prefix direction does not return early. It replaces streetBody with the
                    // re-standardized body, and the prefix-type and suffix-direction checks then
                    // work on that shorter text.
                    streetBody = standardizeStreet(streetBody, street.isRouteNumber()).getBody();
                }
    
                if (StringUtils.isNotEmpty(street.getPrefixStreetType())) {
                    Street strObj = standardizeStreet(streetBody, street.isRouteNumber());
                    if (!strObj.getPrefixStreetType().isEmpty()) {
                        return strObj.getBody();
                    }
                }
    
                if (StringUtils.isNotEmpty(street.getSuffixDirection())) {
                    Street strObj = standardizeStreet(streetBody, street.isRouteNumber());
                    if (!strObj.getSuffixDirection().isEmpty()) {
                        return strObj.getBody();
                    }
                }
            }
    
    
            // A body that StringHelper.isAlphaNumeric rejects is returned as it stands, without
            // the digit-run check below.
            if (!StringHelper.isAlphaNumeric(streetBody)) {
                return streetBody;
            }
    
    
            // Finds the first run of ASCII digits: first is its start index, and last is the index
            // of the first non-digit after it. last stays -1 when no digit is found or the digits
            // run to the end of the text.
            int first = -1;
            int last = -1;
            for (int i = 0; i < streetBody.length(); i++) {
    
                if (CharUtils.isAsciiNumeric(streetBody.charAt(i))) {
                    if (first < 0) first = i;
                } else {
                    if (first >= 0) {
                        last = i;
                        break;
                    }
                }
    
            }
    
            // Keeps only the digit run when at most two other characters surround it and the
            // digits are at least as many. For 42nd, first is 0 and last is 2, so numeric is 2 and
            // nonNumeric is 2, and the result is the common-word replacement of 42. For 5th,
            // numeric 1 is less than nonNumeric 2, so 5th is returned unchanged, and so is 123,
            // where last stays -1.
            if (last > first) {
                int numeric = last - first;
                int nonNumeric = streetBody.length() - numeric;
                if (nonNumeric < 3 && numeric >= nonNumeric) {
                    return getCommonWordReplacedBody(streetBody.substring(first, last));
                }
            }
            return streetBody;
        } catch (IllegalStateException e) {
        	System.out.print(e);
        } catch (IndexOutOfBoundsException ee){
        	System.out.print(ee);
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return null;
    }
    
    /**
     * Merges the getPatterns maps of all six chains in the order admin, door, postal, street,
     * state, unit. On a key collision the later chain's pattern wins, so unit-name entries
     * override all others. The merged map is written under path joined with patterhPath.
     */
    public void generatePatterns(String path, boolean needLocale) {
        Map<String, Pattern> pathMap = new HashMap<String, Pattern>();
        for (AbstractStandardizer standardizer : adminStandardizerList) {
            pathMap.putAll(standardizer.getPatterns(needLocale));
        }
        for (AbstractStandardizer standardizer : doorNumberStandardizerList) {
            pathMap.putAll(standardizer.getPatterns(needLocale));
        }
        for (AbstractStandardizer standardizer : postalCodeStandardizerList) {
            pathMap.putAll(standardizer.getPatterns(needLocale));
        }
        for (AbstractStandardizer standardizer : streetStandardizerList) {
            pathMap.putAll(standardizer.getPatterns(needLocale));
        }
        for (AbstractStandardizer standardizer : stateStandardizerList) {
            pathMap.putAll(standardizer.getPatterns(needLocale));
        }
        for (AbstractStandardizer standardizer : unitNameStandardizerList) {
            pathMap.putAll(standardizer.getPatterns(needLocale));
        }
        PatternUtil.writePatternMap(pathMap, path + File.separator + this.patterhPath);
        
        // Each street command also writes its own pattern file, at path followed by that command's
        // getPatternPath. These files are separate from the merged map above.
        for (AbstractStandardizer standardizer : streetStandardizerList) {
            standardizer.generatePattern(path + "/" + standardizer.getPatternPath(), needLocale);
        }
    }
    
    /**
     * Returns the live list, not a copy, so a caller that changes it changes the chain used by
     * every later street call.
     */
    public List<AbstractStandardizer> getStreetStandardizerList() {
        return streetStandardizerList;
    }

    /**
     * Null and empty input is returned untouched and never cached. Any other text is keyed by its
     * raw form, so differently spaced or cased inputs get separate entries.
     */
    public String getCleanBody(String body) {
        if (StringUtils.isEmpty(body)) return body;
        
        String cleanBody = cache.getBody(body);
        if (cleanBody == null) {
            cleanBody = getCleanupBody(body);
            cache.cacheBody(body, cleanBody);
        }
        return cleanBody;
    }

    public UnitName standardizeUnitName(String unitName) {
        StandardizeObject standardizeObject = StandardizeObject.createInstance(country, unitName, null, needCleanUp);
        for (AbstractStandardizer standardizer : unitNameStandardizerList) {
            standardizer.standardize(standardizeObject);
        }
        if(standardizeObject.getNormalizeName() instanceof UnitName){
            return (UnitName)standardizeObject.getNormalizeName();
        }
        return null;
    }
    
    /**
     * Delegates to KnowledgeHelper with this instance's repository, so the replacement words
     * follow the repository chosen in initialize.
     */
    public String getCommonWordReplacedBody(String body) {
        return KnowledgeHelper.commonWordReplace(knowledgeRepository, body);
    }
    
    /**
     * The parameter shadows the field. The input is kept as given and paired with the ISO3 name of
     * this standardizer's country, without checking that the two agree.
     */
    public NormalizeName standardizeCountry(String country) {
        return new NormalizeName(country, this.country.getIso3Name());
    }
    
    /**
     * Affects only StandardizeObjects created afterwards. Cached door-number and street entries
     * are keyed without this flag, so results stored before a change keep being returned.
     */
    public void setNeedCleanUp(boolean needCleanUp) {
        this.needCleanUp = needCleanUp;
    }

    /**
     * A new standardizer over the same country, language and patterns, with cleanup on.
     */
    Standardizer cleanupCopy() {
        // The copy has its own empty cache and empty chains. It must be initialized before use,
        // and it shares nothing with this instance.
        Standardizer copy = new Standardizer(country, language, patterhPath);
        copy.needCleanUp = true;
        return copy;
    }
    
    /**
     * Only an initialize that has not yet run and later generatePatterns calls see the new path.
     * Commands already built keep the path they were initialized with.
     */
    public void setPatterhPath(String patterhPath) {
        this.patterhPath = patterhPath;
    }
    
    /**
     * Applies its steps in a fixed order: leading article removal, apostrophe deletion,
     * removeConditionPunctuation, foldString, stem, trim, then removal of every whitespace
     * character. Deleting apostrophes first joins the letters around them, so O'Neil enters the
     * later helpers as ONeil. Removing all whitespace makes multi-word bodies compare as a single
     * token.
     */
    private String getCleanupBody(String body) {
        return StemHelper.stem(
                        StringHelper.foldString(
                                        StringHelper.removeConditionPunctuation(
                                                        StringUtils.remove(removePrefixArticleWords(body), "'")
                                        )
                        )
        ).trim().replaceAll("\\s", "");
    }
    
    public String removePrefixArticleWords(String text) {
        // we remove article word only when the text is start with article word
        if (CollectionUtils.isEmpty(knowledgeRepository.getArticleWordList())) {
            return text;
        } else {
            // Tries prefixes from the longest down: i runs from length-2 down to 2. For a
            // seven-character text that means prefixes of length 5, 4, 3 and 2. The character at i
            // must be punctuation, and at least one character must follow it. A prefix is removed
            // only when it is in the repository's article list and is followed by such a
            // separator; the rest of the text is then trimmed and returned.
            for (int i = text.length() - 2; i > 1; i--) {
                String maybeWord = text.substring(0, i);
                if (KnowledgeHelper.isAliasContainerListContains(knowledgeRepository.getArticleWordList(), maybeWord)
                                && StringHelper.isPunctuation(text.charAt(i))) {
                    return text.substring(i + 1).trim();
                }
            }
            // No matching article leaves the text unchanged. A null text with a non-empty article
            // list throws on text.length().
            return text;
        }
    }

    /**
     * Null until initialize has run, and also after it if neither repository lookup in initialize
     * found one.
     */
    public KnowledgeRepository getKnowledgeRepository() {
        return knowledgeRepository;
    }
    
}
