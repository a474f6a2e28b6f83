/*
 * Picks administrative-area suggestions from a candidate list into a caller-supplied out list in
 * priority tiers, and stamps each picked suggestion with a TaskType. There are two entry points:
 * selectTopAdminSugList for top admins and selectAdminSugList for general admins. Each one calls
 * the select helpers in a fixed order, from nearby results to capitals and metropolises, then
 * same-country and other-country results, then a fallback fill. The out list is the only shared
 * state: every helper skips suggestions already in it and appends to its end, so the call order
 * decides both precedence and output order. The entry points check out.size() against the
 * constants between tiers and stop early once enough are collected.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.commons;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.utils.ExtendInfo;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.onboard.search.wordsuggestion.util.CapitalList;
import com.fenvovel.onboard.search.wordsuggestion.util.MetropolisUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds only static methods and constants and keeps no fields. Selection state lives in the
 * caller's out list and in the task types written onto the suggestions themselves.
 */
public class AdaptiveAdminSugSelector
{
    /**
     * Target size for the top-admin path. After the capital and metropolis step and after each
     * country step, selectTopAdminSugList returns once out holds at least this many.
     */
    public static final int ENOUGH_PREFERRED_TOP_ADMIN_NUM = 4;
    /**
     * Fallback target for the top-admin path, applied only when the query is long enough. It is
     * also the cap used by selectHighPriorityTopAdminSugList.
     */
    public static final int ENOUGH_FARAWAY_TOP_ADMIN_NUM = 2;
    /**
     * Target size for the admin path, checked after the nearby step and after the current-country
     * step of selectAdminSugList.
     */
    public static final int ENOUGH_PERFERRED_ADMIN_NUM = 4;
    /**
     * Fallback target for the admin path, applied only for queries of at least
     * FARAWAY_ADMIN_MIN_QUERY_LENGTH characters.
     */
    public static final int ENOUGH_FARAWAY_ADMIN_NUM = 2;

    /**
     * Queries shorter than this get a top-admin fallback target of 0, which stops
     * selectTopAdminSugList before its last step.
     */
    public static final int FARAWAY_TOP_ADMIN_MIN_QUERY_LENGTH = 4;
    /**
     * Queries shorter than this get an admin fallback target of 0, so selectAdminSugList adds
     * nothing past its country steps.
     */
    public static final int FARAWAY_ADMIN_MIN_QUERY_LENGTH = 5;

    /**
     * select relevant top admin suggestion
     * @param request
     * @param context
     * @param suggestions
     * @param taggedQuery
     * @param out
     */
    public static void selectTopAdminSugList(SuggestionRequest request, SuggestionContext context,
            List<Suggestion>  suggestions, List<Suggestion> out,  FieldTaggedQuery taggedQuery)
    {
        // select nearby top admin
        selectNearbyTopAdminSugList(request, context, suggestions,taggedQuery, out);

        // locate current country
        ACCountry curCountry = null;
        // The location context is optional. With no country, curCountry stays null and only the
        // other-country list drives the country-scoped steps.
        if (request.getLocationContext() != null && request.getLocationContext().getAcCountry() !=null)
        {
            curCountry = request.getLocationContext().getAcCountry();
        }

        // try to add top admin full matches which in curCountry/nonCurCountry
        List<ACCountry> nonCurCountryList = new ArrayList<ACCountry>();
        // Builds the list of context countries minus the current one, keeping the first occurrence
        // of each, so later steps can rank other countries after the current one.
        List<ACCountry> contextCountries = context.getCountries();
        if( contextCountries != null)
        {
            for (ACCountry country : contextCountries)
            {
                if (!nonCurCountryList.contains(country) && country != curCountry)
                {
                    nonCurCountryList.add(country);
                }
            }
        }

        if (curCountry != null)
        {
            // Capitals are taken before metropolises, and the current country before other
            // countries. Because each helper skips what is already in out, a city that is both
            // capital and metropolis is added once, in capital position.
            selectCapitalAdminSugList(request, context,suggestions, out, Arrays.asList(curCountry), taggedQuery);
            selectMetropolisAdminSugList(request, context,suggestions, out, Arrays.asList(curCountry), taggedQuery);
        }
        selectCapitalAdminSugList(request, context,suggestions, out, nonCurCountryList, taggedQuery);
        selectMetropolisAdminSugList(request, context,suggestions, out, nonCurCountryList, taggedQuery);

        // The steps above add every match without a cap, so out can already exceed the target
        // here. For example, 3 nearby plus 2 capitals gives 5 and returns.
        if (out.size() >= ENOUGH_PREFERRED_TOP_ADMIN_NUM) { return; }

        //select current country top admin
        if (curCountry != null)
        {
            // This step adds every remaining suggestion located in the current country, whatever
            // its type.
            selectTopAdminSugListInCountry(request, context,suggestions, out, Arrays.asList(curCountry), taggedQuery);
        }
        if (out.size() >= ENOUGH_PREFERRED_TOP_ADMIN_NUM) { return; }

        // then select other nearby top admin
        if (CollectionUtils.isNotEmpty(nonCurCountryList))
        {
            selectTopAdminSugListInCountry(request, context,suggestions, out, nonCurCountryList, taggedQuery);
        }
        if (out.size() >= ENOUGH_PREFERRED_TOP_ADMIN_NUM) { return; }

        //select rest capital
        selectCapitalAdminSugList(request, context,suggestions, out, taggedQuery);
        //select rest metropolis
        selectMetropolisAdminSugList(request, context,suggestions, out, taggedQuery);

        // For a 3-character query the target is 0, so this always returns. For a 4-character query
        // the target is 2, and only an out smaller than 2 continues.
        if (out.size() >= getEnoughFarawayTopAdminNum(request) ) { return; }

        //select high priority unselect top admin
        selectHighPriorityTopAdminSugList(request, context,suggestions, out, taggedQuery);
    }

