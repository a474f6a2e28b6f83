/*
 * Runs Lucene queries against an address index to fetch admin documents that match a query
 * fragment. Each method adds the caller's query as a required clause, plus required type or
 * country filters. The zip lookup turns its hits into a ZipCode; the others return raw doc ids.
 * getAdminDocIds and getCityDocIds drop the type filter and search again when the filtered search
 * finds nothing. The locality lookups have no fallback, and the nearest-locality variant ranks its
 * hits by score.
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
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

/**
 * Utility to check how match a query tag to administrative entities
 */
public class TaggingVerifyHelper {
    /**
     * Collects the admin centers and city names of the documents matching the
     * zip query, restricted to the country when one is given; null if none match.
     */
    public static ZipCode getZipCode(IndexSearcher indexSearch, String theString, Query zipQ, ACCountry ac) throws IOException {
        // Both clauses are MUST, so a document needs the zip match and, when a country is given,
        // the lowercase ISO-2 country term.
        BooleanQuery allFieldQuery = new BooleanQuery();
        allFieldQuery.add(zipQ, Occur.MUST);
        if (ac != null) {
            allFieldQuery.add(
                    new TermQuery(SearchTermRoleIdentifier.getAdminTerm(AddressSchema.STR_INDEXED_COUNTRY.getField(),
                            ac.getIso2Name().toLowerCase())),
                    Occur.MUST);
        }
        DocIdsCollector collector = new DocIdsCollector();
        indexSearch.search(allFieldQuery, collector);
        // Every matching document is read. Each one adds one AdminCenter to the list, plus its
        // city names when that list is non-null.
        if (collector != null && collector.size() > 0) {
            List<AdminCenter> acList = new LinkedList<AdminCenter>();
            List<String> zipName = new LinkedList<String>();
            for (Integer docId : collector.getIds()) {
                Document luceneDocument = indexSearch.doc(docId);
                AdminCenter center = AdminCandidateGenerateHelper.getAdminCenter(luceneDocument);
                acList.add(center);
                List<String> temp = AdminCandidateGenerateHelper.getCityName(luceneDocument);
                if (temp != null)
                    zipName.addAll(temp);
            }
            return new ZipCode(theString, acList, zipName);
        } else
            return null;
    }

    public static List<Integer> getAdminDocIds(IndexSearcher indexSearch, Query sensFactorQuery, String type)
            throws IOException {
        BooleanQuery allFieldQuery = new BooleanQuery();
        allFieldQuery.add(sensFactorQuery, Occur.MUST);
        // The type term must equal the passed-in type string exactly.
        allFieldQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), type)), Occur.MUST);

        DocIdsCollector collector = new DocIdsCollector();
        indexSearch.search(allFieldQuery, collector);
        // Fallback: when no typed document matches, the bare query is searched again into a
        // collector created with 5. The ids returned can then belong to documents of any type.
        if (collector == null || collector.size() == 0) {
            collector = new DocIdsCollector(5);
            indexSearch.search(sensFactorQuery, collector);
        }
        List<Integer> ids = collector.getIds();
        return ids;
    }

    public static List<Integer> getCityDocIds(IndexSearcher indexSearch, Query sensFactorQuery, int maxDoc)
            throws IOException {
        BooleanQuery allFieldQuery = new BooleanQuery();
        allFieldQuery.add(sensFactorQuery, Occur.MUST);
        // Two SHOULD clauses inside a group that is itself MUST mean a document must be of at
        // least one of the two city types.
        BooleanQuery orQuery = new BooleanQuery();
        orQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_CITY.getField())),
                Occur.SHOULD);
        orQuery.add(new TermQuery(
                new Term(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_SALVAGE_CITY.getField())),
                Occur.SHOULD);
        allFieldQuery.add(orQuery, Occur.MUST);

        DocIdsCollector collector = new DocIdsCollector();
        indexSearch.search(allFieldQuery, collector);
        if (collector == null || collector.size() == 0) {
            // Same fallback as getAdminDocIds, except the caller's maxDoc is passed to the
            // collector instead of 5.
            collector = new DocIdsCollector(maxDoc);
            indexSearch.search(sensFactorQuery, collector);
        }
        List<Integer> ids = collector.getIds();
        return ids;
    }

    public static List<Integer> getLocalityDocIds(IndexSearcher indexSearch, Query sensFactorQuery) throws IOException {
        BooleanQuery allFieldQuery = new BooleanQuery();
        allFieldQuery.add(sensFactorQuery, Occur.MUST);
        allFieldQuery
                .add(new TermQuery(
                        new Term(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_LOCALITY.getField())),
                        Occur.MUST);

        DocIdsCollector collector = new DocIdsCollector();
        indexSearch.search(allFieldQuery, collector);
        // There is no fallback here, so an empty list comes back when no locality matches.
        List<Integer> ids = collector.getIds();
        return ids;
    }

    public static List<Integer> getNearestLocalityDocIds(IndexSearcher indexSearch, Query sensFactorQuery, GeoCode location)
            throws IOException {
        BooleanQuery allFieldQuery = new BooleanQuery();

        allFieldQuery.add(sensFactorQuery, Occur.MUST);
        allFieldQuery
                .add(new TermQuery(
                        new Term(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_LOCALITY.getField())),
                        Occur.MUST);

        // Because MUST clauses are present, these SHOULD clauses do not filter anything. They only
        // raise the score of localities near the location and of documents stored with top set to
        // Y.
        allFieldQuery.add(PlaceGeoQueryHelper.getAdminGeoBoostQuery(location), Occur.SHOULD);
        allFieldQuery.add(new TermQuery(new Term(AddressSchema.STR_STORED_TOP.getField(), "Y")), Occur.SHOULD);

        // Keeps at most five hits in descending score order, so the boosted localities come first
        // in the returned list.
        TopDocs topDocs = indexSearch.search(allFieldQuery, 5);
        List<Integer> ids = new ArrayList<Integer>();
        for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
            ids.add(scoreDoc.doc);
        }

        return ids;
    }
}
