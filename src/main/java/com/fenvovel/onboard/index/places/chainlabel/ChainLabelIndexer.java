/*
 * Builds one Lucene document per chain ID. Its tags are the chain's database names merged with
 * brand tags from a resource file. buildFullIndex loads both sources and joins them through
 * labelIdMap, which maps an alias term to a chain ID; only then does it let the base class open
 * the writer and call writeToIndex. Each document gets stored brand-code fields, tag fields chosen
 * by language mode and region, the chain ID, geohash terms, a total count from the location
 * statistics, and the type value chain.
 */
package com.fenvovel.onboard.index.places.chainlabel;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.index.IndexUtils;
import com.fenvovel.onboard.index.knowledge.statistics.LocationStatGenerator;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;

public class ChainLabelIndexer extends AbstractChainIndexer
{
    private Map<String,Set<ChainAlias>> brandTags = new HashMap<String, Set<ChainAlias>>();
    
    /**
     * Maps a chain ID to its aliases. Insertion order matters, because addLabels stores the first
     * alias as BRAND_CODE.
     */
    private Map<String, LinkedHashSet<ChainAlias>> chainIdsFromDB;
    
    /**
     * Maps an alias term to a chain ID and is filled by ChainTagsFromDB.readChainDB. A term shared
     * by several chains maps to the last one processed.
     */
    private Map<String, String> labelIdMap = new HashMap<String, String>();
    
    private LocationStatGenerator statGenerator;
    
    public ChainLabelIndexer(LocationStatGenerator statGenerator)
    {
        this.statGenerator = statGenerator;
    }

    @Override
    protected void buildFullIndex(File indexFile, GlobalNaming.ProductKey product, String schema)
            throws IOException, ClassNotFoundException, SQLException
    {        
        // This order is required: labelIdMap is filled only by readChainDB, and
        // mapBrandCodeToChainId needs both maps before the base class calls writeToIndex.
        brandTags = CoSEBrandTag.readBrandTagsFromCoSEFile();
        chainIdsFromDB = ChainTagsFromDB.readChainDB(labelIdMap, product, schema);
        mapBrandCodeToChainId();
        super.buildFullIndex(indexFile, product, schema);
    }
    
    /**
     * Appends each brand's tags to the chain whose database alias term equals the brand code.
     * Brand codes matching no alias term add nothing. Because tags are appended, database names
     * stay ahead of brand tags in each set.
     */
    private void mapBrandCodeToChainId()
    {
        for(Map.Entry<String, Set<ChainAlias>> entry : this.brandTags.entrySet()){
            String brandcode = entry.getKey();
            if(this.labelIdMap.get(brandcode)!=null){
                String chainID = labelIdMap.get(brandcode);
                if(this.chainIdsFromDB.containsKey(chainID))
                {
                   LinkedHashSet<ChainAlias> tagsSet = chainIdsFromDB.get(chainID);
                   tagsSet.addAll(entry.getValue());
                }
            }
        }
    }

    @Override
    protected void writeToIndex(UnifiedIndexWriter indexWriter) throws IOException
    {
        Collection<ChainAlias> labels;
        
        Set<String> writtenBrandCode = new HashSet<String>();
        for (Map.Entry<String, LinkedHashSet<ChainAlias>> entry : chainIdsFromDB.entrySet())
        {
            if(!writtenBrandCode.contains(entry.getKey()))
            {
                Document document = new Document();
                labels = entry.getValue();
                addLabels(document, labels);
                for (ChainAlias label : labels)
                {
                    addTag(document, label);
                }
        
                document.add(new StringField(ChainIndexSchema.INDEX_CHAIN_ID, String.valueOf(entry.getKey()), Field.Store.YES));
                
                // Each geohash key in the chain's distribution becomes an indexed, unstored
                // GEOHASH term. Chains without statistics get no geohash terms.
                Map<String, Integer> entityGeohashDist = statGenerator.getChainLocationStat().getEntityGeohashDist().get(String.valueOf(entry.getKey()));
                if(entityGeohashDist!=null)
                {
                    for(String geohashId : entityGeohashDist.keySet())
                    {
                        Field geohashIdField  = new Field("GEOHASH", geohashId, IndexUtils.INDEX_WITHOUT_POSITION_NOT_STORE);
                        document.add(geohashIdField);
                    }
                }
                // The integer count is indexed as a float. Chains without a total get no TOTALNUM
                // field.
                Integer totalNum = statGenerator.getChainLocationStat().getEntityTotalDist().get(String.valueOf(entry.getKey()));
                if(totalNum!=null){
                    FloatField totalNumField  = new FloatField(ChainIndexSchema.TOTAL_NUM, totalNum, Field.Store.YES);
                    document.add(totalNumField);
                }
                document.add(new StringField(ChainIndexSchema.TYPE, CHAIN, Field.Store.YES));
                indexWriter.addDocument(document);
            }
        }
    }   
    
