/*
 * Rewrites a ranked list of tagging candidates in place, for Chinese-habit regions only.
 * adjustCandidate runs three steps in a fixed order: an admin-plus-category join, a landmark join,
 * and removal of a state-only candidate that repeats a city-only one. Each added candidate goes to
 * index 0. The landmark step therefore inspects whatever the category step left on top, which may
 * be that step's new candidate, and the pruning step sees both additions.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryLabelUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.LandmarkQueryUnderstander;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TaggingAdjuster
{
    /**
     * Score offset for added candidates: the category join gets the top score minus 0.05, and the
     * landmark join gets the top score plus 0.10.
     */
    private static final double CN_PENALIZE_SCORE = 0.05;
    
    public static void adjustCandidate(List<TaggingCandidate> candidates, QueryIdentifierContext context) throws IOException
    {
        // When KnowledgeHelper reports a region other than a Chinese-habit one, the list is left
        // untouched.
        if(KnowledgeHelper.isChineseHabitRegion())
        {
            addAdminCategoryCandidateForCN(candidates,context);
            addAdminLandMarkCandidateForCN(candidates, context);
            removeStateRoleForMunicipalityInCN(candidates);
        }
    }
    
    /**
     * If the landmark understander recognises the name of a trailing CITY or LOCALITY, adds a new
     * top candidate in which that token becomes UNKNOWN. This requires a top candidate with at
     * least three tags and a request language equal, ignoring case, to the language code of
     * Locale.CHINESE.
     */
    private static void addAdminLandMarkCandidateForCN(List<TaggingCandidate> candidates, QueryIdentifierContext context) throws IOException
    {
        if(CollectionUtils.isEmpty(candidates))
            return;
        
        if(candidates.get(0).getTagList().size()<3)
            return;
        
        if(!Locale.CHINESE.getLanguage().equalsIgnoreCase(context.getRequestLanguage()))
            return;
        
        TaggingCandidate topCandidate = candidates.get(0);
        
        boolean hasImplicitCountry = false;
        List<Tag> tagList = topCandidate.getTagList();
        for (Tag tag : tagList)
        {
            if (tag.getType() == Tag.TagType.IMPLICIT_COUNTRY)
            {
                hasImplicitCountry = true;
                break;
            }
        }
        
        Tag linkedTokenTag = null;
        int linkedTokenIndex = 0;
        
        // If an IMPLICIT_COUNTRY tag appears anywhere in the list, the token checked is the second
        // to last. For example, [A, B:CITY, IMPLICIT_COUNTRY] checks B.
        if (hasImplicitCountry)
        {
            linkedTokenTag = tagList.get(tagList.size() - 2);
            linkedTokenIndex = tagList.size() - 2;
        }
        else
        {
            linkedTokenTag = tagList.get(tagList.size() - 1);
            linkedTokenIndex = tagList.size() - 1;
        }
        //only a trailing locality or city can be turned into a landmark
        if(linkedTokenTag.getType()!=Tag.TagType.LOCALITY && linkedTokenTag.getType()!=Tag.TagType.CITY )
            return;

        LandmarkQueryUnderstander landmarkUnderstander=new LandmarkQueryUnderstander();
        
        PlaceSearchContext searchContext = new PlaceSearchContext();
        Set<String> expandedQueies = new HashSet<>();
        expandedQueies.add(linkedTokenTag.getName());
        searchContext.setExpandedQueries(expandedQueies);
        // The name is sent as the single expanded query of a fresh context. A null or empty
        // pattern map means no landmark was found, and nothing is added.
        Map<?, ?> landmarkPattern = landmarkUnderstander.understandQuery(null, searchContext);
        if (landmarkPattern == null || landmarkPattern.size() == 0)
        {
            return;
        }
        
        List<Tag> newTagList=new LinkedList<Tag>();
        Tag joinedTag=null;
        
        // Keeps the other tags in order and appends the checked token as an UNKNOWN tag with score
        // 0 that keeps only its name. For example, [A, B:CITY, IMPLICIT_COUNTRY] becomes [A,
        // IMPLICIT_COUNTRY, B].
        for(int i=0;i<topCandidate.getTagList().size();i++)
        {
            if(linkedTokenIndex==i)
            {
                joinedTag=new Tag(Tag.TagType.UNKNOWN, topCandidate.getTagList().get(i).getName(), 0);
            }
            else
            {
                newTagList.add(topCandidate.getTagList().get(i));
            }
        }

        newTagList.add(joinedTag);
        
        TaggingCandidate newCandidate = new TaggingCandidate(newTagList);
        newCandidate.setScore(topCandidate.getScore()+CN_PENALIZE_SCORE * 2);
        
        candidates.add(0, newCandidate);
    
                
    }
    
    
    /**
     * Removes a candidate whose only counted tag is a STATE when another candidate's only counted
     * tag is a CITY or TOPCITY. UNKNOWN and IMPLICIT_COUNTRY tags are not counted.
     */
    private static void removeStateRoleForMunicipalityInCN(List<TaggingCandidate> candidates)
    {
        if(candidates.size()<=1)
            return;
        
        int cityIndex=-1;
        int stateIndex=-1;
        
        for(int i=0;i<candidates.size();i++)
        {
            List<Tag> tagList=candidates.get(i).getTagList();
            boolean hasCity=false;
            boolean hasState=false;
            int validTagCount=0;
            for(Tag tag: tagList)
            {
                if(tag.getType()!=Tag.TagType.UNKNOWN && tag.getType()!=Tag.TagType.IMPLICIT_COUNTRY)
                {
                    validTagCount++;
                }
                if(tag.getType()==Tag.TagType.CITY || tag.getType()==Tag.TagType.TOPCITY)
                {
                    hasCity=true;
                }
                if(tag.getType()==Tag.TagType.STATE)
                {
                    hasState=true;
                }
            }
            // A later match overwrites an earlier index, so only the last city-only and last
            // state-only candidates are compared, and at most one candidate is removed.
            if(validTagCount==1 && hasCity)
                cityIndex=i;
            if(validTagCount==1 && hasState)
                stateIndex=i;
            
        }
        
        if(cityIndex>=0 && stateIndex>=0)
        {
            List<Tag> cityTag=candidates.get(cityIndex).getTagList();
            List<Tag> stateTag=candidates.get(stateIndex).getTagList();
            // Compares the first tags' names ignoring case. For example, [X:CITY] and [x:STATE]
            // drop the state candidate.
            if(cityTag.get(0).getName().equalsIgnoreCase(stateTag.get(0).getName()))
            {
                candidates.remove(stateIndex);
            }
                
        }
    }
    
    /**
     * When the top candidate ends in an UNKNOWN token that matches a category label exactly,
     * either alone or glued to the token before it, adds a new first candidate that joins the
     * preceding token with that token into one UNKNOWN tag. This assumes the top tag list is not
     * empty.
     */
    private static void addAdminCategoryCandidateForCN(List<TaggingCandidate> candidates, QueryIdentifierContext context) throws IOException
    {
        if (CollectionUtils.isEmpty(candidates))
            return;
        
        TaggingCandidate topCandidate = candidates.get(0);
        
        if (Tag.TagType.UNKNOWN != topCandidate.getTagList().get(topCandidate.getTagList().size() - 1).getType())
        {
            //return if trailing token is not unknown
            return;
        }
        
        CategoryLabelUnderstander categoryLabelUnderstander = new CategoryLabelUnderstander();
        List<?> labelCategories = null;
        String headingCategory = topCandidate.getTagList().get(topCandidate.getTagList().size() - 1).getName();

        boolean categoryLabelLooksLikeAdmin = false;

        // The language code is built from the request language and country, trimmed, and never
        // null. It is the only language offered to the label match.
        String iso5EquivalentIso6 = StringUtils.trimToEmpty(LanguageCode.getISO6392BLanguageCode(context.getRequestLanguage(),context.getRequestCountry().getIso2Name()));

        //match category label for trailing token

        labelCategories = categoryLabelUnderstander.matchExactCategoryLabel(headingCategory, Arrays.asList(new String[]
        { iso5EquivalentIso6 }));
        if (CollectionUtils.isNotEmpty(labelCategories))
        {
            categoryLabelLooksLikeAdmin = true;
        }
        //match category label for last two tokens
        else if (topCandidate.getTagList().size() > 1)
        {
            // The names are concatenated without a separator, so names X and Y are matched as XY.
            String trailingTwoTokens = topCandidate.getTagList().get(topCandidate.getTagList().size() - 2).getName() + topCandidate.getTagList().get(topCandidate.getTagList().size() - 1).getName();
            labelCategories = categoryLabelUnderstander.matchExactCategoryLabel(trailingTwoTokens, Arrays.asList(new String[]
            { iso5EquivalentIso6 }));
            if (CollectionUtils.isNotEmpty(labelCategories))
            {
                categoryLabelLooksLikeAdmin = true;
            }
        }

        // A single-tag candidate stops here even after a match, because there is no earlier token
        // to join.
        if (!categoryLabelLooksLikeAdmin || topCandidate.getTagList().size() < 2)
            return;
                
        List<Tag> newTagList=new LinkedList<Tag>();
        
        int adminTrailingTokenCount=1;
        boolean hasCountryTail=false;
        // An IMPLICIT_COUNTRY tag just before the category stays as a tag, and the token before
        // that country is joined instead.
        if(topCandidate.getTagList().get(topCandidate.getTagList().size()-2).getType()==Tag.TagType.IMPLICIT_COUNTRY)
        {
            adminTrailingTokenCount=2;
            hasCountryTail=true;
        }
        
        RegionStdCache cache;
            
        // Number of leading tags that are copied. For example, [A,B,C] gives 1 and
        // [A,B,IMPLICIT_COUNTRY,C] gives 1. The value is negative only for [IMPLICIT_COUNTRY, C],
        // where nothing is left to join.
        int truncTailTokens=topCandidate.getTagList().size()-adminTrailingTokenCount-1;
        if (truncTailTokens < 0)
            return;
        
        for (int i = 0; i < truncTailTokens; i++)
        {
            // If the last copied tag is a STATE, it and the joined token are standardized through
            // the Chinese region cache. A copy retyped to the joined token's type is added only
            // when the standardized bodies match ignoring case.
            if (i == truncTailTokens - 1 && topCandidate.getTagList().get(truncTailTokens - 1).getType() == Tag.TagType.STATE)
            {
                cache = StdCacheManager.getRegionCache(ACCountry.CHINA, ACLanguage.parse(LanguageCode.getISO6392BLanguageCode(context.getRequestLanguage())));
                String str1 = cache.getStdAdmin(topCandidate.getTagList().get(i).getName()).getBody();
                String str2 = cache.getStdAdmin(topCandidate.getTagList().get(i + 1).getName()).getBody();

                if (str1.equalsIgnoreCase(str2))
                {
                    Tag tag = new Tag(topCandidate.getTagList().get(i));
                    tag.setType(topCandidate.getTagList().get(i + 1).getType());
                    newTagList.add(tag);
                }

            }
            else
            {
                newTagList.add(topCandidate.getTagList().get(i));
            }            
        }
        
        
        if (hasCountryTail)
        {
            newTagList.add(topCandidate.getTagList().get(topCandidate.getTagList().size() - 2));
        }
        
        // Index of the token joined with the category: size minus 2, or size minus 3 when there is
        // a country tail. For example, [A, B, C:UNKNOWN] becomes [A, BC], and [A, B,
        // IMPLICIT_COUNTRY, C] becomes [A, IMPLICIT_COUNTRY, BC], with the joined tag scored 0.
        int trailingUnknownFirstIndex = topCandidate.getTagList().size() - (adminTrailingTokenCount + 1);
        
        //join the token before the trailing category with the category into one unknown tag
       
        newTagList.add(new Tag(Tag.TagType.UNKNOWN, topCandidate.getTagList().get(trailingUnknownFirstIndex).getName() + topCandidate.getTagList().get(topCandidate.getTagList().size() - 1).getName(), 0));
               

        TaggingCandidate newCandidate = new TaggingCandidate(newTagList);
        // A top score of 1.0 gives the new candidate 0.95.
        newCandidate.setScore(topCandidate.getScore()-CN_PENALIZE_SCORE);
        
        
        candidates.add(0,newCandidate);
    }
}
