/*
 * Runs Lucene lookups on the address admin index and returns matching doc ids or a ZipCode. Most
 * lookups AND the caller's query with a filter on the indexed type field, whose values come from
 * the AddressSchema lists held as constants; getAdminTypeQuery ORs those values together.
 * getAdminDocIds and getCityDocIds fall back to the bare keyword query when the filtered search
 * finds nothing. The nearest variants rank hits by geographic boost and a top flag, keeping five.
 * Returned ids belong to the searcher passed in.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.query.knowledge.address.zipcode.ZipCode;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class TaggingVerifyHelper {
    /**
     * Cap handed to the collectors of the city center and hierarchy city lookups.
     */
    public final static int MAX_RECALL_NUM = 50;

    public final static int HIEARCHY_CITY_MAX_RECALL_NUM = 50;

    /**
     * Indexed type values treated as a city center.
     */
    private static final List<String> CITY_CENTER_SCHEMA_LIST = Arrays.asList(AddressSchema.STR_TYPE_CITY.getField());

    /**
     * Indexed type values for salvage and hierarchy city entries.
     */
    private static final List<String> HIERARCHY_CITY_SCHEMA_LIST = Arrays.asList(AddressSchema.STR_TYPE_SALVAGE_CITY.getField(),AddressSchema.STR_TYPE_HIERARCHY_CITY.getField());

    /**
     * Indexed type values accepted as a locality, including salvage and hierarchy forms.
     */
    private static final List<String> LOCALITY_SCHEMA_LIST = Arrays.asList(AddressSchema.STR_TYPE_LOCALITY.getField(),AddressSchema.STR_TYPE_SALVAGE_LOCALITY.getField(),
            AddressSchema.STR_TYPE_HIERARCHY_LOCALITY.getField());
    
    /**
     * Indexed type values accepted as a neighbourhood, including the hierarchy form.
     */
    private static final List<String> NEIGHBOURHOOD_SCHEMA_LIST = Arrays.asList(AddressSchema.STR_TYPE_NEIGHBOURHOOD.getField(),
            AddressSchema.STR_TYPE_HIERARCHY_NEIGHBOURHOOD.getField());

    /***
     * Look up a zip String from index.
     * 
     * @param indexReader
     * @param zip
     * @param query
     * @param country
     * @return
     * @throws IOException
     */
    public static ZipCode getZipCode(IndexSearcher indexReader, String zip, Query query, ACCountry country)
            throws IOException {
        // Both clauses are MUST, so a hit must match the zip query and, when a country is given,
        // the lowercased ISO2 code in the indexed country field. A null country searches every
        // country.
        BooleanQuery bq = new BooleanQuery();
        bq.add(query, Occur.MUST);
        

        if (country != null) {
            bq.add(new TermQuery(SearchTermRoleIdentifier.getAdminTerm(AddressSchema.STR_INDEXED_COUNTRY.getField(),
                    country.getIso2Name().toLowerCase(Locale.ROOT))), Occur.MUST);
        }

        DocIdsCollector collector = new DocIdsCollector();
        indexReader.search(bq, collector);

        // Each hit adds one admin center to cities and all its city names to cityNames, in
        // collector order. With no hits the result is null, not an empty ZipCode.
        if (collector != null && collector.size() > 0) {
            List<GeoCode> cities = new LinkedList<GeoCode>();

            List<String> cityNames = new LinkedList<String>();
            for (Integer docId : collector.getIds()) {
                Document doc = indexReader.doc(docId);

                GeoCode ac = AdminCandidateGenerateHelper.getAdminCenter(doc);
                cities.add(ac);

                List<String> names = AdminCandidateGenerateHelper.getCityName(doc);
                if (names != null)
                    cityNames.addAll(names);
            }
            return new ZipCode(zip, cities, cityNames);
        }
        return null;
    }

    /***
     * NOTE: main function to get city/locality/neighbourhood, filter by adminType
     *
     * @param indexReader
     * @param keywordQuery
     * @param type
     *          surpport:  STR_TYPE_CITY  STR_TYPE_LOCALITY  STR_TYPE_NEIGHBOURHOOD
     * @return
     * @throws IOException
     */
    public static List<Integer> getAdminDocIds(IndexSearcher indexReader, Query keywordQuery, String type) throws IOException {
        BooleanQuery bq = new BooleanQuery();
        bq.add(keywordQuery, Occur.MUST);
        // Only docs whose indexed type equals the given value exactly are kept.
        bq.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), type)), Occur.MUST);

        DocIdsCollector collector = new DocIdsCollector();

        indexReader.search(bq, collector);

        // If the typed search finds nothing, the keyword query reruns alone with a collector built
        // with size 5, so results may be of any admin type.
        if (collector == null || collector.size() == 0) {
            collector = new DocIdsCollector(5);

            indexReader.search(keywordQuery, collector);
        }

        return collector.getIds();
    }

    /**
     * getCityCenterDocIds & getHierarchyCityDocIds
     */
    public static List<Integer> getCityDocIds(IndexSearcher indexReader, Query keywordQuery,int size) throws IOException {
        List<Integer> res = new ArrayList<Integer>();
            // City center ids come first and hierarchy city ids are appended after them.
            List<Integer> ids = TaggingVerifyHelper.getCityCenterDocIds(indexReader, keywordQuery, size);

            if (CollectionUtils.isNotEmpty(ids))
                res.addAll(ids);

            ids = TaggingVerifyHelper.getHierarchyCityDocIds(indexReader, keywordQuery, size);

            if (CollectionUtils.isNotEmpty(ids)) {
                res.addAll(ids);
            }

            if (CollectionUtils.isNotEmpty(res)) {
                return res;
            }

        // The untyped keyword search runs only when both typed lookups are empty. If it finds
        // nothing too, an immutable empty list is returned.
        DocIdsCollector collector = new DocIdsCollector(size);
        indexReader.search(keywordQuery, collector);
        if (CollectionUtils.isNotEmpty(collector.getIds())) {
            return collector.getIds();
        }
        return Collections.emptyList();
    }

    public static List<Integer> getCityCenterDocIds(IndexSearcher indexReader,Query keywordQuery,int recall) throws IOException {

        BooleanQuery bq = new BooleanQuery();
        bq.add(keywordQuery, Occur.MUST);
        bq.add(getAdminTypeQuery(CITY_CENTER_SCHEMA_LIST), Occur.MUST);

        DocIdsCollector collector = new DocIdsCollector(MAX_RECALL_NUM);
        indexReader.search(bq, collector);
        return collector.getIds();
    }

    public static List<Integer> getHierarchyCityDocIds(IndexSearcher indexReader,Query keywordQuery,int recall) throws IOException {

        BooleanQuery bq = new BooleanQuery();
        bq.add(keywordQuery,Occur.MUST);
        bq.add(getAdminTypeQuery(HIERARCHY_CITY_SCHEMA_LIST),Occur.MUST);

        DocIdsCollector collector = new DocIdsCollector(MAX_RECALL_NUM);
        indexReader.search(bq,collector);
        return collector.getIds();
    }

    public static Query getAdminTypeQuery(List<String> list) throws IOException {
        // Holds only SHOULD clauses, so a doc matches when its indexed type equals any listed
        // value; nested as a MUST clause, it acts as an OR filter.
        BooleanQuery bq = new BooleanQuery();
        for(String adminType:list){
            bq.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), adminType)), Occur.SHOULD);
        }
        return bq;
    }

    public static List<Integer> getLocalityDocIds(IndexSearcher searcher,Query query) throws IOException{

        BooleanQuery bq = new BooleanQuery();
        bq.add(query,Occur.MUST);
        bq.add(getAdminTypeQuery(LOCALITY_SCHEMA_LIST), Occur.MUST);

        DocIdsCollector collector = new DocIdsCollector();
        searcher.search(bq,collector);
        return collector.getIds();
    }
    
    public static List<Integer> getNeighbourhoodDocIds(IndexSearcher searcher,Query query) throws IOException{

        BooleanQuery bq = new BooleanQuery();
        bq.add(query,Occur.MUST);
        bq.add(getAdminTypeQuery(NEIGHBOURHOOD_SCHEMA_LIST), Occur.MUST);

        DocIdsCollector collector = new DocIdsCollector();
        searcher.search(bq,collector);
        return collector.getIds();
    }

    public static List<Integer> getNearestLocalityDocIds(IndexSearcher searcher,Query query,GeoCode loc) throws IOException{
        BooleanQuery bq = new BooleanQuery();
        bq.add(query,Occur.MUST);
        bq.add(getAdminTypeQuery(LOCALITY_SCHEMA_LIST), Occur.MUST);
        // With MUST clauses present, the geo boost and the top-flag "Y" term are optional and only
        // raise scores. At most five hits come back, as ids in descending score order.
        bq.add(PlaceGeoQueryHelper.getAdminGeoBoostQuery(loc), Occur.SHOULD);

        bq.add(new TermQuery(new Term(AddressSchema.STR_STORED_TOP.getField(),"Y")), Occur.SHOULD);

        TopDocs td = searcher.search(bq,5);
        List<Integer> docIds = new ArrayList<Integer>();
        for(ScoreDoc doc:td.scoreDocs){
            docIds.add(doc.doc);
        }
        return docIds;
    }
    
    public static List<Integer> getNearestNeighbourhoodDocIds(IndexSearcher searcher,Query query,GeoCode loc) throws IOException{
        BooleanQuery bq = new BooleanQuery();
        bq.add(query,Occur.MUST);
        bq.add(getAdminTypeQuery(NEIGHBOURHOOD_SCHEMA_LIST), Occur.MUST);
        // Same ranking as the locality variant: the geo boost and top flag only raise scores, and
        // the best five ids are kept in score order.
        bq.add(PlaceGeoQueryHelper.getAdminGeoBoostQuery(loc), Occur.SHOULD);

        bq.add(new TermQuery(new Term(AddressSchema.STR_STORED_TOP.getField(),"Y")), Occur.SHOULD);

        TopDocs td = searcher.search(bq,5);
        List<Integer> docIds = new ArrayList<Integer>();
        for(ScoreDoc doc:td.scoreDocs){
            docIds.add(doc.doc);
        }
        return docIds;
    }

}
