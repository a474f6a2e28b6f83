/*
 * Builds and holds the application's shared searchers in static fields, in two startup phases.
 * Phase 1 loads the region from metainfo.properties, then the admin address searcher, the POI,
 * category and chain searchers and, when a directory is given, the word suggestion searcher. Phase
 * 2 loads address searchers into a country list, then the parser models, knowledge repositories
 * for those countries, an optional Sirius searcher and the spell checker. Getters return the
 * static fields as they stand, so each is null until the phase that sets it has run, and
 * getIndexVersions needs both phases done.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.places.config.AdaptiveRadiusConfig;
import com.fenvovel.onebox.parser.maxent.ContextualParserLoader;
import com.fenvovel.onebox.parser.maxent.ParserLoader;
import com.fenvovel.query.knowledge.OnboardQueryKnowledgeFactory;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearcherFactory {

  private static final String SPELLCHECK = "spellcheck";
  private static final String CHAIN = "chain";
  private static final String CATEGORY = "category";
  private static final String KNOWLEDGE = "knowledge";
  private static final String MODELS = "models";
  public static final String ADDRESS = "address";
  public static final String POI = "poi";
  public static final String POI_B = "poi-b";
  public static final String WORD = "misc/ik/word";
  
  private static POISearcher poiSearcher; 
  /**
   * Starts as a searcher built with a null directory so the getter returns an object even when no
   * Sirius data is configured; phase 2 replaces it only when a Sirius directory is supplied.
   */
  private static SiriusSearcher siriusSearcher = new SiriusSearcher(null);
  private static CategorySearcher categorySearcher;
  private static ChainSearcher chainSearcher;
  private static SpellCheckSearcher spellChecker;
  private static WordSuggestionSearcher wordSuggestionSearcher;
  
  /**
   * Candidate count handed to whichever parser loader phase 2 selects.
   */
  private static final int PARSER_CANDIDATES = 3; 

  public static void initializeSearcherPhrase1(ServiceFactoryInitializationObject initObj) throws Exception{
    STimer.push("initializeSearcherPhrase1");

    String dir = initObj.getRootDir();
    String poiDir = null;

    // With a POI map, the directory is looked up by the region name from the index meta info
    // service, which is read before the metainfo.properties update below; without a map it is the
    // poi subdirectory of the root.
    if (initObj.getPoiMap() != null) {
      poiDir = initObj.getPoiMap().get(ServiceFactory.getIndexMetaInfoService().getRegion().name());
    } else {
      poiDir = dir + '/' + POI;
    }
    
    String indexDir = dir;
    // Publishes the poi-b subdirectory path as the system property poi-b only when that directory
    // exists.
    if(new File(dir+'/'+POI_B).exists()){
      System.setProperty(POI_B, indexDir + '/' + POI_B);
    }
    
    
    STimer.push("init region");
    // On failure this phase prints a message and returns without throwing, leaving every searcher
    // from this phase null; the two pops balance the outer and region timer pushes.
    if(!Region.updateRegionFromFile(indexDir+'/'+"metainfo.properties")){
      System.out.println("init region failed");
      STimer.pop();
      STimer.pop();
      return;
    }
    
    STimer.pop();
    STimer.push("init addressAdminSearcher");
    AddressSearcherFactory.initializeAdminSearcher(initObj.getAddressMap());
    STimer.pop();

    STimer.push("init POISearcher");
    // POISearcher.initialize reads the current region, so this must follow the region update
    // above.
    poiSearcher = new POISearcher(new File(poiDir));
    poiSearcher.initialize();
    STimer.pop();
    
    STimer.push("init CategorySearcher");
    categorySearcher = new CategorySearcher(new File(dir+'/'+KNOWLEDGE+'/'+CATEGORY));
    categorySearcher.initialize();
    STimer.pop();
    
    STimer.push("init chainSearcher");
    chainSearcher = new ChainSearcher(new File(dir+'/'+KNOWLEDGE+'/'+CHAIN));
    chainSearcher.initialize();
    STimer.pop();
    
    STimer.push("init word suggestion searcher");
    String spellCheckDir = initObj.getWordSuggestionDir();
    // Optional: without a configured directory the word suggestion getter keeps returning null.
    if(null != spellCheckDir){
      File spellCheckFile = new File(spellCheckDir);
      wordSuggestionSearcher = new WordSuggestionSearcher(spellCheckFile);
      wordSuggestionSearcher.initialize();
    }
    
    // Popped unconditionally to balance the push whether or not the searcher was created.
    STimer.pop();

    STimer.pop();
  }

  public static void initializeSearcherPhrase2(ServiceFactoryInitializationObject initObj) throws Exception {
    STimer.push("initializeSearcherPhrase2");

    try {
      String dir = initObj.getRootDir();
      STimer.push("init category tier");

      // Called only to load the singleton during startup; the instance itself is discarded.
      AdaptiveRadiusConfig.getInstance();
      STimer.pop();

      // Starts empty and is passed to AddressSearcherFactory.initialize; the parser loader and the
      // knowledge loop then use whatever countries it holds, so if it stays empty no repositories
      // are loaded.
      List<ACCountry> accountry = new ArrayList<ACCountry>();
      STimer.push("init AddressSearcherFactory");
      AddressSearcherFactory.initialize(initObj.getAddressMap(), initObj.getInitLoc(), accountry);
      STimer.pop();

      STimer.push("init MaxentParser");
    
      if(ModelVersionController.getInstance().isContextual())
        ContextualParserLoader.initialize(dir+'/'+MODELS, new OnboardQueryKnowledgeFactory(), PARSER_CANDIDATES, accountry);
      else
        ParserLoader.initialize(dir+'/'+MODELS, new OnboardQueryKnowledgeFactory(), PARSER_CANDIDATES, accountry);
      STimer.pop();
      
      STimer.push("init knowledge repository");
      for (ACCountry ac : accountry) {
        // Return value is unused; the call is made once per country at startup.
        KnowledgeRepositoryFactory.getKnowledgeRepository(ac.getIso3Name());
      }
      STimer.pop();
      
      String siriusDir  = initObj.getSiriusDir();
      // Both null and empty directories keep the placeholder searcher created at class load.
      if (siriusDir != null && !siriusDir.isEmpty()) {
        STimer.push("init SiriusSearcher with data");
        siriusSearcher = new SiriusSearcher(new File(siriusDir));
        siriusSearcher.initialize();
        STimer.pop();
      }
      
      STimer.push("init spellChecker");
      spellChecker = new SpellCheckSearcher(new File(dir+'/'+KNOWLEDGE+'/'+SPELLCHECK));
      spellChecker.initialize();
      STimer.pop();
    } catch (Exception e) {
      // Printed and rethrown, so the caller still sees the failure; the finally pops the phase
      // timer in either case.
      e.printStackTrace();
      throw e;
    } finally {
      STimer.pop();
    }
  }

  public static AddressAdminSearcher getAdminSearcher() {
    return AddressSearcherFactory.getAddressAdminSearcher();
  }

  public static SpellCheckSearcher getSpellChecker() {
    return spellChecker;
  }

  public static ChainSearcher getChainSearcher() {
    return chainSearcher;
  }

  public static POISearcher getPoiSearcher() {
    return poiSearcher;
  }

  public static SiriusSearcher getSiriusSearcher() {
    return siriusSearcher;
  }

  public static CategorySearcher getCategorySearcher() {
    return categorySearcher;
  }

  public static StreetSearcher getStreetSearcher() {
    return AddressSearcherFactory.getStreetSearcher();
  }
  
  public static WordSuggestionSearcher getWordSuggestionSearcher() {
    return wordSuggestionSearcher;
  }

  /**
   * Collects versions from five searchers; spellChecker is set only in phase 2 and the others in
   * phase 1, so calling this earlier throws NullPointerException. Sirius and word suggestion
   * versions are not included.
   */
  public static Map<String, String> getIndexVersions() {
    Map<String, String> indexVersions = new HashMap<String, String>();

    indexVersions.put("POI", poiSearcher.getVersion());
    indexVersions.put("Category", categorySearcher.getVersion());
    indexVersions.put("Chain", chainSearcher.getVersion());
    indexVersions.put("SpellCheck", spellChecker.getVersion());
    indexVersions.put("Admin", AddressSearcherFactory.getAddressAdminSearcher().getVersion());

    return indexVersions;
  }

}
