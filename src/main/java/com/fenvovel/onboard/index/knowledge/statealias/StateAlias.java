/*
 * Builds a set of alternative spellings for a state or province name. For Poland, removing a
 * leading "Woj." prefix gives one variant. Then, if the standardized admin record for the name has
 * a direction term and the country's knowledge repository has aliases for that direction, each
 * alias is put in place of the direction text. The result may be empty but is never null.
 */
package com.fenvovel.onboard.index.knowledge.statealias;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeTerm;
import com.fenvovel.address.common.datatype.TermType;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class StateAlias
{

  private static StateAlias stateAlias = new StateAlias();

  private StateAlias()
  {
  }

  public static StateAlias getInstance()
  {
    return stateAlias;
  }

  /**
   * country must not be null, because its ISO3 name is read on every call. It must also list at
   * least one language, since the first one selects the standardization cache.
   */
  public Set<String> getStateAlias(ACCountry country, String stateName)
  {
    Set<String> stateAlias = new HashSet<String>();

    String woj = "Woj.";
    if(ACCountry.POLAND==country)
    {
      if(StringUtils.startsWithIgnoreCase(stateName, woj))
      {
        int index = woj.length();
        // For example, "Woj. Abc" gives "Abc". The prefix match ignores case.
        stateAlias.add(StringUtils.trim(StringUtils.substring(stateName, index)));
      }
    }

    KnowledgeRepository kr = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
    Admin stdAdmin = StdCacheManager.getRegionCache(country, country.getLanguages().get(0)).getStdAdmin(stateName);
    if (stdAdmin != null && !StringUtils.isEmpty(stdAdmin.getDirection())) {
      // Each early return below still returns any Poland variant already added.
      if(kr==null)
      {
        return stateAlias;
      }
      NormalizeTerm term = stdAdmin.getNormalizeTerms().get(TermType.DIRECTION);
      if(term==null)
      {
        return stateAlias;
      }
      RootAliasContainer root = kr.getDirectionRoot(term.getNormalizeValue());
      if(root==null||CollectionUtils.isEmpty(root.getAliasList()))
      {
        return stateAlias;
      }
      List<Alias> directionAlias = root.getAliasList();
      if(CollectionUtils.isNotEmpty(directionAlias))
      {
        for(Alias directionAliasName : directionAlias)
        {
          StringBuffer buffer = new StringBuffer();
          // The direction text covers offset characters starting at position. For example, "Abc
          // Def" with position 4 and offset 3 and alias X gives "Abc X". StringUtils.substring
          // clamps out-of-range indices instead of throwing.
          buffer.append(StringUtils.substring(stateName, 0, term.getPosition()));
          buffer.append(directionAliasName.getAliasName());
          buffer.append(StringUtils.substring(stateName, term.getPosition()+term.getOffset()));
          stateAlias.add(buffer.toString());
        }
      }
    }

    return stateAlias;

  }

}
