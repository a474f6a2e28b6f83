/*
 * Builds the tagger chain for county names. AdminTaggerFactory creates one for any country, per
 * country and region key, and caches it under that key prefixed with "county". It appends only
 * three sub-taggers: prefix and suffix entries fed from the repo's county word lists, then a
 * main-word entry with no list.
 */
package com.fenvovel.search.knowledge.admin.tag.country;

import com.fenvovel.search.knowledge.admin.tag.AbstractKnowledgeAdminTagger;
import com.fenvovel.search.knowledge.admin.tag.AdminTagType;
import com.fenvovel.search.knowledge.admin.tag.TagPosition;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.MainWordTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.PrefixTaggerInternal;
import com.fenvovel.search.knowledge.admin.tag.tagger.internal.SuffixTaggerInternal;

/**
 * Admin tagger for county
 *
 */

public class CommonCountyTagger extends AbstractKnowledgeAdminTagger
{
   public CommonCountyTagger(String country, String region) 
      throws IllegalArgumentException
   {
      super(country, region);
      
      taggerList.add(new PrefixTaggerInternal(2, TagPosition.START, AdminTagType.PREFIX, repo.getCountyPrefixList()));      
      taggerList.add(new SuffixTaggerInternal(2, TagPosition.END, AdminTagType.SUFFIX, repo.getCountySuffixList()));        
      taggerList.add(new MainWordTaggerInternal(4, TagPosition.ALL, AdminTagType.MAIN_WORD, null)); 
   }
}
