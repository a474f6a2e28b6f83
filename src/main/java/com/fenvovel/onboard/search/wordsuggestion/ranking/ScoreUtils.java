/*
 * Static helpers that put word-suggestion data in order: name candidates by word or by geohash
 * spread and distance, metropolitan cities by a per-country ordering, sentences by ranking score,
 * and results by accent matching. The POI and street paths group candidates by their word into
 * OnboardSortItem groups. Each group is scored by summing per-candidate configured scores, geohash
 * scores and word scores, and the groups are then sorted by descending score. The first candidate
 * of each group is kept in a LinkedHashMap keyed by word, so the map's iteration order follows the
 * ranking. Wrapper-based entries read their candidate lists from the context and trace when
 * debugging; list-based entries take the candidates directly and can log a summary into the
 * context. Cloud mode delegates to the same onboard logic.
 */
package com.fenvovel.onboard.search.wordsuggestion.ranking;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResult;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.util.GeoHashSorter;
import com.fenvovel.onboard.search.wordsuggestion.util.MetropolisUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.NameCandidateUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ScoreUtils
{
    
    /**
     * Caps how many candidates of one group buildDebugString prints; it does not limit the ranking
     * results.
     */
    private static final  int MAX_OUTPUT_CANDIDATE_COUNT = 10; 
    
    /**
     * Sorts in place by word length ascending, with ties broken lexicographically; a null or empty
     * list is left untouched. For example, "ab", "b", "aa" becomes "b", "aa", "ab".
     */
    public static void sortNameCandidateByWord( List<NameCandidate> candidates )
    {
        if( CollectionUtils.isEmpty( candidates ) )
        {
            return;
        }
        
        Collections.sort( candidates, new CompareNameCandidateByWord() );
    }
    
    /**
     * Sorts in place so that candidates with larger geohash-list buckets come first, and within a
     * bucket the ones nearer the anchor come first. With a null anchor every distance is
     * Double.MAX_VALUE, so only the bucket decides.
     */
    public static void sortNameCandidateByGeohash( List<NameCandidate> candidates, GeoPoint anchorPoint )
    {
        if( CollectionUtils.isEmpty( candidates ) )
        {
            return;
        }
        
        Collections.sort( candidates, new CompareNameCandidateByGeohash( anchorPoint ) );
    }
    
    /**
     * Replaces the list's contents with the same candidates in the order MetropolisUtils chooses
     * for the country. A null country or an empty list leaves the list unchanged.
     */
    public static void sortMetropolisCity( ACCountry country, List<NameCandidate> candidates )
    {
        if( null == country || CollectionUtils.isEmpty( candidates ) )
        {
            return;
        }
        
        // Candidates are keyed by normalized name, so a later candidate with the same normalized
        // name overwrites an earlier one; the rebuilt list then holds one candidate per name and
        // may be shorter than the input.
        Map<String, NameCandidate> name2Candidate = new HashMap<String, NameCandidate>();
        for( NameCandidate candidate : candidates )
        {
            name2Candidate.put( candidate.getNormalizedName(), candidate );
        }
        
        // Emptying the caller's list is safe here because the map still holds every kept
        // candidate.
        candidates.clear();
        
        // HashMap key order is arbitrary, so the final order comes entirely from
        // MetropolisUtils.sort.
        List<String> newCandidates = new ArrayList<String>( name2Candidate.keySet() );
        MetropolisUtils.getInstance().sort( country, newCandidates );
        
        candidates.clear();
        
        // Refills the caller's list by looking each sorted name back up in the map.
        for( String newCandidate : newCandidates )
        {
            candidates.add( name2Candidate.get( newCandidate ) );
        }
    }
    
    /**
     * Sorts in place, highest ranking score first; a null or empty list is left untouched.
     */
    public static void sort( List<Sentence> sentences )
    {
        if( CollectionUtils.isEmpty( sentences ) )
        {
            return;
        }
        Collections.sort( sentences, new SentenceScoreComparator() );
    }
    
    /**
     * Acts only when every result's word prefix contains accented characters. In that case,
     * results whose prefix accents match their word move ahead of the rest, and each group keeps
     * its prior relative order. For example, with all prefixes accented, [A no match, B match, C
     * match] becomes [B, C, A]. If any prefix lacks accents, the list is unchanged.
     */
    public static void rerankingByAccentChar( List<WordSuggestionResult> orderedResult )
    {
        if( CollectionUtils.isEmpty( orderedResult ) )
        {
            return;
        }
        boolean allWordPrefixHasAccent = true;
        for( WordSuggestionResult result : orderedResult )
        {
            if( !Util.hasAccentedChars( result.getWordPrefix() ) )
            {
                allWordPrefixHasAccent = false;
            }
        }
        
        if( allWordPrefixHasAccent )
        {
            List<WordSuggestionResult> hasAccentWords = new ArrayList<WordSuggestionResult>();
            List<WordSuggestionResult> noAccentWords = new ArrayList<WordSuggestionResult>();
            for( WordSuggestionResult result : orderedResult )
            {
                if( Util.hasMatchedAccentCharInWordPrefix( result.getWordPrefix(), result.getWord() ) )
                {
                    hasAccentWords.add( result );
                }
                else
                {
                    noAccentWords.add( result );
                }
            }
            // The list is rebuilt in place so that callers holding the reference see the new
            // order.
            orderedResult.clear();
            orderedResult.addAll( hasAccentWords );
            orderedResult.addAll( noAccentWords );
        }
    }
    
    /**
     * Wrapper-based POI entry that returns the best candidate per word, ordered by group score;
     * cloud and onboard modes end up in the same logic.
     */
    public static Map<String, NameCandidate> sortPoi( RequestWrapper<WordSuggestionRequest> request,
            ContextWrapper<WordSuggestionContext> context )
    {
        if( request.getRequest().isCloudMode() )
        {
            return sortPoiForCloud( request, context );
        }
        else
        {
            return sortPoiForOnboard( request, context );
        }
    }
    
    private static Map<String, NameCandidate> sortPoiForCloud( RequestWrapper<WordSuggestionRequest> request,
            ContextWrapper<WordSuggestionContext> context )
    {
        return sortPoiForOnboard( request, context );
    }
    
    /**
     * The steps must run in this order: group candidates by word, score each group (which also
     * sorts its candidates), then sort the groups. The comparator reads the score, and the head of
     * each group is only the best candidate after scoring.
     */
    private static Map<String, NameCandidate> sortPoiForOnboard( RequestWrapper<WordSuggestionRequest> request,
            ContextWrapper<WordSuggestionContext> context )
    {
        // LinkedHashMap keeps insertion order, so iterating the result follows the score ranking.
        Map<String, NameCandidate> bestPoiCandidates = new LinkedHashMap<String, NameCandidate>();
        
        List<OnboardSortItem> poiSortItemList = getPoiSortItemList( request, context );
        
        scorePoi( request, context, poiSortItemList );
        
        Collections.sort( poiSortItemList, new OnboardSortItemComparator() );
        
        for( OnboardSortItem onboardSortItem : poiSortItemList )
        {
            // addCandadite creates a group only when it adds a candidate to it, so groups built
            // here are never empty; the check still protects get(0).
            if( onboardSortItem.candidates.isEmpty() )
            {
                continue;
            }
            // Head of the group as left by NameCandidateUtils.sortPoi during scoring.
            bestPoiCandidates.put( onboardSortItem.word, onboardSortItem.candidates.get( 0 ) );
            
            // When debugging, writes a verbose trace entry per word showing its score and
            // candidates.
            if( request.isDebug() )
            {
                STimer.verbose( onboardSortItem.word, buildDebugString( onboardSortItem ) );
            }
        }
        
        return bestPoiCandidates;
    }
    
    /**
     * Builds a trace line with the score, the candidate count, then up to
     * MAX_OUTPUT_CANDIDATE_COUNT entries as name@geohash. The normalized name is used when the
     * display name is empty. With 12 candidates, it reports 12 but lists only the first 10.
     */
    private static String buildDebugString( OnboardSortItem onboardSortItem )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "score=" ).append( onboardSortItem.score ).append( "; " );
        sb.append( "have " + onboardSortItem.candidates.size() + " candidates=>" );
        for( int i = 0; i < onboardSortItem.candidates.size() && i < MAX_OUTPUT_CANDIDATE_COUNT; ++i )
        {
            NameCandidate nameCandidate = onboardSortItem.candidates.get( i );
            if( StringUtils.isNotEmpty( nameCandidate.getName() ) )
            {
                sb.append( nameCandidate.getName() ).append( "@" ).append( nameCandidate.getGeohash() )
                        .append( "; " );
            }
            else
            {
                sb.append( nameCandidate.getNormalizedName() ).append( "@" ).append( nameCandidate.getGeohash() )
                        .append( "; " );
            }
        }
        return sb.toString();
    }
    
    /**
     * Groups every candidate that shares one word, together with the group's aggregate score set
     * by scorePoi or scoreStreet.
     */
    private static class OnboardSortItem
    {
        String word;
        /**
         * After scoring, the first element is the candidate chosen to represent the word.
         */
        List<NameCandidate> candidates = new ArrayList<NameCandidate>();
        double score = 0;
        
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append( word ).append( ":" ).append( score ).append( ", " );
            sb.append( candidates.size() ).append( " candidates" );
            return sb.toString();
        }
    }
    
    /**
     * Gathers POI candidates from four context lists in a fixed order: top brands, category names,
     * preferred POIs, then nonpreferred POIs. The LinkedHashMap keeps first-seen word order.
     * Because Collections.sort is stable, groups with equal scores stay in this order.
     */
    private static List<OnboardSortItem> getPoiSortItemList(
            RequestWrapper<WordSuggestionRequest> request, ContextWrapper<WordSuggestionContext> context )
    {
        Map<String, OnboardSortItem> onboardSortItems = new LinkedHashMap<String, OnboardSortItem>();
        
        WordSuggestionContext wsContext = context.getContext();
        
        addCandadite( onboardSortItems, wsContext.getTopBrandsFromKnowledge() );
        addCandadite( onboardSortItems, wsContext.getCategoryNamesFromKnowledge() );
        addCandadite( onboardSortItems, wsContext.getPreferredPoiNames() );
        addCandadite( onboardSortItems, wsContext.getNonpreferredPoiNames() );
        
        List<OnboardSortItem> items = new ArrayList<OnboardSortItem>();
        for( Map.Entry<String, OnboardSortItem> entry : onboardSortItems.entrySet() )
        {
            items.add( entry.getValue() );
        }
        return items;
    }
    
    /**
     * Appends each candidate to the group for its word, creating the group on first sight. The
     * same word coming from several lists merges into one group. The candidates list is iterated
     * directly, so it must not be null.
     */
    private static void addCandadite( Map<String, OnboardSortItem> onboardSortItems, List<NameCandidate> candidates )
    {
        for( NameCandidate nameCandidate : candidates )
        {
            String word = nameCandidate.getWord();
            OnboardSortItem onboardSortItem = onboardSortItems.get( word );
            if( null == onboardSortItem )
            {
                onboardSortItem = new OnboardSortItem();
                onboardSortItem.word = word;
                onboardSortItems.put( word, onboardSortItem );
            }
            onboardSortItem.candidates.add( nameCandidate );
        }
    }
    
    /**
     * Higher scores come first; equal scores compare as 0, so the stable sort keeps earlier groups
     * ahead.
     */
    private static class OnboardSortItemComparator implements Comparator<OnboardSortItem>
    {
        @Override
        public int compare( OnboardSortItem item1, OnboardSortItem item2 )
        {
            return Double.compare( item2.score, item1.score );
        }
    }
    
    
    /**
     * For each group, the candidates are sorted first so that the head is the preferred one. Each
     * candidate then adds a type score (top brand, category name, or else preferred or
     * nonpreferred POI), plus the context's geohash score and its own word score. The running
     * total is cast to int after every candidate, so fractions are dropped step by step. For
     * example, a top brand worth 10 with geohash 2.7 and word 0.5 gives 13; adding a preferred POI
     * worth 5 with geohash 1.9 gives 19. Larger groups collect more terms, so group size raises
     * the rank.
     */
    private static void scorePoi( RequestWrapper<WordSuggestionRequest> request,
            ContextWrapper<WordSuggestionContext> context, List<OnboardSortItem> onboardSortItemList )
    {
        for( OnboardSortItem onboardSortItem : onboardSortItemList )
        {
            int score = 0;
            
            NameCandidateUtils.sortPoi( onboardSortItem.candidates, request.getRequest(), context.getContext() );
            
            for( NameCandidate candidate : onboardSortItem.candidates )
            {
                // getEntityType() is dereferenced, so every candidate needs a non-null entity
                // type.
                if( candidate.getEntityType().equals( Tag.TOP_BRAND ) )
                {
                    score += WordSuggestionConfig.getPoiTopBrandScore();
                }
                else if( candidate.getEntityType().equals( Tag.CATEGORYNAME ) )
                {
                    score += WordSuggestionConfig.getPoiCategoryNameScore();
                }
                else
                {
                    if( candidate.isPreferred() )
                    {
                        score += WordSuggestionConfig.getPreferredPoiScore();
                    }
                    else
                    {
                        score += WordSuggestionConfig.getNonpreferredPoiScore();
                    }
                }
                
                score = (int) ( score + context.getContext().getPoiGeohashScore( candidate )
                        + candidate.getWordScore() );
            }
            onboardSortItem.score = score;
        }
    }
    
    /**
     * List-based POI entry; when createContextLog is true, a summary of the grouping and scores is
     * written into the context.
     */
    public static Map<String, NameCandidate> sortPoi( WordSuggestionRequest request, WordSuggestionContext context,
            List<NameCandidate> poiCandidates, boolean createContextLog )
    {
        if( request.isCloudMode() )
        {
            return sortPoiForCloud( request, context, poiCandidates, createContextLog );
        }
        else
        {
            return sortPoiForOnboard( request, context, poiCandidates, createContextLog );
        }
        
    }
    
    private static Map<String, NameCandidate> sortPoiForCloud( WordSuggestionRequest request,
            WordSuggestionContext context, List<NameCandidate> poiCandidateList, boolean createContextLog )
    {
        return sortPoiForOnboard( request, context, poiCandidateList, createContextLog );
    }
    
    /**
     * Same grouping as addCandadite but from a single list; the groups are returned in first-seen
     * word order.
     */
    private static List<OnboardSortItem> getSortItemList( List<NameCandidate> poiCandidateList )
    {
        Map<String, OnboardSortItem> onboardSortItems = new LinkedHashMap<String, OnboardSortItem>();
        for( NameCandidate nameCandidate : poiCandidateList )
        {
            String word = nameCandidate.getWord();
            OnboardSortItem onboardSortItem = onboardSortItems.get( word );
            if( null == onboardSortItem )
            {
                onboardSortItem = new OnboardSortItem();
                onboardSortItem.word = word;
                onboardSortItems.put( word, onboardSortItem );
            }
            onboardSortItem.candidates.add( nameCandidate );
        }
        return new ArrayList<OnboardSortItem>( onboardSortItems.values() );
    }
    
    /**
     * Same scoring as the wrapper-based scorePoi, but on an unwrapped request and context.
     */
    private static void scorePoi( List<OnboardSortItem> onboardSortItemList, WordSuggestionRequest request,
            WordSuggestionContext context )
    {
        for( OnboardSortItem onboardSortItem : onboardSortItemList )
        {
            int score = 0;
            
            NameCandidateUtils.sortPoi( onboardSortItem.candidates, request, context );
            
            for( NameCandidate candidate : onboardSortItem.candidates )
            {
                if( candidate.getEntityType().equals( Tag.TOP_BRAND ) )
                {
                    score += WordSuggestionConfig.getPoiTopBrandScore();
                }
                else if( candidate.getEntityType().equals( Tag.CATEGORYNAME ) )
                {
                    score += WordSuggestionConfig.getPoiCategoryNameScore();
                }
                else
                {
                    if( candidate.isPreferred() )
                    {
                        score += WordSuggestionConfig.getPreferredPoiScore();
                    }
                    else
                    {
                        score += WordSuggestionConfig.getNonpreferredPoiScore();
                    }
                }
                
                score = (int) ( score + context.getPoiGeohashScore( candidate ) + candidate.getWordScore() );
            }
            onboardSortItem.score = score;
        }
    }
    
    private static Map<String, NameCandidate> sortPoiForOnboard( WordSuggestionRequest request,
            WordSuggestionContext context, List<NameCandidate> poiCandidateList, boolean createContextLog )
    {
        // Keeps ranking order, one best candidate per word.
        Map<String, NameCandidate> bestPoiCandidates = new LinkedHashMap<String, NameCandidate>();
        
        List<OnboardSortItem> onboardSortItemList = getSortItemList( poiCandidateList );
        
        scorePoi( onboardSortItemList, request, context );
        
        Collections.sort( onboardSortItemList, new OnboardSortItemComparator() );
        
        for( OnboardSortItem onboardSortItem : onboardSortItemList )
        {
            if( onboardSortItem.candidates.isEmpty() )
            {
                continue;
            }
            bestPoiCandidates.put( onboardSortItem.word, onboardSortItem.candidates.get( 0 ) );
        }
        
        // The log is built after sorting, so it lists the groups in ranked order along with the
        // total input count.
        if( createContextLog )
        {
            String logMessage = buildDebugStringForPoiSort( poiCandidateList, onboardSortItemList );
            context.log( logMessage );
        }
        
        return bestPoiCandidates;
    }
    
    /**
     * List-based street entry with the same shape as the list-based sortPoi.
     */
    public static Map<String, NameCandidate> sortStreet( WordSuggestionRequest request, WordSuggestionContext context,
            List<NameCandidate> streetCandidates, boolean createContextLog )
    {
        if( request.isCloudMode() )
        {
            return sortStreetForCloud( request, context, streetCandidates, createContextLog );
        }
        else
        {
            return sortStreetForOnboard( request, context, streetCandidates, createContextLog );
        }
    }
    
    /**
     * Wrapper-based street entry that reads the street lists from the context.
     */
    public static Map<String, NameCandidate> sortStreet( RequestWrapper<WordSuggestionRequest> request,
            ContextWrapper<WordSuggestionContext> context )
    {
        if( request.getRequest().isCloudMode() )
        {
            return sortStreetForCloud( request, context );
        }
        else
        {
            return sortStreetForOnboard( request, context );
        }
    }
    
    private static Map<String, NameCandidate> sortStreetForCloud( WordSuggestionRequest request,
            WordSuggestionContext context, List<NameCandidate> streetCandidates, boolean createContextLog )
    {
        return sortStreetForOnboard( request, context, streetCandidates, createContextLog );
    }
    
    private static Map<String, NameCandidate> sortStreetForCloud( RequestWrapper<WordSuggestionRequest> request,
            ContextWrapper<WordSuggestionContext> context )
    {
        return sortStreetForOnboard( request, context );
    }
    
    /**
     * Mirrors the wrapper-based POI path, but uses street lists and street scoring.
     */
    private static Map<String, NameCandidate> sortStreetForOnboard( RequestWrapper<WordSuggestionRequest> request,
            ContextWrapper<WordSuggestionContext> context )
    {
        Map<String, NameCandidate> bestStreetCandidates = new LinkedHashMap<String, NameCandidate>();
        
        List<OnboardSortItem> streetSortItemList = getStreetSortItemList( request, context );
        
        // Must run before the sort, because it sets each group's score and puts its best candidate
        // first.
        scoreStreet( streetSortItemList, request.getRequest(), context.getContext() );
        
        Collections.sort( streetSortItemList, new OnboardSortItemComparator() );
        
        for( OnboardSortItem onboardSortItem : streetSortItemList )
        {
            if( onboardSortItem.candidates.isEmpty() )
            {
                continue;
            }
            bestStreetCandidates.put( onboardSortItem.word, onboardSortItem.candidates.get( 0 ) );
            
            if( request.isDebug() )
            {
                STimer.verbose( onboardSortItem.word, buildDebugString( onboardSortItem ) );
            }
        }
        
        return bestStreetCandidates;
    }
    
    /**
     * Preferred street names are added before nonpreferred ones. A word first seen among preferred
     * names therefore ranks ahead of other words with an equal score.
     */
    private static List<OnboardSortItem> getStreetSortItemList(
            RequestWrapper<WordSuggestionRequest> request, ContextWrapper<WordSuggestionContext> context )
    {
        Map<String, OnboardSortItem> onboardSortItems = new LinkedHashMap<String, OnboardSortItem>();
        
        WordSuggestionContext wsContext = context.getContext();
        
        addCandadite( onboardSortItems, wsContext.getPreferredStreetNames() );
        addCandadite( onboardSortItems, wsContext.getNonpreferredStreetNames() );
        
        List<OnboardSortItem> items = new ArrayList<OnboardSortItem>();
        for( Map.Entry<String, OnboardSortItem> entry : onboardSortItems.entrySet() )
        {
            items.add( entry.getValue() );
        }
        return items;
    }
    
    /**
     * Unlike POIs, streets have no entity-type branch: each candidate adds the preferred or
     * nonpreferred street score, plus the context's street geohash score and its word score. The
     * total is cast to int after every candidate.
     */
    private static void scoreStreet( List<OnboardSortItem> onboardSortItemList, WordSuggestionRequest request,
            WordSuggestionContext context )
    {
        for( OnboardSortItem onboardSortItem : onboardSortItemList )
        {
            int score = 0;
            
            // Sorting the group first makes its head the candidate later picked as the word's
            // best.
            NameCandidateUtils.sortStreet( onboardSortItem.candidates, request, context );
            
            for( NameCandidate candidate : onboardSortItem.candidates )
            {
                if( candidate.isPreferred() )
                {
                    score += WordSuggestionConfig.getPreferredStreetScore();
                }
                else
                {
                    score += WordSuggestionConfig.getNonpreferredStreetScore();
                }
                
                score = (int) ( score + context.getStreetGeohashScore( candidate ) + candidate.getWordScore() );
            }
            onboardSortItem.score = score;
        }
    }
    
    /**
     * Same flow as the list-based POI path, using street scoring and the street log.
     */
    private static Map<String, NameCandidate> sortStreetForOnboard( WordSuggestionRequest request,
            WordSuggestionContext context, List<NameCandidate> streetCandidateList, boolean createContextLog )
    {
        Map<String, NameCandidate> bestStreetCandidates = new LinkedHashMap<String, NameCandidate>();
        
        List<OnboardSortItem> onboardSortItemList = getSortItemList( streetCandidateList );
        
        scoreStreet( onboardSortItemList, request, context );
        
        Collections.sort( onboardSortItemList, new OnboardSortItemComparator() );
        
        for( OnboardSortItem onboardSortItem : onboardSortItemList )
        {
            if( onboardSortItem.candidates.isEmpty() )
            {
                continue;
            }
            bestStreetCandidates.put( onboardSortItem.word, onboardSortItem.candidates.get( 0 ) );
        }
        
        if( createContextLog )
        {
            String logMessage = buildDebugStringForStreetSort( streetCandidateList, onboardSortItemList );
            context.log( logMessage );
        }
        return bestStreetCandidates;
    }
    
    /**
     * Builds a multi-line log: a header with the total input count, then one line per group with
     * its word, score and candidate count. Each line lists at most ten candidates as
     * normalizedName:wordScore. The output is wrapped in parentheses.
     */
    private static String buildDebugStringForPoiSort( List<NameCandidate> poiCandidateList,
            List<OnboardSortItem> onboardSortItemList )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "(poi sort: " );
        sb.append( "total " ).append( poiCandidateList.size() ).append( " poi candidates\n" );
        for( OnboardSortItem item : onboardSortItemList )
        {
            sb.append( "word=" ).append( item.word ).append( "; " );
            sb.append( "score=" ).append( item.score ).append( "; " );
            sb.append( item.candidates.size() ).append( " pois=" ).append( "[" );
            int displayMax = Math.min( 10, item.candidates.size() );
            for( int i = 0; i < displayMax; ++i )
            {
                NameCandidate candidate = item.candidates.get( i );
                sb.append( candidate.getNormalizedName() ).append( ":" ).append( candidate.getWordScore() )
                        .append( ", " );
            }
            sb.append( "]" ).append( "; " );
            sb.append( "\n" );
        }
        sb.append( ")" );
        return sb.toString();
    }
    
    /**
     * Same layout as the POI log, labeled for streets.
     */
    private static String buildDebugStringForStreetSort( List<NameCandidate> streetCandidateList,
            List<OnboardSortItem> onboardSortItemList )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "(street sort: " );
        sb.append( "total " ).append( streetCandidateList.size() ).append( " street candidates\n" );
        for( OnboardSortItem item : onboardSortItemList )
        {
            sb.append( "word=" ).append( item.word ).append( "; " );
            sb.append( "score=" ).append( item.score ).append( "; " );
            sb.append( item.candidates.size() ).append( " streets=" ).append( "[" );
            int displayMax = Math.min( 10, item.candidates.size() );
            for( int i = 0; i < displayMax; ++i )
            {
                NameCandidate candidate = item.candidates.get( i );
                sb.append( candidate.getNormalizedName() ).append( ":" ).append( candidate.getWordScore() )
                        .append( ", " );
            }
            sb.append( "]" ).append( "; " );
            sb.append( "\n" );
        }
        sb.append( ")" );
        return sb.toString();
    }
    
    /**
     * Orders sentences so that higher ranking scores come first.
     */
    private static class SentenceScoreComparator implements Comparator<Sentence>
    {
        @Override
        public int compare( Sentence o1, Sentence o2 )
        {
            return o2.getRankingScore() - o1.getRankingScore();
        }
    }
    
    /**
     * Ranks candidates first by how many geohashes they carry, then by their nearest distance to
     * the anchor point.
     */
    private static class CompareNameCandidateByGeohash implements Comparator<NameCandidate>
    {
        private GeoPoint anchorPoint;
        
        public CompareNameCandidateByGeohash( GeoPoint anchorPoint )
        {
            this.anchorPoint = anchorPoint;
        }
        
        @Override
        public int compare( NameCandidate o1, NameCandidate o2 )
        {
            int geoHashCount1 = getGeohashCount( o1 );
            int geoHashCount2 = getGeohashCount( o2 );
            
            double distance1 = getDistance( o1 );
            double distance2 = getDistance( o2 );
            
            // Distance breaks ties only within the same bucket. For example, a candidate with a
            // 5-entry geohash list (bucket 3) precedes one with 2 entries (bucket 2), however far
            // away it is.
            if( geoHashCount1 == geoHashCount2 )
            {
                return Double.compare( distance1, distance2 );
            }
            else
            {
                return geoHashCount2 - geoHashCount1;
            }
        }
        
        /**
         * Returns the smallest distance from the anchor over the candidate's single geohash and
         * its geohash list. It returns Double.MAX_VALUE when there is no anchor or no geohash, so
         * such candidates sort last within their bucket. getGeohash() is dereferenced, so it must
         * not be null.
         */
        private double getDistance( NameCandidate candidate )
        {
            double distance = Double.MAX_VALUE;
            
            if( null == anchorPoint )
            {
                return distance;
            }
            
            List<String> geoHashs = new ArrayList<String>();
            if( !candidate.getGeohash().isEmpty() )
            {
                geoHashs.add( candidate.getGeohash() );
            }
            
            if( null != candidate.getGeohashList() && !candidate.getGeohashList().isEmpty() )
            {
                geoHashs.addAll( candidate.getGeohashList() );
            }
            
            if( geoHashs.isEmpty() )
            {
                return distance;
            }
            
            GeoHashSorter sorter = new GeoHashSorter( anchorPoint );
            sorter.sort( geoHashs );
            
            // Takes the minimum over all geohashes, so the result does not depend on the order the
            // sorter produced.
            for( String geoHash : geoHashs )
            {
                double tmpDist = GeohashHelper.calculateDistance( geoHash, anchorPoint );
                if( distance > tmpDist )
                {
                    distance = tmpDist;
                }
            }
            
            return distance;
        }
        
        /**
         * Buckets the geohash-list size: a null list or 0–1 entries gives 1, 2–3 entries gives 2,
         * and 4 or more gives 3. Lists of similar size therefore tie and fall through to distance.
         */
        private int getGeohashCount( NameCandidate candidate )
        {
            int count = 1;
            if( null == candidate.getGeohashList() || candidate.getGeohashList().size() <= 1 )
            {
                count = 1;
            }
            else if( candidate.getGeohashList().size() <= 3 )
            {
                count = 2;
            }
            else
            {
                count = 3;
            }
            return count;
        }
    }
    
    /**
     * Shorter words first; words of equal length are ordered by String.compareTo, which compares
     * UTF-16 code units.
     */
    private static class CompareNameCandidateByWord implements Comparator<NameCandidate>
    {
        @Override
        public int compare( NameCandidate o1, NameCandidate o2 )
        {
            if( o1.getWord().length() == o2.getWord().length() )
            {
                return o1.getWord().compareTo( o2.getWord() );
            }
            else
            {
                return o1.getWord().length() - o2.getWord().length();
            }
        }
    }
    
}
