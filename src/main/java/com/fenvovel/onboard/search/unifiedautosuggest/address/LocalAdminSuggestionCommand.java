/*
 * Suggests cities or zip codes near the user by building one Lucene query of MUST clauses. The
 * clauses are a name match around the user location, an admin-type filter and the geo query. The
 * AddressType given at construction fixes three things: which name and type clauses getQuery adds,
 * which tag getMatchedFieldList reports, and which policy check isSkipSearch makes. Two instances,
 * one for CITY and one for ZIP, can therefore run and be skipped independently.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractAdminSuggestionCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * LocalAdminSuggestionCommand is to handle a local city or zip search around the user location.
 * 
 */
public class LocalAdminSuggestionCommand extends AbstractAdminSuggestionCommand
{

    /**
     * Set once in the constructor. It must be non-null by the time getQuery runs, because that
     * method calls equals on it.
     */
    private AddressType addressType;
    /**
     * Filled once in the constructor from the address type and only read afterwards.
     */
    private List<Tag> tagList = new ArrayList<>();

    /**
     * CITY gives a tag list of [CITY] and ZIP gives [ZIP]. Any other value, or null, leaves the
     * list empty. Calling equals on the constant keeps a null argument from throwing here.
     */
    public LocalAdminSuggestionCommand(AddressType addressType)
    {
        this.addressType = addressType;
        if (AddressType.CITY.equals(addressType))
        {
            tagList.add(Tag.CITY);
        }
        else if (AddressType.ZIP.equals(addressType))
        {
            tagList.add(Tag.ZIP);
        }
    }

    /**
     * 
     * <p>
     * Builds a city or zip query, depending on the address type, restricted by the geo query.
     * </p>
     * 
     */
    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws IOException, QueryBuildFaildException, ParseException
    {
        SuggestionRequest req = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        BooleanQuery query = new BooleanQuery();
        // A type other than CITY or ZIP adds neither branch, leaving the geo clause as the only
        // one.
        if (addressType.equals(AddressType.CITY))
        { 
            // For CITY, the query text is matched against local cities around the user location,
            // and a second clause limits hits to the city admin type.
            query.add(GeocoderSuggestionQueryHelper.buildLocalCityQuery(req.getQuery(), req.getUserLocation(),
                    AddressSchema.getAdminSchemaName()), BooleanClause.Occur.MUST);
            query.add(GeocoderSuggestionQueryHelper.buildCityTypeQuery(), BooleanClause.Occur.MUST);
        }
        else if (addressType.equals(AddressType.ZIP))
        {
            query.add(GeocoderSuggestionQueryHelper.buildLocalZipQuery(req.getQuery(), req.getUserLocation(), AddressSchema.getAdminSchemaName()),
                    BooleanClause.Occur.MUST);
            // The zip type query is built from the whole request, while the city type query takes
            // no arguments.
            query.add(GeocoderSuggestionQueryHelper.buildZipTypeQuery(req), BooleanClause.Occur.MUST); 
        }
        // The geo clause is added for every address type, so hits must also fall inside the geo
        // restriction from the base class.
        query.add(getGeoQuery(req, context), BooleanClause.Occur.MUST);

        // Example: for CITY the query holds three MUST clauses (local city name, city type and
        // geo), so a document is returned only if it matches all three.
        return query;
    }

    /**
     * @return task type for current command
     */
    @Override
    protected TaskType getTaskType()
    {
        return TaskType.LOCAL_ADMIN;
    }

    /**
     * @return SuggestionScopeType for current command
     */
    @Override
    protected SuggestionScopeType getSuggestionScopeType()
    {
        return SuggestionScopeType.LOCAL;
    }

    /**
     * For example "campina de sul<<startRange", For now, indicate if this field can be cached
     *
     * @return true/false
     */
    @Override
    protected boolean shouldSkipCache()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.fenvovel.onboard.search.unifiedautosuggest.AbstractAdminSuggestionCommand#getMatchedFieldList()
     */
    @Override
    protected List<Tag> getMatchedFieldList()
    {
        // Filled in the constructor from the address type.
        return tagList;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.fenvovel.onboard.search.unifiedautosuggest.AbstractAdminSuggestionCommand#isSkipSearch
     * (com.fenvovel.onboard.commons.searchprocess.RequestWrapper,
     * com.fenvovel.onboard.commons.searchprocess.ContextWrapper,
     * com.fenvovel.onboard.commons.searchprocess.ResponseWrapper)
     */
    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        // Reads the request and context to hand them to the admin policy along with this
        // instance's address type.
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Returns true, skipping the search, when the policy declines local admin for this
        // request, context and address type.
        return !adminPolicy.runLocalAdmin(request, context, this.addressType);
    }

}
