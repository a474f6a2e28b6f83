/*
 * Holds the state of one autosuggest run. Suggestions are stored per task type and also appended
 * to one flat list, and a separate count counts each place only once and skips recent searches.
 * Flags that start true say which kinds of search are still on. Candidates are kept per component
 * in tiers: addNewTier opens a tier, and both addSuggestionCandidates and getSuggestionCandidates
 * work only on the latest tier.
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.Query;

/**
 * 
 * SuggestionContext contains the knowledge suggestions in each level, as well as the final result suggestions
 * 
 *
 */
public class SuggestionContext
{
    
    /**
     * Keeps only the last list put for each task type, while the flat list keeps every list ever
     * put.
     */
    private Map<TaskType, List<Suggestion>> taskTypeToSuggestions = new HashMap<TaskType, List<Suggestion>>();
  
    /**
     * Public as well as reachable through its getter and setter.
     */
    public Set<String> queryExpansionSet = new HashSet<String>();
    private List<ACCountry> countries = null;
    private List<Suggestion> suggestions = new ArrayList<Suggestion>();
    /**
     * Starts as the immutable empty list, and setLanguages replaces it only with a non-empty copy.
     */
    private Collection<String> languages = Collections.emptyList();
    /**
     * Each search flag starts true and stays true until its setter turns it off.
     */
    private boolean isAdminSearch = true;
    private boolean isBrandSearch = true;
    private boolean isAddressSearch = true;
    protected boolean isCrossStreetQuery = false;
    
    /**
     * LOCAL_KNOWLEDGE until setActiveCommandType is called.
     */
    private AutoSuggestCmdType activeCommandType = AutoSuggestCmdType.LOCAL_KNOWLEDGE;
    private GeoAdminArea adminArea = null;
    private String[] crossStreets = null;
    /**
     * Place ids already counted, shared across all putSuggestionsForTaskType calls so a place
     * found by two task types adds to realSize once.
     */
    private Set<String> placeIds = new HashSet<String>();
    /**
     * Distinct non-recent suggestions counted so far. It only grows, because nothing in this class
     * resets it.
     */
    private int realSize;
    private boolean wordSuggestionInvoked = false;
    private WordSuggestionResponse wsResponse = null;
    /**
     * Starts as the empty string, not null.
     */
    private String queryAfterRemovingTokens = "";
    
    private String[] adminCrossStreets = null;
    private boolean isMultiboxRequest = false;
    
    /**
     * Each tier is a list of candidate sets, and the last tier in a component's list is the
     * current one.
     */
    private Map<Component, List<List<SuggestionCandidates>>> candidatesByComponent =
            new HashMap<Component, List<List<SuggestionCandidates>>>(); // suggestion candidates per component, one list per tier
    /**
     * Created with the context and never replaced, since it has no setter.
     */
    private QueryIdentifier placeQueryIdentifier = new QueryIdentifier();
    private Query localPlaceGeoQuery = null;
    private boolean hitCache = false;

    public boolean isMultiboxRequest()
    {
        return isMultiboxRequest;
    }

    public void setMultiboxRequest(boolean isMultibox)
    {
        this.isMultiboxRequest = isMultibox;
    }
    
  
    public String[] getAdminCrossStreets()
    {
        return adminCrossStreets;
    }

    public void setAdminCrossStreets(String[] adminCrossStreets)
    {
        this.adminCrossStreets = adminCrossStreets;
    }
    
   
    /**
     * @param query
     *            Query after removing tokens
     */
    public void setQueryAfterRemovingTokens(String query)
    {
        this.queryAfterRemovingTokens = query;
    }
    
    /**
     * @return Query after removing tokens
     */
    public String getQueryAfterRemovingTokens()
    {
        return queryAfterRemovingTokens;
    }

    /**
     * @param wsResponse
     *            WordSuggestionResponse
     */
    public void setWordSuggestionResponse(WordSuggestionResponse wsResponse)
    {
        this.wsResponse = wsResponse;
    }

    /**
     * @return WordSuggestionResponse
     */
    public WordSuggestionResponse getWordSuggestionResponse()
    {
        return wsResponse;
    }

