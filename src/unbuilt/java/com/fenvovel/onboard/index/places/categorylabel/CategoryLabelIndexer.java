/*
 * Builds a Lucene index of place categories from a database query for one region. Rows are first
 * merged into one Category per id, gathering aliases, CN acronyms and per-language labels; the
 * labels go into a FileCategoryLabels store. The direct parent links are then expanded into full
 * ancestor and descendant sets. One document per category is then written with its id, label,
 * aliases, labels, a popularity summed from label frequencies, and all ancestor and descendant
 * ids. buildIndex replaces the target directory, and it writes a version file only after the index
 * is built.
 */
package com.fenvovel.onboard.index.places.categorylabel;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.preprocess.CosePreprocessorBasic;
import com.fenvovel.onboard.commons.datatypes.Acronym;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.knowledge.local.FileCategoryLabels;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.commons.utils.LocalConnection;
import com.fenvovel.onboard.index.utils.Versions;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class CategoryLabelIndexer {
    /**
     * This type is used for POPULARITY. The value is stored as an int but not indexed, so it can
     * be read from a hit but not searched.
     */
    private static FieldType STORED_INT = new FieldType();

    static {
        STORED_INT.setOmitNorms(true);
        STORED_INT.setIndexed(false);
        STORED_INT.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
        STORED_INT.setStored(true);
        STORED_INT.setNumericType(FieldType.NumericType.INT);
    }

    /**
     * Filled with per-language labels while rows are read, and read back per category when
     * documents are built.
     */
    private FileCategoryLabels labels = null;
    /**
     * Created only when the constructor gets Region.CN. The PYN branch that uses it checks the
     * global current region, so the two must agree; main keeps them equal by setting the region
     * from the same argument.
     */
    private AcronymHelper helper = null;
    private String product = null;
    private String schema = null;
    private Region region;

    public CategoryLabelIndexer(Region region, String product, String schema) {
        this.product = product;
        this.schema = schema;
        if (Region.CN == region) {
            this.helper = new AcronymHelper();
        }
        this.region = region;
        this.labels = new FileCategoryLabels(region, product);
    }

    /**
     * Rows can repeat a category_id, one per language. The first row creates the Category; later
     * rows add aliases or fill acronyms. Errors are printed and null is returned, so no index is
     * built from partial data.
     */
    private Map<Integer, Category> readCategoryInfoFromDB() {
        // Direct edges only: parent id to its children, and child id to its parents. The closures
        // are computed after all rows are read.
        Map<Integer, Set<Integer>> lastCachingChildIds = new HashMap<Integer, Set<Integer>>();
        Map<Integer, Set<Integer>> lastCachingParentIds = new HashMap<Integer, Set<Integer>>();
        Map<Integer, Category> lastCachingCategoryInfo = new HashMap<Integer, Category>();

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            // Each region has its own connection properties. The query text comes from the region
            // and the schema, and schema may be null when main gets no fourth argument.
            connection = LocalConnection.getDBConnection("search/" + region.name() + "/index.db.properties");
            statement = connection.prepareStatement(region.getCategoryQuery(schema));
            result = statement.executeQuery();

            CosePreprocessorBasic cosePreprocessorBasic = new CosePreprocessorBasic();

            while (result.next()) {
                int categoryId = result.getInt("category_id");
                int parentCategoryId = result.getInt("parent_category_id");
                String categoryLabel = result.getString("category_label");
                String aliases = result.getString("aliases");
                // A null alias column becomes "" so the trim and split calls below work on every
                // row.
                if (aliases == null) {
                    aliases = "";
                }

                // update children and parent id cache
                if (parentCategoryId != -1) {
                    if (lastCachingChildIds.get(parentCategoryId) != null) {
                        Set<Integer> childrenIds = lastCachingChildIds.get(parentCategoryId);
                        childrenIds.add(categoryId);
                    } else {
                        Set<Integer> childrenIds = new HashSet<Integer>();
                        childrenIds.add(categoryId);
                        lastCachingChildIds.put(parentCategoryId, childrenIds);
                    }

                    if (lastCachingParentIds.get(categoryId) != null) {
                        Set<Integer> parentIds = lastCachingParentIds.get(categoryId);
                        parentIds.add(parentCategoryId);
                    } else {
                        Set<Integer> parentIds = new HashSet<Integer>();
                        parentIds.add(parentCategoryId);
                        lastCachingParentIds.put(categoryId, parentIds);
                    }
                }

                // The first row for an id creates the Category with empty alias and acronym sets.
                // Its label and alias string go only to the constructor, not to the alias set.
                Category category = lastCachingCategoryInfo.get(categoryId);
                if (category == null) {
                    category = new Category(categoryId, categoryLabel, aliases, new HashSet<String>(),
                            new HashSet<Acronym>());
                    lastCachingCategoryInfo.put(categoryId, category);

                    if (Region.is(Region.CN)) {
                        // In CN the first row's label and aliases are recorded as the "Chinese"
                        // labels, joined as label|aliases.
                        labels.add(categoryId, "Chinese", categoryLabel + '|' + aliases);
                    }
                } else {
                    if (Region.is(Region.CN) && result.getString("language_code").equals("PYN")) {
                        // "".split("\\|") would give one empty element, so blank aliases map to an
                        // empty array instead. For example, label "a" with aliases "b|c" gives
                        // labelArray [a, b, c].
                        String[] labelStr = aliases.trim().isEmpty() ? new String[0] : aliases.split("\\|");
                        String[] labelArray = new String[labelStr.length + 1];
                        labelArray[0] = categoryLabel;
                        System.arraycopy(labelStr, 0, labelArray, 1, labelStr.length);
                        int i = 0;
                        // The i-th acronym, in the set's iteration order, is built from
                        // labelArray[i]. There must therefore be no more acronyms than labelArray
                        // entries.
                        for (Acronym acr : category.getAcronyms()) {
                            acr.setAcronym(helper.retrieveAcronym(acr.getName(), labelArray[i++]));
                        }
                    } else {
                        // Rows after the first, other than CN PYN rows, add their label and each
                        // alias after special characters are removed.
                        category.getAliases().addAll(
                                Arrays.asList(cosePreprocessorBasic.removeSpecialChars(categoryLabel)));
                        if (!aliases.trim().isEmpty()) {
                            for (String alias : aliases.split("\\|")) {
                                category.getAliases()
                                        .addAll(Arrays.asList(cosePreprocessorBasic.removeSpecialChars(alias)));
                            }
                        }

                        if (Region.is(Region.CN)) {
                            // In CN these later rows are recorded as the "English" labels.
                            labels.add(categoryId, "English", categoryLabel + '|' + aliases);
                        }
                    }
                }
            }

            // update categories with all its children
            for (Entry<Integer, Set<Integer>> entry : lastCachingChildIds.entrySet()) {
                Set<Integer> children = entry.getValue();
                int parentId = entry.getKey();

                // Every id used as a parent must also appear as a category_id row; otherwise this
                // lookup returns null.
                lastCachingCategoryInfo.get(parentId).addAllChildren(children);
                // Expands one level at a time until no new level is found. For example, with 1→2
                // and 2→3, category 1 gets {2}, then {3}, then stops with {2, 3}. Self-edges are
                // skipped, but the loop ends only if the hierarchy has no other cycle.
                while (children.size() != 0) {
                    Set<Integer> tmpSet = new HashSet<Integer>();
                    for (int currentChildId : children) {
                        if (lastCachingChildIds.get(currentChildId) != null) {
                            for (int childId : lastCachingChildIds.get(currentChildId)) {
                                if (childId != currentChildId) {
                                    tmpSet.add(childId);
                                }
                            }
                        }
                    }

                    lastCachingCategoryInfo.get(parentId).addAllChildren(tmpSet);
                    children = tmpSet;
                }
            }

            // update categories with all its parents
            for (Entry<Integer, Set<Integer>> entry : lastCachingParentIds.entrySet()) {
                Set<Integer> parents = entry.getValue();
                int childId = entry.getKey();

                // The same level-by-level expansion as above, going upward, so each category ends
                // up with all its ancestors.
                lastCachingCategoryInfo.get(childId).addAllParent(parents);
                while (parents.size() != 0) {
                    Set<Integer> tmpSet = new HashSet<Integer>();
                    for (int currentParentId : parents) {
                        if (lastCachingParentIds.get(currentParentId) != null) {
                            for (int parentId : lastCachingParentIds.get(currentParentId)) {
                                if (parentId != currentParentId) {
                                    tmpSet.add(parentId);
                                }
                            }
                        }
                    }

                    lastCachingCategoryInfo.get(childId).addAllParent(tmpSet);
                    parents = tmpSet;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The connection is LocalConnection's shared one and stays open.
            closeQuietly(result, statement);
        }
        return lastCachingCategoryInfo;
    }

    /**
     * Closes the result set before its statement. Each close is tried on its own, so a failure on
     * one doesn't skip the other.
     */
    private static void closeQuietly(ResultSet result, PreparedStatement statement) {
        try {
            if (result != null) {
                result.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void buildFullIndex(File dest) throws IOException {
        // Data is read before anything is deleted, so a failed read leaves the previous index
        // directory in place.
        Map<Integer, Category> lastCachingCategoryInfo = readCategoryInfoFromDB();
        if (lastCachingCategoryInfo == null) {
            throw new IOException("Category data could not be read from the database");
        }
        FileUtils.deleteDirectory(dest);
        FSDirectory index = FSDirectory.open(dest);
        // Every field written here is a StringField, StoredField or IntField, so the analyzer
        // never splits values into tokens.
        Analyzer analyzer = new KeywordAnalyzer();

        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(Version.LUCENE_45, analyzer);
        // Compound-file segments keep the number of files in the index directory small.
        indexWriterConfig.setUseCompoundFile(true);

        IndexWriter name_writer = new IndexWriter(index, indexWriterConfig);
        // Set only after close succeeds. Any earlier exception causes a rollback that discards the
        // documents added so far, and the directory is closed in both cases.
        boolean built = false;
        try {

        Entry<Integer, Category> tmpEntry;

        Iterator<Entry<Integer, Category>> itr = lastCachingCategoryInfo.entrySet().iterator();

        long start = System.currentTimeMillis();

        while (itr.hasNext()) {
            tmpEntry = itr.next();
            Document doc = new Document();
            Category category = tmpEntry.getValue();
            // Stored and indexed untokenized, so a category can be found by an exact id match.
            doc.add(new StringField("CATEGORY_ID", String.valueOf(category.getCategoryId()), Store.YES));
            // Stored only; the label is returned with a hit but is not searchable.
            doc.add(new StoredField("CATEGORY_LABEL", category.getCategoryLabel()));

            if (Region.is(Region.CN)) {
                for (Acronym acr : category.getAcronyms()) {
                    // Each acronym is searchable but not stored, and its tag is stored but not
                    // searchable.
                    doc.add(new StringField("ACRONYM", acr.getAcronym(), Store.NO));
                    doc.add(new StoredField("ACRONYM_LABEL", acr.getTag()));
                }
            }

            // For example, two aliases with frequencies 3 and 5 plus one label with frequency 2
            // give a popularity of 10. The frequency is looked up on the alias as it is, before
            // lowercasing and trimming.
            int popularity = 0;
            for (String alias : category.getAliases()) {
                if (alias.equals("")) {
                    continue;
                }

                // popularity is summed over the frequencies of all aliases
                popularity += CategoryLabelFreq.getFreq(alias);
                doc.add(new StringField("ALIAS", alias.toLowerCase().trim(), Store.YES));
            }

            // Adding the per-language labels of the category
            Map<String, Set<String>> tmpLabels = labels.getCatLabels(category.getCategoryId());
            if (tmpLabels != null) {
                for (String lang : tmpLabels.keySet()) {
                    for (String label : tmpLabels.get(lang)) {
                        if (label.equals("")) {
                            continue;
                        }

                        popularity += CategoryLabelFreq.getFreq(label);

                        // outside CN the labels also go into the plain ALIAS field
                        if (!Region.is(Region.CN)) {
                            doc.add(new StringField("ALIAS", label.toLowerCase().trim(), Store.YES));
                        }

                        // every label is stored as a "language%label" pair
                        doc.add(new StringField("ALIAS_LANG", lang + "%" + label.toLowerCase().trim(), Store.YES));
                    }
                }
            }

            doc.add(new IntField("POPULARITY", popularity, STORED_INT));

            // One field per descendant and per ancestor id from the closures built while reading,
            // so either can be matched exactly.
            for (int childId : category.getChildrenIds()) {
                doc.add(new StringField("CHILD_ID", String.valueOf(childId), Store.YES));
            }

            for (int parentId : category.getParentIds()) {
                doc.add(new StringField("PARENT_ID", String.valueOf(parentId), Store.YES));
            }

            name_writer.addDocument(doc);
        }
        // Merges the index to a single segment before the writer is closed.
        name_writer.forceMerge(1);

        long end = System.currentTimeMillis();

        System.out.println("Num docs written to the index - " + name_writer.numDocs());
        System.out.println("Build index finished, cost " + (end - start) + "ms");

        // Closing commits the documents. Only after that does built let the finally block skip the
        // rollback.
        name_writer.close();
        built = true;
        } finally {
            if (!built) {
                name_writer.rollback();
            }
            index.close();
        }
    }

    public static void buildIndex(String baseDir, Region region, String product, String schema) throws IOException {
        // The index always goes to knowledge/category under baseDir. The version file is written
        // only if the build returns without an exception.
        File dest = new File(baseDir + "/knowledge/category");
        new CategoryLabelIndexer(region, product, schema).buildFullIndex(dest);
        Versions.createVersionFile(dest);
    }

    public static void main(String[] args) throws IOException {
        // The assert is checked only when assertions are enabled. Without them, fewer than three
        // arguments fail when args[2] is read.
        assert (args.length >= 3);
        // Sets the global region first so that the Region.is checks used while reading and
        // building see this region. The arguments are base directory, region, product and an
        // optional schema.
        Region.updateRegion(args[1]);
        buildIndex(args[0], Region.parse(args[1]), args[2], args.length > 3 ? args[3] : null);
    }
}
