/*
 * Loads per-country address field settings from an XML classpath resource and answers lookups
 * against them, with one loaded helper per project. getInstance() picks a product from the query
 * identifier when the index meta info service is present. getInstance(Product) maps that product
 * to a Project and builds at most one helper per Project. The constructor fills three
 * country-keyed maps from the geocoding_config country nodes: an ordered searchable field list,
 * plus the admin levels marked for abbreviated or official display. It also fills the list of
 * countries named under topcounty, and the query methods below read only these loaded collections.
 */
package com.fenvovel.onboard.index.address.db;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.commons.types.Product;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.io.InputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.StringUtils;

public class AdminConfigurationHelper {
 
    private static final String CONFIG_FILE                 = "admin_index_config.xml";
    private static final String LEGACY_CONFIG_FILE          = "legacy_admin_index_config.xml";
    private static final String NODE_COUNTRY                = "country";
    private static final String NODE_GEOCODING_CONFIG       = "geocoding_config";
    private static final String NODE_TOPCOUNTY              = "topcounty";
    private static final String NODE_SEARCHABLE             = "searchable";
    private static final String NODE_DISPLAY                = "display";
    
    private static final String ATTR_NAME                   = "[@name]";
    private static final String ATTR_EQUIVALENT             = "[@equivalent]";
    private static final String ATTR_ADMIN_LEVEL            = "[@adminLevel]";
    private static final String ATTR_PREFERENCE             = "[@preference]";

    
    
    /**
     * Searchable field names per country, kept in document order; getLowerLevel and isLowestLevel
     * treat the entry after a field as its next lower level. Lookups lowercase the asked name, so
     * only lowercase entries can ever match.
     */
    private Map<ACCountry, List<Object>>       searchableFieldMap            = new HashMap<>();
    /**
     * Admin levels whose display preference is "abbr"; isDispalyOfficalName checks this set before
     * officalMap, so a level listed under both reads as abbreviated.
     */
    private Map<ACCountry, Set<Object>>        abbrMap                       = new HashMap<>();
    private Map<ACCountry, Set<Object>>        officalMap                    = new HashMap<>();
    /**
     * Countries named under topcounty that parsed to an ACCountry; names that fail to parse are
     * dropped without a message.
     */
    private List<ACCountry>                    topCountySupportedCountryList = new ArrayList<>();
    
    /**
     * Keyed by Project rather than Product, so any products whose names parse to the same Project
     * share one helper.
     */
    private static volatile Map<Project, AdminConfigurationHelper> INSTANCES = new ConcurrentHashMap<>();
    
    public static AdminConfigurationHelper getInstance() {
        
        // Stays DENALI when no service is present, when no identifier check matches, or when a
        // check throws, since the catch below leaves the value unchanged.
        Product product = Product.DENALI;
        try {
            if(null != ServiceFactory.getIndexMetaInfoService()) {
                //if run in service, pick the product from the query identifier
    
                if(QueryIdentifierHelper.isDenali()) {
                    product = Product.DENALI;
                } else if (QueryIdentifierHelper.isFord()) {
                    product = Product.FORD_GEN3;
                } else if (QueryIdentifierHelper.isRhine()) {
                    product = Product.RHINE;
                } else if (QueryIdentifierHelper.isYangzi()) {
                    product = Product.YANGZI;
                }
            } 
        } catch (Exception e) {
            //Do nothing!
        }
        return getInstance(product);
    }
    
