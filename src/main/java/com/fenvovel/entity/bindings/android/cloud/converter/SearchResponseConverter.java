/*
 * Reads the next-page and prev-page action URLs of a search response and stores the text after
 * their "context=" marker as a pagination context on that response.
 */
package com.fenvovel.entity.bindings.android.cloud.converter;

import com.fenvovel.entity.service.model.common.NameValue;
import com.fenvovel.entity.service.model.v4.EntitySearchResponse;
import com.fenvovel.entity.service.model.v4.PaginationContext;

/**
 * the search response converter.
 * */
public class SearchResponseConverter
{

    /**
     * post process the returned result. inject the paging context request.
     */
    public static void setPaginationContext(EntitySearchResponse searchResponse){
        if(searchResponse!=null&&searchResponse.getActionUrls()!=null){
            String prevContext = null;
            String nextContext = null;

            // Names match case-insensitively, and if a name appears more than once, the last match
            // wins.
            for(NameValue nv : searchResponse.getActionUrls()){
                if(NEXT_PAGE.equalsIgnoreCase(nv.getName())){
                    nextContext = parsePageContext(nv.getValue());
                }else if(PREV_PAGE.equalsIgnoreCase(nv.getName())){
                    prevContext = parsePageContext(nv.getValue());
                }
            }

            // No pagination context is set when neither URL held a context, so any existing
            // context is left unchanged.
            if(prevContext!=null || nextContext!=null){
                PaginationContext context = new PaginationContext();
                context.setPrevPageContext(prevContext);
                context.setNextPageContext(nextContext);
                searchResponse.setPaginationContext(context);
            }
        }
    }

    /**
     * the text after "context=" in the url, or null.
     */
    private static String parsePageContext(String urlStr){
        String result = null;
        int pos = urlStr.indexOf(CONTEXT);
        // A marker at index 0 is treated as absent. For "search?context=abc", pos is 7 and the
        // result is "abc".
        if(pos>0){
            result = urlStr.substring(pos+CONTEXT.length());
        }

        return result;
    }

    private static final String NEXT_PAGE = "next-page";

    private static final String PREV_PAGE = "prev-page";

    private static final String CONTEXT = "context=";
}