    /**
     * Stores the first label's term as BRAND_CODE, and for each language the first term seen as
     * BRAND_CODE_<LANG>. Example: labels (Foo,ENG), (Bar,CHI), (Baz,ENG) give BRAND_CODE=Foo,
     * BRAND_CODE_ENG=Foo and BRAND_CODE_CHI=Bar. The empty-set check is true only on the first
     * pass, because languages.add runs after it.
     */
    void addLabels(Document doc, Collection<ChainAlias> labels)
    {
        Set<String> languages = new HashSet<String>();
        for (ChainAlias label : labels)
        {
            if (languages.isEmpty())//use first label
            {
                Field brandCodeField = new StoredField(ChainIndexSchema.STORE_BRAND_CODE, label.term);
                doc.add(brandCodeField);
            }
            if( languages.add(label.language))
            {
                doc.add(new StoredField(ChainIndexSchema.STORE_BRAND_CODE + "_" + label.language, label.term));
            }
        }
    }
    
    /**
     * Adds the label's tag fields. Preferred labels are stored; other labels are only indexed.
     */
    void addTag(Document doc, ChainAlias label)
    {
        FieldType tagField = IndexUtils.INDEX_WITHOUT_POSITION_STORE;
        if (!label.isPreferred)
        {
            tagField = IndexUtils.INDEX_WITHOUT_POSITION_NOT_STORE;
        }
        
        if(FeatureManager.isStrictLanguage())
        {
            // In strict-language mode an empty term adds no field; the non-strict branch has no
            // such check.
            if(label.term.isEmpty())
            {
                return;
            }
            // In the TW region the original term is always stored, even for non-preferred labels.
            // Its traditional-Chinese conversion is added, unstored, to the same field.
            if(Region.is(Region.TW))
            { 
                String cht = LanguageConverter.convertToTraditionalChinese(label.term);
                Field tagContent = new Field(ChainIndexSchema.INDEX_TAGS + "_" + label.language, label.term, IndexUtils.INDEX_WITHOUT_POSITION_STORE);
                Field tagCht = new Field(ChainIndexSchema.INDEX_TAGS + "_" + label.language, cht, IndexUtils.INDEX_WITHOUT_POSITION_NOT_STORE);
                doc.add(tagContent);
                doc.add(tagCht);
            }
            else
            {
                Field tagContent = new Field(ChainIndexSchema.INDEX_TAGS + "_" + label.language, label.term, tagField);
                doc.add(tagContent);
            }
        }
        else
        {
            // Without strict-language mode each term goes into three fields: its language field,
            // the all-language TAGS field and the word-gram field. The word-gram field is never
            // stored.
            Field brandCodeTagContent = new Field(ChainIndexSchema.INDEX_TAGS + "_" + label.language, label.term, tagField);
            doc.add(brandCodeTagContent);
            
            Field allTagContent = new Field(ChainIndexSchema.INDEX_TAGS, label.term, tagField);
            doc.add(allTagContent);
            
            Field wordgramTagContent = new Field(ChainIndexSchema.INDEX_TAGS_WORDGRAM, label.term, IndexUtils.INDEX_WITHOUT_POSITION_NOT_STORE);
            doc.add(wordgramTagContent);
        }
    }
}
