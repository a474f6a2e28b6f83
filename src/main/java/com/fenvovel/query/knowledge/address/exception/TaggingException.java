/*
 * Tags address query terms whose text matches fixed exception phrases, bypassing normal tagging. A
 * static initializer runs once at class load. It fills per-country maps from exact phrases to
 * template SearchTerm objects that carry the roles to assign. isTaggingByException picks the maps
 * allowed by the country and copies the first matching template's roles onto the term with
 * copyRole. France is handled separately by a literal country check and an arrondissement test.
 * The other static predicates are case-insensitive membership checks against small word sets.
 */
package com.fenvovel.query.knowledge.address.exception;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator;
import com.fenvovel.query.knowledge.address.multifield.SearchTerm;
import com.fenvovel.query.knowledge.address.multifield.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class TaggingException {

  /**
   * Keys are matched exactly against SearchTerm.getTerm(), so the match is case-sensitive and the
   * keys are stored lowercase. Several keys share one template instance, so editing a template
   * changes the roles given for all of its keys.
   */
  private static Map<String, SearchTerm> TAGGING_EXCEPTION_MX = null;
  private static Map<String, SearchTerm> TAGGING_EXCEPTION_DE = null;
  private static Map<String, SearchTerm> TAGGING_EXCEPTION_GB = null;
  private static Map<String, SearchTerm> TAGGING_EXCEPTION_CA = null;
  private static Map<String, SearchTerm> TAGGING_EXCEPTION_US = null;

  /**
   * A one- or two-digit term that is followed by one of these tokens, while reading from the end,
   * counts as a French arrondissement.
   */
  private static Set<String> frenchFollowingLocalityCitySet = new HashSet<>(Arrays.asList("paris"));
  private static Set<String> topCitySet = new HashSet<>();
  private static Set<String> invalidShortStateSet = new HashSet<>();
  /**
   * The whole term must match: one or two digits followed by "e", optionally with a space and a
   * word starting with "arr". So "3e" and "11e arrondissement" match, but "123e" does not.
   */
  private static Pattern frenchLocalityPattern = Pattern.compile("(\\d{1,2}e)|(\\d{1,2}e (arr[^\\s]*))");
  private static Set<String> topStateSet = new HashSet<>();

  static {
    topCitySet.addAll(Arrays.asList("washington", "ciudad de méxico", "mexico city", "méxico city", "andorra"));
    topStateSet.add("df");
    invalidShortStateSet.addAll(Arrays.asList("north", "new", "west", "south"));

    TAGGING_EXCEPTION_MX = new HashMap<>();
    TAGGING_EXCEPTION_DE = new HashMap<>();
    TAGGING_EXCEPTION_GB = new HashMap<>();
    TAGGING_EXCEPTION_CA = new HashMap<>();
    TAGGING_EXCEPTION_US = new HashMap<>();

    // The Mexico City phrases are every state alias, every city alias and every "city state" pair,
    // giving 6 + 8 + 48 = 62 phrases before removal.
    String[] states = new String[]{"d f", "df", "d.f.", "federal district", "distrito federal", "dif"};
    String[] cities = new String[]{"mexico city", "méxico", "mexico", "méxico city", "ciudad de méxico", "ciudad de mexico",
        "cd de mexico", "cd de méxico"};

    List<String> cityStates = new ArrayList<>();
    for (String state : states) {
      cityStates.add(state);
    }
    for (String city : cities) {
      cityStates.add(city);
    }

    for (String city : cities) {
      for (String state : states) {
        cityStates.add(city + " " + state);
      }
    }

    // The bare country words are taken out of the Mexico City set; they get the broader mexicoTerm
    // template below instead.
    cityStates.remove("mexico");
    cityStates.remove("méxico");

    // One template serves every remaining phrase, e.g. "cd de mexico df", tagging it as the df
    // state.
    SearchTerm cityStateTerm = new SearchTerm("df", 0, 1);
    cityStateTerm.setState(true);
    cityStateTerm.addNormalizedState("df");
    for (String term : cityStates) {
      TAGGING_EXCEPTION_MX.put(term, cityStateTerm);
    }

    // Bare "mexico" is ambiguous, so its template carries the state role (with three normalized
    // states), the locality role and the country role together.
    SearchTerm mexicoTerm = new SearchTerm("mexico", 0, 1);
    mexicoTerm.setState(true);
    mexicoTerm.addNormalizedState("emex");
    mexicoTerm.addNormalizedState("edomex");
    mexicoTerm.addNormalizedState("df");
    mexicoTerm.setLocality(true);
    mexicoTerm.setCountry(true);
    mexicoTerm.setNormalizedCountry(ACCountry.MEXICO);
    for (String mexico : new String[]{"mexico", "méxico"}) {
      TAGGING_EXCEPTION_MX.put(mexico, mexicoTerm);
    }

    SearchTerm pyasTerm = new SearchTerm("pyas de rosarito secc jard del sol", 0, 7);
    pyasTerm.setLocality(true);
    for (String term : new String[]{"pyas de rosarito secc jard del sol"}) {
      TAGGING_EXCEPTION_MX.put(term, pyasTerm);
    }

    // Unlike the df phrases, this phrase maps to the normalized state "mexico".
    SearchTerm stateMexicoTerm = new SearchTerm("state of mexico", 0, 3);
    stateMexicoTerm.setState(true);
    stateMexicoTerm.addNormalizedState("mexico");
    for (String term : new String[]{"state of mexico"}) {
      TAGGING_EXCEPTION_MX.put(term, stateMexicoTerm);
    }

    SearchTerm muelheimTerm = new SearchTerm("mülheim", 0, 1);
    muelheimTerm.setCity(true);
    muelheimTerm.setLocality(true);
    for (String term : new String[]{"mülheim", "mulheim"}) {
      TAGGING_EXCEPTION_DE.put(term, muelheimTerm);
    }

    // Yorkshire alone is a county with three normalized candidates rather than one.
    SearchTerm yorkshireTerm = new SearchTerm("yorkshire", 0, 1);
    yorkshireTerm.setCounty(true);
    yorkshireTerm.addNormalizedCounty("north yorkshire");
    yorkshireTerm.addNormalizedCounty("south yorkshire");
    yorkshireTerm.addNormalizedCounty("west yorkshire");
    for (String term : new String[]{"yorkshire"}) {
      TAGGING_EXCEPTION_GB.put(term, yorkshireTerm);
    }


    SearchTerm guernseyTerm = new SearchTerm("guernsey", 0, 1);
    guernseyTerm.setCounty(true);
    guernseyTerm.setCity(true);
    guernseyTerm.addNormalizedCounty("guernsey");
    guernseyTerm.addNormalizedCity("guernsey");
    // Only the short codes gg/ggy here and je/jey below are keyed, not the full names; each maps
    // to a template tagged as both county and city.
    for (String term : new String[]{"gg", "ggy"}) {
      TAGGING_EXCEPTION_GB.put(term, guernseyTerm);
    }

    SearchTerm jerseyTerm = new SearchTerm("jersey", 0, 1);
    jerseyTerm.setCounty(true);
    jerseyTerm.setCity(true);
    jerseyTerm.addNormalizedCounty("jersey");
    jerseyTerm.addNormalizedCity("jersey");
    for (String term : new String[]{"je", "jey"}) {
      TAGGING_EXCEPTION_GB.put(term, jerseyTerm);
    }

    SearchTerm yukonTerm = new SearchTerm("yukon territory yt", 0, 3);
    yukonTerm.setState(true);
    yukonTerm.addNormalizedState("yt");
    for (String term : new String[]{"yukon territory yt"}) {
      TAGGING_EXCEPTION_CA.put(term, yukonTerm);
    }

    // This phrase is given only the unknown role, with no state or city role.
    SearchTerm washingtonNoTerm = new SearchTerm("washington dc", 0, 2);
    washingtonNoTerm.setUnknown(true);
    for (String term : new String[]{"washington dc"}) {
      TAGGING_EXCEPTION_US.put(term, washingtonNoTerm);
    }

    SearchTerm usvi = new SearchTerm("us vi", 0, 2);
    usvi.setState(true);
    usvi.addNormalizedState("usvi");
    for (String term : new String[]{"us vi"}) {
      TAGGING_EXCEPTION_US.put(term, usvi);
    }
  }

  /**
   * All three predicates lowercase with Locale.ROOT before lookup, so "North" counts as invalid; a
   * null term throws NullPointerException.
   */
  public static boolean isInValidState(String term) {
    return invalidShortStateSet.contains(term.toLowerCase(Locale.ROOT));
  }

  public static boolean isTopCity(String term) {
    return topCitySet.contains(term.toLowerCase(Locale.ROOT));
  }

  public static boolean isTopState(String term) {
    return topStateSet.contains(term.toLowerCase(Locale.ROOT));
  }

  /**
   * whether this term can be tagged by the exception rules
   */
  public static boolean isTaggingByException(SearchTerm term, ACCountry country,
      ExtendAdminCandidateGenerator.TermContext termContext) {

    // Tables are tried in a fixed order, and the first hit returns at once. A null country tries
    // the Mexican, Canadian, US and British tables but never reaches the French branch.
    if (country == null || ACCountry.MEXICO.equals(country)) {
      SearchTerm exceptionTerm = TAGGING_EXCEPTION_MX.get(term.getTerm());
      if (exceptionTerm != null) {
        term.copyRole(exceptionTerm);
        return true;
      }
    }
    // France needs an explicit country. The word "france", in any case, gets only the country
    // role, while an arrondissement also gets the locality role and is marked knowledge-ensured.
    if (ACCountry.FRANCE == country) {
      if (term.getTerm().equalsIgnoreCase("france")) {
        term.setCountry(true);
        return true;
      } else if (isFrenchArrondissement(term, termContext)) {
        term.setLocality(true);
        term.setKnowledgeEnsured(true);
        return true;
      }
    }

    if (country == null || ACCountry.CANADA.equals(country)) {
      SearchTerm exceptionTerm = TAGGING_EXCEPTION_CA.get(term.getTerm());
      if (exceptionTerm != null) {
        term.copyRole(exceptionTerm);
        return true;
      }
    }

    // Virgin Islands queries share the US table, so "us vi" maps to the usvi state for them too.
    if (country == null || ACCountry.US.equals(country) || ACCountry.VIRGINISLANDS
        .equals(country)) {
      SearchTerm exceptionTerm = TAGGING_EXCEPTION_US.get(term.getTerm());
      if (exceptionTerm != null) {
        term.copyRole(exceptionTerm);
        return true;
      }
    }

    if (country == null || ACCountry.GB.equals(country)) {
      SearchTerm exceptionTerm = TAGGING_EXCEPTION_GB.get(term.getTerm());
      if (exceptionTerm != null) {
        term.copyRole(exceptionTerm);
        return true;
      }
    }
    return false;
  }

  /**
   * whether this term is the french arrondissement
   */
  public static boolean isFrenchArrondissement(SearchTerm term,
      ExtendAdminCandidateGenerator.TermContext termContext) {
    // With context, a term of at most two digits counts when it is immediately followed by a
    // listed city token while reading from the end. For example, tokens "15 paris" with the term
    // at position 0 give true. Otherwise only the pattern on the term's own text decides.
    if (termContext != null) {
      Token nextTerm = null;
      // term.getPosition() indexes termContext.tokens. The bound check leaves nextTerm null for
      // the last token, which then fails the test.
      if (term.getPosition() + 1 < termContext.tokens.size()) {
        nextTerm = termContext.tokens.get(term.getPosition() + 1);
      }
      if (term.getTerm().length() <= 2 && StringUtils.isNumeric(term.getTerm())
          && termContext.fromEnd && nextTerm != null
          && nextTerm.term != null && frenchFollowingLocalityCitySet
          .contains(nextTerm.term.toLowerCase(Locale.ROOT))) {
        return true;
      }
    }

    return frenchLocalityPattern.matcher(term.getTerm()).matches();
  }
}