    public static AdminConfigurationHelper getInstance(Product product) {
        // Example: any product name containing "ford" in any case gives FORD; a name containing
        // none of the four words gives DEFAULT.
        Project project = Project.parse(product.getName());
        AdminConfigurationHelper instance = INSTANCES.get(project);
        
        // Fast path without the lock once the helper for this project exists.
        if(null != instance) {
            return instance;
        }
        
        synchronized (INSTANCES) {
            // Checked again under the lock so two threads racing on the first call do not both
            // load the XML and store different helpers.
            instance = INSTANCES.get(project);
            if(null != instance) {
                return instance;
            }
            //only allow one instance per project;
            instance = new AdminConfigurationHelper(project);
            INSTANCES.put(project, instance);
        }
        
        return instance;
    }
    
    
    
    
    /**
     * Builds all lookup data once; any exception is only printed, and the helper is still cached
     * with whatever was loaded before the failure.
     */
    @SuppressWarnings("unchecked")
    private AdminConfigurationHelper(Project  project) {
        
        try {
            XMLConfiguration configuration = new XMLConfiguration();
            // The four named projects all read LEGACY_CONFIG_FILE; only DEFAULT, or any project
            // not listed, reads CONFIG_FILE.
            String configFile = CONFIG_FILE;
            switch (project) {
                case DENALI:
                    configFile = LEGACY_CONFIG_FILE;
                    break;
                case RHINE:
                    configFile = LEGACY_CONFIG_FILE;
                    break;
                
                case FORD:
                    configFile = LEGACY_CONFIG_FILE;
                    break;
                
                case YANGZI:
                    configFile = LEGACY_CONFIG_FILE;
                    break;
                    
                case DEFAULT:
                    configFile = CONFIG_FILE;
                    break;
                    
                default:
                    break;
            }
            // The resource is looked up under "search/" on this class's class loader.
            try (InputStream in = AdminConfigurationHelper.class.getClassLoader()
                    .getResourceAsStream("search/" + configFile)) {
                configuration.load(in);
            }

            HierarchicalConfiguration geocoding_config = configuration
                    .configurationAt(NODE_GEOCODING_CONFIG);
            List<HierarchicalConfiguration> countries  = geocoding_config
                    .configurationsAt(NODE_COUNTRY);
        
            
            for(HierarchicalConfiguration country : countries){
                List<Object> searchableList = new ArrayList<Object>();
                // getList returns the values of all searchable children in document order, which
                // fixes the level order used later.
                searchableList.addAll(country.getList(NODE_SEARCHABLE));
                Set<Object> abbrs = new HashSet<>();
                Set<Object> offical = new HashSet<>();
                List<HierarchicalConfiguration> diaplayNode = country.configurationsAt(NODE_DISPLAY);
                for(HierarchicalConfiguration d : diaplayNode) {
                    // A display node with any preference other than exactly "abbr" or "offical" is
                    // ignored.
                    String adminLevel = d.getString(ATTR_ADMIN_LEVEL);
                    String prefrence = d.getString(ATTR_PREFERENCE);
                    if("abbr".equals(prefrence)) {
                        abbrs.add(adminLevel);
                    }else if ("offical".equals(prefrence)){
                        offical.add(adminLevel);
                    }
                }
                
                // If the name does not parse, the whole country node is skipped, including its
                // equivalent names.
                String countryNmae = country.getString(ATTR_NAME);
                ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(countryNmae);
                if(null == acCountry) {
                    System.out.println("[ERROR]: error country name: " + countryNmae);
                } else {
                    searchableFieldMap.put(acCountry, searchableList);
                    abbrMap.put(acCountry, abbrs);
                    officalMap.put(acCountry, offical);
                    // Each equivalent country shares the same list and set objects as the main
                    // country, so they always give the same answers; a country appearing in a
                    // later node overwrites the earlier entries.
                    String[] equivalent = country.getStringArray(ATTR_EQUIVALENT);
                    for(String s : equivalent) {
                        if(StringUtils.isNotEmpty(s)) {
                            acCountry = KnowledgeUtil.getInstance().parseACCountry(s);
                            if(null == acCountry) {
                                System.out.println("[ERROR]: error country name: " + s);
                            } else {
                                searchableFieldMap.put(acCountry, searchableList);
                                abbrMap.put(acCountry, abbrs);
                                officalMap.put(acCountry, offical);
                            }
                        }
                    }
                }
            }
            
            // Read only after all country nodes; if this step throws, the country maps already
            // filled are kept.
            HierarchicalConfiguration topcountyConfiguration = configuration.configurationAt(NODE_TOPCOUNTY);
            List<Object> supportedCountries = topcountyConfiguration.getList(NODE_COUNTRY);
            if(CollectionUtils.isNotEmpty(supportedCountries)) {
                for(Object country : supportedCountries) {
                    // The cast requires every topcounty country value to be a String.
                    ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry((String)country);
                    if(null != acCountry) {
                        topCountySupportedCountryList.add(acCountry);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * An unknown country gives false; fieldName must not be null because it is lowercased before
     * the lookup.
     */
    public boolean isEnable(ACCountry country, String fieldName){
        List<Object> list = searchableFieldMap.get(country);
        if(null == list) {
            return false;
        }

        return list.contains(fieldName.toLowerCase(Locale.ROOT));
    }
    
    /**
     * Three-way result: false if the value is an abbreviated level, true if official, and null if
     * it is in neither set or the country is unknown.
     */
    public Boolean isDispalyOfficalName(ACCountry country, String value) {
        Set<Object> abbrSet = abbrMap.get(country);
        Set<Object> officalSet = officalMap.get(country);
        if(null != abbrSet && abbrSet.contains(value)) {
            return false;
        }
        
        if(null != officalSet && officalSet.contains(value)) {
            return true;
        }
        return null;
    }
    
    /**
     * Example: with list [state, county, city], "County" is found at index 1 and gives "city";
     * "city" or an unlisted name gives "".
     */
    public String getLowerLevel(ACCountry country, String fieldName){
        List<Object> list = searchableFieldMap.get(country);
        if(null == list) {
            return "";
        }
        int i = list.indexOf(fieldName.toLowerCase(Locale.ROOT));
        
        if(i < 0 || i == list.size() - 1) {//not found or the lowest level
            return "";
        }
        
        return (String) list.get(i+1);
    }
    
    /**
     * Mirrors getLowerLevel: true exactly when getLowerLevel would return "", including for an
     * unknown country.
     */
    public boolean isLowestLevel(ACCountry country, String fieldName) {
        List<Object> list = searchableFieldMap.get(country);
        if(null == list) {
            return true;
        }
        int i = list.indexOf(fieldName.toLowerCase(Locale.ROOT));
        
        if(i < 0 || i == list.size() - 1) {//not found or the lowest level
            return true;
        }
        return false;
    }
    
    /**
     * Returns the internal map itself, so any change by a caller alters the cached helper for
     * every user.
     */
    public Map<ACCountry, List<Object>> getAllSearchableField(){
        return searchableFieldMap;
    }


    public boolean isSupportedTopCounty(ACCountry country) {
        // Both are required: the indexed county field must be searchable for the country, and the
        // country must be listed under topcounty.
        if(isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField()) && topCountySupportedCountryList.contains(country) ){
            return true;
        }
        return false;
    }
    
    
    /**
     * Project groups product names by substring; it selects which config resource is read and keys
     * the instance cache.
     */
    enum Project {
        DENALI,
        RHINE,
        FORD,
        YANGZI,
        DEFAULT;
        
        
        /**
         * Checks run in order, so a name containing both "denali" and "ford" gives DENALI; null or
         * an unmatched name gives DEFAULT.
         */
        public static Project parse(String str) {
            if(null != str) {
                if(str.toLowerCase().contains("denali")) {
                    return Project.DENALI;
                } else if (str.toLowerCase().contains("rhine")) {
                    return Project.RHINE;
                } else if (str.toLowerCase().contains("ford")) {
                    return Project.FORD;
                } else if (str.toLowerCase().contains("yangzi")) {
                    return Project.YANGZI;
                }
            }
            return Project.DEFAULT;
        }
    }
}
