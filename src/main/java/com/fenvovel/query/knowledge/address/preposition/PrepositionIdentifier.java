/*
 * Decides whether a query term is a preposition or a term from the xmarks set, first against small
 * built-in sets and then against the per-country or per-language KnowledgeRepository.
 * getPreposition finds prepositions inside a whole query in two passes. getPrepositionCandidate
 * scans the text for every substring equal to a repository preposition, and getTokenOffset
 * tokenizes the same text with a lowercasing Lucene analyzer. matchToken then keeps only the
 * candidates whose start and end fall on token boundaries.
 */
package com.fenvovel.query.knowledge.address.preposition;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onebox.parser.analyzer.PoiDoorStreetTokenizer;
import com.fenvovel.onebox.parser.utils.TokenUtility;
import com.fenvovel.onebox.parser.utils.TokenUtility.TokenOffset;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;

public class PrepositionIdentifier {
  /**
   * Matched exactly and case-sensitively by isCommonPreposition, so "In" or "NEAR" fall through to
   * the repository lookups.
   */
  static Set<String> commonPreposition = new HashSet<String>();
  /**
   * Unlike the other sets, this one is checked by isWithinPreposition after the term is lowercased
   * with Locale.ROOT.
   */
  static Set<String> withinPreposition = new HashSet<String>();
  static Set<String> commonXmarks = new HashSet<String>();


  static {
  		commonPreposition.addAll(Arrays.asList("near by", "near", "in", "nearby"));
  		withinPreposition.addAll(Arrays.asList("in", "within", "along","on"));
  		commonXmarks.addAll(Arrays.asList("&", "@"));
  	}

  public static boolean isXmarks(ACCountry country, String term) {
	  // Built-in symbols are accepted for any country, including a null one, before any repository
	  // is consulted.
	  if(term != null && commonXmarks.contains(term)){
		  return true;
	  }
  	if (country == null) {
      return false;
    }

    // The repository is chosen by the country's ISO3 name, and a term counts only when that
    // repository resolves it to a root.
    KnowledgeRepository repo = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
    if (repo != null) {
      if (repo.getXmarksRoot(term) != null) {
        return true;
      }
    }

    return false;
  }

  /**
   * True when either the country's repository or the language's repository knows the term; the
   * country check runs first and short-circuits.
   */
  public static boolean isPreposition(ACCountry country, String term, String language) {
    return isPreposition(country, term) || isPreposition(language, term);
  }

  public static boolean isCommonPreposition(String term) {
    return StringUtils.isNotEmpty(term) && commonPreposition.contains(term);
  }

  public static boolean isPreposition(ACCountry country, String term) {
    if (isCommonPreposition(term)) {
      return true;
    }

    if (country == null) {
      return false;
    }

    KnowledgeRepository repo = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());

    if (repo != null) {
      if (repo.getPrepositionRoot(term) != null) {
        return true;
      }
    }

