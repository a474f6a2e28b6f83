/*
 * Finds admin-index city entries around the center of the requested city, growing outward until
 * enough are found. It first resolves the city center (the candidate nearest the request's anchor
 * point) and stores it in the context; without a center it stops. It then runs the city-type query
 * combined with, in order, the exact geohash cell, its adjacent cells and up to RANGE_TIME radius
 * bands, stopping the bands once the requested number is reached. Each run excludes ids already
 * collected, and the combined documents are appended to the context. A query build failure is
 * printed and nothing is added.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand.vde;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

public
class AdjacentCityVDECommand extends AbstractVDEQueryCommand
{

    /**
     * Number of radius bands; with RADIUS 56 the bands are 0–18.67, 18.67–37.33 and 37.33–56.
     */
    protected
    static int RANGE_TIME = 3;

    @Override
    protected
    void doExecute(RequestWrapper<GeoCodingRequest> request,
                   ContextWrapper<GeoCodingContext> context, ResponseWrapper<GeoCodingResponse> response) throws SearchFlowException
    {
        GeoCodingContext geocodingContext = context.getContext();
        GeoCodingRequest geocodingRequest = request.getRequest();
        GeoCodingDebugData debugData = (GeoCodingDebugData) response.getResponse().getDebugResponse();
        if (null != debugData)
        {
            debugData.createNewCommandObject(getClass().getSimpleName());
        }
        // Sets the shared base-class fields before any builder is called.
        this.geohashFieldName = AddressSchema.STR_INDEXED_ADMIN_GEOHASH;
        this.searchedLanguage = geocodingContext.getSearchedACLanguage();
        String indexName = AddressSchema.getAdminSchemaName();
        try
        {
            //先算出来cityCenter
            GeoCode cityCenter = getCityCenter(geocodingRequest, geocodingContext);
            // Stored even when null, so the context reflects that no center was found.
            geocodingContext.setVdeCityCenter(cityCenter);

            //如果城市中心点为空，则不需要在继续往下走了，直接退出
            if (null == cityCenter)
            {
                return;
            }

            // Shared by performQuery, which excludes these ids from later runs, and
            // fillInDocument, which uses them to skip duplicates.
            Set<Integer> insertedDocIds = new HashSet<Integer>();
            List<Document> documents = new ArrayList<Document>();
            //构建没有geohash term的query，准备分开操作
            Query querynoGeohash = buildQueryWithoutGeohash(request.getRequest(), geocodingContext);

            //执行精确的NEARBY_GEOHASH_LEN级别的geohash的查询
            List<Document> result = this
                    .performQuery(querynoGeohash,
                                  GeoHashQueryBuilder.buildExactTermQuery(AddressSchema.STR_INDEXED_ADMIN_GEOHASH,
                                                                          cityCenter, NEARBY_GEOHASH_LEN, indexName),
                                  geocodingContext,
                                  insertedDocIds,
                                  indexName);
            this.fillInDocument(insertedDocIds, documents, result);
            //执行精确的NEARBY_GEOHASH_LEN级别geohash的相邻的geohash查询
            result = this
                    .performQuery(querynoGeohash,
                                  GeoHashQueryBuilder.buildAdjacentTermQuery(AddressSchema.STR_INDEXED_ADMIN_GEOHASH,
                                                                             cityCenter, NEARBY_GEOHASH_LEN, indexName),
                                  geocodingContext,
                                  insertedDocIds,
                                  indexName);
            this.fillInDocument(insertedDocIds, documents, result);
            //接下来在NEARBY_GEOHASH_LEN级别下进行按半径分段的查询
            //range-query 分成RANGE_TIME段，即RADIUS/RANGE_TIME，每隔更大半径继续寻找，直到结果数量足够
            float sep = RADIUS / RANGE_TIME;
            // The count check runs before each band, so if the cell and adjacent searches already
            // reach the requested number (for example 12 documents for a request of 10), no band
            // query runs.
            for (int i = 0; i < RANGE_TIME && documents.size() < geocodingRequest.getNumber(); i++)
            {
                result = this
                        .performQuery(querynoGeohash,
                                      GeoHashQueryBuilder.buildTermQuery(AddressSchema.STR_INDEXED_ADMIN_GEOHASH,
                                                                         cityCenter, NEARBY_GEOHASH_LEN, sep * i,
                                                                         sep * (i + 1), indexName),
                                      geocodingContext,
                                      insertedDocIds,
                                      indexName);
                this.fillInDocument(insertedDocIds, documents, result);
            }

            geocodingContext.addDocuments(documents);

        } catch (QueryBuildFaildException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Appends each result document whose numeric id has not been seen yet and records that id,
     * keeping first-seen order. The id field must parse as an integer, or Integer.parseInt throws.
     */
    private
    void fillInDocument(Set<Integer> insertedDocIds, List<Document> documents, List<Document> result)
    {
        if (CollectionUtils.isNotEmpty(result))
        {
            for (Document doc : result)
            {
                Integer id = Integer.parseInt(doc.get(AddressSchema.STR_INDEXED_ID.getField()));
                if (!insertedDocIds.contains(id))
                {
                    insertedDocIds.add(id);
                    documents.add(doc);
                }
            }
        }
    }

    /**
     * Requires both the city-type query and the geohash query, and when ids were already collected
     * wraps them in a filter whose MUST_NOT terms clause on the id field drops those documents. It
     * then collects every matching doc id, not just a top-N, and loads each document, skipping
     * ones that load as null.
     */
    private
    List<Document> performQuery(Query noGeohashQuery, Query geohashQuery, GeoCodingContext geocodingContext,
                                Set<Integer> insertedDocIds,
                                String indexName)
    {
        List<Document> result = null;
        BooleanQuery bq = new BooleanQuery();
        bq.add(noGeohashQuery, BooleanClause.Occur.MUST);
        bq.add(geohashQuery, BooleanClause.Occur.MUST);
        Query query;
        if (CollectionUtils.isNotEmpty(insertedDocIds))
        {
            BooleanFilter filter = new BooleanFilter();
            List<BytesRef> docids = new ArrayList<BytesRef>();
            for (Integer id : insertedDocIds)
            {
                docids.add(new BytesRef(id.toString()));
            }
            TermsFilter excludeTermsFilter = new TermsFilter(AddressSchema.STR_INDEXED_ID.getField(), docids);
            filter.add(excludeTermsFilter, BooleanClause.Occur.MUST_NOT);
            //去除那么要去除的filter
            query = new FilteredQuery(bq, filter);
        } else
        {
            query = bq;
        }
        // Overwrites the Lucene query on the context's shared search query, so after this command
        // it holds the last query run.
        AddressSearchQuery searchQuery = geocodingContext.getAddressSearchQuery();
        searchQuery.setLuceneQuery(query);
        result = new ArrayList<Document>();
        //查询所有filtered的document的解析
        List<Integer> docIds = searchQuery.getIndexSearcher().collectAllDocIds(searchQuery);
        if (CollectionUtils.isNotEmpty(docIds))
        {
            for (Integer id : docIds)
            {
                Document doc = searchQuery.getIndexSearcher().docId(id);
                if (null != doc)
                {
                    result.add(doc);
                }
            }
        }
        return result;
    }

    /**
     * The result holds only the city-type clause, as MUST; the geohash constraint is added
     * separately per run in performQuery.
     */
    protected
    Query buildQueryWithoutGeohash(GeoCodingRequest request, GeoCodingContext context)
            throws QueryBuildFaildException
    {
        BooleanQuery bq = new BooleanQuery();
        String indexName = AddressSchema.getAdminSchemaName();
        Query typeQuery = buildCityTypeQuery(request, indexName);
        bq.add(typeQuery, BooleanClause.Occur.MUST);
        return bq;
    }

    /**
     * Returns null when the raw request address has no city; otherwise queries the admin searcher
     * for centers matching the standardized city, state and country, and picks the one nearest the
     * anchor point.
     */
    protected
    GeoCode getCityCenter(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException
    {
        if (StringUtils.isEmpty(request.getAddress().getCity()))
        {
            return null;
        }
        List<GeoCode> cityCenters = AddressSearcherFactory.getAddressAdminSearcher()
                .getCenters(this.buildCityCenterQuery(request));
        GeoCode geocode = this.getNearestCenter(cityCenters, request.getAnchorpoint());
        if (null == geocode)
        {
            return null;
        } else
        {
            return geocode;
        }
    }

    /**
     * Returns the only entry directly when there is one, without measuring distance. Otherwise it
     * keeps the first entry with the strictly smallest distance to origin, so ties go to the
     * earlier one; an empty list yields null.
     */
    protected
    GeoCode getNearestCenter(List<GeoCode> geocodes, GeoCode origin)
    {
        if (1 == geocodes.size())
        {
            return geocodes.get(0);
        }
        double distance = Double.MAX_VALUE;
        GeoCode retCode = null;
        for (GeoCode geocode : geocodes)
        {
            double temp = GisHelper.distance(origin, geocode);
            if (distance > temp)
            {
                distance = temp;
                retCode = geocode;
            }
        }
        return retCode;
    }

}
