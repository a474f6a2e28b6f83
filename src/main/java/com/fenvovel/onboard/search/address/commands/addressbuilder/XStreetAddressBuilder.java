/*
 * Builds cross-street (intersection) results from the street documents already found in the search
 * context. Each street document may carry a stored binary field that unpacks to a map from
 * cross-street id to the intersection points with that cross street. The ids from all documents
 * are gathered first, so that one street-index search, filtered to those ids and driven by the
 * request's cross-street name, fetches every cross street at once. The street documents are then
 * walked again, and each intersection point whose cross street was found becomes a CROSS_STREET
 * result, unless the street and cross street look like the same road. A query build failure ends
 * build with an empty list.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.StdAddressUtil;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.utils.ACLanguageUtils;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.search.address.commands.querybuilder.LuceneQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichStreet;
import com.fenvovel.onboard.search.address.helper.IndexAreaConfigHelper;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.queries.TermsFilter;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;

/**
 * Only build and the six-argument addAddress produce results here; buildOneResult returns null for
 * this address type.
 */
public class XStreetAddressBuilder extends AbstractAddressBuilder {

  // highway code followed by Chinese characters; group 1 is the code
  private static Pattern HIGH_WAY_PATTERN = Pattern.compile("^([a-zA-Z][0-9]{1,4})([\u4e00-\u9fa5]+)$");

  protected XStreetAddressBuilder() {
  }

  /**
   * Makes two passes over context.getDocuments(). The first only collects cross-street ids; the
   * second turns intersections into results. With no context documents, or when none of the ids
   * are found in the index, the returned list is empty.
   */
  @Override
  public List<GeoCodedAddress> build(GeoCodingContext context, GeoCodingRequest request, String searchType) {
    Map<String, List<GeoCodedAddress>> xstreetAddresses = new HashMap<>();
    List<GeoCodedAddress> addresses = new ArrayList<GeoCodedAddress>();
    try {
      xstreetAddresses.clear();
      if (context.getDocuments() != null) {
        Map<Long, Document> xstreetDocs = new HashMap<Long, Document>();
        List<Long> xstreetIds = new ArrayList<Long>();
        for (Document streetDoc : context.getDocuments()) {

          // Street documents without the stored cross-street field have no intersections and add
          // no ids. An id shared by several streets is added once per street, which only repeats
          // terms in the id filter.
          if (null != streetDoc.getBinaryValue(AddressSchema.STR_STORED_XSTREET.getField())) {
            xstreetIds.addAll(UnPackerFactory.getUnPacker().unpackXStreet(streetDoc).getXpoints().keySet());
          }

        }

        // Returns null when no ids were collected, so the null-safe emptiness check below is
        // needed.
        List<Document> xstreetDocList = getXStreetDocs(request, xstreetIds, context, searchType);
        if (CollectionUtils.isNotEmpty(xstreetDocList)) {
          for (Document xstreetDoc : xstreetDocList) {
            // The indexed id is parsed to a long so that lookups match the Long keys of the
            // unpacked cross-street map. A non-numeric id throws NumberFormatException, which is
            // not caught here and leaves build.
            xstreetDocs.put(Long.parseLong(xstreetDoc.get(AddressSchema.STR_INDEXED_ID.getField())), xstreetDoc);
          }
        }

        // When the search found no cross streets, the second pass is skipped, since no
        // intersection could match.
        if (!xstreetDocs.isEmpty()) {
          for (Document streetDoc : context.getDocuments()) {

            addAddress(streetDoc, context, request, searchType, addresses, xstreetDocs);
          }
        }

      }
    } catch (QueryBuildFaildException e) {
      e.printStackTrace();
    }
    return addresses;

  }

  @Override
  protected void addAddress(Document doc, GeoCodingContext context, GeoCodingRequest request, String searchType,
      List<GeoCodedAddress> addresses) {

  }