    /**
     * @return the crossStreets
     */
    public String[] getCrossStreets()
    {
        return crossStreets;
    }

    /**
     * @param crossStreets
     *            the crossStreets to set
     */
    public void setCrossStreets(String[] crossStreets)
    {
        this.crossStreets = crossStreets;
    }

    /**
     * @return GeoAdminArea
     */
    public GeoAdminArea getAdminArea()
    {
        return adminArea;
    }

    /**
     * @param adminArea
     *            the adminArea to set
     */
    public void setAdminArea(GeoAdminArea adminArea)
    {
        this.adminArea = adminArea;
    }

    /**
     * @return isAdminSearch or not
     */
    public boolean isAdminSearch()
    {
        return isAdminSearch;
    }

    /**
     * @param isAdminSearch
     *            isAdminSearch or not
     */
    public void setAdminSearch(boolean isAdminSearch)
    {
        this.isAdminSearch = isAdminSearch;
    }

    /**
     * @return isBrandSearch or not
     */
    public boolean isBrandSearch()
    {
        return isBrandSearch;
    }

    /**
     * @param isBrandSearch
     *            isBrandSearch or not
     */
    public void setBrandSearch(boolean isBrandSearch)
    {
        this.isBrandSearch = isBrandSearch;
    }
    
    
    public boolean isAddressSearch()
    {
        return isAddressSearch;
    }

    public void setAddressSearch(boolean isAddressSearch)
    {
        this.isAddressSearch = isAddressSearch;
    }

    /**
     * Stores the suggestions of a task type and counts the distinct ones, skipping recent searches
     */
    public void putSuggestionsForTaskType(TaskType taskType, List<Suggestion> suggestionList)
    {
        // For example, a list of PLACE p1, PLACE p1, an ADDRESS and a QUERY tagged RECENT_SEARCHES
        // adds 4 to getSize but 2 to getRealSize.
        taskTypeToSuggestions.put(taskType, suggestionList);
        // Appended even when the task type was put before, so putting it again leaves the earlier
        // suggestions in the flat list.
        suggestions.addAll(suggestionList);
        for (Suggestion suggestion : suggestionList)
        {
            // Recent searches stay in the flat list but are never counted in realSize.
            if (TaskType.RECENT_SEARCHES == suggestion.getTaskType())
                continue;
            switch (suggestion.getType())
            {
            case ADDRESS:
            case QUERY:
                ++realSize;
                break;
            case PLACE:
                // Set.add returns false for an id already seen, so a repeated place is skipped
                // here.
                if (placeIds.add(suggestion.getPlace().getId()))
                    ++realSize;
                break;
            default:
                break;
            }
            
        }

    }

    /**
     * @return the suggestions of the task type
     */
    public List<Suggestion> getSuggestionsForTaskType(TaskType taskType)
    {
        // Returns null for a task type that was never put.
        return taskTypeToSuggestions.get(taskType);
    }

    /**
     * @return the suggestions
     */
    public List<Suggestion> getSuggestions()
    {
        return suggestions;
    }

    /**
     * @param suggestions
     *            the suggestions to set
     */
    public void setSuggestions(List<Suggestion> suggestions)
    {
        // Replaces only the flat list, so realSize and the seen place ids keep their old values.
        this.suggestions = suggestions;
    }

    /**
     * @return the queryExpansions
     */
    public Set<String> getQueryExpansionSet()
    {
        return queryExpansionSet;
    }

    /**
     * @param queryExpansionSet
     *            the queryExpansions to set
     */
    public void setQueryExpansionSet(Set<String> queryExpansionSet)
    {
        this.queryExpansionSet = queryExpansionSet;
    }

    /**
     * Number of suggestions up to now
     * 
     * @return
     */
    public int getSize()
    {
        // Counts every stored suggestion, including repeated places and recent searches, unlike
        // getRealSize.
        return suggestions.size();
    }

    /**
     * @return the countries
     */
    public List<ACCountry> getCountries()
    {
        return countries;
    }

    /**
     * @param countries
     *            the countries to set
     */
    public void setCountries(List<ACCountry> countries)
    {
        this.countries = countries;
    }


