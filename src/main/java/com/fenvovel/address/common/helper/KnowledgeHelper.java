/*
 * Address-knowledge utilities, centered on rewriting street and admin names into root forms
 * through a KnowledgeRepository. commonWordReplace and recordTokenConvertedList use the same
 * steps: match the whole name as a full common root, or else clean it with bodyCleanup, split on
 * spaces and hyphens, and per word try a two-word phrase root, a single abbreviation or
 * numeric-word root, and finally StringHelper's order-number rewrite. commonWordReplace returns
 * the joined result, while recordTokenConvertedList stores parallel original and converted token
 * lists on the name. A static block loads a neighboring-country map from a classpath file when the
 * class loads. The other methods format admin names or pass through runtime and KnowledgeConfig
 * settings.
 */
package com.fenvovel.address.common.helper;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.NormalizeTerm;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.TermType;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.search.commons.types.SearchMode;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class KnowledgeHelper {
  /**
   * Filled only by the static loader. The LinkedHashMap keeps file order, and a repeated country
   * line replaces the earlier entry.
   */
  private static Map<ACCountry, List<ACCountry>> NEIGHBORING_COUNTRY_MAP =
      new LinkedHashMap<ACCountry, List<ACCountry>>();
  
  static{
    loadNeighboringCountries();
  }
  
  private static void loadNeighboringCountries(){
    InputStream is = null;
    InputStreamReader isr = null;
    try{
      is = SearchResourceLoader.getResourceAsStream("misc/common/neighboring-country.txt");
      if(is == null){
        System.out.println("No neighboring-country.txt file found.");
        return;
      }
      isr = new InputStreamReader(is, "utf-8");
      LineIterator iterator = new LineIterator(isr);
      while(iterator.hasNext()){
        // The per-line try lets one malformed line print a stack trace without stopping the rest
        // of the load.
        try{
          String line = iterator.nextLine();
          // Expects "country|neighbor,neighbor,..." and skips lines without exactly two parts;
          // since split drops trailing empty strings, a line like "X|" yields one part and is
          // skipped.
          String[] parts = line.split("\\|");
          if(parts.length != 2){
            continue;
          }
          
          ACCountry current = KnowledgeUtil.getInstance().parseACCountry(parts[0]);
          List<ACCountry> neighborings = new ArrayList<ACCountry>();
          String[] fields = parts[1].split(",");
          for(String field : fields){
            neighborings.add(KnowledgeUtil.getInstance().parseACCountry(field));
          }
          NEIGHBORING_COUNTRY_MAP.put(current, neighborings);
        }catch(Exception e){
          e.printStackTrace();
        }
      }
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      try {
        if (isr != null) {
          isr.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
  
  public static String commonWordReplace(KnowledgeRepository knowledgeRepository, String name){
    if(StringUtils.isEmpty(name)){
      return "";
    }
    // A whole-name match wins outright and skips all per-word processing.
    RootAliasContainer rac = knowledgeRepository.getFullCommonRoot(name);
    if(rac!=null){
      return rac.getRoot();
    }
    
    // StringUtils.split treats each of space and hyphen as a separator and merges adjacent
    // separators, so no empty tokens appear; "Main-St" gives ["Main", "St"].
    String[] words = StringUtils.split(bodyCleanup(name), " -");
    List<String> replacedWords = new ArrayList<String>();
    for(int i = 0; i<words.length; i++){
      RootAliasContainer rootAlias = knowledgeRepository.getCommonAbbrRoot(words[i]);
      RootAliasContainer numbericRootAlias = knowledgeRepository.getNumericWordRoot(words[i]);
      // A word with no root is replaced by its order-number rewrite when that changes it, and kept
      // unchanged otherwise.
      if(null == rootAlias && null == numbericRootAlias){
        String replacedWord = StringHelper.replaceOrderNumber(words[i]);
        if(!words[i].equals(replacedWord)){
          replacedWords.add(replacedWord);
        }else{
          replacedWords.add(words[i]);
        }
      }else{
        // Phrase lookup happens only when the single word already has a root and another word
        // follows; a phrase match emits one root for both words and i++ skips the second.
        if(i!=words.length -1){
          String phrase = words[i]+" "+words[i+1];
          RootAliasContainer abbrPhraseRootAlias = knowledgeRepository.getCommonAbbrRoot(phrase);
          RootAliasContainer numPhraseRootAlias = knowledgeRepository.getNumericWordRoot(phrase);
          if( null != abbrPhraseRootAlias){
            replacedWords.add(abbrPhraseRootAlias.getRoot());
            i++;
            continue;
          }else if( null != numPhraseRootAlias){
            replacedWords.add(numPhraseRootAlias.getRoot());
            i++;
            continue;
          }
        }
        // A word whose root is "saint" stays as written when it is the last of several words and
        // becomes "saint" anywhere else, including as the only word.
        if(rootAlias!=null && rootAlias.getRoot().equals("saint")){
          if(i == words.length -1 && words.length > 1) {
            replacedWords.add(words[i]);
          }else{
            replacedWords.add(rootAlias.getRoot());
          }
        }else{
          if(rootAlias!=null) {
            replacedWords.add(rootAlias.getRoot());
          }else {
            // Reached only when rootAlias is null, which means the numeric-word root matched.
            replacedWords.add(numbericRootAlias.getRoot());
          }
        }
      }
    }
    
    // Words are rejoined with single spaces, so hyphens in the input become spaces in the output.
    return StringUtils.join(replacedWords.toArray(), " ");
  }

  public static void recordTokenConvertedList(KnowledgeRepository kr, NormalizeName normalizeName) {
    String body = normalizeName.getBody();
    // For a Street the original body before normalization is tokenized, not the normalized body.
    if (normalizeName instanceof Street) {
      body = ((Street) normalizeName).getOrigBody();
    }
    List<String> originalTokenList = new ArrayList<String>();
    List<String> convertedTokenList = new ArrayList<String>();
    // On an empty body neither list is set, so any lists already on the name are kept.
    if (StringUtils.isNotEmpty(body)) {
      RootAliasContainer fullCommonRoot = kr.getFullCommonRoot(body);
      if (null != fullCommonRoot) {
        originalTokenList.add(body);
        convertedTokenList.add(fullCommonRoot.getRoot());
      } else {
        String[] words = StringUtils.split(bodyCleanup(body), " -");
        for (int i=0; i<words.length; i++) {
          RootAliasContainer rootAlias = kr.getCommonAbbrRoot(words[i]);
          RootAliasContainer numbericRootAlias = kr.getNumericWordRoot(words[i]);
          if (null == rootAlias && null == numbericRootAlias) {
            String replacedWord = StringHelper.replaceOrderNumber(words[i]);
            if (!words[i].equals(replacedWord)) {
              originalTokenList.add(words[i]);
              convertedTokenList.add(replacedWord);
            } else {
              originalTokenList.add(words[i]);
              convertedTokenList.add(words[i]);
            }
          } else {
            // Follows the same decisions as commonWordReplace, but every branch appends to both
            // lists together, keeping index i of the original list aligned with index i of the
            // converted list; phrase entries keep the two-word original text.
            if (i != words.length - 1) {
              String phrase = words[i] + " " + words[i+1];
              RootAliasContainer abbrPhraseRootAlias = kr.getCommonAbbrRoot(phrase);
              RootAliasContainer numPhraseRootAlias = kr.getNumericWordRoot(phrase);
              if (null != abbrPhraseRootAlias) {
                originalTokenList.add(phrase);
                convertedTokenList.add(abbrPhraseRootAlias.getRoot());
                i++;
              } else if (null != numPhraseRootAlias) {
                originalTokenList.add(phrase);
                convertedTokenList.add(numPhraseRootAlias.getRoot());
                i++;
              } else {
                if (rootAlias != null && rootAlias.getRoot().equals("saint")) {
                  if (i == words.length - 1 && words.length > 1) {
                    originalTokenList.add(words[i]);
                    convertedTokenList.add(words[i]);
                  } else {
                    originalTokenList.add(words[i]);
                    convertedTokenList.add(rootAlias.getRoot());
                  }
                } else {
                  if (rootAlias != null) {
                    originalTokenList.add(words[i]);
                    convertedTokenList.add(rootAlias.getRoot());
                  } else {
                    originalTokenList.add(words[i]);
                    convertedTokenList.add(numbericRootAlias.getRoot());
                  }
                }
              }
            } else {
              // Last word of the body: no phrase can start here, so only the single-word roots and
              // the "saint" rule apply.
              if (rootAlias != null && rootAlias.getRoot().equals("saint")) {
                if (i == words.length - 1 && words.length > 1) {
                  originalTokenList.add(words[i]);
                  convertedTokenList.add(words[i]);
                } else {
                  originalTokenList.add(words[i]);
                  convertedTokenList.add(rootAlias.getRoot());
                }
              } else {
                if (rootAlias != null) {
                  originalTokenList.add(words[i]);
                  convertedTokenList.add(rootAlias.getRoot());
                } else {
                  originalTokenList.add(words[i]);
                  convertedTokenList.add(numbericRootAlias.getRoot());
                }
              }
            }
          }
        }
      }
      normalizeName.setOriginalTokenList(originalTokenList);
      normalizeName.setConvertedTokenList(convertedTokenList);
    }
  }
  
  /**
   * Normalizes punctuation before tokenizing, e.g. "A & B" becomes "A  and  B" and then, after
   * collapsing whitespace, "A and B".
   */
  private static String bodyCleanup(String rawBody){
    String body = StringHelper.removeConditionPunctuation(rawBody);
    // The regex "\\\\" matches one literal backslash, which is turned into a forward slash.
    body = body.replaceAll("\\\\", "/");// char 92
    body = body.replaceAll("[\u00bd]", "1/2");
    body = body.replaceAll("&", " and ");
    body = body.replaceAll("[\\s]+", " ");
    return body.trim();
  }


  
  /**
   * Case-insensitive match against every alias of every container; a null or empty list returns
   * false, and containers without an alias list are skipped.
   */
  public static boolean isAliasContainerListContains(List<RootAliasContainer> racList, String str){
    if (!CollectionUtils.isEmpty(racList)) {
      for(RootAliasContainer rac:racList){
        if(null!=rac.getAliasList()) {
          for(Alias alias:rac.getAliasList()){
            if(alias.getAliasName().equalsIgnoreCase(str)) {
              return true;
            }
          }
        }
      }
      return false;
    }
    return false;
  }
  
  /**
   * Joins the admin body and its direction in their original order; empty if there is no direction.
   */
  public static String getBodyWithDirection(Admin admin) {
    String str = "";
    if (admin == null) {
      return str;
    }
    // The term positions decide the order, e.g. a direction before the body gives "N Main". When a
    // direction term exists, the body term must exist too.
    NormalizeTerm directionTerm = admin.getNormalizeTerms().get(TermType.DIRECTION);
    NormalizeTerm bodyTerm = admin.getNormalizeTerms().get(TermType.BODY);
    if(directionTerm != null) {
      if(directionTerm.getPosition() < bodyTerm.getPosition()){
        str = admin.getDirection() + " " + admin.getBody();
      }else{
        str = admin.getBody() + " " + admin.getDirection();
      }
   
    }
    return str;
  }

  /**
   * When a prefix or suffix is present, every part is followed by a space, so prefix "Le" and body
   * "Havre" give "Le Havre " with a trailing space; with neither present, the body is returned as
   * is.
   */
  public static String getBodyWithPrefixAndSuffix(Admin admin) {
    String str = "";
    if (admin == null) {
      return str;
    } else if (StringUtils.isEmpty(admin.getPrefixName()) && StringUtils.isEmpty(admin.getSuffixName())) {
      str = admin.getBody();
    } else {
      StringBuffer sbuffer = new StringBuffer();
      if(StringUtils.isNotEmpty(admin.getPrefixName())){
        sbuffer.append(admin.getPrefixName()).append(" ");
      }
      sbuffer.append(admin.getBody()).append(" ");
      if(StringUtils.isNotEmpty(admin.getSuffixName())){
        sbuffer.append(admin.getSuffixName()).append(" ");
      }
      str = sbuffer.toString();
    }
    return str;
  }

  public static List<String> getArticles(ACCountry country) {
    List<String> articles = new ArrayList<String>();
    // The repository is looked up by ISO3 name; if none exists the result is an empty list.
    KnowledgeRepository kr = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
    if(kr == null) {
      return articles;
    }
    List<RootAliasContainer> articleList = kr.getArticleWordList();
    if (CollectionUtils.isEmpty(articleList)) {
      return articles;
    }
    // Flattens the alias names of all article containers, skipping null containers, empty alias
    // lists and null aliases.
    for (RootAliasContainer rac : articleList) {
      if (rac == null) {
        continue;
      }
      List<Alias> aliasList = rac.getAliasList();
      if (CollectionUtils.isEmpty(aliasList)) {
        continue;
      }
      for (Alias a : aliasList) {
        if (a == null) {
          continue;
        }
        articles.add(a.getAliasName());
      }
    }
    return articles;
  }

  @Deprecated
  public static boolean isChineseHabitRegion() {
    return Region.is(Region.CN) || Region.is(Region.TW) || Region.is(Region.KR);
  }

  public static List<ACCountry> getNeighboringCountries(ACCountry currentCountry){
    // Returns the map's own stored list, so changes made by a caller affect later lookups.
    return NEIGHBORING_COUNTRY_MAP.get(currentCountry);
  }
  
  public static boolean needMergeCityLocality() {
    // True only when the runtime search mode is Onboard.
    return SearchMode.Onboard == SearchRuntime.getSearchMode();
  }
  
  public static boolean extendAdminOrderDetect(){
    return KnowledgeConfig.enableAdminLastPattern();
  }
  
  public static boolean extendIndexAreas(){
    return KnowledgeConfig.extendIndexAreas();
  }
  
  public static boolean checkGoodBrandCandidate() {
    return KnowledgeConfig.checkGoodBrandCandidate();
  }
  
  public static int getDetectMaxAdminCandidate() {
    return KnowledgeConfig.getDetectMaxAdminCandidate();
  }
  
}
