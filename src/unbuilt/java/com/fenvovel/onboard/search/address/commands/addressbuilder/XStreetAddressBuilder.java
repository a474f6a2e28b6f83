/*
 * Produces cross-street addresses from the street documents already found in the context. build
 * decompresses each document's stored cross-street data and collects the ids of the streets it
 * crosses. getXStreetDocs then searches the street index for the requested cross street,
 * restricted to those ids. The results are keyed by id, and addAddress pairs each source document
 * with each fetched crossing street, adding one CROSS_STREET address per stored intersection
 * point. If no crossing street is fetched, no address is produced.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.UnPacker;
import com.fenvovel.onboard.search.address.commands.querybuilder.LuceneQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.onebox.OneboxRequest.MatchType;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.CompressionTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.queries.TermsFilter;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.util.BytesRef;

/**
 * Builds cross-street addresses from the cross-street points stored in the
 * found street documents.
 */
public class XStreetAddressBuilder extends AbstractAddressBuilder {

  protected XStreetAddressBuilder() {

  }

  /**
   * Ids from all source documents are gathered first, so a single search fetches every candidate
   * crossing street. A document whose data fails to decompress contributes no ids. Returns an
   * empty list when the context has no documents, no street is fetched, or the query build fails.
   */
  @Override
  public List<GeoCodedAddress> build(GeoCodingContext context,
      GeoCodingRequest request, String searchType) {
    Map<Integer, Document> kids = new HashMap<Integer, Document>();
    List<GeoCodedAddress> addresses = new ArrayList<GeoCodedAddress>();

    kids.clear();
    if (context.getDocuments() != null) {
      List<Integer> xstreetIds = new ArrayList<Integer>();
      for (Document doc : context.getDocuments()) {
        BytesRef value = doc.getBinaryValue(AddressSchema.STR_STORED_XSTREET
            .getField());
        if (null != value) {
          try {
            byte[] decoded = CompressionTools.decompress(value.bytes);
            xstreetIds.addAll(UnPacker.unpack_xstreet(decoded).getXpoints()
                .keySet());
          } catch (DataFormatException e) {
            // skip documents whose cross-street data can't be decompressed
          }
        }
      }
      try {
        List<Document> kidDocs = getXStreetDocs(request, xstreetIds, context,
            searchType);
        if (CollectionUtils.isNotEmpty(kidDocs)) {
          for (Document doc : kidDocs) {
            // Keys by the indexed id parsed as an integer, matching the integer keys of the
            // unpacked cross-street points. A later document with the same id replaces an earlier
            // one, and a non-numeric id throws NumberFormatException out of build.
            kids.put(Integer.parseInt(doc
                .get(AddressSchema.STR_INDEXED_ID.getField())), doc);
          }
        }
        // Each source document is visited again because its own stored points decide which fetched
        // streets it actually crosses.
        if (!kids.isEmpty()) {
          for (Document doc : context.getDocuments()) {
            addAddress(doc, context, request, searchType, addresses, kids);
          }
        }
      } catch (QueryBuildFaildException e) {
        e.printStackTrace();
      }
    }
    return addresses;
  }

