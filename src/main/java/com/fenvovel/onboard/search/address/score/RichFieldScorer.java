/*
 * Scores an input name against every standardized name a RichField holds, returning the first
 * exact (1.0) score or else the highest one. Street, prefix and admin variants differ only in how
 * each rich name becomes a comparable NormalizeName: a prebuilt street from the field's map, or a
 * standardized Admin or Street from the region cache, with transliterated names attached. All
 * admin-level scorers share scoreAdmin with the scorer passed in. Mexico localities get an extra
 * pre-check that accepts an alias of a "centro" locality outright. A separate China-only street
 * path strips a city prefix from the input and rescores the remainder.
 */
package com.fenvovel.onboard.search.address.score;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.datatypes.TransLangCode;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.street.TransName;
import com.fenvovel.onboard.index.knowledge.localityalias.LocalityAliasUtil;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.onboard.search.address.datatype.rich.RichStreet;
import com.fenvovel.onboard.search.address.helper.PYNHelper;
import com.fenvovel.onboard.search.address.score.policy.StringScorePolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RichFieldScorer
{
    /**
     * For a RichStreet the candidate comes from the field's own name-to-street map; for any other
     * field it is a copy of the standardized Admin looked up by name.
     */
    public static Score scorePrefix(RichField richField, NormalizeName name, ACCountry country, ACLanguage locale)
    {
        // invalidScore is the floor; a candidate replaces the best only when strictly higher, so
        // ties keep the earliest, and a field with no names returns invalidScore.
        Score maxScore = Score.invalidScore;
        Score scoreTemp;

        for (List<RichName> richNames : richField.getNames().values()) {
            for (RichName richName : richNames) {
                NormalizeName normName = null;
                if (richField instanceof RichStreet) {
                    normName = ((RichStreet) richField).getRichNameStreetMap().get(richName);
                } else {
                    Admin admin = StdCacheManager.getRegionCache(country, locale).getStdAdmin(richName.getName());
                    normName = new Admin(admin);
                }
                scoreTemp = ScorerFactory.getPrefixScorer().calcScore(country, locale, name, normName);
                if (isExact(scoreTemp)) {
                    return scoreTemp;
                }
                if (Float.compare(scoreTemp.getFloatScore(), maxScore.getFloatScore()) > 0) {
                    maxScore = scoreTemp;
                }
            }
        }
        return maxScore;
    }

    /**
     * The field must be a RichStreet and the input a Street, as both are cast without checks.
     */
    public static Score scoreStreet(RichField richStreet, NormalizeName name, ACCountry country, ACLanguage locale)
    {
        Score maxScore = Score.invalidScore;
        Score scoreTemp;

        for (List<RichName> richNames : richStreet.getNames().values()) {
            for (RichName richName : richNames) {
                Street street = ((RichStreet) richStreet).getRichNameStreetMap().get(richName);
                // Streets missing from the map are fetched from the region cache using the input's
                // route-number flag, then given the rich name's transliterations, with pinyin ones
                // converted by PYNHelper.getSZM first.
                if(null == street) {
                    street = StdCacheManager.getRegionCache(country, locale)
                        .getStdStreet(richName.getName(), ((Street) name).isRouteNumber());
                    if(CollectionUtils.isNotEmpty(richName.getTransNames())) {
                        List<String> list = new ArrayList<String>();
                        for(TransName transName : richName.getTransNames()) {
                            String n = transName.getName();
                            if(transName.getTransLanCode() == TransLangCode.PYN.ordinal()){
                                n = PYNHelper.getSZM(transName.getName());
                            }
                            list.add(n);
                        }
                        street.setTranslateName(list);
                    }
                }
                scoreTemp = ScorerFactory.getStreetScorer().calcScore(country, locale, name, street);
                if (isExact(scoreTemp)) {
                    return scoreTemp;
                }
                if (Float.compare(scoreTemp.getFloatScore(), maxScore.getFloatScore()) > 0) {
                    maxScore = scoreTemp;
                }
            }
        }
        return maxScore;
    }

    /**
     * Returns null unless country is China and locale Chinese, the input's original name begins
     * with the city's original name or body, and the remainder is a known standardized street.
     */
    public static Score scoreStreet(NormalizeName name, NormalizeName richField, ACCountry country, ACLanguage locale,
        Admin cityNormName)
    {
        if(country == ACCountry.CHINA && locale == ACLanguage.CHINESE){
            String originalName = name.getOriginalName();
            Matcher matcher;
            // A name matching the highway-flag pattern is reduced to its second group before the
            // city prefix is checked.
            if((matcher = StringScorePolicy.HIGHWAY_START_WITH_FLAG_PATTERN.matcher(originalName)).matches()){
                originalName = matcher.group(2);
            }
            if(originalName.startsWith(cityNormName.getOriginalName())
                || originalName.startsWith(cityNormName.getBody())){

            }else {
                return null;
            }
            String cityBodyName = "";
            // The city's full original name is tried first, so it is the prefix removed when both
            // it and the body match.
            if(originalName.startsWith(cityNormName.getOriginalName())){
                cityBodyName = originalName.substring(cityNormName.getOriginalName().length());
            }else{
                cityBodyName = originalName.substring(cityNormName.getBody().length());
            }
            Street richStreet = StdCacheManager.getRegionCache(country, locale).getStdStreet(cityBodyName);
            if(richStreet== null){
                return null;
            }
            // Note the argument order: the richField parameter is scored against the street found
            // for the input's de-prefixed name.
            return ScorerFactory.getStreetScorer().calcScore(country, locale, richField, richStreet);
        }
        return null;
    }

    public static Score scoreCity(RichField richField, NormalizeName name, ACCountry country, ACLanguage locale)
    {
        return scoreAdmin(richField, name, country, locale, ScorerFactory.getCityScorer());
    }

    public static Score scoreLocality(RichField richField, NormalizeName name, ACCountry country, ACLanguage locale)
    {
        return scoreAdmin(richField, name, country, locale, ScorerFactory.getLocalityScorer());
    }
    public static Score scoreLocality(GeoCodedAddress address,RichField richField, NormalizeName name, ACCountry country, ACLanguage locale)
    {
        return scoreAdmin(address,richField, name, country, locale, ScorerFactory.getLocalityScorer());
    }

    public static Score scoreCounty(RichField richField, NormalizeName name, ACCountry country, ACLanguage locale)
    {
        return scoreAdmin(richField, name, country, locale, ScorerFactory.getCountyScorer());
    }

    /**
     * For each rich name, a copy of the standardized Admin gets the name's transliterations
     * (pinyin converted via getSZM) and is scored with the given scorer; an exact 1.0 returns at
     * once, otherwise the strictly highest score wins.
     */
    private static Score scoreAdmin(RichField admin, NormalizeName name, ACCountry country, ACLanguage locale,
        IScorer scorer)
    {
        Score maxScore = Score.invalidScore;
        Score scoreTemp;

        for (List<RichName> richNames : admin.getNames().values()) {
            for (RichName richName : richNames) {
                Admin stdAdmin = StdCacheManager.getRegionCache(country, locale).getStdAdmin(richName.getName());
                Admin normName = new Admin(stdAdmin);
                if(CollectionUtils.isNotEmpty(richName.getTransNames())) {
                    List<String> list = new ArrayList<String>();
                    for(TransName transName : richName.getTransNames()) {
                        String n = transName.getName();
                        if(transName.getTransLanCode() == TransLangCode.PYN.ordinal()){
                            n = PYNHelper.getSZM(transName.getName());
                        }
                        list.add(n);
                    }
                    normName.setTranslateName(list);
                }
                scoreTemp = scorer.calcScore(country, locale, name, normName);
                if (isExact(scoreTemp)) {
                    return scoreTemp;
                }
                if (Float.compare(scoreTemp.getFloatScore(), maxScore.getFloatScore()) > 0) {
                    maxScore = scoreTemp;
                }
            }
        }
        return maxScore;
    }
    
    /**
     * Outside Mexico this just delegates. In Mexico, address must be non-null because its rich
     * address is read before any other check.
     */
    private static Score scoreAdmin(GeoCodedAddress address,RichField locality, NormalizeName name, ACCountry country, ACLanguage locale,
            IScorer scorer)
       {
           if(ACCountry.MEXICO!=country) {
               return scoreAdmin(locality, name, country,locale, scorer);
           }
           if(address.getRichAddress().getCity()!=null&&address.getRichAddress().getLocality()!=null) {
               List<String> citys = new ArrayList<String>();
               List<String> localities = new ArrayList<String>();
               for(Map.Entry<String, List<RichName>> entry:address.getRichAddress().getLocality().getNames().entrySet()) {
                  for (RichName richName : entry.getValue()) {
                      localities.add(richName.getName());
                  }                
               }
               for(Map.Entry<String, List<RichName>> entry:address.getRichAddress().getCity().getNames().entrySet()) {
                   for (RichName richName : entry.getValue()) {
                       citys.add(richName.getName());
                   }                
                }
          
               // an input matching a "centro" locality alias is an exact match
               for (String l : localities) {
                   // Aliases are looked up per locality name, qualified by every city name of the
                   // address.
                   Set<String> set=LocalityAliasUtil.getLocalityAliasNames(ACCountry.MEXICO, l, citys);
                   if(CollectionUtils.isEmpty(set)) {
                       continue;
                   }else {
                       for(String result:set) {
                           String alias=StringUtils.lowerCase(result);
                           // Once any alias in the set contains "centro" (case-insensitive), the
                           // input is checked against the whole alias set, so the alias it matches
                           // need not be that centro one. Commas and their surrounding spaces
                           // become one space, so "Centro , Puebla" is looked up as "Centro
                           // Puebla", with case kept.
                           if(alias.contains("centro")) {
                               String named=name.getOriginalName().replaceAll("\\s*,\\s*", " ");
                               if(CollectionUtils.isNotEmpty(set)) {
                                   if(set.contains(named)) {
                                       return new Score(1.0f);
                                   }
                               }
                          }
                       }
                   }
               }
               return  scoreAdmin(locality, name, country,locale, scorer);
           }else {
               return  scoreAdmin(locality, name, country,locale, scorer);
           }
           
       }

    /**
     * Uses exact float equality, so 0.9999 does not stop the search loops early.
     */
    private static boolean isExact(Score scoreTemp)
    {
        if (Float.compare(scoreTemp.getFloatScore(), 1.0F) == 0) {
            return true;
        }
        return false;
    }
}