    public AutoSuggestCmdType getActiveCommandType()
    {
        return activeCommandType;
    }

    public void setActiveCommandType(AutoSuggestCmdType activeCommandType)
    {
        this.activeCommandType = activeCommandType;
    }

    public Collection<String> getLanguages()
    {
        return languages;
    }
    
    public void setLanguages(Collection<String> languages)
    {
        // Null or empty input keeps the current languages, and the copy keeps later changes to the
        // caller's collection out of this context.
        if ((null != languages) && !languages.isEmpty())
        {
            final Collection<String> languagesNew = new ArrayList<String>(languages);
            this.languages = languagesNew;
        }
    }
    
    public void setIsCrossStreetQuery(boolean isCrossStreetQuery)
    {
        this.isCrossStreetQuery = isCrossStreetQuery;
    }
    
    public boolean getIsCrossStreetQuery()
    {
        return this.isCrossStreetQuery;
    }
        
    public int getRealSize()
    {
        return realSize;
    }


    public boolean isWordSuggestionInvoked()
    {
        return wordSuggestionInvoked;
    }

    public void setWordSuggestionInvoked(boolean wordSuggestionInvoked)
    {
        this.wordSuggestionInvoked = wordSuggestionInvoked;
    }
    
    /**
     * Adds to the latest tier, and opens the first tier if the component has none. For example,
     * addNewTier(PLACES) twice and then adding c gives the tiers [], [c].
     */
    public void addSuggestionCandidates(Component component, SuggestionCandidates candidates)
    {
        List<List<SuggestionCandidates>> tiers;
        if (candidatesByComponent.containsKey(component))
        {
            tiers = candidatesByComponent.get(component);
        }
        else
        {
            tiers = new ArrayList<List<SuggestionCandidates>>();
        }

        int size = tiers.size();
        if(size > 0)
        {
            List<SuggestionCandidates> candidateList = tiers.get(size - 1);
            candidateList.add(candidates);
        }
        else
        {
            List<SuggestionCandidates> candidateList = new ArrayList<SuggestionCandidates>();
            candidateList.add(candidates);
            tiers.add(candidateList);
        }
        // Needed when the tier list was just created, and it changes nothing when the list was
        // already in the map.
        candidatesByComponent.put(component, tiers);
    }
    
    /**
     * Returns the live latest tier, or the immutable empty list when the component has no tier.
     */
    public List<SuggestionCandidates> getSuggestionCandidates(Component component)
    {
        if (candidatesByComponent.containsKey(component))
        {
            List<List<SuggestionCandidates>> tiers = candidatesByComponent.get(component);
            int size = tiers.size();
            if(size > 0)
            {
                List<SuggestionCandidates> candidateList = tiers.get(size - 1);
                return candidateList;
            }
        }

        return Collections.emptyList();
    }
    
    /**
     * After this call, getSuggestionCandidates returns an empty list for the component until
     * candidates are added again. Earlier tiers are kept but no method here reads them.
     */
    public void addNewTier(Component component)
    {
        List<List<SuggestionCandidates>> tiers;
        if (candidatesByComponent.containsKey(component))
        {
            tiers = candidatesByComponent.get(component);
        }
        else
        {
            tiers = new ArrayList<List<SuggestionCandidates>>();
        }

        List<SuggestionCandidates> candidateList = new ArrayList<SuggestionCandidates>();
        tiers.add(candidateList);
        candidatesByComponent.put(component, tiers);
    }
    
    
    public QueryIdentifier getPlaceQueryIdentifier()
    {
        return this.placeQueryIdentifier;
    }
    
    public Query getLocalPlaceGeoQuery()
    {
        return localPlaceGeoQuery;
    }

    public void setLocalPlaceGeoQuery(Query autoSuggestGeoQuery)
    {
        this.localPlaceGeoQuery = autoSuggestGeoQuery;
    }


    /**
     * @return the hitCache
     */
    public boolean isHitCache()
    {
        return hitCache;
    }


    /**
     * @param hitCache the hitCache to set
     */
    public void setHitCache(boolean hitCache)
    {
        this.hitCache = hitCache;
    }
    
    
}