    /**
     * through simple rule to calculate enough number for top admin
     * @param request
     * @return
     */
    public static int getEnoughFarawayTopAdminNum(SuggestionRequest request)
    {
        // Example: "lond" (length 4) yields 2, and "lon" (length 3) yields 0.
        if ( request.getQuery().length() >= FARAWAY_TOP_ADMIN_MIN_QUERY_LENGTH)
        {
            return ENOUGH_FARAWAY_TOP_ADMIN_NUM;
        }

        return 0;
    }


    /**
     * select relevant admin suggestion
     * @param request
     * @param context
     * @param suggestions
     * @param taggedQuery
     * @param out
     */
    public static void selectAdminSugList(SuggestionRequest request, SuggestionContext context,
            List<Suggestion>  suggestions, List<Suggestion> out,  FieldTaggedQuery taggedQuery)
    {
        // select nearby top admin
        selectNearbyAdminSugList(request, context, suggestions, taggedQuery, out);

        // Unlike the top-admin path, this path checks the target right after the nearby step.
        if (out.size() >= ENOUGH_PERFERRED_ADMIN_NUM) { return; }

        // locate current country
        ACCountry curCountry = null;
        if (request.getLocationContext() != null && request.getLocationContext().getAcCountry() !=null)
        {
            curCountry = request.getLocationContext().getAcCountry();
        }

        // try to add top admin full matches which in curCountry/nonCurCountry
        List<ACCountry> nonCurCountryList = new ArrayList<ACCountry>();
        List<ACCountry> contextCountries = context.getCountries();
        if( contextCountries != null)
        {
            for (ACCountry country : contextCountries)
            {
                if (!nonCurCountryList.contains(country) && country != curCountry)
                {
                    nonCurCountryList.add(country);
                }
            }
        }

        if (curCountry != null)
        {
            // Adds all current-country suggestions not yet in out, each typed by getAdminTaskType.
            selectAdminSugListInCountry(request, context, suggestions, out, Arrays.asList(curCountry), taggedQuery);
        }

        if (out.size() >= ENOUGH_PERFERRED_ADMIN_NUM) { return; }

        // then select other nearby top admin
        if (CollectionUtils.isNotEmpty(nonCurCountryList))
        {
            selectAdminSugListInCountry(request, context, suggestions, out, nonCurCountryList, taggedQuery);
        }

        // With a query under 5 characters the target is 0, so this returns and the fill loop below
        // is skipped.
        if (out.size() >= getEnoughFarawayAdminNum(request) ) { return; }

        // Fills from the remaining suggestions in input order, with no country or type filter.
        // Example: with a 5-character query and one suggestion in out, exactly one more is added.
        for(Suggestion suggestion : suggestions)
        {
            if (out.contains(suggestion)) { continue; }
            suggestion.setTaskType(getAdminTaskType(request, context, suggestion, taggedQuery));
            out.add(suggestion);
            // The check follows the add, so the loop stops as soon as out reaches the fallback
            // target.
            if  (out.size() >= getEnoughFarawayAdminNum(request)) { break; }
        }
    }

