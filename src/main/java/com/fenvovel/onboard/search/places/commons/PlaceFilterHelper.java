/*
 * Works out once whether the place index holds any terms in three fields (existence attributes,
 * place rank and vendor code), and keeps each answer as a flag that query-building code reads
 * before adding the matching filter. The single instance is built the first time getInstance runs,
 * through the holder class. The three flags are set only in the constructor, so later changes to
 * the index do not change them.
 */
package com.fenvovel.onboard.search.places.commons;

import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.cqu.DictBasedQueryIdentifier;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.TermsEnum;

/**
 *
 * Filter helper which contains the knowledge of whether it needs to applies existence filter , place rank filter and place source filter.
 */
public class PlaceFilterHelper {

    private boolean needExistenceFilter;
    private boolean needPlaceRankFilter;
    private boolean needPlaceSourceFilter;

    private PlaceFilterHelper() {

        needExistenceFilter = hasPlaceIndexField("EXISTENCE_ATTRIBUTES");
        needPlaceRankFilter = hasPlaceIndexField("PLACE_RANK");
        needPlaceSourceFilter = hasPlaceIndexField("VENDOR_CODE_INDEX");
    }

    private static class PlaceFilterHelperLazyHolder {
        private static PlaceFilterHelper instance = new PlaceFilterHelper();
    }

    public static PlaceFilterHelper getInstance() {
        return PlaceFilterHelperLazyHolder.instance;
    }

    public boolean needExistenceFilter() {
        return needExistenceFilter;
    }

    public boolean needPlaceRankFilter() {
        return needPlaceRankFilter;
    }

    public boolean needPlaceSourceFilter() {
        return needPlaceSourceFilter;
    }

    /**
     * Returns true as soon as any reader from the POI searcher yields at least one term for the
     * field. A reader with a null or empty terms enum is skipped. If every reader is skipped, or
     * any exception is thrown before a match, the answer is false.
     */
    private static boolean hasPlaceIndexField(String fieldName) {
        try {
            for (IndexReader reader : SearcherFactory.getPoiSearcher().getIndexReaders()) {
                TermsEnum termsEnum = DictBasedQueryIdentifier.getInstance().getTermsEnum(reader, fieldName);
                if (termsEnum != null && termsEnum.next() != null) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

}
