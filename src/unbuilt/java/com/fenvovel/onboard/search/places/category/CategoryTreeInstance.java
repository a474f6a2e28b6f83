/*
 * Holds the place category trees for each hierarchy id in a single enum instance whose constructor
 * loads all the data once and then answers lookups from it. In Onboard search mode it reads a JSON
 * array of category trees from the category index directory and files the result under the default
 * hierarchy only. In any other mode it scans every live document of the Lucene category index,
 * builds one node per document, links children to parents within each hierarchy and sorts every
 * level. Two maps share the result: root lists per hierarchy id and a flat id-to-node map per
 * hierarchy id, both pointing at the same node objects. Public overloads that take no hierarchy, a
 * string id or the enum all end in the enum versions, which read these maps.
 */
package com.fenvovel.onboard.search.places.category;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.fenvovel.entity.service.model.common.Category;
import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.commons.types.SearchMode;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.util.Bits;

public enum CategoryTreeInstance {
    CategoryTree;

    // Here the category map will not exclude the hidden categories.
    private Map<String, List<PlaceCategory>>        hierarchyToPlaceCategories   = new HashMap<>();
    /**
     * Per hierarchy id, every category reachable in that hierarchy keyed by its id; it serves id
     * lookups and, while the index loads, the linking of parents to children.
     */
    private Map<String, Map<String, PlaceCategory>> hierarchyTocategoryMap       = new HashMap<>();