  /**
   * Unpacks this document's cross-street map again and keeps only the entries whose id was
   * returned by the search. For each kept entry it attaches the cross street to a RichAddress made
   * from the document, then emits one result per intersection point. Any exception stops work on
   * this document only; results already added to the list stay.
   */
  protected void addAddress(Document doc, GeoCodingContext context, GeoCodingRequest request, String searchType,
      List<GeoCodedAddress> addresses, Map<Long, Document> xstreetDocs) {

    RichAddress source = Doc2RichAddressHelper.getRichAddress(doc, request.getLocale());

    try {
      if (doc.getBinaryValue(AddressSchema.STR_STORED_XSTREET.getField()) != null) {

        for (Map.Entry<Long, Set<GeoCode>> xinfo : UnPackerFactory.getUnPacker().unpackXStreet(doc).getXpoints()
            .entrySet()) {

          if (xstreetDocs.containsKey(xinfo.getKey())) {
            RichAddress tempRichAddress = new RichAddress(source);
            // User locales first
            RichStreet xstreet = null;

            // With display languages in the context, the cross-street name is read in those
            // languages; otherwise the document's default naming is used.
            if (CollectionUtils.isNotEmpty(context.getDisplayLanguages())) {
              xstreet = Doc2RichAddressHelper.getStreet(xstreetDocs.get(xinfo.getKey()),
                  ACLanguageUtils.parse(context.getDisplayLanguages()));
            } else {
              xstreet = Doc2RichAddressHelper.getStreet(xstreetDocs.get(xinfo.getKey()));
            }

            tempRichAddress.setXstreet(Doc2RichAddressHelper.getId(xstreetDocs.get(xinfo.getKey())), xstreet);
            // One result per intersection point: two streets that cross at three points yield
            // three results that carry the same names.
            for (GeoCode code : xinfo.getValue()) {
              GeoCodedAddress ga = this.buildGeoCodedAddress(tempRichAddress, code, null,
                  AddressType.CROSS_STREET, request, context, searchType);

              // Drops pairs whose street and cross street compare equal, as decided by
              // isSimilarCrossing.
              if (!this.isSimilarCrossing(ga)) {
                addresses.add(ga);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Returns the lexicographically smallest point string as a GeoCode. For example, {"b", "a", "c"}
   * gives a GeoCode built from "a".
   */
  private GeoCode getFirstPoint(Set<String> intersectionPoints) {
    GeoCode intersectionPoint = null;
    String smallestPoint = "";
    for (String p : intersectionPoints) {
      // The first element seeds the minimum; later elements replace it only when they compare
      // lower.
      if (StringUtils.isEmpty(smallestPoint))
        smallestPoint = p;
      if (p.compareTo(smallestPoint) < 0) {
        smallestPoint = p;
      }
    }
    intersectionPoint = new GeoCode(smallestPoint);
    return intersectionPoint;
  }

  /**
   * Searches the street index for the cross streets. A text query chosen by the request's match
   * type is wrapped in a filter that keeps only documents whose indexed id is in xstreetIds. The
   * search is also limited to the context's street regions and the request's street index areas.
   * Returns null when xstreetIds is null or empty.
   */
  private List<Document> getXStreetDocs(GeoCodingRequest request, List<Long> xstreetIds, GeoCodingContext context,
      String searchType) throws QueryBuildFaildException {
    List<Document> xstreetDocs = null;
    if (CollectionUtils.isNotEmpty(xstreetIds)) {

      String schemaName = AddressSchema.getStreetSchemaName();
      List<BytesRef> bytesRefs = new ArrayList<BytesRef>();
      for (Long id : xstreetIds) {
        BytesRef bytesRef = new BytesRef(id.toString());
        bytesRefs.add(bytesRef);
      }

      // Ids become string terms, for example 42 becomes the term "42", so they match the indexed
      // id field as text.
      TermsFilter filter = new TermsFilter(AddressSchema.STR_INDEXED_ID.getField(), bytesRefs);

      Query query = null;

      // Exact mode ORs several exact name variants of the cross street; matching any one of them
      // is enough.
      if (request.getMatchType() == OneboxRequest.MatchType.Exact) {
        BooleanQuery booleanQuery = new BooleanQuery();

        // For China the raw cross-street text from the request is used. Elsewhere the standardized
        // cross street is lowercased with Locale.ROOT, so the term does not depend on the JVM
        // default locale.
        Query streetQuery = LuceneQueryBuilder.exactBuilder.build(AddressSchema.STR_INDEXED_STREET_EXACT.getField(),
            request.getStdAddress().getCountry() == ACCountry.CHINA ? request.getAddress().getXstreet()
                : request.getStdAddress().getXstreet().toString().toLowerCase(Locale.ROOT),
            schemaName);

        booleanQuery.add(streetQuery, BooleanClause.Occur.SHOULD);

        // A second variant matches the street body that the std cache derives from the
        // standardized cross street, in the searched language.
        Query std_streetBodyXstreetnQuery = LuceneQueryBuilder.exactBuilder.build(
            AddressSchema.STR_INDEXED_STREET.getField(),
            context.getStdCache().getRealStreetBody(request.getStdAddress().getXstreet()),
            context.getSearchedLanguage(), schemaName);
        booleanQuery.add(std_streetBodyXstreetnQuery, BooleanClause.Occur.SHOULD);

        // Each language-mapped standardized address adds the street body of its own cross street
        // as a further SHOULD clause.
        if (context.getMappedAddress() != null && context.getMappedAddress().size() > 0) {
          for (Map.Entry<ACLanguage, StdAddress> entry : context.getMappedAddress().entrySet()) {

            Query mappedXstreetQuery = LuceneQueryBuilder.exactBuilder.build(
                AddressSchema.STR_INDEXED_STREET.getField(),
                context.getStdCache().getRealStreetBody(entry.getValue().getXstreet()), context.getSearchedLanguage(),
                schemaName);
            booleanQuery.add(mappedXstreetQuery, BooleanClause.Occur.SHOULD);
          }
        }

        query = booleanQuery;
      } else if (request.getMatchType() == OneboxRequest.MatchType.Partial) {
        BooleanQuery booleanQuery = new BooleanQuery();

        Query streetQuery = LuceneQueryBuilder.partialBuilder.build(AddressSchema.STR_INDEXED_STREET.getField(),
            request.getAddress().getXstreet(), context.getSearchedLanguage(), schemaName);
        booleanQuery.add(streetQuery, BooleanClause.Occur.SHOULD);
        if (request.getStdAddress().getCountry() == ACCountry.CHINA) {
          Query SZMStreetQuery = LuceneQueryHelper.buildPrefixStreetSZMQuery(
              request.getStdAddress().getXstreet().getOriginalName(), schemaName);
          booleanQuery.add(SZMStreetQuery, BooleanClause.Occur.SHOULD);
        }

        query = booleanQuery;

      } else {

        // search the cross street as if it were the street
        StdAddress address = new StdAddress(request.getStdAddress());
        // The street query builders read the street slot, so the cross street is placed there on
        // the new StdAddress.
        address.setStreet(address.getXstreet());

        List<ACLanguage> acLanguages = context.getSearchedACLanguage();

        BooleanQuery booleanQuery = new BooleanQuery();

        booleanQuery.add(StreetQueryBuilder.buildTermQuery(context, address, acLanguages, schemaName), BooleanClause.Occur.SHOULD);

        // searchType is compared as exact strings here and must not be null. The three checks are
        // independent, and only the prefix check ignores case.
        if (searchType.equals("ADDRESS_BODY_EXACT")) {

          if(request.getStdAddress().getCountry() == ACCountry.CHINA){
            booleanQuery.add(StreetQueryBuilder.buildSzmPrefixTermQuery(address, schemaName), BooleanClause.Occur.SHOULD);
          }
        }

        if (searchType.equals("ADDRESS_FUZZY")) {
          booleanQuery.add(StreetQueryBuilder.buildFuzzyQuery(address, acLanguages, schemaName), BooleanClause.Occur.SHOULD);
        }

        if (searchType.equalsIgnoreCase("ADDRESS_XSTREET_BODY_PREFIX")) {

          ACLanguage regionStdCacheLanguage = address.getLanguage();

          // Without a language on the address, the first searched language is used to choose the
          // region cache. This requires at least one searched language.
          if (null == regionStdCacheLanguage) {
            regionStdCacheLanguage = acLanguages.get(0);
          }
          ACCountry country = address.getCountry();

          StdAddress xStdAddress = new StdAddress(address);

          // updateXStreet reports whether it changed the cross street. The prefix clause is added
          // only in that case, using the updated cross street moved into the street slot.
          if (StdAddressUtil.updateXStreet(xStdAddress,
              StdCacheManager.getRegionCache(country, regionStdCacheLanguage))) {

            // if xstreet is changed

            xStdAddress.setStreet(xStdAddress.getXstreet());

            booleanQuery.add(StreetQueryBuilder.buildPrefixTermQuery(xStdAddress, acLanguages, schemaName), BooleanClause.Occur.SHOULD);

          }

        }

        query = booleanQuery;
      }

      AddressSearchQuery asq = new AddressSearchQuery();

      // The id filter restricts which documents can match, while the text query decides their
      // scores.
      Query xQuery = new FilteredQuery(query, filter);

      asq.setLuceneQuery(xQuery);
      asq.addStreetRegion(context.getAddressSearchQuery().getStreetRegions());
      asq.addStreetAreas(IndexAreaConfigHelper.getStreetIndexAreas(request));

      xstreetDocs = AreaAddressSearcherFactory.getStreetSearcher().search(asq);
    }

    return xstreetDocs;
  }

  @Override
  public GeoCodedAddress buildOneResult(Document doc, RichAddress source, String searchType, StdAddress queryStdAddress,
      RegionStdCache cache, Locale locale, ServiceRequest request) {

    // for xstreet it won't be implemented
    return null;
  }

  /**
   * True when the street and cross street have equal original names, ignoring case; a null result
   * gives false. In the CN region, a name that fully matches HIGH_WAY_PATTERN is first cut down to
   * its code. So "G15" followed by Chinese text and a plain "g15" compare equal.
   */
  private boolean isSimilarCrossing(GeoCodedAddress geoCodedAddress) {
    boolean isCross = false;
    if (null != geoCodedAddress) {
      String street = geoCodedAddress.getAddress().getStreet().getOriginalName();
      String xStreet = geoCodedAddress.getAddress().getXstreet().getOriginalName();
      if (Region.is(Region.CN)) {
        Matcher matcher = HIGH_WAY_PATTERN.matcher(street);
        Matcher xMatcher = HIGH_WAY_PATTERN.matcher(xStreet);
        if (null != matcher) {
          if (matcher.matches()) {
            street = matcher.group(1);
          }
        }
        if (null != xMatcher) {
          if (xMatcher.matches()) {
            xStreet = xMatcher.group(1);
          }
        }
      }
      if (street.equalsIgnoreCase(xStreet)) {
        isCross = true;
      }
    }
    return isCross;
  }

}
