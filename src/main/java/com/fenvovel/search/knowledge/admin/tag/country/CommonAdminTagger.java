/*
 * Builds the default tagger chain that AdminTaggerFactory uses for any country other than "CAN" or
 * "MEX", cached per country and region key. After the superclass constructor runs, the constructor
 * appends ten sub-taggers in a fixed sequence. Each one pairs a TagPosition and an AdminTagType
 * with a word list fetched from the inherited repo.
 */
package com.fenvovel.search.knowledge.admin.tag.country;

import com.fenvovel.search.knowledge.admin.tag.AbstractKnowledgeAdminTagger;
import com.fenvovel.search.knowledge.admin.tag.AdminTagType;
import com.fenvovel.search.knowledge.admin.tag.TagPosition;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.AdjectiveTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.ArticleTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.ConjunctionTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.MainWordTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.OthersTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.PrefixTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.PrepositionTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.SuffixTaggerInternal;

/**
 * Common admin tagger
 *
 */

public class CommonAdminTagger extends AbstractKnowledgeAdminTagger
{
   public CommonAdminTagger(String country, String region) 
      throws IllegalArgumentException
   {
      // Runs before the list is filled because repo and taggerList come from the superclass.
      super(country, region);
      
      taggerList.add(new PrefixTaggerInternal(2, TagPosition.START, AdminTagType.PREFIX, repo.getCityPrefixList()));      
      // City suffixes are limited to TagPosition.END here; the Canadian chain swaps this entry for
      // one at ANY.
      taggerList.add(new SuffixTaggerInternal(2, TagPosition.END, AdminTagType.SUFFIX, repo.getCitySuffixList()));   
      taggerList.add(new PrepositionTaggerInternal(2, TagPosition.ANY, AdminTagType.PREPOSITION, repo.getPrepositionGenericList()));   
      taggerList.add(new PrefixTaggerInternal(2, TagPosition.START, AdminTagType.DIRECTION, repo.getDirectionList()));   
      taggerList.add(new SuffixTaggerInternal(2, TagPosition.END, AdminTagType.DIRECTION, repo.getDirectionList()));   
      taggerList.add(new ArticleTaggerInternal(2, TagPosition.ANY, AdminTagType.ARTICLE, repo.getArticleWordList()));
      taggerList.add(new ConjunctionTaggerInternal(2, TagPosition.ANY, AdminTagType.CONJUCTION, repo.getConjunctionList()));
      taggerList.add(new AdjectiveTaggerInternal(2, TagPosition.ANY, AdminTagType.ADJECTIVE, repo.getAdjectiveList()));
      // These two closing entries receive null instead of a word list and cover TagPosition.ALL;
      // MAIN_WORD is the only entry given 4 rather than 2.
      taggerList.add(new OthersTaggerInternal(2, TagPosition.ALL, AdminTagType.OTHERS, null));
      taggerList.add(new MainWordTaggerInternal(4, TagPosition.ALL, AdminTagType.MAIN_WORD, null));
   }
}
