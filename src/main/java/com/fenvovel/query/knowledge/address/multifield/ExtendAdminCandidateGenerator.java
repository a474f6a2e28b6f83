/*
 * Finds and scores ways to read a free-text query as administrative areas (neighbourhood,
 * locality, city, county, state, postal code, country) by checking term splits against a Lucene
 * admin index. Tokens pass through generateAdminCandidate, which greedily splits them into
 * role-bearing search terms plus an unknown remainder, then through genTagWithUnknown and genTag,
 * which expand role combinations and send each to verifyTags for index lookups, and finally
 * through score. genTaggingCandidateListByCountryList repeats this per country and returns one
 * list sorted by descending score. The shared QueryIdentifierContext carries state between calls:
 * sniffCountryFromQuery adds the sniffed countries that the country loop later reads, and genTag
 * caches verified candidates in it.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.onebox.unifiedautosuggest.Config;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.TaggingAmbiguity;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper.CityStatus;
import com.fenvovel.query.knowledge.address.multifield.AdminConstrain.AdminOrder;
import com.fenvovel.query.knowledge.address.preposition.PrepositionIdentifier;
import com.fenvovel.query.knowledge.address.zipcode.ZipCode;
import com.fenvovel.query.knowledge.address.zipcode.ZipCodeIdentifier;
import com.fenvovel.query.knowledge.pattern.AdminPatternConfiguration;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class ExtendAdminCandidateGenerator {
  /**
   * Built over the same admin searcher that verifyTags queries, so role lookup and verification
   * read one index.
   */
  private SearchTermRoleIdentifier roleIdentifier;
  private IndexSearcher adminSearcher;
  /**
   * Read only by the public sniffCountryFromQuery path, to choose the admin order for the request
   * language when no single country is known.
   */
  private Region region;

  public ExtendAdminCandidateGenerator(IndexSearcher adminSearcher, Region region) {
    super();
    this.roleIdentifier = new SearchTermRoleIdentifier(adminSearcher);
    this.adminSearcher = adminSearcher;
    this.region = region;
  }

  /**
   * Added to a fully known tag list's summed score when the context is admin-only, before the 1.2
   * multiplier is applied.
   */
  private static double ADMIN_ONLY_BOOST = 0.05;
  /**
   * Caps a STATE tag's contribution when it is the only admin role and the config flag is on, so a
   * lone state match adds at most 0.05.
   */
  private static double STATE_ONLY_MAX_SCORE = 0.05;

  /**
   * Sorts highest score first: the parameters are declared in swapped order, so compare(a, b)
   * compares b's score with a's. For scores 0.3 and 0.9 the sorted order is 0.9, 0.3.
   */
  public static final Comparator<TaggingCandidate> TAGGING_CANDIDATES_RANKER = new Comparator<TaggingCandidate>() {
    public int compare(TaggingCandidate o2, TaggingCandidate o1) {
      return Double.compare(o1.getScore(), o2.getScore());
    }
  };
  /**
   * Also sorts highest score first; ties keep their relative order because Collections.sort is
   * stable.
   */
  public static final Comparator<SniffedCountry> SNIFFED_COUNTRY_RANKER = new Comparator<SniffedCountry>() {
    public int compare(SniffedCountry o1, SniffedCountry o2) {
      return Double.compare(o2.getScore(), o1.getScore());
    }
  };
  /**
   * After the from-end sniff pass, any sniffed country at or above this score makes the public
   * sniffCountryFromQuery skip the from-start pass.
   */
  private static final double SNIFFED_COUNTRY_HIGH_CONF = 0.4;

  protected List<List<SearchTerm>> generateAdminCandidate(String query, GeoCode currentLoc,
      ACCountry country, boolean fromEnd, String language) throws IOException {
    // Tokenization depends on the country, so the same query can split differently per country.
    List<Token> tokens = AdminCandidateGenerateHelper.getTokens(query, country);
    QueryIdentifierContext taggingContext = new QueryIdentifierContext(currentLoc, country);
    // Nearby countries are derived from the location only when no country is given; with a known
    // country the context is left without a nearby list.
    if (country == null) {
      taggingContext.setNearbyCountryList(QueryIdentifierHelper.getNearbyCountry(currentLoc));
    }
    // The new IdentifyContext starts with isNormalized true, so the private overload also runs its
    // second, unnormalized pass when the country is non-null.
    return generateAdminCandidate(query, tokens, currentLoc, country, fromEnd,
        new IdentifyContext(taggingContext));
  }

  public List<TaggingCandidate> genTaggingCandidateList(String query, GeoCode currentLoc,
      ACCountry currentCountry, QueryIdentifierContext taggingContext) throws IOException {
    // A new context is built from the location and country; with a known country that country
    // becomes the only nearby country, so the country loop tries just it.
    QueryIdentifierContext newTaggingContext =
        new QueryIdentifierContext(currentLoc, currentCountry);
    if (currentCountry != null) {
      newTaggingContext.setNearbyCountryList(Arrays.asList(currentCountry));
    }
    return genTaggingCandidateListByCountryList(query, currentLoc, newTaggingContext);
  }

  public List<TaggingCandidate> genTaggingCandidateList(String query, GeoCode currentLoc,
      ACCountry currentCountry) throws IOException {
    // Delegates with no extra context; the four-argument overload builds its own context anyway.
    return genTaggingCandidateList(query, currentLoc, currentCountry, null);
  }

  public List<TaggingCandidate> genTaggingCandidateListByCountryList(String query,
      GeoCode currentLoc, List<ACCountry> countryList) throws IOException {
    // The current country is null here, so the supplied list alone decides which countries are
    // tried; a null list leaves the context's nearby list as constructed.
    QueryIdentifierContext newTaggingContext = new QueryIdentifierContext(currentLoc, null);
    if (countryList != null) {
      newTaggingContext.setNearbyCountryList(countryList);
    }
    return genTaggingCandidateListByCountryList(query, currentLoc, newTaggingContext);
  }

  // try current and sniffed countries first, then nearby ones, until a good enough candidate is found
  public List<TaggingCandidate> genTaggingCandidateListByCountryList(String query,
      GeoCode currentLoc, QueryIdentifierContext taggingContext) throws IOException {
    // Works in up to four stages over one shared result list: the current country and every
    // sniffed country with a positive score, all tried even after a good-enough hit; then untried
    // nearby countries the context also counts as sniffed; then the remaining nearby countries;
    // then, outside lite mode, the remaining sniffed countries. Stages two to four stop at the
    // first country that reports a good-enough candidate. After each of the first three stages the
    // list is sorted and returned if a country was good enough or the helper judges the
    // accumulated list good enough.
    List<TaggingCandidate> totalAmdinCandidates = new ArrayList<TaggingCandidate>();
    boolean foundGoodEnough = false;

    // Without any nearby or sniffed country, the else branch makes a single pass with no country
    // at all.
    if (!CollectionUtils.isEmpty(taggingContext.getNearbyCountries())
        || !CollectionUtils.isEmpty(taggingContext.getSniffedACCountries())) {
      Set<ACCountry> verifiedCountryList = new HashSet<ACCountry>();
      // Insertion order puts the current country first, then sniffed countries in context order; a
      // country that is both current and sniffed is tried only once.
      LinkedHashSet<ACCountry> searchCountries = new LinkedHashSet<ACCountry>();

      if (taggingContext.getCurrentCountry() != null) {
        searchCountries.add(taggingContext.getCurrentCountry());
      }
      for (SniffedCountry sniffedCountry : taggingContext.getSniffedACCountries()) {
        if (sniffedCountry.getScore() > 0) {
          searchCountries.add(sniffedCountry.getCountry());
        }
      }

      for (ACCountry country : searchCountries) {
        // Each push is paired with the pop below so the trace timer attributes the time to this
        // country's ISO3 code.
        STimer.push("tagC:" + country.getIso3Name());
        boolean goodEnough =
            genTaggingCandidate(query, currentLoc, country, totalAmdinCandidates, taggingContext);
        STimer.pop();
        if (goodEnough) {
          foundGoodEnough = true;
        }
        // Recording tried countries keeps the next two stages from repeating the same index
        // lookups.
        verifiedCountryList.add(country);
      }
      if (foundGoodEnough
          || AdminCandidateGenerateHelper.isTaggingNearByCountryGoodEnough(totalAmdinCandidates)) {
        Collections.sort(totalAmdinCandidates, TAGGING_CANDIDATES_RANKER);
        return totalAmdinCandidates;
      }

      List<ACCountry> sniffedCountryList = new ArrayList<ACCountry>();
      // Second stage: only nearby countries that were not tried yet and that the context reports
      // as sniffed, in nearby-list order.
      for (ACCountry nearbyCountry : taggingContext.getNearbyCountries()) {
        if (!verifiedCountryList.contains(nearbyCountry)
            && taggingContext.isInSniffedCountry(nearbyCountry)) {
          sniffedCountryList.add(nearbyCountry);
        }
      }
      for (ACCountry somePossibleCountry : sniffedCountryList) {
        foundGoodEnough = genTaggingCandidate(query, currentLoc, somePossibleCountry,
            totalAmdinCandidates, taggingContext);
        verifiedCountryList.add(somePossibleCountry);
        if (foundGoodEnough) {
          break;
        }
      }
      if (foundGoodEnough
          || AdminCandidateGenerateHelper.isTaggingNearByCountryGoodEnough(totalAmdinCandidates)) {
        Collections.sort(totalAmdinCandidates, TAGGING_CANDIDATES_RANKER);
        return totalAmdinCandidates;
      }

      // Third stage: every nearby country not yet recorded as tried; unlike the second stage, this
      // loop does not add what it tries to verifiedCountryList.
      for (ACCountry someNearbyCounty : taggingContext.getNearbyCountries()) {
        if (verifiedCountryList.contains(someNearbyCounty)) {
          continue;
        }
        foundGoodEnough = genTaggingCandidate(query, currentLoc, someNearbyCounty,
            totalAmdinCandidates, taggingContext);
        if (foundGoodEnough) {
          break;
        }
      }

      if (foundGoodEnough
          || AdminCandidateGenerateHelper.isTaggingNearByCountryGoodEnough(totalAmdinCandidates)) {
        Collections.sort(totalAmdinCandidates, TAGGING_CANDIDATES_RANKER);
        return totalAmdinCandidates;
      }

      // Lite contexts end here and return the candidates in the order they were added, without the
      // final sort.
      if (taggingContext.isLite()) {
        return totalAmdinCandidates;
      }

      // This last stage also reaches sniffed countries whose score is zero or negative, which the
      // first stage passed over.
      if (taggingContext.getSniffedACCountries() != null) {
        for (SniffedCountry sniffedCountry : taggingContext.getSniffedACCountries()) {
          if (verifiedCountryList.contains(sniffedCountry.getCountry())) {
            continue;
          }
          foundGoodEnough = genTaggingCandidate(query, currentLoc, sniffedCountry.getCountry(),
              totalAmdinCandidates, taggingContext);
          if (foundGoodEnough) {
            break;
          }
        }
      }

    } else {
      // With a null country, genTaggingCandidate uses END_FRIST ordering and verifyTags adds no
      // country filter clause.
      genTaggingCandidate(query, currentLoc, null, totalAmdinCandidates, taggingContext);
    }

    Collections.sort(totalAmdinCandidates, TAGGING_CANDIDATES_RANKER);
    return totalAmdinCandidates;
  }

  // add unknown tag
  public static void addUnknown(List<TaggingCandidate> taggingCandidateList, String query,
      QueryIdentifierContext taggingContext) {
    // Looks only at the candidate at index 0 and may insert, at index 0, one alternative reading
    // in which the query is unknown text; at most one insertion happens because each later rule
    // checks addUnknownTypeDone. Nothing happens for an empty list or when the top candidate has
    // no admin role. The rules run in order: X-mark unknown term, far-away-only match, a set of
    // weak-match patterns, then tagging ambiguity.
    if (taggingCandidateList.size() <= 0) {
      return;
    }
    boolean addUnknownTypeDone = false;
    TaggingCandidate firstTaggingCandidate = taggingCandidateList.get(0);
    int adminRoleCount = AdminCandidateGenerateHelper.adminRoleCount(firstTaggingCandidate
        .getTagList());
    if (adminRoleCount == 0) {
      return;
    }
    boolean foundState = false;
    boolean foundPostalcode = false;
    boolean foundUnknown = false;
    // Holds the index of the last UNKNOWN tag seen, and stays 0 both when there is none and when
    // the only unknown is the first tag; postalCodeName likewise keeps the last postal code seen.
    int unknownTeamIndex = 0;
    String postalCodeName = "";
    for (int k = 0; k < firstTaggingCandidate.getTagList().size(); k++) {
      Tag tag = firstTaggingCandidate.getTagList().get(k);
      if (tag.getType().equals(TagType.STATE)) {
        foundState = true;
      } else if (tag.getType().equals(TagType.POSTALCODE)) {
        foundPostalcode = true;
        postalCodeName = tag.getName();
      } else if (tag.getType().equals(TagType.UNKNOWN)) {
        foundUnknown = true;
        unknownTeamIndex = k;
      }
    }
    boolean postalCodeWithBody = false;
    // A postal code name for which StringHelper reports a character counts as having a body, which
    // blocks the postal-code rule further down.
    if (StringHelper.containCharactor(postalCodeName)) {
      postalCodeWithBody = true;
    }

    if (!addUnknownTypeDone) {
      // First rule: the whole query becomes one UNKNOWN tag. If the top candidate matched only
      // far-away areas, 0.1 of its score moves to the new reading, e.g. 0.35 becomes 0.25 and the
      // unknown reading gets 0.1; otherwise the unknown reading keeps the score it was constructed
      // with.
      if (TaggingContextualHelper.isUnknownTermContainsXmark(firstTaggingCandidate)) {
        TaggingCandidate unknownTaggingCandidate =
            new TaggingCandidate(Arrays.asList(new Tag[] {new Tag(TagType.UNKNOWN, query, 0)}));
        if (AdminCandidateGenerateHelper.isOnlyFaraway(firstTaggingCandidate.getTagList())) {
          firstTaggingCandidate.setScore(Math.max(0, firstTaggingCandidate.getScore() - 0.1));
          unknownTaggingCandidate.setScore(0.1);
        }
        taggingCandidateList.add(0, unknownTaggingCandidate);
        addUnknownTypeDone = true;
      }
    }

    if (!addUnknownTypeDone) {
      // Second rule: a far-away-only top candidate with a score of at least 0.00001 gets a
      // whole-query unknown reading at the small score 0.0001.
      if (firstTaggingCandidate.getScore() >= 0.00001
          && AdminCandidateGenerateHelper.isOnlyFaraway(firstTaggingCandidate.getTagList())) {
        TaggingCandidate unknownTaggingCandidate =
            new TaggingCandidate(Arrays.asList(new Tag[] {new Tag(TagType.UNKNOWN, query, 0)}));
        unknownTaggingCandidate.setScore(0.0001);
        taggingCandidateList.add(0, unknownTaggingCandidate);
        addUnknownTypeDone = true;
      }
    }
    // True for a top candidate with a state, an unknown part and exactly one admin role, e.g. tags
    // STATE then UNKNOWN.
    boolean foundStateAndUnknownAndMatchedOneAdmin =
        foundState && adminRoleCount == 1 && foundUnknown;
    // Third rule fires on any of: a near-zero top score; an unknown tag after the first position
    // with one admin role, e.g. CITY then UNKNOWN gives index 1; the state case above; or a
    // body-less postal code plus unknown text in fewer than four tags.
    if (!addUnknownTypeDone
        && (firstTaggingCandidate.getScore() < 0.000001
            || (unknownTeamIndex > 0 && adminRoleCount == 1)
            || foundStateAndUnknownAndMatchedOneAdmin
            || (foundPostalcode && !postalCodeWithBody && foundUnknown && firstTaggingCandidate.getTagList().size() < 4))) {
      TaggingCandidate unknownTaggingCandidate =
          new TaggingCandidate(Arrays.asList(new Tag[] {new Tag(TagType.UNKNOWN, query, 0)}));
      unknownTaggingCandidate.setScore(0.0001);
      taggingCandidateList.add(0, unknownTaggingCandidate);
      addUnknownTypeDone = true;
    }

    if (!addUnknownTypeDone) {
      // Last rule: only an ambiguous top candidate gets a merged reading, built by
      // getUnknownTaggingCandidate and added only when that helper finds a pair of tags to merge.
      if (firstTaggingCandidate.getTaggingAmbiguity().getAmbiguityScore() > 0) {
        TaggingCandidate unKnownTypeTaggingCandidate =
            getUnknownTaggingCandidate(firstTaggingCandidate, taggingContext);
        if (unKnownTypeTaggingCandidate != null) {
          taggingCandidateList.add(0, unKnownTypeTaggingCandidate);
          addUnknownTypeDone = true;
        }
      }
    }
  }

  /**
   * Merges the first UNKNOWN tag with the nearest following tag that is not IMPLICIT_COUNTRY, or
   * the nearest preceding one if none follows, into one UNKNOWN tag placed at the lower of the two
   * indexes. Names are joined in tag-list order with the country's appender and trimmed: UNKNOWN
   * "a b", CITY "c", IMPLICIT_COUNTRY x gives UNKNOWN "a b c", IMPLICIT_COUNTRY x. Returns null
   * when there is no unknown tag or no partner. The 0.0001 passed to the constructor is replaced
   * by the score call at the end.
   */
  private static TaggingCandidate getUnknownTaggingCandidate(TaggingCandidate taggingCandidate,
      QueryIdentifierContext taggingContext) {
    List<Tag> taggingTermList = new ArrayList<Tag>();
    StringBuffer unknownTermBuffer = new StringBuffer();
    int unknowIdx = -1;
    for (int i = 0; i < taggingCandidate.getTagList().size(); i++) {
      if (taggingCandidate.getTagList().get(i).isUnknown()) {
        unknowIdx = i;
        break;
      }
    }

    int knowIdx = -1;
    // When no unknown tag exists, unknowIdx is -1 and this scan starts at 0, but the null return
    // below still applies.
    for (int j = unknowIdx + 1; j < taggingCandidate.getTagList().size(); j++) {
      if (taggingCandidate.getTagList().get(j).getType() != TagType.IMPLICIT_COUNTRY) {
        knowIdx = j;
        break;
      }
    }

    if (knowIdx == -1) {
      // search backward
      for (int i = unknowIdx - 1; i >= 0; i--) {
        if (taggingCandidate.getTagList().get(i).getType() != TagType.IMPLICIT_COUNTRY) {
          knowIdx = i;
          break;
        }
      }
    }

    if (unknowIdx == -1 || knowIdx == -1) {
      return null;
    }

    int smallIdx = Math.min(unknowIdx, knowIdx);

    String appender = getAppender(taggingCandidate.getCountry(), taggingContext);

    for (int i = 0; i < taggingCandidate.getTagList().size(); i++) {
      Tag tag = taggingCandidate.getTagList().get(i);
      if (i == unknowIdx || i == knowIdx) {
        unknownTermBuffer.append(tag.getName()).append(appender);
      } else {
        taggingTermList.add(tag);
      }
    }

    // Removing two tags and inserting one at the smaller index keeps every other tag in its
    // original relative position.
    taggingTermList.add(smallIdx, new Tag(TagType.UNKNOWN, StringUtils.trim(unknownTermBuffer
        .toString()), 0));

    TaggingCandidate unknownTaggingCandidate = new TaggingCandidate(taggingTermList, 0.0001);
    unknownTaggingCandidate.setCountry(taggingCandidate.getCountry());
    score(unknownTaggingCandidate, unknownTaggingCandidate.getCountry(), taggingContext);
    return unknownTaggingCandidate;
  }

  /**
   *
   * @param query
   * @param currentLoc
   * @param country
   * @param totalAdminCandidates
   * @param taggingContext
   * @return true, if found good enough candidate
   * @throws IOException
   */
  private boolean genTaggingCandidate(String query, GeoCode currentLoc, ACCountry country,
      List<TaggingCandidate> totalAdminCandidates, QueryIdentifierContext taggingContext)
      throws IOException {
    // Adds this country's candidates to the shared list and returns true only when it finds a
    // good-enough one. A null country uses END_FRIST, otherwise the country and request language
    // decide which directions are tried and in what order. From the end: fully known candidates
    // that are only salvage matches are dropped, every kept candidate is stamped with the country,
    // and any fully known non-salvage candidate stops the from-start pass even if none was good
    // enough. From the start: skipped for single-token queries, or when the start is not preferred
    // and the context already holds a good what-part; here a score of at least 1 counts as good
    // enough.
    AdminOrder adminOrder = AdminOrder.END_FRIST;
    if (country != null) {
      adminOrder = AdminConstrain.getAdminOrder(country, taggingContext.getRequestLanguage());
    }

    boolean goodEnoughFoundFromEnd = false;
    boolean foundGoodEnough = false;
    if (AdminOrder.tryFromEnd(adminOrder)) {
      List<TaggingCandidate> fromEndAdminCandidates =
          genTaggingCandidate(query, currentLoc, country, true, taggingContext);
      if (CollectionUtils.isNotEmpty(fromEndAdminCandidates)) {
        boolean goodEnough = false;
        for (TaggingCandidate fromEndCandidate : fromEndAdminCandidates) {
          // The country is set before the checks so that candidates added to the shared list can
          // be traced back to the country that produced them.
          fromEndCandidate.setCountry(country);
          if (AdminCandidateGenerateHelper.noUnknown(fromEndCandidate.getTagList())) {
            if (AdminCandidateGenerateHelper.isOnlySalvage(fromEndCandidate.getTagList())) {
              continue;
            }
            goodEnoughFoundFromEnd = true;
          }

          if (fromEndCandidate.isGoodEnough()) {
            goodEnough = true;
          }
          totalAdminCandidates.add(fromEndCandidate);
        }
        if (goodEnough) {
          return true;
        }
      }
    }

    if (goodEnoughFoundFromEnd) {
      return false;
    }
    if (AdminOrder.tryFromStart(adminOrder)) {
      // A query that already has a good what-part is not split from the start unless the country
      // prefers starting there.
      if (!AdminOrder.preferStart(adminOrder) && taggingContext.containsGoodWhat()) {
        return false;
      }

      List<Token> tokens = AdminCandidateGenerateHelper.getTokens(query, country);
      if (tokens.size() <= 1) {
        return false;
      }

      List<TaggingCandidate> fromStartAdminCandidates =
          genTaggingCandidate(query, currentLoc, country, false, taggingContext);
      if (CollectionUtils.isNotEmpty(fromStartAdminCandidates)) {
        boolean goodEnough = false;
        for (TaggingCandidate fromStartCandidate : fromStartAdminCandidates) {
          fromStartCandidate.setCountry(country);
          // From-start candidates are all kept; unlike the from-end pass there is no salvage
          // filter.
          totalAdminCandidates.add(fromStartCandidate);
          if (fromStartCandidate.getScore() >= 1) {
            goodEnough = true;
          }
        }
        if (goodEnough) {
          return true;
        }
      }
    }

    return foundGoodEnough;
  }

  public void sniffCountryFromQuery(String query, GeoCode currentLoc, ACCountry currentCountry,
      QueryIdentifierContext taggingContext) throws IOException {
    List<TaggingCandidate> taggingCandidates = new ArrayList<TaggingCandidate>();
    sniffCountryFromQuery(query, currentLoc, currentCountry, true, taggingCandidates,
        taggingContext);

    if (!AdminOrder.tryFromStart(AdminConstrain.getAdminOrderByRegion(region,
        taggingContext.getRequestLanguage()))) {
      return;
    }

    List<SniffedCountry> highConfCountryList = new ArrayList<SniffedCountry>();
    if (CollectionUtils.isNotEmpty(taggingContext.getSniffedACCountries())) {
      for (SniffedCountry sniffedCountry : taggingContext.getSniffedACCountries()) {
        if (sniffedCountry.getScore() >= SNIFFED_COUNTRY_HIGH_CONF) {
          highConfCountryList.add(sniffedCountry);
        }
      }
    }

    if (CollectionUtils.isEmpty(highConfCountryList)) {
      sniffCountryFromQuery(query, currentLoc, currentCountry, false, taggingCandidates,
          taggingContext);
    }
  }

  private void sniffCountryFromQuery(String query, GeoCode currentLoc, ACCountry currentCountry,
      boolean fromEnd, List<TaggingCandidate> taggingCandidates, QueryIdentifierContext taggingContext)
      throws IOException {
    // Examines only the first search-term candidate. When it has no unknown term, countries are
    // taken from genTag's tagged readings, handed to the context, and the readings are scored into
    // taggingCandidates. Otherwise, or when genTag finds nothing, countries come from readings
    // with an unknown part plus any country terms written in the query, and are merged into the
    // context by keeping the higher score for entries already present.
    List<Token> tokens = AdminCandidateGenerateHelper.getTokens(query, currentCountry);
    List<List<SearchTerm>> searchTermCandidateList =
        generateAdminCandidate(query, tokens, currentLoc, currentCountry, fromEnd,
            new IdentifyContext(taggingContext));

    if (CollectionUtils.isEmpty(searchTermCandidateList)) {
      // found nothing
      return;
    }

    // The set keeps the order of the ranked candidates, so higher-scored readings contribute their
    // country first.
    Collection<SniffedCountry> someSniffedCountryList = new LinkedHashSet<SniffedCountry>();
    List<SearchTerm> firstSearchTermCandidate = searchTermCandidateList.get(0);
    if (AdminCandidateGenerateHelper.noUnknownSearchTerm(firstSearchTermCandidate)) {
      List<TaggingCandidate> taggingCandidateList =
          genTag(query, firstSearchTermCandidate, null, fromEnd, currentLoc, currentCountry,
              taggingContext);
      if (!CollectionUtils.isEmpty(taggingCandidateList)) {
        Collections.sort(taggingCandidateList, TAGGING_CANDIDATES_RANKER);
        for (TaggingCandidate taggingCandidate : taggingCandidateList) {
          ACCountry sniffedCountry =
              getGoodCountry(taggingCandidate.getTagList(), taggingContext);
          if (sniffedCountry == null) {
            continue;
          }

          // Scored against the caller's current country; the unknown path below scores against the
          // sniffed country instead.
          double score = score(taggingCandidate.getTagList(), currentCountry, taggingContext);
          someSniffedCountryList.add(new SniffedCountry(sniffedCountry, score));
        }
        taggingContext.addSniffedACCountries(someSniffedCountryList);

        List<TaggingCandidate> processedCandidateList = new ArrayList<TaggingCandidate>();
        for (TaggingCandidate taggingCandidate : taggingCandidateList) {
          score(taggingCandidate, currentCountry, taggingContext);
          processedCandidateList.add(taggingCandidate);
        }
        taggingCandidates.addAll(processedCandidateList);
        return;
      }
    }

    // handle unknown
    List<SniffedCountry> sniffedCountryList = new ArrayList<SniffedCountry>();
    // The unknown path always runs from the end; from the start it runs only when the region's
    // admin order allows it.
    if (fromEnd
        || AdminOrder.tryFromStart(AdminConstrain.getAdminOrderByRegion(region,
            taggingContext.getRequestLanguage()))) {
      List<TaggingCandidate> taggingCandidateList =
          genTagWithUnknown(query, firstSearchTermCandidate, currentLoc, currentCountry, fromEnd,
              taggingContext);
      // Counts candidates whose country lies outside the context's nearby list, once per
      // candidate, so two readings for the same distant country count twice.
      int nearByCountryCount = 0;
      if (!CollectionUtils.isEmpty(taggingCandidateList)) {
        Collections.sort(taggingCandidateList, TAGGING_CANDIDATES_RANKER);
        for (TaggingCandidate taggingCandidate : taggingCandidateList) {
          ACCountry sniffedCountry =
              getGoodCountry(taggingCandidate.getTagList(), taggingContext);
          if (sniffedCountry == null) {
            continue;
          }

          double score = score(taggingCandidate.getTagList(), sniffedCountry, taggingContext);
          SniffedCountry sniffedCountryObject = new SniffedCountry(sniffedCountry, score);
          sniffedCountryObject.setTagList(taggingCandidate.getTagList());
          sniffedCountryList.add(sniffedCountryObject);
          if (!taggingContext.getNearbyCountries().contains(sniffedCountry)) {
            nearByCountryCount++;
          }
        }
      }

      // With several distant readings, low-scored distant ones are pruned: entries with scores 0
      // and 0.5 for two countries outside the nearby list leave only the 0.5 one, while nearby
      // countries stay whatever their score.
      if (nearByCountryCount > 1) {
        List<SniffedCountry> combinedCountryList = new ArrayList<SniffedCountry>();
        for (SniffedCountry someSniffCountry : sniffedCountryList) {
          if (someSniffCountry.getScore() > 0.0001
              || taggingContext.getNearbyCountries().contains(someSniffCountry.getCountry())) {
            combinedCountryList.add(someSniffCountry);
          }
        }
        sniffedCountryList = combinedCountryList;
      }
    }

    // add country candidate from query
    for (SearchTerm searchTerm : firstSearchTermCandidate) {
      if (searchTerm.isCountry() && searchTerm.getNormalizedCountry() != null) {
        // Each country term in the query adds a fixed 0.1 entry, even when the tagging paths above
        // found nothing.
        sniffedCountryList.add(new SniffedCountry(searchTerm.getNormalizedCountry(), 0.1));
      }
    }

    // populate into context
    Collections.sort(sniffedCountryList, SNIFFED_COUNTRY_RANKER);

    // The list is sorted highest first, so the first equal entry found is the best one; an
    // existing context entry is raised to it, e.g. 0.2 becomes 0.5, but never lowered.
    for (SniffedCountry someSniffedCountry : taggingContext.getSniffedACCountries()) {
      for (SniffedCountry otherSniffedCountry : sniffedCountryList) {
        if (someSniffedCountry.equals(otherSniffedCountry)) {
          if (someSniffedCountry.getScore() < otherSniffedCountry.getScore()) {
            someSniffedCountry.setScore(otherSniffedCountry.getScore());
          }
          break;
        }
      }
    }
    // Entries already present, or duplicates appended earlier in this loop, are skipped by the
    // contains check.
    for (SniffedCountry otherSniffedCountry : sniffedCountryList) {
      if (!taggingContext.getSniffedACCountries().contains(otherSniffedCountry)) {
        taggingContext.getSniffedACCountries().add(otherSniffedCountry);
      }
    }
  }

  /**
   * Returns the first COUNTRY-type tag's country immediately; other country tags only remember
   * their parsed country, the last one winning. That remembered country, possibly null, is
   * returned when a top, TOPCITY, CITY, STATE or COUNTY tag exists or two or more admin roles
   * matched. Otherwise it is accepted only with a postal code tag and one of the checks below;
   * else null.
   */
  private static ACCountry getGoodCountry(List<Tag> taggingList,
      QueryIdentifierContext taggingContext) {
    ACCountry sniffedCountry = null;
    boolean hasGoodTerm = false;
    boolean hasPostCode = false;
    for (Tag tag : taggingList) {
      if (tag.isCountryTag()) {
        sniffedCountry = KnowledgeUtil.getInstance().parseACCountry(tag.getName());
        if (tag.getType() == TagType.COUNTRY) {
          return sniffedCountry;
        }
      } else if (tag.isTop()
          || tag.isInTypeList(TagType.TOPCITY, TagType.CITY, TagType.STATE, TagType.COUNTY)) {
        hasGoodTerm = true;
      } else if (tag.getType().equals(TagType.POSTALCODE)) {
        hasPostCode = true;
      }
    }

    if (!hasGoodTerm && AdminCandidateGenerateHelper.adminRoleCount(taggingList) <= 1) {
      Collection<ACCountry> nearbyCountries = taggingContext.getNearbyCountries();
      Collection<ACCountry> neighboringCountries = taggingContext.getNeighboringCountries();
      if (hasPostCode) {
        // Accepted outright when global zip handling is on and the context holds no candidates
        // from a suggestion.
        if (Config.getInstance().isEnableGlobalZip()
            && (taggingContext.getTaggingContext() == null
            || CollectionUtils.isEmpty(taggingContext.getTaggingContext()
            .getCandidatesFromSuggestion()))) {
          return sniffedCountry;
        } else if (ZipCodeIdentifier.isSpecialZipCountry(sniffedCountry)) {
          return sniffedCountry;
        } else if (AdminCandidateGenerateHelper.noUnknown(taggingList)) {
          return sniffedCountry;
        } else if (nearbyCountries != null && nearbyCountries.contains(sniffedCountry)) {
          return sniffedCountry;
        } else if (AdminCandidateGenerateHelper.adminRoleCount(taggingList) == 1
            && CollectionUtils.isNotEmpty(neighboringCountries)
            && neighboringCountries.contains(sniffedCountry)) {
          return sniffedCountry;
        }
      }
      return null;
    }
    return sniffedCountry;
  }

  /**
   * For one country and direction: builds search-term splits, tags each through genTagWithUnknown,
   * scores and sorts them, then derives retagged variants. A leading unknown tag may lose a
   * trailing preposition and, from the end, gain bi-directional alternatives; from the start, the
   * first unknown tag after index 0 may have a trailing country split off. Every variant is
   * rescored and appended, and the method returns at once when a good-enough variant comes from a
   * tag list with no unknown part left.
   */
  private List<TaggingCandidate> genTaggingCandidate(String query, GeoCode currentLoc,
      ACCountry country, boolean fromEnd, QueryIdentifierContext taggingContext) throws IOException {
    IdentifyContext context = new IdentifyContext(taggingContext);
    List<Token> tokens = AdminCandidateGenerateHelper.getTokens(query, country);
    STimer.push("adminCandidate:");
    List<List<SearchTerm>> searchTermCandidateList =
        generateAdminCandidate(query, tokens, currentLoc, country, fromEnd, context);
    STimer.pop();

    // LinkedList only because results are appended one by one and returned as-is; order is split
    // order, then rank within a split.
    List<TaggingCandidate> rsList = new LinkedList<TaggingCandidate>();
    for (List<SearchTerm> searchTermCandidate : searchTermCandidateList) {
      List<TaggingCandidate> taggingCandidateList =
          genTagWithUnknown(query, searchTermCandidate, currentLoc, country, fromEnd,
              taggingContext);
      if (CollectionUtils.isNotEmpty(taggingCandidateList)) {
        for (TaggingCandidate taggingCandidate : taggingCandidateList) {
          score(taggingCandidate, country, taggingContext);
        }
        Collections.sort(taggingCandidateList, TAGGING_CANDIDATES_RANKER);
        for (TaggingCandidate taggingCandidate : taggingCandidateList) {
          List<TaggingCandidate> retagCandidateList = new ArrayList<TaggingCandidate>();
          List<Tag> taggingList = taggingCandidate.getTagList();

          // Only the first tag is examined here, so unknown text elsewhere in the list is left
          // untouched by this branch.
          if (taggingList.get(0).isUnknown()) {
            // split a trailing preposition off the leading unknown tag
            List<Tag> prepositionTagList =
                generatePrepositionCandidate(taggingList.get(0).getName(), country,
                    taggingContext.getRequestLanguage());
            if (prepositionTagList != null) {
              List<Tag> newTags = new ArrayList<Tag>();
              newTags.addAll(prepositionTagList);
              newTags.addAll(taggingList.subList(1, taggingList.size()));
              retagCandidateList.add(new TaggingCandidate(newTags, taggingCandidate
                  .getSearchTermList(), taggingCandidate.getTaggingStatus()));
              // taggingList now points at the retagged tags, so the noUnknown check at the bottom
              // sees the split result rather than the original list.
              taggingList = newTags;
            } else {
              retagCandidateList.add(taggingCandidate);
            }
            // Bi-directional variants are tried only from the end and only for countries that
            // declare such admin types; they are added alongside the preposition variant, not
            // instead of it.
            if (fromEnd && country != null) {
              List<TagType> types = AdminConstrain.biDirectionalAdminTypeList(country);
              if (CollectionUtils.isNotEmpty(types)) {
                List<TaggingCandidate> biDirectionalTaggingCandidateList =
                    generateBiDirectionalAdminCandidate(query, taggingCandidate, currentLoc, country,
                        types, taggingContext);
                retagCandidateList.addAll(biDirectionalTaggingCandidateList);
              }
            }
          } else if (!fromEnd && country != null
              && taggingList.get(0).getType() != TagType.COUNTRY) {
            // Starts at 1 because index 0 is known not to be unknown here, and the break limits
            // the split to the first unknown tag found.
            for (int i = 1; i < taggingList.size(); i++) {
              if (taggingList.get(i).isUnknown()) {
                // split a trailing country off the unknown tag
                List<Tag> countryTagList =
                    generateCountryCandidate(taggingList.get(i).getName(), country);
                if (countryTagList != null) {
                  List<Tag> newTags = new ArrayList<Tag>();
                  for (int j = 0; j < i; j++) {
                    newTags.add(taggingList.get(j));
                  }
                  newTags.addAll(countryTagList);
                  // If the unknown text is exactly the country, the new list has no unknown tag
                  // and a good-enough score triggers the early return below.
                  taggingList = newTags;
                  retagCandidateList.add(new TaggingCandidate(newTags, taggingCandidate
                      .getSearchTermList(), taggingCandidate.getTaggingStatus()));
                } else {
                  retagCandidateList.add(taggingCandidate);
                }
                break;
              }
            }
          }

          // Keeps the scored original when neither branch produced a variant.
          if (retagCandidateList.isEmpty()) {
            retagCandidateList.add(taggingCandidate);
          }

          for (TaggingCandidate retagTaggingCandidate : retagCandidateList) {
            score(retagTaggingCandidate, country, taggingContext);
            rsList.add(retagTaggingCandidate);
            if (retagTaggingCandidate.isGoodEnough()) {
              if (AdminCandidateGenerateHelper.noUnknown(taggingList)) {
                return rsList;
              }
            }
          }
        }
      }
    }
    return rsList;
  }

  public List<TaggingCandidate> generateBiDirectionalAdminCandidate(String query,
      TaggingCandidate taggingCandidate, GeoCode currentLoc, ACCountry country,
      List<TagType> types, QueryIdentifierContext taggingContext) throws IOException {
    // Re-splits the leading unknown tag's text from the start; for each split whose first term can
    // take one of the given types, that term replaces the unknown one in front of the original
    // known terms. Valid lists are verified, and each verified reading becomes: the new first tag,
    // an UNKNOWN tag for the rest of the text from the second term's start, then the original tags
    // that were not unknown. The candidates carry only tags and are scored by the caller.
    String firstTagName = taggingCandidate.getTagList().get(0).getName();
    List<Token> tokens = AdminCandidateGenerateHelper.getTokens(firstTagName, country);
    List<List<SearchTerm>> searchTermListList =
        generateAdminCandidate(firstTagName, tokens, currentLoc, country, false, new IdentifyContext(
            taggingContext));
    List<TaggingCandidate> newTaggingCandidate = new ArrayList<TaggingCandidate>();
    for (List<SearchTerm> searchTermList : searchTermListList) {
      for (TagType type : types) {
        if (AdminCandidateGenerateHelper.hasType(searchTermList.get(0), type)) {
          SearchTerm newSearchTerm = null;

          if (searchTermList.size() > 1) {
            newSearchTerm =
                new SearchTerm(firstTagName.substring(searchTermList.get(1).start), searchTermList
                    .get(1).start, firstTagName.length());
          }

          List<SearchTerm> newSearchTermList = new ArrayList<SearchTerm>();
          newSearchTermList.add(searchTermList.get(0));
          // Drops the original first term, which is the unknown one being replaced.
          newSearchTermList.addAll(taggingCandidate.getSearchTermList().subList(1,
              taggingCandidate.getSearchTermList().size()));

          if (AdminConstrain.isValidCandidate(newSearchTermList, country)) {
            List<TaggingCandidate> newTaggingCandidateList =
                verifyTags(query, newSearchTermList, currentLoc, country, taggingContext);

            if (CollectionUtils.isNotEmpty(newTaggingCandidateList)) {
              for (TaggingCandidate candidate : newTaggingCandidateList) {
                List<Tag> newTagList = new ArrayList<Tag>();
                newTagList.add(candidate.getTagList().get(0));
                if (newSearchTerm != null) {
                  newTagList.add(AdminCandidateGenerateHelper.generateUnknownTag(firstTagName,
                      newSearchTerm));
                }
                for (Tag tag : taggingCandidate.getTagList()) {
                  if (!tag.isUnknown()) {
                    newTagList.add(tag);
                  }
                }
                newTaggingCandidate.add(new TaggingCandidate(newTagList));
              }
            }
          }
        }
      }
    }
    return newTaggingCandidate;
  }

  /* ------------------------------- Score Rules ----------------------------------- */

  /**
   * Assign score to a tagged candidate
   *
   * @param taggingCandidate
   */
  public static void score(TaggingCandidate taggingCandidate, ACCountry country,
      QueryIdentifierContext taggingContext) {
    // Final score = base tag score + 0.2 special-pattern boost − 0.1 × pattern cost − ambiguity +
    // display-pattern score. Example: base 0.6, boost 0.2, cost 2, ambiguity 0, display 0.11 gives
    // 0.6 + 0.2 − 0.2 + 0.11 = 0.71. Ambiguity must be computed before the check below and before
    // the subtraction, as both read it; the good-enough flag is only set when the reading is
    // unambiguous.
    double score = score(taggingCandidate.getTagList(), country, taggingContext);
    TaggingContextualHelper.calculateTaggingAmbiguity(taggingCandidate);
    if (taggingCandidate.getTaggingAmbiguity().getAmbiguityScore() <= 0) {
      taggingCandidate.setGoodEnough(AdminCandidateGenerateHelper
          .isTaggingGoodEnough(taggingCandidate));
      if (haveSpecialPatternBoost(taggingCandidate)) {
        score += 0.2;
      }
    }
    // The pattern cost is stored on the candidate as well as used here, so other code can read it
    // after scoring.
    taggingCandidate.setPatternCost(AdminConstrain.getTagTypeOrderCost(taggingCandidate
        .getTagList(), country, taggingContext));
    score =
        score - taggingCandidate.getPatternCost() * 0.1
            - taggingCandidate.getTaggingAmbiguity().getAmbiguityScore()
            + getDisplayAdminPatternScore(taggingCandidate.getTagList(), country, taggingContext);

    // Unless negative scores are enabled, any negative total is lifted to 0.001, keeping weak
    // readings positive but below almost any real match.
    if (!KnowledgeConfig.enableMinusScore() && score < 0) {
      score = 0.001;
    }

    taggingCandidate.setScore(score);
  }

  private static double getDisplayAdminPatternScore(final List<Tag> tagList,
      final ACCountry country, QueryIdentifierContext context) {
    // Builds a pattern from the admin tags in order, e.g. CITY, STATE, POSTALCODE gives
    // "[city][state]" with count 2. If it matches one of the country's display patterns for the
    // request language (compared ignoring case), it earns 0.05 + 0.02 × the full tag count: 0.05 +
    // 0.06 = 0.11 here. No country, no patterns, or fewer than two admin tags give 0.
    double score = 0;
    if (country == null) {
      return score;
    }
    // Display patterns are keyed by the three-letter ISO 639-2/B language code, so the request
    // language is converted first.
    String language = LanguageCode.getISO6392BLanguageCode(context.getRequestLanguage());
    Collection<String> displayAdminPatterns =
        DisplayFormatterTemplate.getInstance().getDisplayAdminPatterns(country.getIso3Name(),
            language);
    if (CollectionUtils.isEmpty(displayAdminPatterns)) {
      return score;
    }
    StringBuffer adminPatternBuffer = new StringBuffer();
    int count = 0;
    for (Tag tag : tagList) {
      switch (tag.getType()) {
        case CITY:
        case TOPCITY:
          adminPatternBuffer.append("[city]");
          count++;
          break;
        case LOCALITY:
          adminPatternBuffer.append("[locality]");
          count++;
          break;
        case STATE:
          adminPatternBuffer.append("[state]");
          count++;
          break;
        case COUNTY:
          adminPatternBuffer.append("[county]");
          count++;
          break;
        default:
          break;
      }
    }
    if (count < 2) {
      return score;
    }
    for (String displayAdminPattern : displayAdminPatterns) {
      if (StringUtils.equalsIgnoreCase(displayAdminPattern, adminPatternBuffer.toString())) {
        score += 0.05 + 0.02 * tagList.size();
        break;
      }
    }
    return score;
  }

  private static boolean haveSpecialPatternBoost(TaggingCandidate taggingCandidate) {
    // True when at least two admin roles matched and either no postal code tag is present or the
    // tagging status shows the match lies in the postal code or matched its body; a single-role
    // reading never gets the boost.
    if (AdminCandidateGenerateHelper.adminRoleCount(taggingCandidate.getTagList()) <= 1) {
      return false;
    }
    boolean hasPostalCode = false;
    List<Tag> tagList = taggingCandidate.getTagList();
    if (CollectionUtils.isNotEmpty(tagList)) {
      for (Tag tag : tagList) {
        if (tag.getType() == TagType.POSTALCODE) {
          hasPostalCode = true;
          break;
        }
      }
    }
    if (hasPostalCode) {
      if (taggingCandidate.getTaggingStatus() != null
          && taggingCandidate.getTaggingStatus().getMatchedAdminStatus() != null
          && (taggingCandidate.getTaggingStatus().getMatchedAdminStatus().isInZipCode || taggingCandidate
          .getTaggingStatus().getMatchedAdminStatus().isZipBodyCodeMatch())) {
        return true;
      } else {
        return false;
      }
    }
    return true;
  }

  public static double score(List<Tag> tagList, ACCountry country,
      QueryIdentifierContext taggingContext) {
    // Sums the tag scores, capping a sole-role state at STATE_ONLY_MAX_SCORE when that is enabled;
    // no admin role gives 0. For fully known tags, the admin-only boost is added first and a
    // positive sum is multiplied by 1.2: CITY 0.5 and STATE 0.3 in an admin-only context give (0.8
    // + 0.05) × 1.2 = 1.02. A non-positive sum with a leading STATE or COUNTRY tag is raised to
    // 0.1.
    int roleCount = AdminCandidateGenerateHelper.adminRoleCount(tagList);
    if (roleCount == 0) {
      return 0;
    }

    double score = 0.0;
    for (Tag tag : tagList) {
      if (roleCount == 1 && KnowledgeConfig.enableStateOnlyMaxScore()
          && tag.getType() == TagType.STATE) {
        score += Math.min(STATE_ONLY_MAX_SCORE, tag.getScore());
      } else {
        score += tag.getScore();
      }
    }

    if (AdminCandidateGenerateHelper.noUnknown(tagList)) {
      // Because the boost comes first, a zero sum in an admin-only context becomes 0.05 and then
      // 0.06, skipping the 0.1 floor.
      if (taggingContext != null && taggingContext.isAdminOnly()) {
        score = score + ADMIN_ONLY_BOOST;
      }
      if (score > 0) {
        score *= 1.2;
      } else {
        if (roleCount >= 1 && tagList.get(0).isInTypeList(TagType.STATE, TagType.COUNTRY)) {
          score = Math.max(0.1, score);
        }
      }
    }

    return score;
  }

  public static double score(List<Tag> tagList, ACCountry country) {
    // A null context means no admin-only boost.
    return score(tagList, country, null);
  }

  public static List<Tag> generatePrepositionCandidate(String taggingTerm, ACCountry country,
      String language) throws IOException {

    // Tokenizes the punctuation-handled text with the simple tokenizer, then grows a suffix from
    // the last token backwards, down to index 1 but never index 0. Every suffix that is a
    // preposition for the country and language replaces the recorded term, so the longest one
    // wins. Tokens "a", "b", "c" with "c" at offset 4 as a preposition give UNKNOWN "a b" and
    // PREPOSITION "c"; a preposition must start after offset 1, otherwise null.
    List<Token> tokens =
        AdminCandidateGenerateHelper.getTokens("fake", AdminCandidateGenerateHelper
            .handlePunc(taggingTerm), AdminCandidateGenerateHelper.simpleTokenizer);

    StringBuffer prepositionBuffer = new StringBuffer();
    SearchTerm prepositionTerm = null;
    for (int i = tokens.size() - 1; i > 0; i--) {
      prepositionBuffer.insert(0, " ");
      prepositionBuffer.insert(0, tokens.get(i));
      if (!PrepositionIdentifier.isPreposition(country, prepositionBuffer.toString().trim(),
          language)) {
        continue;
      }

      prepositionTerm = new SearchTerm(prepositionBuffer.toString(), i, 1, tokens.get(i).start,
          tokens.get(tokens.size() - 1).end);
    }

    if (prepositionTerm != null && prepositionTerm.getStart() > 1) {
      List<Tag> tagList = new ArrayList<Tag>();
      // Ending the unknown text one character before the preposition drops the separator between
      // them.
      tagList.add(new Tag(TagType.UNKNOWN, taggingTerm
          .substring(0, prepositionTerm.getStart() - 1), 0));
      tagList.add(new Tag(TagType.PREPOSITION, taggingTerm.substring(prepositionTerm.getStart(),
          prepositionTerm.getEnd()), 0));
      return tagList;
    }

    return null;
  }

  public static List<Tag> generateCountryCandidate(String taggingTerm, ACCountry country)
      throws IOException {

    // Same suffix search as for prepositions, but the suffix must parse to exactly the given
    // country and may start at token 0, so the longest matching suffix wins. When it covers the
    // whole text only a COUNTRY tag is returned; with text before it, that text becomes a leading
    // UNKNOWN tag. No match gives null.
    List<Token> tokens =
        AdminCandidateGenerateHelper.getTokens("fake", AdminCandidateGenerateHelper
            .handlePunc(taggingTerm), AdminCandidateGenerateHelper.simpleTokenizer);

    StringBuffer countryBuffer = new StringBuffer();
    SearchTerm countryTerm = null;
    for (int i = tokens.size() - 1; i >= 0; i--) {
      countryBuffer.insert(0, " ");
      countryBuffer.insert(0, tokens.get(i));
      if (!(KnowledgeUtil.getInstance().parseACCountry(countryBuffer.toString().trim()) == country)) {
        continue;
      }
      countryTerm = new SearchTerm(countryBuffer.toString(), i, 1, tokens.get(i).start, // start
          tokens.get(tokens.size() - 1).end);// end
    }

    if (countryTerm != null) {
      List<Tag> tagList = new ArrayList<Tag>();
      if (countryTerm.getStart() > 1) {
        tagList.add(new Tag(TagType.UNKNOWN, taggingTerm.substring(0, countryTerm.getStart() - 1),
            0));
      }
      tagList.add(new Tag(TagType.COUNTRY, taggingTerm
          .substring(countryTerm.getStart(), countryTerm.getEnd()), 0));
      return tagList;
    }

    return null;
  }

  /**
   * *******************
   * ------------------------------ Core Algorithm ----------------------------------
   * ***************************
   */

  // record punctuation directly before and after the term in the query
  private void appendPunctuations(SearchTerm candidate, String queryString) {
    // Records only the single character directly before the start and at the end offset, and only
    // when StringHelper treats it as punctuation; a null term or empty query leaves the term
    // unchanged, and the bounds checks keep both lookups inside the query.
    if ((candidate != null) && (!StringUtils.isEmpty(queryString))) {
      if ((candidate.getStart() > 0)
          && (StringHelper.isPunctuation(queryString.charAt(candidate.getStart() - 1)))) {
        candidate.setPrefixPunctuation(String.valueOf(queryString.charAt(candidate.getStart() - 1)));
      }
      if ((candidate.getEnd() < queryString.length())
          && (StringHelper.isPunctuation(queryString.charAt(candidate.getEnd())))) {
        candidate.setSuffixPunctuation(String.valueOf(queryString.charAt(candidate.getEnd())));
      }
    }
  }

  // generate all possible candidates from token list
  private List<List<SearchTerm>> generateAdminCandidate(String queryString,
      List<Token> tokenList, GeoCode curLocation, ACCountry country, boolean fromEnd,
      IdentifyContext identifyContext) throws IOException {
    // Greedy longest-match split. From startOffset, tokens are joined one at a time (prepended
    // when working from the end) and each growing term is looked up for a role; the longest term
    // with a role is kept and the scan moves past it. A term that gets a role but is judged
    // ambiguous also emits an alternative: the terms fixed so far, the longest role term before
    // it, and an unknown term for the rest of the query. The main split is added first unless its
    // leading unknown text is ambiguous, in which case it goes last.
    if (CollectionUtils.isEmpty(tokenList)) {
      return Collections.emptyList();
    }

    List<Token> workingTokenList = new ArrayList<Token>(tokenList);

    // From the end the token list is reversed, so index 0 is the last query token; the copy keeps
    // the caller's list unchanged.
    if (fromEnd) {
      Collections.reverse(workingTokenList);
    }

    List<List<SearchTerm>> searchTermLists = new ArrayList<List<SearchTerm>>();
    List<SearchTerm> results = new ArrayList<SearchTerm>();

    TermContext context = new TermContext();
    context.fromEnd = fromEnd;
    context.tokens = workingTokenList;

    // Tokens are rejoined with the country's appender, so term text matches how admin names are
    // written in that language.
    String appender = getAppender(country, identifyContext.queryTaggingContext);
    if ((workingTokenList == null) || (workingTokenList.isEmpty())) {
      return searchTermLists;
    }
    int startOffset = 0;

    while (startOffset <= workingTokenList.size() - 1) {

      StringBuffer searchTermStr = new StringBuffer();
      int furthestRoleIndex = -1;
      SearchTerm furthestSearchTerm = null;

      // Character span of the growing term: from the end only its start moves left, otherwise only
      // its end moves right.
      int startIndex = workingTokenList.get(startOffset).start;
      int endIndex = workingTokenList.get(startOffset).end;

      for (int i = 0; i < workingTokenList.size() - startOffset; i++) {

        // Tokens PrepositionIdentifier treats as X marks are not joined or looked up, but i still
        // advances, so a role index counts them as covered.
        if (PrepositionIdentifier.isXmarks(null, workingTokenList.get(startOffset + i).term)) {
          continue;
        }

        if (i == 0) {
          searchTermStr.append(workingTokenList.get(startOffset + i).term);
        } else if (fromEnd) {
          searchTermStr.insert(0, appender);
          searchTermStr.insert(0, workingTokenList.get(startOffset + i).term);
          startIndex = workingTokenList.get(startOffset + i).start;
        } else {
          searchTermStr.append(appender).append(workingTokenList.get(startOffset + i).term);
          endIndex = workingTokenList.get(startOffset + i).end;
        }

        // The term records its first token position and a length of i + 1 tokens, including
        // skipped ones, plus its character span in the query.
        SearchTerm nextSearchTerm =
            new SearchTerm(searchTermStr.toString(), startOffset, i + 1, startIndex, endIndex);
        nextSearchTerm.setOriginalTerm(StringUtils.substring(queryString, startIndex, endIndex));
        appendPunctuations(nextSearchTerm, queryString);

        STimer.push("roleByLookup");
        this.roleIdentifier.identifyRoleByLookup(nextSearchTerm, context, curLocation, country,
            identifyContext);
        STimer.pop();
        // Only ambiguity checks not exempted by meetSkipAmbiguousCheck can emit alternatives; a
        // role term itself is still kept as the furthest match below.
        if (nextSearchTerm.hasRole()
            && !meetSkipAmbiguousCheck(nextSearchTerm, identifyContext)
            && TaggingContextualHelper.isAmbiguousAdminToken(nextSearchTerm, workingTokenList,
            startOffset + i, country)) {

          // Copied so the alternative does not share term objects with results, which keeps
          // growing after this point.
          List<SearchTerm> candidate = copySearchTermList(results);
          SearchTerm unknown;
          int unknownTokenIndex;
          // With no earlier role at this offset the unknown text starts at startOffset; otherwise
          // it starts right after the longest earlier role term, which is kept in the alternative.
          if (furthestRoleIndex == -1) {
            unknownTokenIndex = startOffset;
          } else {
            unknownTokenIndex = startOffset + furthestRoleIndex + 1;
            candidate.add(furthestSearchTerm);
          }

          // From the end, the unknown text is the query prefix up to the end of the token at
          // unknownTokenIndex; at index 0, the last token, it is the whole query.
          if (fromEnd) {
            if (unknownTokenIndex > 0) {
              unknown =
                  new SearchTerm(queryString.substring(0,
                      workingTokenList.get(unknownTokenIndex).end), 0, 1, 0,
                      workingTokenList.get(unknownTokenIndex).end);
            } else {
              unknown = new SearchTerm(queryString, 0, 1, 0, queryString.length());
            }
          } else {
            unknown =
                new SearchTerm(queryString.substring(workingTokenList.get(unknownTokenIndex).start),
                    unknownTokenIndex, 1, workingTokenList.get(unknownTokenIndex).start, queryString
                    .length());
          }

          unknown.setUnknown(true);
          candidate.add(unknown);

          appendPunctuations(unknown, queryString);

          // Reversing restores query order, putting the unknown term first for from-end
          // alternatives.
          if (fromEnd) {
            Collections.reverse(candidate);
          }

          searchTermLists.add(candidate);

          // create partial candidates from the unknown part
          if (i > 0 && unknownTokenIndex > 0) {
            List<List<SearchTerm>> partialSearchTermList =
                generatePartialCandidate(candidate, unknown, curLocation, country, identifyContext,
                    fromEnd);
            if (CollectionUtils.isNotEmpty(partialSearchTermList)) {
              searchTermLists.addAll(partialSearchTermList);
            }
          }
        }

        // Updated after the ambiguity check so the alternative above carries the previous longest
        // role term, not the ambiguous one.
        if (nextSearchTerm.hasRole()) {
          furthestRoleIndex = i;
          furthestSearchTerm = nextSearchTerm;
        }
      }

      // Trace from the end for "a b c" with only "c" having a role: offset 0 keeps "c", offset 1
      // finds no role for "b" or "a b", so the unknown is "a b" and the reversed result is unknown
      // "a b", then "c".
      if (furthestRoleIndex != -1) {
        results.add(furthestSearchTerm);

        startOffset += furthestRoleIndex + 1; // move to the next position
        // this admin type can be from either end or from start
        if ((fromEnd)
            || AdminOrder.tryFromStart(AdminConstrain.getAdminOrder(country, identifyContext.queryTaggingContext
            .getRequestLanguage()))) {
          continue;
        }
      }

      // append unknown term if necessary
      SearchTerm unknown = null;
      if (fromEnd) {
        if (startOffset > 0) {
          unknown =
              new SearchTerm(queryString.substring(0, workingTokenList.get(startOffset).end), 0, 1, 0,
                  workingTokenList.get(startOffset).end);
        } else {
          unknown = new SearchTerm(queryString, 0, 1, 0, queryString.length());
        }
      } else {
        // From the start no unknown term is added once every token has been consumed.
        if (startOffset < workingTokenList.size()) {
          unknown =
              new SearchTerm(queryString.substring(workingTokenList.get(startOffset).start),
                  startOffset, 1, workingTokenList.get(startOffset).start, queryString.length());
        }
      }

      appendPunctuations(unknown, queryString);

      if (unknown != null) {
        unknown.setUnknown(true);
        results.add(unknown);
      }
      break;
    }

    if (fromEnd) {
      Collections.reverse(results);
    }

    // A leading unknown whose text the country marks as ambiguous pushes the main split to the
    // end, leaving alternatives in front.
    TaggingAmbiguity taggingAmbiguity = new TaggingAmbiguity();
    if (results.get(0).isUnknown) {
      taggingAmbiguity =
          TaggingContextualHelper.getUnknownAmbiguity(country, results.get(0).getTerm());
    }
    if (taggingAmbiguity.getAmbiguityScore() > 0) {
      searchTermLists.add(results);
    } else {
      searchTermLists.add(0, results);
    }

    // also try without normalization and add candidates not already present
    if (country != null && identifyContext.isNormalized) {
      // The recursion goes only one level deep because the nested context has isNormalized false.
      IdentifyContext taggingContext = new IdentifyContext(identifyContext.queryTaggingContext);
      taggingContext.isNormalized = false;
      List<List<SearchTerm>> originalSearchTerms =
          generateAdminCandidate(queryString, tokenList, curLocation, country, fromEnd,
              taggingContext);
      if (CollectionUtils.isNotEmpty(originalSearchTerms)) {
        List<List<SearchTerm>> nonDuplicatedList = new ArrayList<List<SearchTerm>>();
        for (List<SearchTerm> search : originalSearchTerms) {
          boolean hasDuplicated = false;
          // A split counts as a duplicate when any list already present has the same size and
          // equal term text at every position; offsets and roles are not compared, and lists kept
          // earlier in this loop are not compared against.
          for (List<SearchTerm> existedSearch : searchTermLists) {
            if (search.size() != existedSearch.size()) {
              continue;
            }
            boolean same = true;
            for (int i = 0; i < search.size(); i++) {
              if (!search.get(i).term.equals(existedSearch.get(i).term)) {
                same = false;
                break;
              }
            }
            if (same) {
              hasDuplicated = true;
            }
          }
          if (!hasDuplicated) {
            nonDuplicatedList.add(search);
          }
        }
        searchTermLists.addAll(nonDuplicatedList);
      }
    }

    return searchTermLists;
  }

  private boolean meetSkipAmbiguousCheck(final SearchTerm term, final IdentifyContext context) {
    // Applies only to Korean requests with the special-character flag on: the ambiguity check is
    // skipped when the term is followed by special characters and the text from one character past
    // its end, trimmed, is not numeric. If the term ends within one character of the query end,
    // the first test alone decides.
    if (Locale.KOREA.getLanguage().equalsIgnoreCase(
        context.queryTaggingContext.getRequestLanguage())
        && KnowledgeConfig.enableRespectSpecailCharsSeperate()) {
      boolean result =
          SearchTermRoleIdentifyHelper.isSearchTermFollowingBySpecialChars(term, context);
      if (!result) {
        return false;
      }
      String fullQuery = context.queryTaggingContext.getQuery();
      if (term.getEnd() + 1 < fullQuery.length()) {
        result = !StringUtils.isNumeric(fullQuery.substring(term.getEnd() + 1).trim());
      }
      return result;
    }
    return false;
  }

  protected static String getAppender(ACCountry country, QueryIdentifierContext taggingContext) {
    // Joiner used to rebuild terms from tokens and to merge unknown names: empty for China and
    // Taiwan with Chinese ("zh"), South Korea with Korean ("ko"), and Thailand with "th"; a single
    // space otherwise.
    String appender;
    if (country == ACCountry.CHINA
        && Locale.CHINESE.getLanguage().equalsIgnoreCase(taggingContext.getRequestLanguage())) {
      appender = "";
    } else if (country == ACCountry.SOUTH_KOREA
        && Locale.KOREAN.getLanguage().equalsIgnoreCase(taggingContext.getRequestLanguage())) {
      appender = "";
    } else if (country == ACCountry.TAIWAN
        && Locale.CHINESE.getLanguage().equalsIgnoreCase(taggingContext.getRequestLanguage())) {
      appender = "";
    } else if (country == ACCountry.THAILAND
        && "th".equalsIgnoreCase(taggingContext.getRequestLanguage())) {
      appender = "";
    } else {
      appender = " ";
    }
    return appender;
  }

  private List<List<SearchTerm>> generatePartialCandidate(List<SearchTerm> candidate,
      SearchTerm unknownTerm, GeoCode curLocation, ACCountry country, IdentifyContext context,
      boolean fromEnd) throws IOException {
    // generate partial candiate
    if (country == null || candidate.size() == 1 && candidate.get(0).isUnknown()) {
      return null;
    }

    List<Token> tokenList =
        AdminCandidateGenerateHelper.getTokens(unknownTerm.getTerm(), country);

    // Re-splits the unknown text with the same direction and context, so the normalization flag
    // carries over into this recursion.
    List<List<SearchTerm>> partialSearchTermList =
        generateAdminCandidate(unknownTerm.getTerm(), tokenList, curLocation, country, fromEnd,
            context);

    // The nested split measured offsets inside the unknown text; shifting them maps the terms back
    // onto the full query.
    rewriteTermIndex(partialSearchTermList, unknownTerm);

    List<List<SearchTerm>> candidateList = new ArrayList<List<SearchTerm>>();
    if (CollectionUtils.isNotEmpty(partialSearchTermList)) {
      for (List<SearchTerm> partialSearchTermCandidate : partialSearchTermList) {
        // Splits that found no role in the unknown text are skipped; each remaining one is
        // combined with copies of the outer candidate's known terms, before them from the end and
        // after them from the start.
        if (!(partialSearchTermCandidate.size() == 1 && partialSearchTermCandidate.iterator().next().isUnknown)) {
          List<SearchTerm> probableCandidate = new ArrayList<SearchTerm>();
          if (fromEnd) {
            probableCandidate.addAll(partialSearchTermCandidate);
          }
          for (SearchTerm oldSearchTerm : candidate) {
            if (!oldSearchTerm.isUnknown()) {
              probableCandidate.add(new SearchTerm(oldSearchTerm));
            }
          }
          if (!fromEnd) {
            probableCandidate.addAll(partialSearchTermCandidate);
          }
          candidateList.add(probableCandidate);
        }
      }
    }
    return candidateList;
  }

  private void rewriteTermIndex(List<List<SearchTerm>> searchTermListList, SearchTerm unknownTerm) {
    // Mutates the terms in place: with the unknown starting at offset 10, a nested term at 0 to 4
    // becomes 10 to 14.
    if (CollectionUtils.isNotEmpty(searchTermListList)) {
      for (List<SearchTerm> searchTermList : searchTermListList) {
        for (SearchTerm searchTerm : searchTermList) {
          searchTerm.setStart(searchTerm.getStart() + unknownTerm.getStart());
          searchTerm.setEnd(searchTerm.getEnd() + unknownTerm.getStart());
        }
      }
    }
  }

  // this will deep copy
  List<SearchTerm> copySearchTermList(List<SearchTerm> searchTermList) {
    // Each entry is a new SearchTerm built by the copy constructor, so the returned list and the
    // source list hold different term objects.
    List<SearchTerm> copyList = new ArrayList<SearchTerm>();
    for (SearchTerm searchTerm : searchTermList) {
      SearchTerm newSearchTerm = new SearchTerm(searchTerm);
      copyList.add(newSearchTerm);
    }
    return copyList;
  }

  /**
   * expand candidate into more possible candidates with different roles.
   *
   * @param bestCadidate best candidate
   * @param candidate    cuurent candidate
   * @param candidates   expand candidates
   * @param idx          current search term index
   * @param country
   */
  private void expandCandidate(List<SearchTerm> bestCadidate, List<SearchTerm> candidate,
      List<SearchTermCandidate> candidates, int idx, ACCountry country) {

    // Backtracking enumeration: each term is copied with its roles cleared, and for every role the
    // country supports that the original term has, only that role is set and the next index is
    // explored. Two terms that can each be city or state yield up to four lists, kept only if
    // AdminConstrain accepts them. A term with no supported role stops its branch, so no list is
    // produced for it.
    if (idx == bestCadidate.size()) {
      if (AdminConstrain.isValidCandidate(candidate, country)) {
        List<SearchTerm> searchTermList = new ArrayList<SearchTerm>(candidate.size());
        // deep copy
        for (int i = 0; i < candidate.size(); i++) {
          // Copied because the working terms are reused and their role flags reset as the
          // recursion unwinds.
          searchTermList.add(new SearchTerm(candidate.get(i)));
        }
        candidates.add(new SearchTermCandidate(searchTermList));
      }
      return;
    }

    SearchTerm curTerm = bestCadidate.get(idx);

    SearchTerm searchTerm = new SearchTerm(curTerm);
    searchTerm.clearRole();
    candidate.add(searchTerm);

    for (TagType tagType : AdminConstrain.supportedRole(country)) {
      if (TagType.NEIGHBOURHOOD.equals(tagType) && bestCadidate.get(idx).isNeighbourhood()) {
        searchTerm.setNeighbourhood(true);
        expandCandidate(bestCadidate, candidate, candidates, idx + 1, country);
        searchTerm.setNeighbourhood(false);
      }

      if (TagType.LOCALITY.equals(tagType) && bestCadidate.get(idx).isLocality()) {
        searchTerm.setLocality(true);
        expandCandidate(bestCadidate, candidate, candidates, idx + 1, country);
        searchTerm.setLocality(false);
      }

      if (TagType.CITY.equals(tagType) && bestCadidate.get(idx).isCity()) {
        searchTerm.setCity(true);
        expandCandidate(bestCadidate, candidate, candidates, idx + 1, country);
        searchTerm.setCity(false);
      }

      if (TagType.COUNTY.equals(tagType) && bestCadidate.get(idx).isCounty()) {
        searchTerm.setCounty(true);
        expandCandidate(bestCadidate, candidate, candidates, idx + 1, country);
        searchTerm.setCounty(false);
      }

      if (TagType.STATE.equals(tagType) && bestCadidate.get(idx).isState()) {
        searchTerm.setState(true);
        expandCandidate(bestCadidate, candidate, candidates, idx + 1, country);
        searchTerm.setState(false);
      }

      if (TagType.POSTALCODE.equals(tagType) && bestCadidate.get(idx).isZip()) {
        searchTerm.setZip(true);
        expandCandidate(bestCadidate, candidate, candidates, idx + 1, country);
        searchTerm.setZip(false);
      }

      if (TagType.COUNTRY.equals(tagType) && bestCadidate.get(idx).isCountry()) {
        searchTerm.setCountry(true);
        expandCandidate(bestCadidate, candidate, candidates, idx + 1, country);
        searchTerm.setCountry(false);
      }
    }

    // Removing the term restores the list for the caller's next role choice.
    candidate.remove(candidate.size() - 1);
  }

  protected List<TaggingCandidate> genTag(String query, List<SearchTerm> bestCadidate,
      SearchTerm unknownTerm, boolean fromEnd, GeoCode currentLoc, ACCountry country,
      QueryIdentifierContext context) throws IOException {
    // Expands the best split into role combinations, orders them by admin pattern when the country
    // is known, and verifies them against the index. Country-only combinations are accepted
    // without verification. Others are verified while every verified tag so far is far away or a
    // country, or when the combination has zero type cost. The context's verified cache skips
    // combinations already checked for the country, and the loop stops after a batch that contains
    // a tag inside a postal code.
    List<SearchTerm> singleCandidate = new ArrayList<SearchTerm>();
    List<SearchTermCandidate> candidateList = new ArrayList<SearchTermCandidate>(20);
    SearchTermCandidateHelper.cleanSearchTermCandidate(bestCadidate, country);
    expandCandidate(bestCadidate, singleCandidate, candidateList, 0, country);
    if (country != null) {
      AdminConstrain.sortCandidatesByPattern(candidateList, country, context);
    }

    AdminCandidateGenerateHelper.isOnlyCityOrLocality(candidateList);
    List<TaggingCandidate> resultTaggingCandidateList = new LinkedList<TaggingCandidate>();
    boolean allFaraway = true;
    boolean foundZip = false;
    for (SearchTermCandidate candidate : candidateList) {
      if (AdminConstrain.isValidCountryOnlyTag(candidate.tagList)) {
        resultTaggingCandidateList.add(new TaggingCandidate(candidate.tagList,
            candidate.searchTermList));
        continue;
      }
      boolean isZeroCost = candidate.tagTypeCost <= 0;

      // Once a verified reading has a nearby admin tag, only zero-cost combinations are still
      // verified.
      if (allFaraway || isZeroCost) {
        if (context != null) {
          if (country != null) {
            if (context.hasBeenVerified(country, candidate)) {
              continue;
            } else {
              context.addVerified(country, candidate);
            }
          } else {
            if (context.hasBeenVerifiedWithoutCountry(candidate)) {
              continue;
            } else {
              context.addVerifiedWithoutCountry(candidate);
            }
          }
        }

        List<SearchTerm> searchTermList = candidate.searchTermList;
        STimer.push("AdminVerify");
        STimer.verbose("candidate", candidate.toString() + "@" + country);
        List<TaggingCandidate> taggingCandidateList =
            verifyTags(query, searchTermList, currentLoc, country, context);
        STimer.pop();
        // From the start with known unknown text, a reading survives only if its tags followed by
        // one UNKNOWN tag form a valid from-start pattern for the country and language.
        if (CollectionUtils.isNotEmpty(taggingCandidateList) && unknownTerm != null
            && unknownTerm.getStart() != -1 && !fromEnd) {
          // check possible admin at start
          List<TaggingCandidate> verifiedTaggingCandidateList = new ArrayList<TaggingCandidate>();
          for (TaggingCandidate verifueCandidate : taggingCandidateList) {
            List<Tag> tagList = new ArrayList<Tag>(verifueCandidate.getTagList());
            tagList
                .add(new Tag(TagType.UNKNOWN, "unknown", 0));
            if (AdminPatternConfiguration.getInstance().isValidPatternFromStart(tagList, country,
                context.getRequestLanguage())) {
              verifiedTaggingCandidateList.add(verifueCandidate);
            }
          }
          taggingCandidateList = verifiedTaggingCandidateList;
        }
        if (CollectionUtils.isEmpty(taggingCandidateList)) {
          continue;
        }
        for (TaggingCandidate taggingCandidate : taggingCandidateList) {
          for (Tag tag : taggingCandidate.getTagList()) {
            if (!tag.isFarAway() && !tag.isCountryTag()) {
              allFaraway = false;
            }
            if (tag.isInZip()) {
              foundZip = true;
            }
          }
          resultTaggingCandidateList.add(taggingCandidate);
        }
        if (foundZip) {
          break;
        }
      }
    }
    return resultTaggingCandidateList;
  }

  /**
   * Return all possible candidates that could probably be labeled.
   */

  public List<TaggingCandidate> genTagWithUnknown(String query, List<SearchTerm> searchTermCandidate,
      GeoCode currentLoc, ACCountry country, boolean fromEnd, QueryIdentifierContext context)
      throws IOException {
    // Merges all unknown terms into one span, from the first one's start to the last one's end,
    // and places it in front (from the end) or behind the known terms. Each getNextCandidate call
    // moves one more term into the unknown span, and genTag is retried until it yields readings or
    // no terms remain. Known terms A, B with unknown C from the start try A, B first, then A with
    // unknown B to C. The first non-empty result is returned with the unknown tag attached on the
    // matching side.
    SearchTerm unknownTerm = new SearchTerm("", -1, 1);
    List<SearchTerm> knownTermList = new ArrayList<SearchTerm>();
    for (SearchTerm searchTerm : searchTermCandidate) {
      if (searchTerm.isUnknown()) {
        if (unknownTerm.getStart() == -1) {
          unknownTerm.setStart(searchTerm.getStart());
          unknownTerm.setPosition(searchTerm.getPosition());
        }
        unknownTerm.setEnd(searchTerm.getEnd());
      } else {
        knownTermList.add(searchTerm);
      }
    }

    // With no known term there is nothing to verify, so an empty list is returned.
    if (knownTermList.size() == 0) {
      return Collections.emptyList();
    }

    LinkedList<SearchTerm> searchTerms = new LinkedList<SearchTerm>(knownTermList);
    // handle unknown always merge by fromEnd flag.
    if (fromEnd) {
      searchTerms.addFirst(unknownTerm);
    } else {
      searchTerms.addLast(unknownTerm);
    }

    while (getNextCandidate(query, searchTerms, unknownTerm, country, fromEnd)) {
      List<TaggingCandidate> taggingCandidates;
      if ((taggingCandidates =
          genTag(query, searchTerms, unknownTerm, fromEnd, currentLoc, country, context)) != null
          && taggingCandidates.size() > 0) {
        List<TaggingCandidate> candidates = new LinkedList<TaggingCandidate>();
        for (TaggingCandidate candidate : taggingCandidates) {
          LinkedList<Tag> tagList = new LinkedList<Tag>(candidate.getTagList());
          LinkedList<SearchTerm> searchTermList =
              new LinkedList<SearchTerm>(candidate.getSearchTermList());
          // A start of -1 means the query had no unknown part and nothing has been absorbed yet,
          // so no unknown tag is attached.
          if (unknownTerm.getStart() != -1) {
            Tag tag = AdminCandidateGenerateHelper.generateUnknownTag(query, unknownTerm);
            // merge by fromEnd flag.
            if (fromEnd) {
              tagList.addFirst(tag);
              searchTermList.addFirst(unknownTerm);
            } else {
              tagList.addLast(tag);
              searchTermList.addLast(unknownTerm);
            }
          }
          // The same unknownTerm object is placed in every returned candidate's search-term list.
          TaggingCandidate candidate0 =
              new TaggingCandidate(tagList, searchTermList, candidate.getTaggingStatus());
          candidates.add(candidate0);
        }
        return candidates;
      }
    }
    return Collections.emptyList();
  }

  protected boolean getNextCandidate(String query, LinkedList<SearchTerm> taggingCandidate,
      SearchTerm unknownTerm, ACCountry country, boolean fromEnd) throws IOException {
    // Removes the term on the unknown side and widens the unknown span to cover it. From the start
    // one term is absorbed per call; from the end absorption continues while the span ends within
    // a preposition for the country. Returns false only when the list runs empty.
    while (taggingCandidate.size() > 0) {
      if (fromEnd) {
        SearchTerm firstTerm = taggingCandidate.removeFirst();
        if (unknownTerm.getEnd() == -1 || firstTerm.getEnd() > unknownTerm.getEnd()) {
          unknownTerm.setEnd(firstTerm.getEnd());
        }
        if (unknownTerm.getStart() == -1 || firstTerm.getStart() < unknownTerm.getStart()) {
          unknownTerm.setStart(firstTerm.getStart());
        }
        if (!TaggingContextualHelper.endsWithWithinPreposition(query, unknownTerm, country)) {
          return true;
        }
      } else {
        SearchTerm lastTerm = taggingCandidate.removeLast();
        if (unknownTerm.getEnd() == -1 || lastTerm.getEnd() > unknownTerm.getEnd()) {
          unknownTerm.setEnd(lastTerm.getEnd());
        }
        if (unknownTerm.getStart() == -1 || lastTerm.getStart() < unknownTerm.getStart()) {
          unknownTerm.setStart(lastTerm.getStart());
        }
        return true;
      }
    }
    return false;
  }

  /*-------------------------------------Verify Part-----------------------------------------*/

  private List<TaggingCandidate> verifyTags(String query, List<SearchTerm> tagTermCandidate,
      GeoCode currentLoc, ACCountry country, QueryIdentifierContext taggingContext)
      throws IOException {

    // Builds one Lucene query from the role terms: neighbourhood and locality terms are required
    // unless knowledge-ensured, city, county, state and explicit country terms are required, and a
    // known country adds a required filter. The postal code is kept as a separate query. With a
    // postal code the admin-plus-zip search is tried first; otherwise, or when it finds nothing
    // but the code fits its pattern with other admin terms, verification uses the most specific
    // admin role present. Returns null when the admin search finds nothing, an empty list when
    // nothing can be verified.
    BooleanQuery qry = new BooleanQuery();

    SearchTerm zipSearchTerm = null;
    SearchTerm neighborHoodSearchTerm = null;
    SearchTerm localitySearchTerm = null;
    SearchTerm citySearchTerm = null;
    SearchTerm stateSearchTerm = null;
    SearchTerm countySearchTerm = null;
    Query zipQuery = null;
    for (SearchTerm searchTerm : tagTermCandidate) {
      if (searchTerm.isNeighbourhood()) {
        neighborHoodSearchTerm = searchTerm; // make clear neighbourhood exists
        if (searchTerm.isKnowledgeEnsured()) {
          // no must for knowledge neighbourhood
          qry.add(MultifieldQueryHelper.genNeighbourhoodQuery(searchTerm), BooleanClause.Occur.SHOULD);
        } else {
          qry.add(MultifieldQueryHelper.genNeighbourhoodQuery(searchTerm), BooleanClause.Occur.MUST);
        }
      } else if (searchTerm.isLocality()) {
        localitySearchTerm = searchTerm;
        if (searchTerm.isKnowledgeEnsured()) {
          // no must for knowledge locality
          qry.add(MultifieldQueryHelper.genLocalityQuery(searchTerm), BooleanClause.Occur.SHOULD);
        } else {
          qry.add(MultifieldQueryHelper.genLocalityQuery(searchTerm), BooleanClause.Occur.MUST);
        }
      } else if (searchTerm.isCity()) {
        citySearchTerm = searchTerm;
        qry.add(MultifieldQueryHelper.genCityQuery(searchTerm), BooleanClause.Occur.MUST);
      } else if (searchTerm.isCounty()) {
        countySearchTerm = searchTerm;
        qry.add(MultifieldQueryHelper.genCountyQuery(searchTerm), BooleanClause.Occur.MUST);
      } else if (searchTerm.isState()) {
        stateSearchTerm = searchTerm;
        qry.add(MultifieldQueryHelper.genStateQuery(searchTerm, country), BooleanClause.Occur.MUST);
      } else if (searchTerm.isZip()) {
        // zip code is not added to the admin query
        zipSearchTerm = searchTerm;
        zipQuery = MultifieldQueryHelper.genZipQuery(searchTerm);
      } else if (searchTerm.getNormalizedCountry() != null) {
        qry.add(MultifieldQueryHelper.genCountryQuery(searchTerm.getNormalizedCountry()),
            BooleanClause.Occur.MUST);
      }
    }

    // add country filter
    if (country != null) {
      qry.add(MultifieldQueryHelper.genCountryQuery(country), BooleanClause.Occur.MUST);
    }

    // The zip code is looked up before either branch so the admin-only path can still filter
    // statuses by nearness to it.
    ZipCode zipCode = getZipCode(zipQuery, zipSearchTerm, country);

    List<TaggingCandidate> taggingCandidateList = new ArrayList<TaggingCandidate>();

    if (zipQuery != null) {
      // Scan admin geo by postcode first
      BooleanQuery fullMatchQuery = new BooleanQuery();
      if (qry != null && qry.getClauses().length > 0) {
        fullMatchQuery.add(qry, Occur.MUST);
      }
      fullMatchQuery.add(zipQuery, Occur.MUST);
      DocIdsCollector docIdsCollector = new DocIdsCollector();
      adminSearcher.search(fullMatchQuery, docIdsCollector);
      List<Integer> docIds = docIdsCollector.getIds();
      // Hits mean the admin area lies inside the postal code; a known country uses only the first
      // hit, a null country gives one reading per distinct country among the hits.
      if (docIds != null && docIds.size() > 0) {
        CityStatus cityStatus = new CityStatus();
        cityStatus.isInZipCode = true;
        if (stateSearchTerm != null) {
          AdminCandidateGenerateHelper.setNormalizedState(cityStatus, stateSearchTerm.getTerm(),
              docIds, country, taggingContext.getRequestLanguage());
        }
        if (country == null) {
          // Documents without a country or from an already-seen country are skipped, so each
          // country yields one reading from its first hit.
          Set<String> countrySet = new HashSet<String>();
          for (Integer docId : docIds) {
            Document doc = adminSearcher.getIndexReader().document(docId);
            String countryIso3 = Doc2GeocodedAddressHelper.getCountry(doc);
            if (countryIso3 == null || countrySet.contains(countryIso3)) {
              continue;
            }
            countrySet.add(countryIso3);
            CityStatus countryCityStatus = new CityStatus();
            countryCityStatus.isInZipCode = true;
            // The state depends only on the state term and the hits, so it is the one worked out
            // for cityStatus above.
            countryCityStatus.setNormalizedState(cityStatus.getNormalizedState());
            populateAdminCenterCityStatus(countryCityStatus, doc, currentLoc);
            // These statuses are appended to the context, unlike the admin-only path, which
            // replaces the context's list.
            taggingContext.getAdminCandidateStatus().addAll(
                AdminCandidateGenerateHelper.getCityStatus(adminSearcher, Arrays.asList(docId),
                    currentLoc, zipCode, taggingContext));
            countryCityStatus.getDetailInfoMap().put(docId, doc);
            taggingCandidateList.add(AdminCandidateGenerateHelper.generateTags(query,
                tagTermCandidate, countryCityStatus, true, KnowledgeUtil.getInstance().parseACCountry(
                    countryIso3), taggingContext));
          }
        } else {
          Document doc = adminSearcher.getIndexReader().document(docIds.get(0));
          cityStatus.getDetailInfoMap().put(docIds.get(0), doc);
          populateAdminCenterCityStatus(cityStatus, doc, currentLoc);
          taggingCandidateList.add(AdminCandidateGenerateHelper.generateTags(query,
              tagTermCandidate, cityStatus, true, country, taggingContext));
        }
        return taggingCandidateList;
      } else {
        // A postal code alone that fits the code pattern is accepted with an empty status; with
        // other admin terms, a null country or a code that does not fit the pattern ends
        // verification here.
        if (citySearchTerm == null && stateSearchTerm == null && neighborHoodSearchTerm == null
            && localitySearchTerm == null && countySearchTerm == null && zipSearchTerm.isZipPatternMatch()) {
          taggingCandidateList.add(AdminCandidateGenerateHelper.generateTags(query,
              tagTermCandidate, new CityStatus(), false, country, taggingContext));
          return taggingCandidateList;
        } else if (country == null || (zipSearchTerm != null && !zipSearchTerm.isZipPatternMatch())) {
          return Collections.emptyList();
        }
      }
    }

    if (localitySearchTerm == null && neighborHoodSearchTerm == null && citySearchTerm == null
        && countySearchTerm == null && stateSearchTerm == null) {
      return Collections.emptyList();
    }

    Query fullQuery = qry;

    // At most 20 statuses are built, or 5 when only a state or county names the area.
    int maxCityStatusCount = 20;
    if ((stateSearchTerm != null || countySearchTerm != null) && citySearchTerm == null
        && localitySearchTerm == null && neighborHoodSearchTerm == null) {
      maxCityStatusCount = 5;
    }

    List<Integer> docIds;
    // Hits are fetched by the most specific role present, checked in the order neighbourhood,
    // locality, city, county, state; for a lone neighbourhood or locality with a location, too
    // many hits are replaced by the nearest ones.
    if (neighborHoodSearchTerm != null) {
      docIds = TaggingVerifyHelper.getNeighbourhoodDocIds(adminSearcher, fullQuery);
      if (docIds.size() > maxCityStatusCount && localitySearchTerm == null && citySearchTerm == null
          && stateSearchTerm == null && countySearchTerm == null && currentLoc != null) {
        docIds = TaggingVerifyHelper.getNearestNeighbourhoodDocIds(adminSearcher, fullQuery, currentLoc);
      }
    } else if (localitySearchTerm != null) {
      docIds = TaggingVerifyHelper.getLocalityDocIds(adminSearcher, fullQuery);
      if (docIds.size() > maxCityStatusCount && citySearchTerm == null && stateSearchTerm == null
          && countySearchTerm == null && currentLoc != null) {
        docIds = TaggingVerifyHelper.getNearestLocalityDocIds(adminSearcher, fullQuery, currentLoc);
      }
    } else if (citySearchTerm != null) {
      docIds =
          TaggingVerifyHelper.getCityDocIds(adminSearcher, fullQuery, maxCityStatusCount);
      // Raising the cap to the hit count means the truncation below keeps every city hit returned.
      if (docIds.size() > maxCityStatusCount && stateSearchTerm == null && countySearchTerm == null
          && currentLoc != null) {
        maxCityStatusCount = docIds.size();
      }
    } else if (countySearchTerm != null) {
      docIds =
          TaggingVerifyHelper.getAdminDocIds(adminSearcher, fullQuery, AddressSchema.STR_TYPE_COUNTY
              .getField());
    } else if (stateSearchTerm != null) {
      docIds =
          TaggingVerifyHelper.getAdminDocIds(adminSearcher, fullQuery, AddressSchema.STR_TYPE_STATE
              .getField());
    } else {
      DocIdsCollector docIdsCollector = new DocIdsCollector(5);
      adminSearcher.search(fullQuery, docIdsCollector);
      docIds = docIdsCollector.getIds();
    }

    if (docIds != null && docIds.size() > 0) {
      if (docIds.size() > maxCityStatusCount) {
        docIds = docIds.subList(0, maxCityStatusCount);
      }
      List<CityStatus> cityStatusList =
          AdminCandidateGenerateHelper.getCityStatus(adminSearcher, docIds, currentLoc, zipCode,
              taggingContext);
      // Replaces the context's admin status list with this verification's statuses, before zip
      // filtering.
      taggingContext.setAdminCandidateStatus(cityStatusList);
      List<CityStatus> filteredCityStatusList = new ArrayList<CityStatus>();
      for (CityStatus cityStatus : cityStatusList) {
        // if no near zip, ignore
        if (zipCode != null && !cityStatus.isNearZipCode()) {
          continue;
        }
        filteredCityStatusList.add(cityStatus);
        // The normalized state is set only on statuses that pass the zip filter.
        if (stateSearchTerm != null) {
          AdminCandidateGenerateHelper.setNormalizedState(cityStatus, stateSearchTerm.getTerm(),
              docIds, country, taggingContext.getRequestLanguage());
        }
      }

      for (CityStatus filteredCityStatus : filteredCityStatusList) {
        STimer.push("cityStatus:");
        TaggingCandidate taggingCandidate =
            AdminCandidateGenerateHelper.generateTags(query, tagTermCandidate, filteredCityStatus,
                false, country, taggingContext);
        STimer.pop();
        taggingCandidateList.add(taggingCandidate);
      }
      return taggingCandidateList;
    }

    return null;
  }

  public ZipCode getZipCode(Query zipQuery, SearchTerm zipSearchTerm, ACCountry country)
      throws IOException {
    // Null when there is no postal code query or the lookup finds nothing.
    ZipCode zipCode = null;
    if (zipQuery != null) {
      zipCode =
          TaggingVerifyHelper.getZipCode(adminSearcher, zipSearchTerm.term, zipQuery, country);
      if (zipCode == null && !zipSearchTerm.isZipPatternMatch()) {
        return null;
      }
    }
    return zipCode;
  }

  private void populateAdminCenterCityStatus(CityStatus cityStatus, Document doc,
      GeoCode currentLoc) {
    // The document's default coordinates and their distance from the current location go into the
    // top-city lists or the nearby lists; the two lists of each pair are appended together so
    // their indexes stay aligned.
    boolean isTopCity = AdminCandidateGenerateHelper.isTopCity(doc);
    GeoCode latLon = UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc);
    double distance = latLon.distanceTo(currentLoc);
    if (isTopCity) {
      cityStatus.getTopAdminCenterList().add(latLon);
      cityStatus.topAdminCenterDistanceList.add(distance);
    } else {
      cityStatus.getNearyByAdminCenterList().add(latLon);
      cityStatus.nearyByAdminCenterDistanceList.add(distance);
    }
  }

  // shared struct per generateAdminCandidate Method
  public static class TermContext {
    /**
     * Tokens in working order, reversed when fromEnd is set, as the role identifier receives them.
     */
    public List<Token> tokens;
    public boolean fromEnd;
  }

  /**
   * Per-call identification state: the shared query context plus the isNormalized flag. Each
   * public entry and each generateAdminCandidate caller builds a new one, while
   * generatePartialCandidate passes its caller's on, so nested partial splits inherit the flag.
   */
  public static class IdentifyContext {
    public IdentifyContext(QueryIdentifierContext queryTaggingContext) {
      super();
      this.queryTaggingContext = queryTaggingContext;
    }

    public IdentifyContext() {
      super();
    }

    /**
     * Starting true makes the first split normalized and, when a country is set, triggers the
     * single unnormalized re-run.
     */
    public boolean isNormalized = true;
    public QueryIdentifierContext queryTaggingContext;
  }
}
