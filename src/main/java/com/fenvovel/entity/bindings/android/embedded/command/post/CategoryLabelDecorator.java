/*
 * Fills in missing category names on place results, using a category tree chosen by the request's
 * customer and the current region. decorator walks each place category and asks the tree for a
 * label localized to the request locale. getCategoryTree returns null on any failure, and then the
 * response is left as it is.
 */
package com.fenvovel.entity.bindings.android.embedded.command.post;

import com.fenvovel.entity.bindings.android.embedded.converter.RequestConverter;
import com.fenvovel.entity.category.CategoryTree;
import com.fenvovel.entity.category.CategoryTreeFactory;
import com.fenvovel.entity.category.Customer;
import com.fenvovel.entity.category.Region;
import com.fenvovel.entity.service.model.common.Category;
import com.fenvovel.entity.service.model.v4.Entity;
import com.fenvovel.entity.service.model.v4.EntityRequest;
import com.fenvovel.entity.service.model.v4.EntityResponseWithResults;
import com.fenvovel.entity.service.model.v4.EntityType;

import org.apache.commons.lang.StringUtils;

/**
 * Decorator to fill category label.
 */
public class CategoryLabelDecorator {
    /**
     * Main method to decorator entity service response.
     *
     * @param request  The original request.
     * @param response The entity service response.
     */
    public static void decorator(EntityRequest request, EntityResponseWithResults response) {
        // Without a request or results there is nothing to do; otherwise the response is changed
        // in place.
        if (request == null || response == null || response.getResults() == null) {
            return;
        }
        CategoryTree categoryTree = getCategoryTree(request);
        if (categoryTree != null) {
            for (Entity entity : response.getResults()) {
                if (entity.getType() == EntityType.place && entity.getPlace().getCategory() != null) {
                    for (Category category : entity.getPlace().getCategory()) {
                        // Only null or empty names are filled, and names already present are kept;
                        // the label lookup uses the category id.
                        if (StringUtils.isEmpty(category.getName())) {
                            String categoryName = categoryTree.getLocalizedCategoryLabel(category.getId(), request.getLocale());
                            category.setName(categoryName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Internal method to get category tree.
     */
    static CategoryTree getCategoryTree(EntityRequest request) {
        CategoryTree categoryTree = null;
        try {
            // The region comes from RequestConverter, not from the request; with no region no tree
            // is built and decoration is skipped.
            Region region = RequestConverter.getRegion();
            if (region != null) {
                Customer customer = RequestConverter.getCustomer(request.getApiConfiguration());
                // Falls back to Customer.FENVOVEL when the request configuration maps to no
                // customer.
                if (customer == null) {
                    customer = Customer.FENVOVEL;
                }
                categoryTree = CategoryTreeFactory.getCategoryTree(customer, region);
            }
        } catch (Exception e) {
            // ignore
        }
        // This is null when there is no region or when any exception occurred while building the
        // tree.
        return categoryTree;
    }
}