    /**
     * Runs once, when the enum constant is first used. Errors reading the JSON file are printed
     * and leave the maps empty, while index read errors are rethrown unchecked and fail class
     * initialisation.
     */
    CategoryTreeInstance() {
        STimer.push("CategoryTreeInstance");
        if (SearchRuntime.getSearchMode() == SearchMode.Onboard) {
            String dataDirectory = ServiceFactory.getServiceInitObject().getCategoryIndexPath();
            // The tree file sits directly in the category index directory; if it is absent no
            // hierarchy is loaded and every lookup finds nothing.
            File treeFile = new File(dataDirectory + '/' + CATEGORY_TREE_FILENAME);
            if (treeFile.exists()) {
                Gson gson = new GsonBuilder().create();
                // TypeToken keeps the generic element type, so Gson builds PlaceCategory objects
                // rather than generic maps.
                Type placeCategoryListType = new TypeToken<ArrayList<PlaceCategory>>() {
                }.getType();
                try {
                    String json = FileUtils.readFileToString(treeFile, "UTF8");
                    List<PlaceCategory> categories = gson.fromJson(json, placeCategoryListType);
                    // Gson returns null when the file holds no JSON value, so an empty list is
                    // stored instead.
                    if (categories == null) {
                        categories = new ArrayList<>();
                    }
                    // Every top-level JSON element becomes a root, and the whole file is filed
                    // under the default hierarchy id.
                    List<PlaceCategory> root_categories = new ArrayList<>();
                    for (PlaceCategory category : categories) {
                        root_categories.add(category);
                    }
                    sortPlaceCategory(root_categories);
                    hierarchyToPlaceCategories.put(CategoryHierarchy.DEFAULT.getHierarchyId(), root_categories);
                    Map<String, PlaceCategory> categoryMap = new HashMap<String, PlaceCategory>();
                    // Flattens the nested trees so that ids at any depth resolve through
                    // lookupCategory.
                    buildCategoryMap(root_categories, categoryMap);
                    hierarchyTocategoryMap.put(CategoryHierarchy.DEFAULT.getHierarchyId(), categoryMap);
                }
                catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // Visits every document slot up to maxDoc and skips deleted ones; a null liveDocs
            // means the index has no deletions, so every slot is read.
            IndexReader reader = SearcherFactory.getCategorySearcher().getSearcher().getIndexReader();
            int maxDoc = reader.maxDoc();
            Bits liveDocs = MultiFields.getLiveDocs(reader);
            List<CategoryValue> categories = new ArrayList<CategoryValue>();
            for (int docId = 0; docId < maxDoc; docId++) {
                if (liveDocs == null || liveDocs.get(docId)) {
                    Document doc = null;
                    try {
                        // A document that cannot be read aborts construction with an unchecked
                        // exception.
                        doc = reader.document(docId);
                    }
                    catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    CategoryValue categoryInfo = new CategoryValue();
                    for (IndexableField field : doc) {
                        String name = field.name();
                        if (name != null) {
                            if (name.startsWith(FIELD_LABEL_PREFIX)) {
                                // The language is the text after the last underscore of the field
                                // name, lowercased; for example, a field CATEGORY_LABEL_ENG stores
                                // its value under "eng".
                                String lang = name.substring(name.lastIndexOf('_') + 1);
                                String value = field.stringValue();
                                categoryInfo.getLabels().put(lang.toLowerCase(Locale.ROOT), value);
                            }
                            else if (name.equals(FIELD_ID)) {
                                categoryInfo.setId(field.stringValue());
                            }
                            else if (name.equals(FIELD_HIERARCHY_ID)) {
                                categoryInfo.setHierarchyId(field.stringValue());
                            }
                            else if (name.equals(FIELD_VISIBLE)) {
                                // Any non-zero number marks the category visible; a non-numeric
                                // value throws NumberFormatException out of the constructor.
                                int value = Integer.parseInt(field.stringValue());
                                categoryInfo.setVisible(value != 0);
                            }
                            else if (name.equals(FIELD_DIRECT_CHILD_ID)) {
                                categoryInfo.getChildIds().add(field.stringValue());
                            }
                            else if (name.equals(FIELD_DIRECT_PARENT_ID)) {
                                // A document may carry several parent id fields; each one is
                                // collected and later used to link the node under every parent.
                                categoryInfo.getParentIds().add(field.stringValue());
                            }
                            else if (name.equals(FIELD_DISPLAY_SEQ)) {
                                // The display order must be stored as a numeric field, because
                                // numericValue is read rather than the string.
                                categoryInfo.setDisplaySeq(field.numericValue().intValue());
                            }
                        }
                    }
                    // Documents without a hierarchy id belong to the default hierarchy, so an
                    // index with no hierarchy fields fills only id "1".
                    if (StringUtils.isBlank(categoryInfo.getHierarchyId())) {
                        categoryInfo.setHierarchyId(CategoryHierarchy.DEFAULT.getHierarchyId());
                    }
                    categories.add(categoryInfo);
                }
            }
            // First pass: create one node per document and register it in its hierarchy's maps.
            // Linking waits for the second pass because a parent document may come after its child
            // in index order.
            for (CategoryValue categoryInfo : categories) {
                PlaceCategory c1 = new PlaceCategory();
                c1.setId(categoryInfo.getId());
                c1.setLabels(categoryInfo.getLabels());
                c1.setVisible(categoryInfo.getVisible());
                c1.setDisplaySeq(categoryInfo.getDisplaySeq());
                // The display name prefers the "eng" label and otherwise takes whichever entry the
                // label map yields first.
                if (categoryInfo.getLabels().containsKey("eng")) {
                    c1.setName(categoryInfo.getLabels().get("eng"));
                }
                else {
                    c1.setName(categoryInfo.getLabels().entrySet().iterator().next().getValue());
                }
                List<PlaceCategory> root_categories = null;
                // Lists and maps are created only for hierarchy ids met in the index, so only
                // hierarchies present in the data get entries.
                if (!hierarchyToPlaceCategories.containsKey(categoryInfo.getHierarchyId())) {
                    root_categories = new ArrayList<PlaceCategory>();
                    hierarchyToPlaceCategories.put(categoryInfo.getHierarchyId(), root_categories);
                }
                else {
                    root_categories = hierarchyToPlaceCategories.get(categoryInfo.getHierarchyId());
                }
                Map<String, PlaceCategory> categoryMap = null;
                if (!hierarchyTocategoryMap.containsKey(categoryInfo.getHierarchyId())) {
                    categoryMap = new HashMap<String, PlaceCategory>();
                    hierarchyTocategoryMap.put(categoryInfo.getHierarchyId(), categoryMap);
                }
                else {
                    categoryMap = hierarchyTocategoryMap.get(categoryInfo.getHierarchyId());
                }
                // Only categories with no parent ids become roots of their hierarchy.
                if (categoryInfo.getParentIds().size() == 0) {
                    root_categories.add(c1);
                }
                // A later document with the same id replaces the earlier node in the id map.
                categoryMap.put(c1.getId(), c1);
            }

            // Second pass: attach each node to every parent found in the same hierarchy. Parent
            // ids missing from that hierarchy are ignored, and a node with two parents becomes a
            // child of both, sharing one object.
            for (CategoryValue categoryInfo : categories) {
                Map<String, PlaceCategory> categoryMap = null;
                if (!hierarchyTocategoryMap.containsKey(categoryInfo.getHierarchyId())) {
                    categoryMap = new HashMap<String, PlaceCategory>();
                    hierarchyTocategoryMap.put(categoryInfo.getHierarchyId(), categoryMap);
                }
                else {
                    categoryMap = hierarchyTocategoryMap.get(categoryInfo.getHierarchyId());
                }
                if (categoryMap.containsKey(categoryInfo.getId())) {
                    PlaceCategory category = categoryMap.get(categoryInfo.getId());
                    if (categoryInfo.getParentIds() != null && categoryInfo.getParentIds().size() > 0) {
                        for (String parentId : categoryInfo.getParentIds()) {
                            if (categoryMap.containsKey(parentId)) {
                                categoryMap.get(parentId).addChild(category);
                            }
                        }

                    }
                }
            }
            // Sorting after linking orders the roots and, recursively, every child list.
            for (Map.Entry<String, List<PlaceCategory>> entry : hierarchyToPlaceCategories.entrySet()) {
                sortPlaceCategory(entry.getValue());
            }
        }
        STimer.pop();
    }

    /**
     * Registers every node of the given trees, at any depth, in categoryMap.
     */
    private void buildCategoryMap(List<PlaceCategory> categories, Map<String, PlaceCategory> categoryMap) {
        for (PlaceCategory category : categories) {
            addToCategoryMap(category, categoryMap);
        }
    }

    /**
     * Depth-first; a node already present under the same id is replaced by this one.
     */
    private void addToCategoryMap(PlaceCategory category, Map<String, PlaceCategory> categoryMap) {
        categoryMap.put(category.getId(), category);
        if (category.getChildCategories() != null) {
            for (PlaceCategory childCategory : category.getChildCategories()) {
                addToCategoryMap(childCategory, categoryMap);
            }
        }
    }

    /**
     * Sorts in place by PlaceCategory's own ordering, then recurses into each child list, so every
     * level of the tree is ordered.
     */
    private void sortPlaceCategory(List<PlaceCategory> categories) {
        if (categories == null || categories.size() == 0) {
            return;
        }

        Collections.sort(categories);

        // sort the children categories
        for (PlaceCategory category : categories) {
            if (category.getChildCategories() != null && category.getChildCategories().size() > 0) {
                sortPlaceCategory(category.getChildCategories());
            }
        }
    }

    /**
     * The overloads without a hierarchy argument use the default hierarchy.
     */
    public List<Category> getLocalizedCategories(Locale locale) {
        return getLocalizedCategories(locale, CategoryHierarchy.DEFAULT);
    }

    public List<Category> getLocalizedDisplayCategories(Locale locale) {
        return getLocalizedDisplayCategories(locale, CategoryHierarchy.DEFAULT);
    }

    public List<PlaceCategory> getPlaceCategories() {
        return getPlaceCategories(CategoryHierarchy.DEFAULT);
    }

    public List<PlaceCategory> getChildPlaceCategories(String categoryId) {
        return getChildPlaceCategories(categoryId, CategoryHierarchy.DEFAULT);
    }

    public String getLocalizedCategoryLabel(String categoryId, Locale locale) {
        return getLocalizedCategoryLabel(categoryId, locale, CategoryHierarchy.DEFAULT);
    }

    public PlaceCategory getPlaceCategoryById(String categoryId) {
        return getPlaceCategoryById(categoryId, CategoryHierarchy.DEFAULT);
    }

    public List<Category> getPoiCategoryLabel(int[] categories, Locale locale) {
        return getPoiCategoryLabel(categories, locale, CategoryHierarchy.DEFAULT);
    }

    /**
     * The string overloads map a blank or unrecognised id to the default hierarchy, ignoring case;
     * for example, "2" resolves to SGL2, while "sgl2" or "7" resolve to DEFAULT.
     */
    public List<Category> getLocalizedCategories(Locale locale, String hierarchyId) {
        if (StringUtils.isBlank(hierarchyId)) {
            hierarchyId = CategoryHierarchy.DEFAULT.getHierarchyId();
        }

        CategoryHierarchy h = CategoryHierarchy.fromString(hierarchyId);
        if (h == null) {
            h = CategoryHierarchy.DEFAULT;
        }
        return getLocalizedCategories(locale, h);
    }
    
    public List<Category> getLocalizedDisplayCategories(Locale locale, String hierarchyId) {
        if (StringUtils.isBlank(hierarchyId)) {
            hierarchyId = CategoryHierarchy.DEFAULT.getHierarchyId();
        }

        CategoryHierarchy h = CategoryHierarchy.fromString(hierarchyId);
        if (h == null) {
            h = CategoryHierarchy.DEFAULT;
        }
        return getLocalizedDisplayCategories(locale, h);
    }

    /**
     * Returns the stored root list itself, not a copy.
     */
    public List<PlaceCategory> getPlaceCategories(String hierarchyId) {
        if (StringUtils.isBlank(hierarchyId)) {
            hierarchyId = CategoryHierarchy.DEFAULT.getHierarchyId();
        }

        CategoryHierarchy h = CategoryHierarchy.fromString(hierarchyId);
        if (h == null) {
            h = CategoryHierarchy.DEFAULT;
        }
        return getPlaceCategories(h);
    }

    /**
     * Returns null when the id is not in the resolved hierarchy.
     */
    public List<PlaceCategory> getChildPlaceCategories(String categoryId, String hierarchyId) {
        if (StringUtils.isBlank(hierarchyId)) {
            hierarchyId = CategoryHierarchy.DEFAULT.getHierarchyId();
        }

        CategoryHierarchy h = CategoryHierarchy.fromString(hierarchyId);
        if (h == null) {
            h = CategoryHierarchy.DEFAULT;
        }
        return getChildPlaceCategories(categoryId, h);
    }

    public String getLocalizedCategoryLabel(String categoryId, Locale locale, String hierarchyId) {
        if (StringUtils.isBlank(hierarchyId)) {
            hierarchyId = CategoryHierarchy.DEFAULT.getHierarchyId();
        }

        CategoryHierarchy h = CategoryHierarchy.fromString(hierarchyId);
        if (h == null) {
            h = CategoryHierarchy.DEFAULT;
        }
        return getLocalizedCategoryLabel(categoryId, locale, h);
    }

    public PlaceCategory getPlaceCategoryById(String categoryId, String hierarchyId) {
        if (StringUtils.isBlank(hierarchyId)) {
            hierarchyId = CategoryHierarchy.DEFAULT.getHierarchyId();
        }

        CategoryHierarchy h = CategoryHierarchy.fromString(hierarchyId);
        if (h == null) {
            h = CategoryHierarchy.DEFAULT;
        }
        return getPlaceCategoryById(categoryId, h);
    }

    public List<Category> getPoiCategoryLabel(int[] categories, Locale locale, String hierarchyId) {
        if (StringUtils.isBlank(hierarchyId)) {
            hierarchyId = CategoryHierarchy.DEFAULT.getHierarchyId();
        }

        CategoryHierarchy h = CategoryHierarchy.fromString(hierarchyId);
        if (h == null) {
            h = CategoryHierarchy.DEFAULT;
        }
        return getPoiCategoryLabel(categories, locale, h);
    }

    /**
     * Includes hidden categories, and returns an empty list rather than null when the hierarchy
     * has no tree.
     */
    public List<Category> getLocalizedCategories(Locale locale, CategoryHierarchy hierarchy) {
        List<Category> categories = new ArrayList<Category>();

        List<PlaceCategory> rootPlaceCategories = hierarchyToPlaceCategories.get(hierarchy.getHierarchyId());
        if (rootPlaceCategories == null) {
            return categories;
        }
        for (PlaceCategory category : rootPlaceCategories) {
            Category c1 = getLocalizedCategory(category, locale, true);
            if (c1 != null) {
                categories.add(c1);
            }
        }

        return categories;
    }
    
    /**
     * Drops categories whose visible flag is false, together with their whole subtree; a missing
     * flag counts as visible.
     */
    public List<Category> getLocalizedDisplayCategories(Locale locale, CategoryHierarchy hierarchy) {
        List<Category> categories = new ArrayList<Category>();

        List<PlaceCategory> rootPlaceCategories = hierarchyToPlaceCategories.get(hierarchy.getHierarchyId());
        if (rootPlaceCategories == null) {
            return categories;
        }
        for (PlaceCategory category : rootPlaceCategories) {
            Category c1 = getLocalizedCategory(category, locale, false);
            if (c1 != null) {
                categories.add(c1);
            }
        }

        return categories;
    }

    /**
     * May return null when no tree was loaded for the hierarchy, unlike the localized variants.
     */
    public List<PlaceCategory> getPlaceCategories(CategoryHierarchy hierarchy) {
        return hierarchyToPlaceCategories.get(hierarchy.getHierarchyId());
    }

    /**
     * Returns null for unknown ids; otherwise returns the node's own child list as PlaceCategory
     * gives it.
     */
    public List<PlaceCategory> getChildPlaceCategories(String categoryId, CategoryHierarchy hierarchy) {
        PlaceCategory category = lookupCategory(categoryId, hierarchy);
        if (category != null) {
            return category.getChildCategories();
        }
        else {
            return null;
        }
    }

    public String getLocalizedCategoryLabel(String categoryId, Locale locale, CategoryHierarchy hierarchy) {
        PlaceCategory category = lookupCategory(categoryId, hierarchy);
        if (category != null) {
            // Labels are keyed by lowercased language codes from
            // getISO6392BLanguageCodeFromLocale, falling back to the code for English when the
            // locale yields none. Lowercasing matches the keys stored during index loading.
            String languageCode = LanguageCode.getISO6392BLanguageCodeFromLocale(locale);
            if (StringUtils.isBlank(languageCode)) {
                languageCode = LanguageCode.getISO6392BLanguageCodeFromLocale(new Locale("en"));
            }
            return category.getLabel(languageCode.toLowerCase(Locale.ROOT));
        }
        else {
            return null;
        }
    }

    public PlaceCategory getPlaceCategoryById(String categoryId, CategoryHierarchy hierarchy) {
        return lookupCategory(categoryId, hierarchy);
    }

    /**
     * Shared id lookup: returns null when either the hierarchy or the id is absent.
     */
    private PlaceCategory lookupCategory(String categoryId, CategoryHierarchy hierarchy) {
        Map<String, PlaceCategory> categoryMap = hierarchyTocategoryMap.get(hierarchy.getHierarchyId());
        return categoryMap == null ? null : categoryMap.get(categoryId);
    }

    /**
     * Builds one Category per input id, in input order, even when no label is found; for example,
     * ids 12 and 34 give two entries with ids "12" and "34".
     */
    public List<Category> getPoiCategoryLabel(int[] categories, Locale locale, CategoryHierarchy hierarchy) {
        // A null locale is treated as English.
        if (locale == null) {
            locale = Locale.ENGLISH;
        }

        List<Category> categoryList = new ArrayList<Category>();

        if (categories != null && categories.length > 0) {
            for (int category : categories) {
                // CategoryTree is this enum's only constant, so these calls reach this same
                // instance.
                String categoryName = CategoryTree.getLocalizedCategoryLabel(String.valueOf(category), locale, hierarchy);
                // Falls back to the English label; the name stays null when that is missing too.
                if (categoryName == null) {
                    categoryName = CategoryTree.getLocalizedCategoryLabel(String.valueOf(category), Locale.ENGLISH, hierarchy);
                }

                Category c = new Category();
                c.setId(String.valueOf(category));
                c.setName(categoryName);

                categoryList.add(c);
            }
        }

        return categoryList;
    }

    /**
     * Returns null for a hidden category unless includeHiddenCategory is set, so callers skip it
     * along with its children.
     */
    private Category getLocalizedCategory(PlaceCategory category, Locale locale, boolean includeHiddenCategory) {
        Category c1 = null;

        if (includeHiddenCategory || category.isVisible() == null || category.isVisible()) {
            String languageCode = LanguageCode.getISO6392BLanguageCodeFromLocale(locale);
            if (StringUtils.isBlank(languageCode)) {
                languageCode = LanguageCode.getISO6392BLanguageCodeFromLocale(new Locale("en"));
            }
            String categoryName = category.getLabel(languageCode.toLowerCase(Locale.ROOT));
            c1 = new Category();
            c1.setId(category.getId());
            c1.setName(categoryName);
            // The visible flag is copied only when it is set, leaving Category's default
            // otherwise.
            if (category.isVisible() != null) {
                c1.setVisible(category.isVisible());
            }
            if (category.getChildCategories() != null) {
                for (PlaceCategory childCategory : category.getChildCategories()) {
                    // Children pass through the same filter, so hidden descendants are cut at any
                    // depth.
                    Category c2 = getLocalizedCategory(childCategory, locale, includeHiddenCategory);
                    if (c2 != null) {
                        c1.addChildCategory(c2);
                    }
                }
            }
        }

        return c1;
    }

    /**
     * Field names read from documents in the Lucene category index; labels match by prefix and the
     * others match exactly.
     */
    private static final String CATEGORY_TREE_FILENAME          = "category_tree.json";
    private static final String FIELD_LABEL_PREFIX              = "CATEGORY_LABEL";
    private static final String FIELD_ID                        = "CATEGORY_ID";
    private static final String FIELD_HIERARCHY_ID              = "HIERARCHY_ID";
    private static final String FIELD_VISIBLE                   = "VISIABLE";
    private static final String FIELD_DIRECT_CHILD_ID           = "DIRECT_CHILD_ID";
    private static final String FIELD_DIRECT_PARENT_ID          = "DIRECT_PARENT_ID";
    private static final String FIELD_DISPLAY_SEQ               = "DISPLAY_SEQ";
}
