/*
 * Loads every live document of the category search index once, when the single CategoryTree
 * constant is first used, and keeps the result as an in-memory category tree. The constructor
 * works in three passes. It copies each document's fields into a CategoryValue, turns each record
 * into a PlaceCategory indexed by id, with parentless ones also placed in an ordered root bag, and
 * then attaches every category under each of its known parents. The public getters walk this tree
 * from the roots and pick labels by the lowercased language code derived from the locale.
 */
package com.fenvovel.onboard.search.places.category;

import com.fenvovel.entity.service.model.common.Category;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.bag.TreeBag;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.util.Bits;

public enum CategoryTreeInstance {
    CategoryTree;

    /**
     * Root categories only, those with no parent ids, kept in ascending display sequence by
     * CategoryComp.
     */
    private TreeBag<PlaceCategory> placeCategories;
    /**
     * Every category by id, roots and children alike; if two documents share an id, the later one
     * replaces the earlier here.
     */
    private Map<String, PlaceCategory> categoryMap;

    CategoryTreeInstance() {
        categoryMap = new HashMap<String, PlaceCategory>();
        placeCategories = new TreeBag<>(new CategoryComp());

        // Reading happens inside the enum constructor, so an IOException, rethrown below as
        // RuntimeException, surfaces while CategoryTreeInstance is being initialized.
        IndexReader reader = SearcherFactory.getCategorySearcher().getSearcher().getIndexReader();
        int maxDocs = reader.maxDoc();
        // A null liveDocs means the index has no deletions, so every document id from 0 to maxDoc
        // - 1 is read.
        Bits liveDocs = MultiFields.getLiveDocs(reader);
        List<CategoryValue> values = new ArrayList<>();
        for (int i = 0; i < maxDocs; i++) {
            if (liveDocs != null && !liveDocs.get(i))
                continue;

            Document doc = null;
            try {
                doc = reader.document(i);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            CategoryValue value = new CategoryValue();
            Iterator<IndexableField> iterator = doc.iterator();
            while (iterator.hasNext()) {
                IndexableField field = iterator.next();
                String filedName = field.name();
                if (filedName == null) {
                    continue;
                }

                if (filedName.startsWith("CATEGORY_LABEL")) {
                    // The language key is the text after the last underscore, lowercased; for
                    // example, a field named CATEGORY_LABEL_ENG stores its value under "eng".
                    String tmp = filedName.substring(filedName.lastIndexOf('_') + 1);
                    String label = field.stringValue();
                    value.getLabels().put(tmp.toLowerCase(), label);
                } else if (filedName.equals("CATEGORY_ID")) {
                    value.setId(field.stringValue());
                } else if (filedName.equals("VISIABLE")) {
                    // Any nonzero number means visible; a value that is not an integer throws
                    // NumberFormatException out of the constructor.
                    value.setVisible(Integer.parseInt(field.stringValue()) != 0);
                } else if (filedName.equals("DIRECT_CHILD_ID")) {
                    value.getChildIds().add(field.stringValue());
                } else if (filedName.equals("DIRECT_PARENT_ID")) {
                    value.getParentIds().add(field.stringValue());
                } else if (filedName.equals("DISPLAY_SEQ")) {
                    value.setDisplaySeq(field.numericValue().intValue());
                } else {
                    // ignore
                }
            }
            values.add(value);
        }

        for (CategoryValue value : values) {
            PlaceCategory category = new PlaceCategory();
            category.setId(value.getId());
            category.setLabels(value.getLabels());
            category.setVisible(value.getVisible());
            category.setDisplaySeq(value.getDisplaySeq());
            // The name prefers the "eng" label, else the first label the map's iterator yields; a
            // document with no label at all makes next() throw NoSuchElementException.
            if (value.getLabels().containsKey("eng")) {
                category.setName(value.getLabels().get("eng"));
            } else {
                category.setName(value.getLabels().entrySet().iterator().next().getValue());
            }
            // Only categories without parent ids become roots; a category whose parents are all
            // unknown is neither a root nor anyone's child.
            if (value.getParentIds().size() == 0) {
                placeCategories.add(category);
            }
            categoryMap.put(category.getId(), category);
        }

        // Linking waits for this separate pass so the id map is complete; a parent stored after
        // its child in the index is still found.
        for (CategoryValue value : values) {
            if (!categoryMap.containsKey(value.getId())) {
                continue;
            }

            PlaceCategory currentCategory = categoryMap.get(value.getId());
            if (value.getParentIds() != null && value.getParentIds().size() > 0) {
                // A category listed under several parents is added to each of them; parent ids
                // with no matching category are skipped.
                for (String parentId : value.getParentIds()) {
                    if (categoryMap.containsKey(parentId)) {
                        PlaceCategory parentCategory = categoryMap.get(parentId);
                        parentCategory.addChild(currentCategory);
                    }
                }
            }
        }
    }

    /**
     * Includes hidden categories: isShowAll is true, so the whole tree under each root is
     * converted.
     */
    public List<Category> getLocalizedCategories(Locale locale) {
        List<Category> categories = new ArrayList<>();
        for (PlaceCategory category : placeCategories) {
            Category localizedCategory = getLocalizedCategory(category, locale, true);
            if (localizedCategory != null) {
                categories.add(localizedCategory);
            }
        }
        return categories;
    }

    /**
     * Drops every category whose visible flag is false, together with its whole subtree; a null
     * flag counts as visible.
     */
    public List<Category> getLocalizedDisplayCategories(Locale locale) {
        List<Category> categories = new ArrayList<>();
        for (PlaceCategory category : placeCategories) {
            Category localizedCategory = getLocalizedCategory(category, locale, false);
            if (localizedCategory != null) {
                categories.add(localizedCategory);
            }
        }
        return categories;
    }

    /**
     * Returns null only when isShowAll is false and the category is marked invisible; children are
     * converted recursively with the same isShowAll, so a hidden node prunes all its descendants.
     */
    private Category getLocalizedCategory(PlaceCategory category, Locale locale, boolean isShowAll) {
        Category ca = null;
        if (isShowAll || category.isVisible() == null || category.isVisible()) {
            String label = category.getLabel(LanguageCode.getISO6392BLanguageCodeFromLocale(locale).toLowerCase());
            ca = new Category();
            ca.setId(category.getId());
            ca.setName(label);
            if (category.isVisible() != null) {
                ca.setVisible(category.isVisible());
            }
            if (category.getChildCategories() != null) {
                Iterator<PlaceCategory> iterator = category.getChildCategories().iterator();
                while (iterator.hasNext()) {
                    PlaceCategory child = iterator.next();
                    Category childCategory = getLocalizedCategory(child, locale, isShowAll);
                    if (childCategory != null) {
                        ca.addChildCategory(childCategory);
                    }
                }
            }
        }
        return ca;
    }

    public TreeBag<PlaceCategory> getPlaceCategories() {
        return placeCategories;
    }

    /**
     * parentId must be a known id: an unknown one makes categoryMap.get return null and this call
     * throw NullPointerException.
     */
    public TreeBag<PlaceCategory> getChildPlaceCategories(String parentId) {
        return categoryMap.get(parentId).getChildCategories();
    }

    public String getLocalizedCategoryLabel(String categoryId, Locale locale) {
        PlaceCategory category = categoryMap.get(categoryId);
        if (category != null) {
            return category.getLabel(LanguageCode.getISO6392BLanguageCodeFromLocale(locale).toLowerCase());
        }
        return null;
    }

    public PlaceCategory getPlaceCategoryById(String categoryId) {
        return categoryMap.get(categoryId);
    }

    /**
     * Returns one Category per input id, in input order and with duplicates kept; a null or empty
     * array gives an empty list.
     */
    public List<Category> getPoiCategoryLabel(int[] catIds, Locale locale) {
        if (locale == null) {
            locale = Locale.ENGLISH;
        }

        List<Category> categoryList = new ArrayList<>();
        if (catIds != null && catIds.length > 0) {
            for (int i = 0; i < catIds.length; i++) {
                int zoneId = catIds[i];
                // Tries the requested locale, then English; if both give null, the Category is
                // still added with a null name.
                String label = CategoryTree.getLocalizedCategoryLabel(String.valueOf(zoneId), locale);
                if (label == null) {
                     label = CategoryTree.getLocalizedCategoryLabel(String.valueOf(zoneId), Locale.ENGLISH);
                }

                Category category = new Category();
                category.setId(String.valueOf(zoneId));
                category.setName(label);
                categoryList.add(category);
            }
        }
        return categoryList;
    }

    public static void main(String[] args) {
    }
}
