/*
 * Builds the category knowledge base in outputPath/knowledge/category from the category repository
 * and the location statistics. buildIndex first writes a Lucene index with one document per
 * category per hierarchy. Each document carries ids, per-language aliases, labels, parent and
 * child links, geohash terms, a leaf count and a popularity score summed from CategoryLabelFreq.
 * It then writes category_tree.json from the DEFAULT hierarchy alone, nesting each category under
 * its direct parents and sorting the roots. The index build deletes the folder first, so the JSON
 * must be generated afterwards or it would be wiped.
 */
package com.fenvovel.onboard.index.places.categorylabel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.datatypes.Acronym;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.index.IndexUtils;
import com.fenvovel.onboard.index.knowledge.CategoryRepository;
import com.fenvovel.onboard.index.knowledge.statistics.LocationStatGenerator;
import com.fenvovel.onboard.search.places.category.CategoryHierarchy;
import com.fenvovel.onboard.search.places.category.CategoryComp;
import com.fenvovel.onboard.search.places.category.PlaceCategory;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class CategoryLabelIndexer
{
	
	private Region region;

	/**
	 * Supplies, keyed by category id as a string, the geohashes where each category occurs and its
	 * total entity count.
	 */
	private LocationStatGenerator statGenerator;

	private CategoryRepository categoryRepository;
	
	/**
	 * Stored-only int type: the value can be read back from a hit but cannot be searched. It is
	 * used for popularity and display sequence.
	 */
	private static FieldType STORED_INT;
	
	private static FieldType ALIAS_TYPE;
	
	static {
		STORED_INT = new FieldType();
		STORED_INT.setOmitNorms(true);
		STORED_INT.setIndexed(false);
		STORED_INT.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
		STORED_INT.setStored(true);
		STORED_INT.setNumericType(FieldType.NumericType.INT);
		
		ALIAS_TYPE = new FieldType();
		ALIAS_TYPE.setOmitNorms(true);
		ALIAS_TYPE.setIndexed(true);
		ALIAS_TYPE.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
		ALIAS_TYPE.setStored(true);
	}
	
	public CategoryLabelIndexer(Region region, CategoryRepository categoryRepository, LocationStatGenerator statGenerator)
	{
		this.region = region;
		this.statGenerator = statGenerator;
		this.categoryRepository = categoryRepository;
	}

	/**
	 * Reads every hierarchy from the repository and replaces the index at full with one document
	 * per category. It merges the index to a single segment and closes the writer, which commits.
	 * If any step throws before that, the writer is rolled back instead.
	 */
	private void buildFullIndex(File full) throws ClassNotFoundException, SQLException, IOException
	{
		// Read all the category information
		Map<String, Map<Integer, Category>> categoryInfo = this.categoryRepository.getCategoryInfo();
		// Without category data the old index is kept.
		if (categoryInfo == null)
			throw new IOException("Category data could not be read from the database");

		// NOTE: DO NOT use overwrite if the existing index is used by other applications
		// Overwrite the existing index
		FileUtils.deleteDirectory(full);
		FSDirectory targetDirectory = FSDirectory.open(full);

		// This analyzer only affects the TextField values. StringField and StoredField values are
		// kept verbatim.
		IndexWriterConfig writerConfig = new IndexWriterConfig(Version.LUCENE_45, new CommonAnalyzer.NameExactNormalizeAnalyzer());
		
		UnifiedIndexWriter writer = new UnifiedIndexWriter(targetDirectory, writerConfig);
		// Set only after close succeeds, so the finally block rolls back whenever indexing or
		// closing failed part way.
		boolean built = false;
		try
		{
		long start = System.currentTimeMillis();
		for (Map.Entry<String, Map<Integer, Category>> hierarchy : categoryInfo.entrySet())
		{
			String hierarchyId = hierarchy.getKey();
			Map<Integer, Category> categories = hierarchy.getValue();

			// One document per category within the hierarchy
			for (Map.Entry<Integer, Category> category : categories.entrySet())
			{
				Document doc = new Document();

				Category category0 = category.getValue();

				// Index all the fields except for fields of name
				doc.add(new StringField(CategoryIndexSchema.INDEX_CATEGORY_ID, String.valueOf(category0.getCategoryId()), Field.Store.YES));
				doc.add(new StringField(CategoryIndexSchema.INDEX_HIERARCHY_ID, hierarchyId, Field.Store.YES));

				// Index the category labels in multiple fields
				for (Map.Entry<String, String> label : category0.getCategoryLabel().entrySet())
				{
					// Add the category label
					doc.add(new StoredField(CategoryIndexSchema.CATEGORY_LABEL + "_" + label.getKey(), label.getValue()));
				}

				// Get the geohash distribution of the category
				Map<String, Integer> categoryIdGeohashStat = statGenerator.getCategoryLocationStat().getEntityGeohashDist().get(String.valueOf(category.getKey()));
				
				// categoryIdGeohashStat maybe null if the category is not used in any POI
				if (categoryIdGeohashStat != null)
				{
					for (String geohash : categoryIdGeohashStat.keySet())
					{
						// One unstored term per geohash in which the category occurs. The
						// per-geohash counts are not indexed.
						doc.add(new Field("GEOHASH", geohash, IndexUtils.INDEX_WITHOUT_POSITION_NOT_STORE));
					}
				}

				Integer count = this.statGenerator.getCategoryLocationStat().getEntityTotalDist().get(String.valueOf(category.getKey()));
				// Totalnum value should be stored on Leaf node
				if (null != count && CollectionUtils.isEmpty(category.getValue().getChildrenIds()))
				{
					doc.add(new FloatField(CategoryIndexSchema.TOTAL_NUM, count, Field.Store.YES));
				}

				// For Chinese and Korean, index ACRONYM aliases separately
				if (Region.is(Region.CN) || Region.is(Region.KR))
				{
					for (Acronym acronym : category0.getAcronyms())
					{
						if (!StringUtils.isEmpty(acronym.getAcronym()))
						{
							// ALIAS_SZM and ACRONYM_LABEL get one value per non-empty acronym, in
							// the same order, so the two lists line up by position.
							doc.add(new TextField("ALIAS_SZM", acronym.getAcronym(), Field.Store.YES));
							doc.add(new StoredField(CategoryIndexSchema.STORED_ACRONYM_LABEL, acronym.getTag()));
						}
					}
				}

				int popularity = 0;
				// Index the term and the language information
				for (String language : category0.getLanguages())
				{
					for (Category.CategoryAlias name : category0.getAliases(language))
					{
						if (StringUtils.isEmpty(name.term))
						{
							continue;
						}
						
						// Popularity sums the frequency of every non-empty alias in every
						// language, typos included. For example, aliases with frequencies 12 and 5
						// give 17, and the same term listed under two languages counts twice.
						popularity += CategoryLabelFreq.getFreq(name.term);
									
						if (name.isTypo)
						{
							// In strict-language mode, typo aliases add nothing to the document,
							// although their frequency was already counted above.
							if (!FeatureManager.isStrictLanguage())
							{
								doc.add(new TextField(CategoryIndexSchema.INDEX_TYPO_ALIAS_UNTOKENIZED, name.term.trim(), Field.Store.YES));
								// A typo is searchable through ALIAS_<language> but is not stored
								// there, so stored alias values show only proper aliases.
								doc.add(new TextField("ALIAS_" + language, name.term.trim(), Field.Store.NO));
								doc.add(new TextField(CategoryIndexSchema.INDEX_TYPO_ALIAS_WITH_LANGUAGE, language + "%" + name.term.trim(), Field.Store.YES));
							}
						}
						else
						{
							if (Region.is(Region.TW))
							{
								// Taiwan documents match both the Traditional Chinese form
								// (unstored) and the original term (stored).
								String langTW = LanguageConverter.convertToTraditionalChinese(name.term.trim());
								doc.add(new TextField("ALIAS_" + language, langTW , Field.Store.NO));
								doc.add(new TextField("ALIAS_" + language, name.term.trim(), Field.Store.YES));
							}
							else		
								doc.add(new TextField("ALIAS_" + language, name.term.trim(), Field.Store.YES));		
							
							if(name.isPreferred) {
								doc.add(new TextField(CategoryIndexSchema.INDEX_PREFERRED_ALIAS +"_" +language, name.term.trim(), Field.Store.YES));	
							}
							
							if (!FeatureManager.isStrictLanguage())
							{
								doc.add(new TextField(CategoryIndexSchema.INDEX_ALIAS_UNTOKENIZED, name.term.trim(), Field.Store.YES));
								// Language and term are joined by %
								doc.add(new TextField(CategoryIndexSchema.INDEX_ALIAS_WITH_LANGUAGE, language + "%" + name.term.trim(), Field.Store.YES));
							}
						}
					} // for (Category.CategoryAlias name : ...)
				} // for (String language : ...)
				// Added after the alias loops because the sum is complete only then.
				doc.add(new IntField(CategoryIndexSchema.STORED_POPULARITY, popularity, STORED_INT));
				// All the children categories that are connected directly
				StringBuilder idStr = new StringBuilder();

				// Every child id is indexed for search. Each one must also be a key in this
				// hierarchy's map, because its entry is dereferenced to test isDiscoverable.
				for (int id : category0.getChildrenIds())
				{
					doc.add(new StringField(CategoryIndexSchema.INDEX_CHILD_ID, String.valueOf(id), Field.Store.YES));
					// Only discoverable children are kept in the sub id list
					if (categories.get(id).isDiscoverable())
					{
						if (idStr.length() > 0)
						{
							idStr.append(',');
						}
						idStr.append(id);
					}
				}
				// Example: children 4, 7 and 9, with 7 not discoverable, give SUB_ID "4,9". The
				// field is omitted when no child is discoverable.
				if (idStr.length() > 0)
				{
					doc.add(new StoredField(CategoryIndexSchema.STORED_SUB_ID, idStr.toString()));
				}

				for (int id : category0.getParentIds())
				{
					doc.add(new StringField(CategoryIndexSchema.INDEX_PARENT_ID, String.valueOf(id), Field.Store.YES));
				}

				if (!category0.getSubChains().isEmpty())
				{
					// The builder is reused from the SUB_ID step, so it is cleared before the
					// chain ids are joined.
					idStr.setLength(0);
					for (int id : category0.getSubChains())
					{
						if (idStr.length() > 0)
						{
							idStr.append(',');
						}
						idStr.append(id);
					}
					doc.add(new StoredField(CategoryIndexSchema.STORED_CHAIN_ID, idStr.toString()));
				}

				// Direct links are stored only and cannot be searched, unlike the indexed CHILD_ID
				// and PARENT_ID fields.
				for (int id : category0.getDirectChildrenIds())
				{
					// We are storing String version to mantain similar format INDEX_CHILD_ID field
					doc.add(new StoredField(CategoryIndexSchema.STORED_DIRECT_CHILD_ID, String.valueOf(id)));
				}

				for (int id : category0.getDirectParentIds())
				{

					// We are storing String version to mantain similar format INDEX_PARENT_ID field
					doc.add(new StoredField(CategoryIndexSchema.STORED_DIRECT_PARENT_ID, String.valueOf(id)));
				}

				if(StringUtils.isNotBlank(category0.getVisiable()))
				{
					
					doc.add(new StoredField(CategoryIndexSchema.STORED_VISIABLE, category0.getVisiable()));
				}

				doc.add(new IntField(CategoryIndexSchema.STORED_DISPLAY_SEQ, category0.getDisplaySeq(), STORED_INT));

				writer.addDocument(doc);
			}
		}

		// Merges everything into a single segment before close commits the index.
		writer.forceMerge(1);

		long end = System.currentTimeMillis();

		// Check how many docs are added to the search index
		System.out.println("Num docs written to the index - " + writer.numDocs());
		System.out.println("Build index finished, cost " + (end - start) + "ms");

		writer.close();
		built = true;
		}
		finally
		{
			if (!built)
				writer.rollback();
		}
	}

	/**
	 * Builds a JSON tree from the DEFAULT hierarchy only. The first pass creates one node per
	 * category and collects those with no direct parents as roots. The second pass attaches each
	 * node to every direct parent found in the same map.
	 */
	private void generateCategoryTreeJson(File directory) throws ClassNotFoundException, SQLException, IOException {
		// origin info from DB layer
		final Map<String, Map<Integer, Category>> categoryInfo = this.categoryRepository.getCategoryInfo();
		
		// compiled info for serialization
		List<PlaceCategory> compiledResults = new ArrayList<PlaceCategory>();
		Map<Integer, PlaceCategory> tempMap =  new HashMap<Integer, PlaceCategory>();
		
		// just for DEFAULT category data
		final Map<Integer, Category> categories = categoryInfo.get(CategoryHierarchy.DEFAULT.getHierarchyId());

		// get place category tree list with no child, and add into tempMap 
		for (final Map.Entry<Integer, Category> category : categories.entrySet()) {
			PlaceCategory newPlaceCategory = new PlaceCategory();
			
			Category oldCategory = category.getValue();
			
			//set id
			newPlaceCategory.setId(String.valueOf(oldCategory.getCategoryId()));
			
			//set labels
			Map<String, String> origLabels = new HashMap<String, String>();
			origLabels.putAll(oldCategory.getCategoryLabel());
			Map<String, String> labels = new HashMap<String, String>();
			for (Map.Entry<String, String> entry : origLabels.entrySet()) {
				// Keys are lowercased with Locale.ROOT so the "eng" lookup below matches
				// regardless of the source casing. Two keys differing only by case collapse into
				// one, and the later one in iteration order wins.
				labels.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
			}
			newPlaceCategory.setLabels(labels);
			
			//set visible
			if (StringUtils.isNotBlank(oldCategory.getVisiable())) {
				// Only a value of "0" makes a category invisible. A blank value leaves the flag
				// unset, and a non-numeric value throws NumberFormatException.
				newPlaceCategory.setVisible(Integer.parseInt(oldCategory.getVisiable().trim())==0 ? false : true);
			}
			
			//set display seq
			newPlaceCategory.setDisplaySeq(oldCategory.getDisplaySeq());
			
			//set name
			if(newPlaceCategory.getLabels().containsKey("eng")) {
				newPlaceCategory.setName(newPlaceCategory.getLabels().get("eng"));
			} else {
				// Without an English label, the name falls back to whichever entry the HashMap
				// yields first. This requires the category to have at least one label.
				newPlaceCategory.setName(newPlaceCategory.getLabels().entrySet().iterator().next().getValue());
			}
			
			// Categories without direct parents become the top level of the tree.
			if (oldCategory.getDirectParentIds().size() == 0) {
				compiledResults.add(newPlaceCategory);
			}

			tempMap.put(oldCategory.getCategoryId(), newPlaceCategory);
		}

		// fill all children into each category list
		for (Map.Entry<Integer, Category> category : categories.entrySet()) {
			Category orig = category.getValue();
			if(tempMap.containsKey(orig.getCategoryId())) {
				PlaceCategory current = tempMap.get(orig.getCategoryId());
				if(orig.getDirectParentIds() != null && orig.getDirectParentIds().size()>0) {
					for(int parentId : orig.getDirectParentIds()) {
						// Parents missing from the DEFAULT map are skipped. A category with two
						// direct parents is attached as a child under both of them.
						if(tempMap.containsKey(parentId)) {
							PlaceCategory parent = tempMap.get(parentId);
							parent.addChild(current);
						}
					}
				}
			}
		}
		
		//sort the tree
		this.sortPlaceCategory(compiledResults);
		
		Gson gson = new GsonBuilder().create();		
		String json = gson.toJson(compiledResults);		
		// Writes category_tree.json into the same folder as the index, overwriting any existing
		// file.
		FileUtils.write(new File(directory+"/"+"category_tree.json"), json, "UTF8");
		
	}
	
	/**
	 * Sorts the top level in place by display sequence. Children are kept in a TreeBag ordered by
	 * the same CategoryComp, so every lower level is already in order.
	 */
	private void sortPlaceCategory(List<PlaceCategory> list) {
		if(list != null && list.size()>0) {
			Collections.sort(list, new CategoryComp());
		}
	}
	
	/**
	 * Entry point: builds the index and then the JSON tree in the same folder. The order matters
	 * because buildFullIndex deletes the folder before writing.
	 */
	public static void buildIndex(String outputPath, Region region, CategoryRepository categoryRepository, LocationStatGenerator locationStatus) throws ClassNotFoundException, SQLException, IOException
	{
		File categoryFolder = new File(outputPath + "/knowledge/category");
		
		CategoryLabelIndexer indexer = new CategoryLabelIndexer(region, categoryRepository, locationStatus);

		indexer.buildFullIndex(categoryFolder);
		indexer.generateCategoryTreeJson(categoryFolder);
	}
}
