/*
 * Finds administrative center documents matching the adjacent-city type clause around the city
 * named in the request. getCityCenter resolves the city to one center point by name matching and
 * nearness to the anchor point. doExecute then searches the admin center index in widening geohash
 * stages: first the center's own cell, then its adjacent cells, then a series of distance bands.
 * Each stage excludes documents already collected, and the band stage stops early once enough
 * documents have been collected. Every stage overwrites the Lucene query on the context's shared
 * AddressSearchQuery, and the collected list is trimmed by distance before it reaches the context.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand.vde;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.metainfo.GeocodingMetaInfoService;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.queries.BooleanFilter;
import org.apache.lucene.queries.TermsFilter;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;

public class AdjacentCityVDECommand extends AbstractVDEQueryCommand
{
    /**
     * Base number of distance bands searched after the geohash cell stages; getRnageTime returns
     * this value, or up to five more when the cell stages found some but not enough documents.
     */
    protected static int RANGE_TIME = 3;

    /**
     * Returns without adding documents when no city center is found; a QueryBuildFaildException
     * from any stage aborts the whole search, so nothing from this command reaches the context.
     */
    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper )
            throws SearchFlowException
    {
        GeoCodingContext context = contextWrapper.getContext();
        GeoCodingRequest request = requestWrapper.getRequest();
        GeoCodingDebugData debugData = (GeoCodingDebugData) responseWrapper.getResponse().getDebugResponse();
        if (debugData != null)
        {
            debugData.createNewCommandObject(getClass().getSimpleName());
        }
        
        // Per-execution state kept in inherited fields, set before any query is built.
        geohashFieldName = AddressSchema.STR_INDEXED_ADMIN_GEOHASH;
        searchedLanguage = context.getSearchedACLanguage();
        String centerLevelIndexName = AddressSchema.getAdminCenterSchemaName();
        try
        {
            GeoCode cityCenter = getCityCenter(request, context);
            // Stored before the null check, so the context records a null center when the city
            // cannot be resolved.
            context.setVdeCityCenter(cityCenter);
            if (null == cityCenter)
            {
                return;
            }
            
            // geohashSet holds the ids already collected and docList keeps the documents in
            // discovery order; both are threaded through every stage so no document is returned
            // twice.
            Set<Integer> geohashSet = new HashSet<Integer>();
            List<Document> docList = new ArrayList<Document>();
            
            // Holds the type and VDE flag clauses, reused unchanged by every stage; only the
            // geohash clause differs between stages.
            Query restQuery = buildQueryWithoutGeohash(requestWrapper.getRequest(), context);
            // stage 1 : centers matching the city center's geohash exactly
            Query geohashQuery = GeoHashQueryBuilder.buildExactTermQuery(AddressSchema.STR_INDEXED_ADMIN_GEOHASH,
                    cityCenter, NEARBY_GEOHASH_LEN_5, centerLevelIndexName);
            List<Document> docs = performQuery(restQuery, geohashQuery, context, geohashSet, centerLevelIndexName);
            fillInDocument(geohashSet, docList, docs);
            
            // stage 2 : centers in the geohash cells adjacent to the city center
            geohashQuery = GeoHashQueryBuilder.buildAdjacentTermQuery(AddressSchema.STR_INDEXED_ADMIN_GEOHASH,
                    cityCenter, NEARBY_GEOHASH_LEN_5, centerLevelIndexName);
            docs = performQuery(restQuery, geohashQuery, context, geohashSet, centerLevelIndexName);
            fillInDocument(geohashSet, docList, docs);
            
            // Example: 2 documents found with retrieveNumber 10 gives 3 + (int)(0.2 * 6) = 4
            // bands, so span is 56 / 4 = 14 and the bands run 0–14, 14–28, 28–42 and 42–56.
            int rnageTime = getRnageTime(docList.size(), request.getRetrieveNumber());
            float span = 56F / rnageTime;
            
            //expand range of lat/lon to get enough docs
            for (int i = 0; i < rnageTime && docList.size() < request.getRetrieveNumber(); i++)
            {
                // Band i covers span * i to span * (i + 1); the loop ends as soon as docList
                // reaches retrieveNumber, so farther bands are searched only while more documents
                // are needed, and not at all if the cell stages already found enough.
                geohashQuery = GeoHashQueryBuilder.buildTermQuery(AddressSchema.STR_INDEXED_ADMIN_GEOHASH, cityCenter,
                        NEARBY_GEOHASH_LEN_5, span * i, span * (i + 1), centerLevelIndexName);
                docs = performQuery(restQuery, geohashQuery, context, geohashSet, centerLevelIndexName);
                fillInDocument(geohashSet, docList, docs);
            }
            
            // Only here are the collected documents handed to the context, trimmed to the nearest
            // retrieveNumber.
            context.addDocuments(getNearestDocuments(request, cityCenter, docList));
            
        } catch (QueryBuildFaildException e)
        {
            // The exception is not rethrown, so the search flow continues with no documents from
            // this command.
            e.printStackTrace();
        }
    }

    private void enrichDisplayLanguage(GeoCodingContext context, GeoCodingRequest request, GeoCode cityCenter)
    {
        LanguageContext languageContext = LanguageContextHelper
                .generateLanguageContext(cityCenter, request.getLocale(), "", null);
        Set<ACLanguage> displayLanguageSet = new HashSet<ACLanguage>();
        displayLanguageSet.addAll(ACLanguage.parse(request.getLanguageContext().getDisplayLanguages()));
        displayLanguageSet.addAll(ACLanguage.parse(languageContext.getDisplayLanguages()));
        context.setDisplayLanguages(new ArrayList<ACLanguage>(displayLanguageSet));
    }

    /**
     * Returns the list untouched when it is within retrieveNumber; otherwise orders documents by
     * distance from the city center through a TreeMap and keeps the first retrieveNumber.
     * Documents at exactly equal distance share one key, so only the last of them is kept and the
     * result can hold fewer entries. Example: retrieveNumber 2 with distances 5, 1 and 3 returns
     * the documents at 1 and 3.
     */
    private List<Document> getNearestDocuments(GeoCodingRequest request, GeoCode cityCenter, List<Document> docList)
    {
        if (docList.size() <= request.getRetrieveNumber())
        {
            return docList;
        }
        
        Map<Double, Document> docMap = new TreeMap<Double, Document>();
        GeoPoint fromPoint = new GeoPoint(cityCenter.getLatitude(), cityCenter.getLongitude());
        for (Document doc : docList)
        {
            GeoCode geocode = UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc);
            GeoPoint toPoint = new GeoPoint(geocode.getLatitude(), geocode.getLongitude());
            docMap.put(fromPoint.distance(toPoint), doc);
        }
        
        List<Document> resultList = new ArrayList<Document>();
        int count = 0;
        for (Map.Entry<Double, Document> entry : docMap.entrySet())
        {
            count++;
            if (count > request.getRetrieveNumber())
            {
                break;
            }
            resultList.add(entry.getValue());
        }
        
        return resultList;
    }

    /**
     * Returns RANGE_TIME when enough documents are already found; otherwise adds (int)(size /
     * retrieveNumber * 2 * RANGE_TIME), which lies between 0 and 5 because size is below
     * retrieveNumber, so the band count runs from 3 when nothing was found up to 8. The more
     * documents the cell stages found, the more and narrower the bands.
     */
    private int getRnageTime(int size, int retrieveNumber)
    {
        if (retrieveNumber <= size)
        {
            return RANGE_TIME;
        }
        else
        {
            return (int) ((float) size / (float) retrieveNumber * RANGE_TIME * 2)
                    + RANGE_TIME;
        }
    }

    /**
     * Appends only documents whose stored id has not been seen yet, recording each new id, so
     * first-appearance order is kept. A null or empty docs list adds nothing; the id field must
     * parse as an int, otherwise Integer.parseInt throws NumberFormatException.
     */
    private void fillInDocument( Set<Integer> occurIds, List<Document> result, List<Document> docs )
    {
        // fill in final doc list
        if (CollectionUtils.isNotEmpty(docs))
        {
            for (Document doc : docs)
            {
                Integer docId = Integer.parseInt(doc.get(AddressSchema.STR_INDEXED_ID.getField()));
                if (!occurIds.contains(docId))
                {
                    occurIds.add(docId);
                    result.add(doc);
                }
            }
        }
    }

    /**
     * Joins the shared clauses and the stage's geohash clause as required clauses and, when ids
     * were already collected, wraps them in a FilteredQuery whose MUST_NOT terms filter drops
     * those ids at search time. The result replaces the query on the context's shared
     * AddressSearchQuery; every matching doc id is then loaded, and ids that yield no document are
     * skipped.
     */
    private List<Document> performQuery( Query restQuery, Query geohashQuery, GeoCodingContext context, Set<Integer> occurIds, String centerLevelIndexName )
    {
        // create BooleanQuery by restQuery, geohashQuery and doc id's filter
        Query booleanQuery = null;
        booleanQuery = new BooleanQuery();
        ((BooleanQuery) booleanQuery).add(restQuery, BooleanClause.Occur.MUST);
        ((BooleanQuery) booleanQuery).add(geohashQuery, BooleanClause.Occur.MUST);
        
        // exclude already selected docs
        if (CollectionUtils.isNotEmpty(occurIds))
        {
            BooleanFilter booleanFilter = new BooleanFilter();
            
            List<BytesRef> docIds = new ArrayList<BytesRef>();
            for (Integer docId : occurIds)
            {
                // Ids are kept as ints after parsing, so each is turned back into its decimal
                // string form to match the indexed id terms.
                docIds.add(new BytesRef(docId + ""));
            }
            TermsFilter termsFilter = new TermsFilter(AddressSchema.STR_INDEXED_ID.getField(),
                    docIds);
            booleanFilter.add(termsFilter, BooleanClause.Occur.MUST_NOT);
            booleanQuery = new FilteredQuery(booleanQuery, booleanFilter);
        }
        
        AddressSearchQuery addressSearchQuery = context.getAddressSearchQuery();
        addressSearchQuery.setLuceneQuery(booleanQuery);
        List<Document> result = new ArrayList<Document>();
        List<Integer> docIds = addressSearchQuery.getIndexSearcher().collectAllDocIds(addressSearchQuery);
        
        if (CollectionUtils.isNotEmpty(docIds))
        {
            for (Integer docId : docIds)
            {
                Document doc = addressSearchQuery.getIndexSearcher().docId(docId);
                if (doc != null)
                {
                    result.add(doc);
                }
            }
        }
        return result;
    }

    /**
     * Returns null without searching when the request has no city; otherwise fetches center
     * documents for the city query and lets getNearestCenter choose among them.
     */
    protected GeoCode getCityCenter( GeoCodingRequest request, GeoCodingContext context ) throws QueryBuildFaildException
    {
        // if no city term, then no city, no need to do following
        if (StringUtils.isEmpty(request.getAddress().getCity()))
        {
            return null;
        }
        
        Query cityCenterQuery = buildCityCenterQuery(request);
        
        List<Document> centerDocList = AreaAddressSearcherFactory.getAddressAdminSearcher().getCenterDocs(cityCenterQuery);
        
        GeoCode nearestCenter = getNearestCenter(centerDocList, request);
        if (null == nearestCenter)
        {
            return null;
        }
        
        return nearestCenter;
    }

    protected Query buildQueryWithoutGeohash( GeoCodingRequest request, GeoCodingContext context ) throws QueryBuildFaildException
    {
        String centerLevelIndexName = AddressSchema.getAdminCenterSchemaName();
        BooleanQuery query = new BooleanQuery();
        
        // adjacent city type
        query.add(buildAdjacentCityTypeQuery(request, centerLevelIndexName), BooleanClause.Occur.MUST);
        
        //vde-type
        if (GeocodingMetaInfoService.isEnableVdeFlag())
        {
            query.add(buildVdeFlagQuery(centerLevelIndexName), BooleanClause.Occur.MUST);
        }
        
        return query;
    }

    /**
     * With exactly one candidate, returns its stored lat/lon, or null when none is stored, without
     * checking its names; with none, returns null. Otherwise candidates whose city or locality
     * official name equals the request city form the exact track, and those matching an alias or
     * alternative name form the alias track. An exact winner beats any alias winner regardless of
     * distance.
     */
    protected GeoCode getNearestCenter( List<Document> docList, GeoCodingRequest request )
    {
        if (1 == docList.size())
        {
            if (docList.get(0).getBinaryValue(AddressSchema.STR_STORED_LATLON.getField()) != null)
            {
                return UnPackerFactory.getUnPacker().unpackDefaultLatLon(docList.get(0));
                
            }
            else
            {
                return null;
            }
        }
        GeoCode nearstExactGeoCode = null;
        double minDisExact = Double.MAX_VALUE;
        double minDisAlias = Double.MAX_VALUE;
        GeoCode nearestAliasGeoCode = null;
        AddressSchema typeExact = null;
        AddressSchema typeAlias = null;
        boolean hasTopExact = false;
        boolean hasTopAlias = false;
        GeoCode outPoint = request.getAnchorpoint();
        for (Document doc : docList)
        {
            GeoCode curCode = UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc);
            RichAddress curRA = Doc2RichAddressHelper.getRichAddress(doc);
            AddressSchema curType = AddressSchema.getTypeInstance(curRA.getType());
            boolean curHasTop = StringUtils.isNotEmpty(curRA.getTop());
            
            if (isExactName(request.getAddress().getCity(), curRA.getCity().getOfficialNames())
                    || isExactName(request.getAddress().getCity(), curRA.getLocality().getOfficialNames()))
            {
                // A candidate better on either criterion (non-salvage type over salvage, a top
                // value over none) takes over outright because the minimum distance is reset; one
                // worse on either and better on neither is skipped; otherwise the one nearer the
                // anchor point wins. Example: a salvage winner at distance 2 is replaced by a
                // non-salvage candidate at 10, which becomes the winner at distance 10.
                if ((AddressSchema.isSalvageType(typeExact) && !AddressSchema.isSalvageType(curType)) || (curHasTop && !hasTopExact))
                {
                    minDisExact = Double.MAX_VALUE;
                }
                else if (null != nearstExactGeoCode
                        && ((!AddressSchema.isSalvageType(typeExact) && AddressSchema.isSalvageType(curType)) || (hasTopExact && !curHasTop)))
                {
                    // A salvage type or a candidate without a top value never replaces a preferred winner.
                    continue;
                }
                double distance = GisHelper.distance(outPoint, curCode);
                if (minDisExact > distance)
                {
                    minDisExact = distance;
                    nearstExactGeoCode = curCode;
                    typeExact = curType;
                    hasTopExact = curHasTop;
                }
            }
            else if (isExactName(request.getAddress().getCity(), curRA.getCity().getAliasNames())
                    || isExactName(request.getAddress().getCity(), curRA.getLocality().getAliasNames())
                    || isExactName(request.getAddress().getCity(), curRA.getCity().getAlternativeNames())
                    || isExactName(request.getAddress().getCity(), curRA.getLocality().getAlternativeNames()))
            {
                // Same preference rules as the exact track, applied to alias and alternative name
                // matches.
                if ((AddressSchema.isSalvageType(typeAlias) && !AddressSchema.isSalvageType(curType)) || (curHasTop && !hasTopAlias))
                {
                    minDisAlias = Double.MAX_VALUE;
                }
                else if (null != nearestAliasGeoCode
                        && ((!AddressSchema.isSalvageType(typeAlias) && AddressSchema.isSalvageType(curType)) || (hasTopAlias && !curHasTop)))
                {
                    continue;
                }
                double distance = GisHelper.distance(outPoint, curCode);
                if (minDisAlias > distance)
                {
                    minDisAlias = distance;
                    nearestAliasGeoCode = curCode;
                    typeAlias = curType;
                    hasTopAlias = curHasTop;
                }
            }
        }
        
        if (null != nearstExactGeoCode)
        {
            return nearstExactGeoCode;
        }
        else
        {
            return nearestAliasGeoCode;
        }
    }
    
    /**
     * Case-insensitive whole-name comparison; a blank request name or a null or empty name list
     * never matches.
     */
    private boolean isExactName( String name, List<RichName> aliasNames )
    {
        if (StringUtils.isBlank(name))
        {
            return false;
        }
        
        if (CollectionUtils.isEmpty(aliasNames))
        {
            return false;
        }
        
        for (RichName aliasName : aliasNames)
        {
            if (aliasName.getName().equalsIgnoreCase(name))
            {
                return true;
            }
        }
        
        return false;
    }
}
