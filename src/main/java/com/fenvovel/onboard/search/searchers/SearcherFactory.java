/*
 * Static entry point that brings up the search components in two phases and then hands out the
 * shared searcher instances. initSearcherPhrase1 sets up the admin, country, category and street
 * singletons, the optional word suggestion searcher and the maxent parser. initSearcherPhrase2
 * then loads a knowledge repository per nearby country, the chain searcher, spell checking, the
 * adaptive radius config and, last, the POI searcher. Each phase wraps its steps in STimer
 * push/pop pairs. The getters delegate to singleton holders or to AreaAddressSearcherFactory.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.places.config.AdaptiveRadiusConfig;
import com.fenvovel.onboard.search.singleton.AddressAdminSearcherSingleton;
import com.fenvovel.onboard.search.singleton.AdminDicSearcherSingleton;
import com.fenvovel.onboard.search.singleton.AreaDoorSearcherSingleton;
import com.fenvovel.onboard.search.singleton.AreaStreetSearcherSingleton;
import com.fenvovel.onboard.search.singleton.CategorySearcherSingleton;
import com.fenvovel.onboard.search.singleton.ChainSearcherSingleton;
import com.fenvovel.onboard.search.singleton.DoorSearcherSingleton;
import com.fenvovel.onboard.search.singleton.NearbyCountrySingleton;
import com.fenvovel.onboard.search.singleton.PoiDicSearcherSingleton;
import com.fenvovel.onboard.search.singleton.PoiSearcherSingleton;
import com.fenvovel.onboard.search.singleton.SirusSearcherSingleton;
import com.fenvovel.onboard.search.singleton.SpellCheckerSingleton;
import com.fenvovel.onboard.search.singleton.StreetDIcSearcherSingleton;
import com.fenvovel.onebox.parser.maxent.ParserLoader;
import com.fenvovel.query.knowledge.OnboardQueryKnowledgeFactory;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;

import java.io.File;

public class SearcherFactory {
    public static final String SPELLCHECK = "spellcheck";
    public static final String CHAIN = "chain";
    public static final String CATEGORY = "category";
    public static final String KNOWLEDGE = "knowledge";
    public static final String POI = "poi";
    public static final String ADDRESS = "address";

    /**
     * Subdirectory under the root directory that holds the maxent parser models.
     */
    public static final String MODELS = "models";

    /**
     * Stays null unless phase 1 finds a word suggestion directory; it is the only searcher this
     * class holds itself.
     */
    private static WordSuggestionSearcher wordSuggestionSearcher;

    public SearcherFactory() {
    }

    /**
     * Initializes the searchers needed first and the maxent parser.
     */
    public static void initSearcherPhrase1(ServiceFactoryInitializationObject initObj) throws Exception {
        // Each push in this method is paired with a pop, so on success the timer stack ends where
        // it began.
        STimer.push("initializeSearcherPhrase1");

        String rootPath = initObj.getRootDir();

        AddressAdminSearcherSingleton.getInstance();

        NearbyCountrySingleton.getInstance();

        CategorySearcherSingleton.getInstance().getSingleton();

        AreaStreetSearcherSingleton.getInstance().getSingleton();

        STimer.push("init word suggestion searcher");
        String wordSuggestionDir = initObj.getWordSuggestionDir();
        // With no directory configured the searcher is not created and getWordSuggestionSearcher
        // returns null.
        if (null != wordSuggestionDir) {
            wordSuggestionSearcher = new WordSuggestionSearcher(new File(wordSuggestionDir));
            wordSuggestionSearcher.initialize();
        }
        STimer.pop();

        STimer.push("init MaxentParser");
        // Models are read from rootPath + "/models", and the parser is given
        // OnboardQueryKnowledgeFactory and the nearby countries.
        ParserLoader.initialize(rootPath + '/' + MODELS, new OnboardQueryKnowledgeFactory(), initObj.getNearbyCountries());
        STimer.pop();

        STimer.pop();
    }

    public static void initSearcherPhrase2(ServiceFactoryInitializationObject initObj) throws Exception {
        STimer.push("initializeSearcherPhrase2");

        try {
            // init area address searcher
            STimer.push("init AreaAddressSearcherFactory");
            AreaStreetSearcherSingleton.getInstance();
            STimer.pop();

            // init knowledge repository
            STimer.push("init knowledgeRepository");
            // One repository is requested per nearby country, keyed by its ISO3 name.
            for (ACCountry country : initObj.getNearbyCountries()) {
                KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
            }
            STimer.pop();

            // init chain searcher
            ChainSearcherSingleton.getInstance().getSingleton();

            // init spell check
            SpellCheckerSingleton.getInstance();

            // init category tier
            STimer.push("init category tier");
            AdaptiveRadiusConfig.getInstance();
            STimer.pop();

            // init poi searcher last
            PoiSearcherSingleton.getInstance();
        } catch (Exception e) {
            // Failures are printed and rethrown so the caller still sees them, while the finally
            // block pops the phase timer either way.
            e.printStackTrace();
            throw e;
        } finally {
            STimer.pop();
        }

    }

    public static WordSuggestionSearcher getWordSuggestionSearcher() {
        return wordSuggestionSearcher;
    }

    /**
     * Admin and street searchers come from AreaAddressSearcherFactory rather than a singleton
     * holder; getOriStreetSearcher returns the same street searcher as getStreetSearcher.
     */
    public static AddressAdminSearcher getAdminSearcher() {
        return AreaAddressSearcherFactory.getAddressAdminSearcher();
    }

    public static SpellCheckSearcher getSpellChecker() {
        return SpellCheckerSingleton.getInstance().getSingleton();
    }

    public static ChainSearcher getChainSearcher() {
        return ChainSearcherSingleton.getInstance().getSingleton();
    }

    public static POISearcher getPoiSearcher() {
        return PoiSearcherSingleton.getInstance().getSingleton();
    }

    /**
     * Neither init phase touches the Sirius, admin dictionary, street dictionary, POI dictionary,
     * door and area door holders read by this and the getters below.
     */
    public static SiriusSearcher getSiriusSearcher() {
        return SirusSearcherSingleton.getInstance().getSingleton();
    }

    public static CategorySearcher getCategorySearcher() {
        return CategorySearcherSingleton.getInstance().getSingleton();
    }

    public static AreaStreetSearcher getStreetSearcher() {
        return AreaAddressSearcherFactory.getStreetSearcher();
    }

    public static AreaStreetSearcher getOriStreetSearcher() {
        return AreaAddressSearcherFactory.getStreetSearcher();
    }


    public static AdminDicSearcher getAdminDicSearcher() {
        return AdminDicSearcherSingleton.getInstance().getSingleton();
    }

    public static StreetDicSearcher getStreetDicSearcher() {
        return StreetDIcSearcherSingleton.getInstance().getSingleton();
    }

    public static PoiDicSearcher getPoiDicSearcher() {
        return PoiDicSearcherSingleton.getInstance().getSingleton();
    }

    public static DoorSearcher getDoorSeacher() {
        return DoorSearcherSingleton.getInstance().getSingleton();
    }

    public static AreaDoorSearcher getAreaDoorSeacher() {
        return AreaDoorSearcherSingleton.getInstance().getSingleton();
    }
}
