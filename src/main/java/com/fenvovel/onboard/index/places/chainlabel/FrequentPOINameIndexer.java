/*
 * Writes one Lucene document per frequent POI name into the chain index. writeToIndex pulls the
 * names through FrequentPOINameDBAccess, using the product and schema held by the
 * AbstractChainIndexer base. For each name it adds label fields, tag fields, one GEOHASH field per
 * geohash key, the total count and a fixed type marker. buildFullIndex only delegates to the
 * superclass.
 */
package com.fenvovel.onboard.index.places.chainlabel;

import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.index.IndexUtils;
import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;

/**
 * FrequentPOINameIndexer create frequent POI name index.
 *
 * column:
 *
 * TAGS: poi tags
 * BRAND_CODE: poi label
 * TOTALNUM: number of occurrence
 * GEOHASH: geohashes of the locations of the poi.
 */

public class FrequentPOINameIndexer extends AbstractChainIndexer {
    @Override
    protected void  buildFullIndex(File indexDir, GlobalNaming.ProductKey productKey, String schema)
            throws IOException, ClassNotFoundException, SQLException {
        super.buildFullIndex(indexDir, productKey, schema);
    }

    @Override
    protected void writeToIndex(UnifiedIndexWriter indexWriter) throws IOException {
        List<FrequentPOIName> poiNames = FrequentPOINameDBAccess.getFrequentPOINames(product, schema);
        for ( FrequentPOIName poiName : poiNames) {

            Document doc = new Document();

            addLabels(doc, poiName);
            addTag(doc, poiName);

            //add geohashes
            for (Map.Entry<String, Integer> entry : poiName.getGeoHashFreqMap().entrySet()) {
                doc.add(new Field("GEOHASH", entry.getKey(), IndexUtils.INDEX_WITHOUT_POSITION_NOT_STORE));
            }
            // The count is stored as a float field, so it can be read back from hits.
            doc.add(new FloatField("TOTALNUM", poiName.getCount(), Field.Store.YES));
            // Every document gets type=frequentPOI as an exact-match stored field.
            doc.add(new StringField("type", "frequentPOI", Field.Store.YES));

            indexWriter.addDocument(doc);
        }

    }

    /**
     * In strict-language mode, only the language-suffixed TAGS field is added, and only for a
     * non-empty label. Otherwise the label also goes into the plain TAGS field and an unstored
     * TAGS_WORDGRAM field. For example, label Cafe in language ENG gives only TAGS_ENG in strict
     * mode, and TAGS_ENG, TAGS and TAGS_WORDGRAM otherwise.
     */
    void addTag(Document doc, FrequentPOIName poiName) {
        FieldType fieldType = IndexUtils.INDEX_WITHOUT_POSITION_STORE;
        if(FeatureManager.isStrictLanguage())
        {
            if(!poiName.getLabel().isEmpty())
            {
                doc.add(new Field("TAGS_" + poiName.getLanguage(), poiName.getLabel(), fieldType));
            }
        }
        else
        {
            doc.add(new Field("TAGS_" + poiName.getLanguage(), poiName.getLabel(), fieldType));
            doc.add(new Field("TAGS", poiName.getLabel(), fieldType));
            doc.add(new Field("TAGS_WORDGRAM", poiName.getLabel(), IndexUtils.INDEX_WITHOUT_POSITION_NOT_STORE));
        }
    }

    /**
     * The label is stored twice, once under a plain name and once under a language-suffixed name,
     * and neither copy is indexed.
     */
    void addLabels(Document doc, FrequentPOIName poiName) {
        doc.add(new StoredField("BRAND_CODE" , poiName.getLabel()));
        doc.add(new StoredField("BRAND_CODE_" + poiName.getLanguage(), poiName.getLabel()));
    }
}