  /**
   * Decompresses this document's cross-street map again and, for each crossing id that was
   * fetched, sets that street's id and name in the searched languages on a new RichAddress. It
   * adds one address per intersection point, so two points for one id give two addresses. Any
   * exception is printed and stops this document, while addresses already added stay in the list.
   */
  protected void addAddress(Document doc, GeoCodingContext context,
      GeoCodingRequest request, String searchType,
      List<GeoCodedAddress> addresses, Map<Integer, Document> kidDocs) {

    RichAddress geocode = Doc2RichAddressHelper.getRichAddress(doc,
        request.getLocale());
    try {
      BytesRef value = doc.getBinaryValue(AddressSchema.STR_STORED_XSTREET
          .getField());
      if (value != null) {
        byte[] decoded = CompressionTools.decompress(value.bytes);
        for (java.util.Map.Entry<Integer, Set<GeoCode>> entry : UnPacker
            .unpack_xstreet(decoded).getXpoints().entrySet()) {
          if (kidDocs.containsKey(entry.getKey())) {

            RichAddress address = new RichAddress(geocode);
            address.setXstreet(
                Doc2RichAddressHelper.getId(kidDocs.get(entry.getKey())),
                Doc2RichAddressHelper.getStreet(kidDocs.get(entry.getKey()),
                    context.getSearchedLanguage()));
            GeoCodedAddress entity;
            for (GeoCode point : entry.getValue()) {
              entity = buildGeoCodedAddress(address, point, null,
                  AddressType.CROSS_STREET, request, context, searchType);
              addresses.add(entity);
            }
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Picks the lexicographically smallest geohash and builds a GeoCode from it; for example,
   * {"9q8y", "9q8v"} gives "9q8v".
   */
  private GeoCode getFirstPoint(Set<String> geoHashCodes) {

    String firstGeoHash = "";
    for (String geoHash : geoHashCodes) {
      if (StringUtils.isEmpty(firstGeoHash)) {
        firstGeoHash = geoHash;
      }
      if (geoHash.compareTo(firstGeoHash) < 0) {
        firstGeoHash = geoHash;
      }
    }
    return new GeoCode(firstGeoHash);
  }

  /**
   * Builds a street query for the cross-street name according to the match type and wraps it in a
   * TermsFilter on the indexed id, so only streets the source documents list as crossings can
   * match. Returns null when there are no ids, which build treats as no results.
   */
  @SuppressWarnings({"deprecation", "unused"})
  private List<Document> getXStreetDocs(GeoCodingRequest request,
      List<Integer> xstreetIds, GeoCodingContext context, String searchType)
      throws QueryBuildFaildException {

    if (CollectionUtils.isEmpty(xstreetIds)) {
      return null;
    }
    String schemaName = AddressSchema.getStreetSchemaName();
    List<BytesRef> termValues = new ArrayList<BytesRef>();
    for (Integer xstreetId : xstreetIds) {
      termValues.add(new BytesRef(xstreetId.toString()));
    }
    TermsFilter termsfilter = new TermsFilter(
        AddressSchema.STR_INDEXED_ID.getField(), termValues);
    BooleanQuery query = null;

    // Exact matching combines these clauses with SHOULD: the raw cross-street text for China or
    // the lowercased standardized name elsewhere, the real street body of the standardized cross
    // street, and the same body for each mapped address's cross street.
    if (request.getMatchType() == MatchType.Exact) {
      query = new BooleanQuery();
      query.add(
          LuceneQueryBuilder.exactBuilder.build(
              AddressSchema.STR_INDEXED_STREET_EXACT.getField(),
              (request.getStdAddress().getCountry() == ACCountry.CHINA) ? request
                  .getAddress().getXstreet() : request.getStdAddress()
                  .getXstreet().toString().toLowerCase(), schemaName),
          Occur.SHOULD);
      query.add(
          LuceneQueryBuilder.exactBuilder.build(
              AddressSchema.STR_INDEXED_STREET.getField(), context
                  .getStdCache().getRealStreetBody(
                      request.getStdAddress().getXstreet()), context
                  .getSearchedLanguage(), schemaName), Occur.SHOULD);
      if (context.getMappedAddress() != null
          && context.getMappedAddress().size() > 0) {
        for (java.util.Map.Entry<String, StdAddress> entry : context
            .getMappedAddress().entrySet()) {
          query.add(LuceneQueryBuilder.exactBuilder.build(
              AddressSchema.STR_INDEXED_STREET.getField(), context
                  .getStdCache().getRealStreetBody(entry.getValue().getXstreet()),
              context.getSearchedLanguage(), schemaName), Occur.SHOULD);
        }
      }

    } else if (request.getMatchType() == MatchType.Partial) {
      // Partial matching uses the raw cross-street text, plus a prefix clause on the original
      // cross-street name for China addresses.
      query = new BooleanQuery();
      query.add(
          LuceneQueryBuilder.partialBuilder.build(
              AddressSchema.STR_INDEXED_STREET.getField(),
              request.getAddress().getXstreet(),
              context.getSearchedLanguage(), schemaName), Occur.SHOULD);
      if (request.getStdAddress().getCountry() == ACCountry.CHINA) {

        query.add(
            LuceneQueryHelper.buildPrefixStreetSZMQuery(request.getStdAddress()
                .getXstreet().getOriginalName(), schemaName), Occur.SHOULD);
      }
    } else {
      // For other match types, the cross street is placed in the street slot of a StdAddress built
      // from the request's one, so the regular street builders can be reused. searchType must not
      // be null, because equals is called on it.
      StdAddress address = new StdAddress(request.getStdAddress());
      address.setStreet(address.getXstreet());

      List<ACLanguage> languages = context.getSearchedACLanguage();
      query = new BooleanQuery();
      query.add(
          StreetQueryBuilder.buildTermQuery(context, address, languages,
              schemaName), Occur.SHOULD);

      if (searchType.equals("ADDRESS_BODY_EXACT")
          && request.getStdAddress().getCountry() == ACCountry.CHINA) {
        query.add(
            StreetQueryBuilder.buildSzmPrefixTermQuery(address, schemaName),
            Occur.SHOULD);
      }

      if (searchType.equals("ADDRESS_FUZZY")) {
        query.add(
            StreetQueryBuilder.buildFuzzyQuery(address, languages, schemaName),
            Occur.SHOULD);
      }
    }

    AddressSearchQuery addressSeachQuery = new AddressSearchQuery();
    addressSeachQuery.setLuceneQuery(new FilteredQuery(query, termsfilter));
    // Carries over the street regions of the context's current query to this cross-street search.
    addressSeachQuery.addStreetRegion(context.getAddressSearchQuery()
        .getStreetRegions());

    return AddressSearcherFactory.getStreetSearcher()
        .search(addressSeachQuery);
  }

  @Override
  protected void addAddress(Document doc, GeoCodingContext context,
      GeoCodingRequest request, String searchType,
      List<GeoCodedAddress> addresses) {

  }

}