    /**
     * through simple rule to calculate enough number for admin
     * @param request
     * @return
     */
    public static int getEnoughFarawayAdminNum(SuggestionRequest request)
    {
        if ( request.getQuery().length() >= FARAWAY_ADMIN_MIN_QUERY_LENGTH)
        {
            return ENOUGH_FARAWAY_ADMIN_NUM;
        }

        return 0;
    }

    /**
     * Appends every suggestion within 200 miles, in input order and without a cap, and types each
     * with getTopAdminTaskType.
     */
    public static void selectNearbyTopAdminSugList(SuggestionRequest request, SuggestionContext context,
            List<Suggestion>  suggestions, FieldTaggedQuery taggedQuery, List<Suggestion> out)
    {
        for (Suggestion suggestion : suggestions)
        {
            if (out.contains(suggestion)) { continue; }

            //check 200 mile
            if (suggestion.getDistance() <= 200 * 1609.344)
            {
                suggestion.setTaskType(getTopAdminTaskType(request, context, suggestion,taggedQuery));
                out.add(suggestion);
            }
        }
    }

    /**
     * Same as the nearby top-admin scan but with a 50-mile radius, and it types suggestions with
     * getAdminTaskType.
     */
    public static void selectNearbyAdminSugList(SuggestionRequest request, SuggestionContext context,
            List<Suggestion>  suggestions, FieldTaggedQuery taggedQuery, List<Suggestion> out)
    {
        for (Suggestion suggestion : suggestions)
        {
            if (out.contains(suggestion)) { continue; }

            //check 50 mile
            if (suggestion.getDistance() <= 50 * 1609.344)
            {
                suggestion.setTaskType(getAdminTaskType(request, context, suggestion,taggedQuery));
                out.add(suggestion);
            }
        }
    }

    /**
     * Returns the first rule that matches: multifield query, then capital, then within 200 miles,
     * then current country, then faraway. The order matters because a nearby capital is typed as a
     * capital, not as nearby.
     */
    public static TaskType getTopAdminTaskType(SuggestionRequest request, SuggestionContext context, Suggestion suggestion,
            FieldTaggedQuery taggedQuery)
    {
        // A multifield query overrides every other rule, including capital status and distance.
        if (TaggedQueryHelper.isMultifieldQuery(taggedQuery))
        {
            return TaskType.LOCAL_AMDIN_MULTITFIELD;
        }

        // locate current country
        ACCountry curCountry = null;
        if (request.getLocationContext() != null && request.getLocationContext().getAcCountry() !=null)
        {
            curCountry = request.getLocationContext().getAcCountry();
        }

        RichAddress address = suggestion.getAddress().getRichAddress();
        if(isCapitalAdmin(address))
        {
            // When curCountry is null, equals(null) is false, so a capital is typed CAPITAL.
            if (address.getCountry().equals(curCountry))
            {
                return TaskType.CUR_COUNTRY_CAPITAL;
            }
            else
            {
                return TaskType.CAPITAL;
            }
        }

        //check 200 mile
        if (suggestion.getDistance() <= 200 * 1609.344)
        {
            // This is checked before country, so a nearby top admin in the current country is
            // typed NEARBY_TOP_ADMIN.
            return TaskType.NEARBY_TOP_ADMIN;
        }

        //check cur country
        if (curCountry != null && address.getCountry().equals(curCountry))
        {
            return TaskType.CUR_COUNTRY_TOP_ADMIN;
        }

        return TaskType.FARAWAY_TOP_ADMIN;
    }

    /**
     * Rule order: multifield, then capital, then within 50 miles, then metropolis split by
     * country, then current country, then global. Example: a metropolis 60 miles away in the
     * current country gives CUR_COUNTRY_TOP_ADMIN, while a non-metropolis 60 miles away abroad
     * gives GLOBAL_ADMIN.
     */
    public static TaskType getAdminTaskType(SuggestionRequest request, SuggestionContext context, Suggestion suggestion,
            FieldTaggedQuery taggedQuery)
    {
        if (TaggedQueryHelper.isMultifieldQuery(taggedQuery))
        {
            return TaskType.LOCAL_AMDIN_MULTITFIELD;
        }

        // locate current country
        ACCountry curCountry = null;
        if (request.getLocationContext() != null && request.getLocationContext().getAcCountry() !=null)
        {
            curCountry = request.getLocationContext().getAcCountry();
        }

        RichAddress address = suggestion.getAddress().getRichAddress();
        if(isCapitalAdmin(address))
        {
            if (address.getCountry().equals(curCountry))
            {
                return TaskType.CUR_COUNTRY_CAPITAL;
            }
            else
            {
                return TaskType.CAPITAL;
            }
        }

        // check 50 mile
        if(suggestion.getDistance() <= 50 * 1609.344)
        {
            // A nearby metropolis is typed LOCAL_ADMIN, because distance is tested before the
            // metropolis rule.
            return TaskType.LOCAL_ADMIN;
        }

        //check metropolis
        if (isMetropolisAdmin(address))
        {
            if (curCountry != null && address.getCountry().equals(curCountry))
            {
                return TaskType.CUR_COUNTRY_TOP_ADMIN;
            }
            return TaskType.FARAWAY_TOP_ADMIN;
        }

        //check cur coutry
        if (curCountry != null && address.getCountry().equals(curCountry))
        {
            return TaskType.CUR_COUNTRY_ADMIN;
        }

        return TaskType.GLOBAL_ADMIN;
    }

