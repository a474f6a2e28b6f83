/*
 * Loads a tab-separated brand alias table once, when the class is initialized, from a classpath
 * resource chosen by the current region, and shares it through a single instance. Each line gives
 * a country, a brand and !-separated a:b alias entries. The entries become a map from the part
 * after each colon to the parts before it. That map is stored under a key made of the country's
 * ISO2 name and the normalized brand. Lines with too few columns, no alias entries or a country
 * that doesn't parse are logged and skipped.
 */
package com.fenvovel.onboard.index.knowledge.brandalias;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BrandNameAlias
{
  private static Logger LOGGER = Logger.getLogger(BrandNameAlias.class);

  private static BrandNameAlias brandAlias = new BrandNameAlias();

  /**
   * This is declared before the static block so it already exists when loading starts, since
   * static initializers run in textual order.
   */
  private static Map<String,Map<String, List<String>>> BRANDNAME_MAPPER = new HashMap<String, Map<String, List<String>>>();

  static
  {
    InputStreamReader streamReader = null;
    try
    {
      // The region is read at class initialization, so it must be set before this class is first
      // used.
      streamReader = new InputStreamReader(BrandNameAlias.class
          .getClassLoader().getResourceAsStream(
              "search/" + Region.getCurrentRegion() + "/POI/poi_brand_tag.txt"));
      LineIterator it = new LineIterator(streamReader);
      while (it.hasNext())
      {
        String str = it.nextLine();
        if(StringUtils.startsWith(str, "#")||StringUtils.isEmpty(str))
        {
          continue;
        }
        String[] columns = StringUtils.split(str, "\t");
        // A line needs country, brand and alias columns. split drops empty tokens, so an empty
        // column moves the later columns left instead of leaving a gap.
        if(columns.length<3)
        {
          LOGGER.warn(str+" formart is wrong.");
          continue;
        }
        String countryStr = columns[0];
        String brandStr = columns[1];
        String[] aliasLangs = StringUtils.split(columns[2], "!");
        if(ArrayUtils.isEmpty(aliasLangs))
        {
          LOGGER.warn(str+" No airport alias name found.");
          continue;
        }
        Map<String,List<String>> aliasNamesMap = new HashMap<String, List<String>>();
        for(String aliasNameString : aliasLangs)
        {
          String[] nameAriport = StringUtils.split(aliasNameString, ":");
          // Entries that don't split into exactly two parts are skipped. An alias name that
          // repeats collects all its paired values in line order.
          if(nameAriport.length==2)
          {
            String aliasName = StringUtils.trim(nameAriport[1]);
            String code = StringUtils.trim(nameAriport[0]);
            List<String> aliasNames = aliasNamesMap.get(aliasName);
            if(CollectionUtils.isEmpty(aliasNames))
            {
              aliasNames = new ArrayList<String>();
              aliasNamesMap.put(aliasName, aliasNames);
            }
            aliasNames.add(code);
          }
        }
        // getUniqueKey dereferences the parsed country, so this check must run before it. A line
        // with an unknown country is dropped here.
        if(ACCountry.parse(countryStr) == null)
        {
          LOGGER.warn(str+" country code is wrong.");
          continue;
        }
        String uniqueKey = getUniqueKey(countryStr,brandStr);
        // A later line for the same country and brand replaces the earlier entry.
        BRANDNAME_MAPPER.put(uniqueKey, aliasNamesMap);
      }
    }
    catch (Exception e)
    {
      // Any other exception, such as a missing resource, is logged as an error and stops loading
      // the remaining lines.
      LOGGER.error("Failed to load brand alias names.", e);
    }
    finally
    {
      if (streamReader != null)
      {
        try
        {
          streamReader.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  private BrandNameAlias()
  {
  }

  public static BrandNameAlias getInstance()
  {
    return brandAlias;
  }

  private static String getUniqueKey(String country,String alias)
  {
    return ACCountry.parse(country).getIso2Name()+"@"+StringUtils.lowerCase(StringUtils.trim(alias));
  }

  public Map<String,Map<String, List<String>>> getBrandAliasNamesMapper()
  {
    // Returns the static map itself, not a copy.
    return BRANDNAME_MAPPER;
  }

}
