package com.fenvovel.entity.category;

import com.fenvovel.entity.service.model.common.Category;
import com.fenvovel.onboard.search.places.category.CategoryTreeInstance;
import java.util.List;
import java.util.Locale;

/**
 * Localized view of the place category tree for one customer and region. The labels come from the category index that the onboard services load (CategoryTreeInstance).
 */
public class CategoryTree {
    private final Customer customer;

    private final Region region;

    public CategoryTree(Customer customer, Region region) {
        this.customer = customer;
        this.region = region;
    }

    public Customer getCustomer() {
        return customer;
    }

    public Region getRegion() {
        return region;
    }

    /**
     * All categories, hidden ones included, labelled in the given locale ("en-US" or "en_US").
     */
    public List<Category> getLocalizedCategories(String locale) {
        return CategoryTreeInstance.CategoryTree.getLocalizedCategories(toLocale(locale));
    }

    /**
     * Only the visible categories, labelled in the given locale.
     */
    public List<Category> getLocalizedDisplayCategories(String locale) {
        return CategoryTreeInstance.CategoryTree.getLocalizedDisplayCategories(toLocale(locale));
    }

    public String getLocalizedCategoryLabel(String categoryId, String locale) {
        return CategoryTreeInstance.CategoryTree.getLocalizedCategoryLabel(categoryId, toLocale(locale));
    }

    /**
     * A missing locale is read as English.
     */
    static Locale toLocale(String locale) {
        if (locale == null || locale.trim().isEmpty()) {
            return Locale.US;
        }
        String[] parts = locale.trim().replace('-', '_').split("_");
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        return new Locale(parts[0], parts[parts.length - 1]);
    }
}