    /**
     * Appends every suggestion whose country is in the given list, with no type filter or cap, and
     * types it with getTopAdminTaskType.
     */
    public static void selectTopAdminSugListInCountry(SuggestionRequest request, SuggestionContext context,
            List<Suggestion>  suggestions, List<Suggestion> out, List<ACCountry> curCountryList, FieldTaggedQuery taggedQuery)
    {
        for (Suggestion suggestion : suggestions)
        {
            //skip exist in out
            if  (out.contains(suggestion)) { continue; }
            //skip non curCountry
            if (!curCountryList.contains(suggestion.getAddress().getRichAddress().getCountry()))
            {
                continue;
            }

            suggestion.setTaskType(getTopAdminTaskType(request, context,suggestion,taggedQuery));
            out.add(suggestion);
        }
    }

    /**
     * Same country filter as the top-admin variant, but it types suggestions with
     * getAdminTaskType.
     */
    public static void selectAdminSugListInCountry(SuggestionRequest request, SuggestionContext context,
            List<Suggestion>  suggestions, List<Suggestion> out, List<ACCountry> curCountryList, FieldTaggedQuery taggedQuery)
    {
        for (Suggestion suggestion : suggestions)
        {
            //skip exist in out
            if  (out.contains(suggestion)) { continue; }
            //skip non curCountry
            if (!curCountryList.contains(suggestion.getAddress().getRichAddress().getCountry()))
            {
                continue;
            }

            suggestion.setTaskType(getAdminTaskType(request, context, suggestion,taggedQuery));
            out.add(suggestion);
        }
    }

    /**
     * select capital from the all suggestion to outSuggestion
     *
     * @param request
     * @param context
     * @param suggestions
     * @param out
     * @param curCountryList
     * @param taggedQuery
     */
    private static void selectCapitalAdminSugList(SuggestionRequest request, SuggestionContext context,
            List<Suggestion> suggestions, List<Suggestion> out, List<ACCountry> curCountryList, FieldTaggedQuery taggedQuery)
    {
        // Appends capitals from the listed countries only. Suggestions without a rich address are
        // skipped instead of being passed to the country check.
        for (Suggestion suggestion : suggestions)
        {
            //skip exist in out
            if (out.contains(suggestion))
            {
                continue;
            }

            RichAddress address = suggestion.getAddress().getRichAddress();
            if (address == null)
            {
                continue;
            }
            //skip non curCountry
            if (!curCountryList.contains(address.getCountry()))
            {
                continue;
            }

            // isCapitalAdmin checks the capital mask tag before the city-name list.
            if (isCapitalAdmin(address))
            {
                suggestion.setTaskType(getTopAdminTaskType(request, context, suggestion,taggedQuery));
                out.add(suggestion);
            }
        }
    }

    /**
     * select metropolis from the all suggestion to outSuggestion
     * @param request
     * @param context
     * @param suggestions
     * @param out
     * @param curCountryList
     * @param taggedQuery
     */
    public static void selectMetropolisAdminSugList(SuggestionRequest request, SuggestionContext context,
            List<Suggestion> suggestions, List<Suggestion> out, List<ACCountry> curCountryList, FieldTaggedQuery taggedQuery)
    {
        // Appends metropolises from the listed countries only. The checks run in the same order as
        // the capital scan.
        for(Suggestion suggestion : suggestions)
         {
             //skip exist in out
             if  (out.contains(suggestion))
            {
                 continue;
             }

             RichAddress address = suggestion.getAddress().getRichAddress();
             if (address == null)
             {
                 continue;
             }
             //skip non curCountry
             if (!curCountryList.contains(address.getCountry()))
             {
                 continue;
             }

             if (isMetropolisAdmin(address))
             {
                 suggestion.setTaskType(getTopAdminTaskType(request, context, suggestion,taggedQuery));
                 out.add(suggestion);
             }
         }
    }

