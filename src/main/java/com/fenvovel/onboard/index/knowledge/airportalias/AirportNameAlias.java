/*
 * Loads a tab-separated airport alias table once, when the class is initialized, from a classpath
 * resource chosen by the current region, and shares the result through a single instance. Each
 * usable line becomes one entry keyed by its lowercased, trimmed first column. That entry's value
 * maps each alias name to the list of tokens paired with it. Any failure while loading is printed
 * and keeps the entries read so far.
 */
package com.fenvovel.onboard.index.knowledge.airportalias;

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

public class AirportNameAlias
{

  private static Logger LOGGER = Logger.getLogger(AirportNameAlias.class);

  private static AirportNameAlias airportAlias = new AirportNameAlias();

  /**
   * This must be declared above the static block because static initializers run in textual order.
   * Declared below, it would be null while loading, or it would replace the loaded map with an
   * empty one.
   */
  private static Map<String, Map<String, List<String>>> AIRPORTCODE_MAPPER = new HashMap<String, Map<String, List<String>>>();

  static
  {
    InputStreamReader streamReader = null;
    try
    {
      // The region is read when the class is initialized, so it has to be set before this class is
      // first used. A missing resource makes getResourceAsStream return null, the reader
      // constructor then throws, and the catch below prints the error.
      streamReader = new InputStreamReader(AirportNameAlias.class
          .getClassLoader().getResourceAsStream(
              "search/" + Region.getCurrentRegion() + "/POI/poi_airport_tag.txt"));
      LineIterator it = new LineIterator(streamReader);
      while (it.hasNext())
      {
        String str = it.nextLine();
        // Lines starting with # are comments. Empty lines are skipped as well.
        if(StringUtils.startsWith(str, "#")||StringUtils.isEmpty(str))
        {
          continue;
        }
        // StringUtils.split drops empty tokens, so repeated tabs act as a single separator.
        String[] columns = StringUtils.split(str, "\t");
        if(columns.length<2)
        {
          LOGGER.warn(str+" formart is wrong.");
          continue;
        }
        String airportCodeStr = columns[0];
        // The second column holds !-separated entries of the form a:b. For example, "X:Foo!Y:Foo"
        // gives {Foo=[X, Y]}: the part after the colon is the key, and the part before it is
        // appended to that key's list.
        String[] aliasLangs = StringUtils.split(columns[1], "!");
        if(ArrayUtils.isEmpty(aliasLangs))
        {
          LOGGER.warn(str+" No airport alias name found.");
          continue;
        }
        Map<String,List<String>> aliasNamesMap = new HashMap<String, List<String>>();
        for(String aliasNameString : aliasLangs)
        {
          String[] nameAriport = StringUtils.split(aliasNameString, ":");
          // Entries that don't split into exactly two parts, such as one without a colon, are
          // skipped without a warning.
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
        String airportCode = StringUtils.lowerCase(StringUtils.trim(airportCodeStr));
        // A later line with the same key replaces the earlier map instead of merging with it.
        AIRPORTCODE_MAPPER.put(airportCode, aliasNamesMap);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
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

  private AirportNameAlias()
  {
  }

  public static AirportNameAlias getInstance()
  {
    return airportAlias;
  }

  /**
   * Returns the static map itself, so a change made by one caller is seen by every other caller.
   */
  public Map<String, Map<String, List<String>>> getAirportAliasNamesMapper()
  {
    return AIRPORTCODE_MAPPER;
  }

  public static void main(String[] args)
  {
    System.out.println(AIRPORTCODE_MAPPER);
  }


}