    return false;
  }

  public static boolean isPreposition(String language, String term) {
    if (isCommonPreposition(term)) {
      return true;
    }

    if (StringUtils.isEmpty(language)) {
      return false;
    }

    // The language is first converted with LanguageCode to an ISO 639-2/B code, because this
    // overload looks the repository up by language rather than by country.
    KnowledgeRepository repo = KnowledgeRepositoryFactory.getKnowledgeRepositoryByLanguage(LanguageCode.getISO6392BLanguageCode(language));

    if (repo != null) {
      if (repo.getPrepositionRoot(term) != null) {
        return true;
      }
    }

    return false;
  }

  /**
   * Collects every non-empty root and alias name from the country's preposition list into one set,
   * so a root repeated as an alias collapses to one entry; returns an empty set when the country
   * has no repository.
   */
  public static Collection<String> getPrepositions(ACCountry country) {
    KnowledgeRepository repo = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
    Set<String> prepositions = new HashSet<String>();
    if (repo == null) {
      return prepositions;
    }
    List<RootAliasContainer> list = repo.getPrepositionList();
    if (list != null) {
      for (RootAliasContainer item : list) {
        if (StringUtils.isNotEmpty(item.getRoot())) {
          prepositions.add(item.getRoot());
        }

        if (item.getAliasList() != null) {
          for (Alias alias : item.getAliasList()) {
            if (StringUtils.isNotEmpty(alias.getAliasName())) {
              prepositions.add(alias.getAliasName());
            }
          }
        }
      }
    }
    return prepositions;
  }

	/**
	 * The country is not used; only the built-in within set is checked, so "Along" becomes "along"
	 * and matches while "at" does not.
	 */
	public static boolean isWithinPreposition(ACCountry country, String term) {
		if(StringUtils.isNotEmpty(term)){
			return withinPreposition.contains(term.toLowerCase(Locale.ROOT));
		}
		return false;
	}

	/**
     *  get all valid preposition token in given user input and country
     */
    public static List<TokenOffset> getPreposition(String queryString,
    Locale lx, ACCountry country){

        List<TokenOffset> prepositionList = new ArrayList<TokenOffset>();

        //1st step get all matched preposition from the knowledge repository
        List<TokenOffset> candidates = getPrepositionCandidate(queryString,country);
        // Tokenizing is skipped when no candidate was found, so a query containing no preposition
        // substring costs only the text scan.
        if(CollectionUtils.isNotEmpty(candidates)){
            List<TokenOffset> listOfTerms = getTokenOffset(queryString,
                lx, country);

            for(TokenOffset candidate:candidates){
                if(matchToken(candidate,listOfTerms)){
                    prepositionList.add(candidate);
                }
            }
        }

        return prepositionList;
    }

    /**
     * A candidate spanning several tokens still matches: for "near by" at 0-7 with tokens at 0-4
     * and 5-7, the start is seen on the first token and the end on the second. Terms must be in
     * offset order, since an end seen before the matching start is ignored. A candidate inside a
     * longer token, such as "in" at 9-11 within a token at 8-16, fails because no token starts at
     * 9.
     */
    protected static boolean matchToken(TokenOffset candidate,List<TokenOffset> terms){
        boolean foundstart = false;
        for(TokenOffset term:terms){
            if(term.getStartOff() == candidate.getStartOff()){
                foundstart = true;
            }

            if(foundstart){
                if(term.getEndOff() == candidate.getEndOff()){
                    return true;
                }
            }
        }

       return false;
    }

    protected static List<TokenOffset> getPrepositionCandidate(String queryString,ACCountry country){
        List<TokenOffset> candidates = new ArrayList<TokenOffset>();
        if(StringUtils.isEmpty(queryString)){
            return candidates;
        }

        Collection<String> prepositions = getPrepositions(country);
        //reverse lexicographic order, so longer prepositions sharing a prefix come first
        Iterator<String> iter = new TreeSet<String>(prepositions).descendingIterator();

        //find all preposition candidates in query string
        while (iter.hasNext()) {
            String prePosition = iter.next();
            // Matching ignores case, but the stored token text is the repository form, while the
            // offsets index the original query.
            int index = queryString.toLowerCase().indexOf(prePosition.toLowerCase());
            while (index >= 0) {
                candidates.add(new TokenOffset(prePosition, index, index + prePosition.length()));
                // Searching again from index + 1 keeps overlapping hits, and different
                // prepositions can claim the same span, such as both "nearby" and "near" at 0;
                // matchToken later decides which of them survive.
                index = queryString.toLowerCase().indexOf(prePosition.toLowerCase(), index + 1);
            }

        }
        return candidates;
    }

    protected static List<TokenOffset> getTokenOffset(String query,Locale locale, ACCountry country){
        // An empty field name is enough because createComponents ignores it; locale and country
        // are passed along, but getAnalyzer does not use them.
        return TokenUtility.getTokenOffsetList(StringUtils.EMPTY, query,getAnalyzer(locale,country));
    }

    protected static Analyzer getAnalyzer(Locale locale, ACCountry country) {
        // A new analyzer is built on every call; the lowercase filter changes token text but not
        // offsets, and offsets are all that matchToken compares.
        Analyzer analyzer = new Analyzer() {
            @Override
            protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
                Tokenizer source = new PoiDoorStreetTokenizer(Version.LUCENE_45, reader);
                TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
                return new TokenStreamComponents(source, filter);
            }
        };

        return analyzer;
    }

}