    /**
     * Check status same as selectCapitalAdminSugList. And skip country check
     * @param request
     * @param context
     * @param suggestions
     * @param out
     * @param taggedQuery
     */
    private static void selectCapitalAdminSugList(SuggestionRequest request, SuggestionContext context,
                                                  List<Suggestion> suggestions, List<Suggestion> out,  FieldTaggedQuery taggedQuery)
    {
        // Runs the same as the country-scoped capital scan but accepts capitals from any country.
        for (Suggestion suggestion : suggestions)
        {
            //skip exist in out
            if (out.contains(suggestion))
            {
                continue;
            }

            RichAddress address = suggestion.getAddress().getRichAddress();
            if (address == null)
            {
                continue;
            }

            if (isCapitalAdmin(address))
            {
                suggestion.setTaskType(getTopAdminTaskType(request, context,suggestion,taggedQuery));
                out.add(suggestion);
            }
        }
    }

    /**
     * Check status same as selectMetropolisAdminSugList. And skip country check
     * @param request
     * @param context
     * @param suggestions
     * @param out
     * @param taggedQuery
     */
    public static void selectMetropolisAdminSugList(SuggestionRequest request, SuggestionContext context,
            List<Suggestion>  suggestions, List<Suggestion> out, FieldTaggedQuery taggedQuery)
    {
        // Runs the same as the country-scoped metropolis scan but accepts metropolises from any
        // country.
        for (Suggestion suggestion : suggestions)
        {
            //skip exist in out
            if  (out.contains(suggestion)) { continue; }

            RichAddress address = suggestion.getAddress().getRichAddress();
            if (address == null) { continue; }

            if (isMetropolisAdmin(address))
            {
                suggestion.setTaskType(getTopAdminTaskType(request, context, suggestion,taggedQuery));
                out.add(suggestion);
            }
        }
    }

    /**
     * Only the first official city name is used. An empty name list or a blank first name gives
     * false.
     */
    private static boolean isMetropolisAdmin(RichAddress address)
    {
        if ( address == null || address.getCity() == null)
        {
            return false;
        }

        // judge by city name
        if (CollectionUtils.isNotEmpty(address.getCity().getOfficialNames()))
        {
            // The lookup is keyed by the address country together with this name.
            String cityName = address.getCity().getOfficialNames().get(0).getName();

            if (StringUtils.isNotEmpty(cityName))
            {
                return MetropolisUtils.getInstance().isMetropolis(address.getCountry(), cityName);
            }
        }

        return false;
    }

    /**
     * The capital mask tag decides first. When it is absent or unset, the first official city name
     * is looked up in CapitalList for the address country.
     */
    private static boolean isCapitalAdmin(RichAddress address)
    {
        if (address !=null)
        {
            // judge by mask code info first
            boolean isAdminCapital = address.getMaskCode() != null ? ExtendInfo
                    .isTag(address.getMaskCode().getMuskValue(), ExtendInfo.Tag.CAPITAL_COUNTRY) :
                    false;
            if (isAdminCapital)
            {
                return true;
            }

            // judge by city name
            if(address.getCity() != null && CollectionUtils.isNotEmpty(address.getCity().getOfficialNames()))
            {
                // A blank first name gives false, even if later official names would match.
                String cityName = address.getCity().getOfficialNames().get(0).getName();

                if (StringUtils.isNotEmpty(cityName))
                {
                    return CapitalList.getInstance().isCapital(address.getCountry(), cityName);
                }
            }
        }

        return false;
    }

    /**
     * Takes remaining suggestions in input order until out reaches ENOUGH_FARAWAY_TOP_ADMIN_NUM.
     * From selectTopAdminSugList it is reached only while out holds fewer than that.
     */
    public static void selectHighPriorityTopAdminSugList(SuggestionRequest request, SuggestionContext context,
            List<Suggestion>  suggestions,  List<Suggestion> out, FieldTaggedQuery taggedQuery)
    {
        for (Suggestion suggestion : suggestions)
        {
            if (out.contains(suggestion)) { continue; }

            out.add(suggestion);
            suggestion.setTaskType(getTopAdminTaskType(request, context, suggestion,taggedQuery));
            // The size check follows the add, so each iteration adds one suggestion before it can
            // stop.
            if (out.size() >= ENOUGH_FARAWAY_TOP_ADMIN_NUM) { return; }
        }
    }
}
