/*
 * Builds the tagger chain for Canadian names. AdminTaggerFactory creates it only when the country
 * code is "CAN" and caches it per country and region key, so this constructor runs once per key.
 * The constructor lets the superclass set up state from country and region, then appends
 * sub-taggers that draw their word lists from the inherited repo. The chain matches
 * CommonAdminTagger except that city suffixes go through CANSuffixTaggerInternal at
 * TagPosition.ANY rather than SuffixTaggerInternal at TagPosition.END.
 */
package com.fenvovel.search.knowledge.admin.tag.country;

import com.fenvovel.search.knowledge.admin.tag.AbstractKnowledgeAdminTagger;
import com.fenvovel.search.knowledge.admin.tag.AdminTagType;
import com.fenvovel.search.knowledge.admin.tag.TagPosition;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.AdjectiveTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.ArticleTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.CANSuffixTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.ConjunctionTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.MainWordTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.OthersTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.PrefixTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.PrepositionTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.SuffixTaggerInternal;

/**
 * Admin tagging for Canada.
 *
 */

public class CANAdminTagger extends AbstractKnowledgeAdminTagger
{
   public CANAdminTagger(String country, String region) 
      throws IllegalArgumentException
   {
      // Must come first: repo and taggerList are read below and are inherited, so they can only be
      // used once the superclass constructor has run.
      super(country, region);
      
      taggerList.add(new PrefixTaggerInternal(2, TagPosition.START, AdminTagType.PREFIX, repo.getCityPrefixList()));      
      taggerList.add(new CANSuffixTaggerInternal(2, TagPosition.ANY, AdminTagType.SUFFIX, repo.getCitySuffixList()));   
      taggerList.add(new PrepositionTaggerInternal(2, TagPosition.ANY, AdminTagType.PREPOSITION, repo.getPrepositionGenericList()));   
      // The direction list is registered twice, once as a prefix at START and once as a suffix at
      // END, both tagged DIRECTION.
      taggerList.add(new PrefixTaggerInternal(2, TagPosition.START, AdminTagType.DIRECTION, repo.getDirectionList()));   
      taggerList.add(new SuffixTaggerInternal(2, TagPosition.END, AdminTagType.DIRECTION, repo.getDirectionList()));   
      taggerList.add(new ArticleTaggerInternal(2, TagPosition.ANY, AdminTagType.ARTICLE, repo.getArticleWordList()));   
      taggerList.add(new ConjunctionTaggerInternal(2, TagPosition.ANY, AdminTagType.CONJUCTION, repo.getConjunctionList()));  
      taggerList.add(new AdjectiveTaggerInternal(2, TagPosition.ANY, AdminTagType.ADJECTIVE, repo.getAdjectiveList()));   
      taggerList.add(new OthersTaggerInternal(2, TagPosition.ALL, AdminTagType.OTHERS, null));     
      // The last two entries take no word list (null) and use TagPosition.ALL; the main-word entry
      // gets 4 where every other entry gets 2.
      taggerList.add(new MainWordTaggerInternal(4, TagPosition.ALL, AdminTagType.MAIN_WORD, null)); 
   }
}
