/*
 * Replaces category ids in the place-search context with their expansions from CategoryAPI for the
 * current product and region. Only one source is rewritten per request. Expanded category ids are
 * tried first; when they are empty, exact category confidences are used, and otherwise fuzzy ones.
 * Each source is copied, cleared and refilled in place, so other holders of the same collection
 * see the new contents. The command runs only when QueryIdentifierHelper reports Newberry.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.category.CategoryAPI;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.NamingUtil;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.commons.types.Product;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class SearchCategoryTransformCommand extends
        SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    protected void doExecute(final RequestWrapper<PlaceSearchRequest> requestWrapper, final ContextWrapper<PlaceSearchContext> contextWrapper, final ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchContext context = contextWrapper.getContext();
        Product product = requestWrapper.getRequest().getProduct();
        GlobalNaming.ProductKey productKey = NamingUtil.getProductKey(product);
        // Falls back to the product named by the index metadata program when the request's product
        // has no product key.
        if (productKey == null)
            productKey = NamingUtil.getProductKey(Product.valueOf(ServiceFactory.getIndexMetaInfoService().getProgram()));
        // Region lookup with NA as the default space key; if either key is still null, nothing in
        // the context changes.
        GlobalNaming.SpaceKey spaceKey = NamingUtil.getSpaceKey(ServiceFactory.getIndexMetaInfoService().getRegion(), GlobalNaming.SpaceKey.NA);
        if (productKey != null && spaceKey != null) {
            Set<Integer> expandedCategories = context.getExpendedCatIds();
            if (CollectionUtils.isNotEmpty(expandedCategories)) {
                // The copy is required: the live set is cleared next, and the helper returns its
                // own input on failure, so the copy is what restores the original ids.
                ArrayList<Integer> categoryIds = new ArrayList<>(expandedCategories);
                context.getExpendedCatIds().clear();
                context.getExpendedCatIds().addAll(getTransformedCategories(categoryIds, productKey, spaceKey));
            } else if (CollectionUtils.isNotEmpty(context.getQueryIdentifier().getExactCategoryConf())) {
                ArrayList<CategoryConfidence> exactCategoryConf = new ArrayList<>(context.getQueryIdentifier().getExactCategoryConf());
                context.getQueryIdentifier().getExactCategoryConf().clear();
                context.getQueryIdentifier().getExactCategoryConf().addAll(getTransformedCategoryConfs(exactCategoryConf, productKey, spaceKey));
            } else {
                ArrayList<CategoryConfidence> categoryConfidences = new ArrayList<>(context.getQueryIdentifier().getFuzzyCategoryConf());
                context.getQueryIdentifier().getFuzzyCategoryConf().clear();
                context.getQueryIdentifier().getFuzzyCategoryConf().addAll(getTransformedCategoryConfs(categoryConfidences, productKey, spaceKey));
            }
        }
    }

    /**
     * Builds a flat list in input order: each id is replaced by its expansion, or kept when the
     * expansion is null or empty. For example, [10, 20] with 10 expanding to [11, 12] and no
     * expansion for 20 gives [11, 12, 20]. Any exception discards partial work and returns the
     * input collection unchanged.
     */
    private Collection<Integer> getTransformedCategories(Collection<Integer> categoryIds, GlobalNaming.ProductKey productKey, GlobalNaming.SpaceKey spaceKey) {
        List<Integer> result = new ArrayList<>();
        try {
            for (Integer categoryId : categoryIds) {
                List<Integer> expand = CategoryAPI.expand(categoryId, productKey, spaceKey);
                if (!CollectionUtils.isEmpty(expand)) {
                    result.addAll(expand);
                } else
                    result.add(categoryId);
            }
            return result;
        } catch (Exception e) {
            return categoryIds;
        }
    }

    /**
     * Each expanded id is looked up through the category searcher, and every Category found gets
     * the parent's confidence. For example, confidence 0.8 on a category that expands to [B, C],
     * where B yields one Category and C yields none, gives one entry for B at 0.8; C is dropped.
     * An unexpanded confidence is kept as is. Any exception returns the input list unchanged.
     */
    private List<CategoryConfidence>  getTransformedCategoryConfs(List<CategoryConfidence> categoryConfidences, GlobalNaming.ProductKey productKey, GlobalNaming.SpaceKey spaceKey) {
        List<CategoryConfidence> result = new ArrayList<>();
        try {
            for (CategoryConfidence confidence : categoryConfidences) {
                List<Integer> expand = CategoryAPI.expand(confidence.getCategory().getCategoryId(), productKey, spaceKey);
                if (!CollectionUtils.isEmpty(expand)) {
                    for (Integer categoryId : expand) {
                        List<Category> categoryList = SearcherFactory.getCategorySearcher().getCategoryByCategoryID(categoryId);
                        if (CollectionUtils.isNotEmpty(categoryList)) {
                            for (Category category : categoryList) {
                                result.add(new CategoryConfidence(category, confidence.getConfidence()));
                            }
                        }

                    }
                } else {
                    result.add(confidence);
                }
            }
            return result;
        } catch (Exception e) {
            return categoryConfidences;
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        return !QueryIdentifierHelper.isNewberry();
    }

}
