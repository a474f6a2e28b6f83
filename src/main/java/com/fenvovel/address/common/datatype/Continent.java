/*
 * Groups countries into regional zones. A static table, filled once when the enum loads, drives
 * three lookups: valueOf maps a country to its zone, getCountries scans the same table the other
 * way, and parse turns a zone name into its constant. A second table gives two countries a
 * different zone, and none of the three lookups reads it.
 */
package com.fenvovel.address.common.datatype;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public enum Continent
{
    EU,
    EEU,
    NA,
    SA,
    ASIA,
    AFRICA,
    SEASIA,
    OCEANIA;

    /**
     * Each country has at most one zone here. A country not listed has no zone, and no country is
     * mapped to AFRICA.
     */
    private static final Map<ACCountry, Continent> ContinentMap = new HashMap<ACCountry, Continent>();
    /**
     * Read by none of the methods below; it only holds the alternate zones set at the end of the
     * static block.
     */
    private static final Map<ACCountry, Continent> UnCertainContinentMap = new HashMap<ACCountry, Continent>();

    /**
     * Runs after the enum constants exist, so the puts can name them; both tables are filled only
     * here.
     */
    static
    {
        ContinentMap.put(ACCountry.ANDORRA, EU);
        ContinentMap.put(ACCountry.AUSTRIA, EU);
        ContinentMap.put(ACCountry.BELGIUM, EU);
        ContinentMap.put(ACCountry.SWITZERLAND, EU);
        ContinentMap.put(ACCountry.GERMANY, EU);
        ContinentMap.put(ACCountry.DENMARK, EU);
        ContinentMap.put(ACCountry.SPAIN, EU);
        ContinentMap.put(ACCountry.FINLAND, EU);
        ContinentMap.put(ACCountry.FRANCE, EU);
        ContinentMap.put(ACCountry.GB, EU);
        ContinentMap.put(ACCountry.GIBRALTAR, EU);
        ContinentMap.put(ACCountry.GREECE, EU);
        ContinentMap.put(ACCountry.IRELAND, EU);
        ContinentMap.put(ACCountry.ISLE_OF_MAN, EU);
        ContinentMap.put(ACCountry.ITALY, EU);
        ContinentMap.put(ACCountry.LIECHTENSTEIN, EU);
        ContinentMap.put(ACCountry.LUXEMBOURG, EU);
        ContinentMap.put(ACCountry.MONACO, EU);
        ContinentMap.put(ACCountry.NETHERLANDS, EU);
        ContinentMap.put(ACCountry.NORWAY, EU);
        ContinentMap.put(ACCountry.PORTUGAL, EU);
        ContinentMap.put(ACCountry.SWEDEN, EU);
        ContinentMap.put(ACCountry.SAN_MARINO, EU);
        ContinentMap.put(ACCountry.VATICAN, EU);
        ContinentMap.put(ACCountry.US, NA);
        ContinentMap.put(ACCountry.CANADA, NA);
        ContinentMap.put(ACCountry.MEXICO, NA);
        ContinentMap.put(ACCountry.CHINA, ASIA);
        ContinentMap.put(ACCountry.INDIA, ASIA);
        ContinentMap.put(ACCountry.BRAZIL, SA);
        ContinentMap.put(ACCountry.ARGENTINA, SA);
        ContinentMap.put(ACCountry.URUGUAY, SA);
        ContinentMap.put(ACCountry.CHILE, SA);
        ContinentMap.put(ACCountry.GUADELOUPE, SA);
        ContinentMap.put(ACCountry.FRENCH_GUIANA, SA);
        ContinentMap.put(ACCountry.MARTINIQUE, SA);
        ContinentMap.put(ACCountry.SAINT_BARTHELEMY, SA);
        ContinentMap.put(ACCountry.SAINT_MARTIN, SA);
        ContinentMap.put(ACCountry.NETHERLANDS_ANTILLES, SA);

        ContinentMap.put(ACCountry.ALBANIA, EEU);
        ContinentMap.put(ACCountry.BOSNIA_HERZEGOVINA, EEU);
        ContinentMap.put(ACCountry.BULGARIA, EEU);
        ContinentMap.put(ACCountry.CROATIA, EEU);
        ContinentMap.put(ACCountry.CZECH_REPUBLIC, EEU);
        ContinentMap.put(ACCountry.ESTONIA, EEU);
        ContinentMap.put(ACCountry.FORMER_YUGOSLAV_REPUBLIC_OF_MACEDONIA, EEU);
        ContinentMap.put(ACCountry.HUNGARY, EEU);
        ContinentMap.put(ACCountry.LATVIA, EEU);
        ContinentMap.put(ACCountry.LITHUANIA, EEU);
        ContinentMap.put(ACCountry.MALTA, EEU);
        ContinentMap.put(ACCountry.MONTENEGRO, EEU);
        ContinentMap.put(ACCountry.POLAND, EEU);
        ContinentMap.put(ACCountry.ROMANIA, EEU);
        ContinentMap.put(ACCountry.RUSSIA, EEU);
        ContinentMap.put(ACCountry.SERBIA, EEU);
        ContinentMap.put(ACCountry.SLOVAKIA, EEU);
        ContinentMap.put(ACCountry.SLOVENIA, EEU);
        ContinentMap.put(ACCountry.TURKEY, EEU);
        ContinentMap.put(ACCountry.BELARUS, EEU);
        ContinentMap.put(ACCountry.ICELAND, EEU);
        ContinentMap.put(ACCountry.MOLDOVA, EEU);
        ContinentMap.put(ACCountry.UKRAINE, EEU);

        ContinentMap.put(ACCountry.BRUNEI_DARUSSALAM, SEASIA);
        ContinentMap.put(ACCountry.HONG_KONG, SEASIA);
        ContinentMap.put(ACCountry.INDONESIA, SEASIA);
        ContinentMap.put(ACCountry.MACAU, SEASIA);
        ContinentMap.put(ACCountry.MALAYSIA, SEASIA);
        ContinentMap.put(ACCountry.PHILIPPINES, SEASIA);
        ContinentMap.put(ACCountry.SINGAPORE, SEASIA);
        ContinentMap.put(ACCountry.THAILAND, SEASIA);
        ContinentMap.put(ACCountry.TAIWAN, SEASIA);
        ContinentMap.put(ACCountry.AUSTRALIA, OCEANIA);
        ContinentMap.put(ACCountry.NEW_ZEALAND, OCEANIA);
        
        // Each is the opposite of the entry above: in ContinentMap GREECE is EU and MALTA is EEU.
        UnCertainContinentMap.put(ACCountry.GREECE, EEU);
        UnCertainContinentMap.put(ACCountry.MALTA, EU);
    }

    /**
     * Plain table lookup: GERMANY gives EU, MALTA gives EEU, and any country not listed, including
     * null, gives null.
     */
    public static Continent valueOf(ACCountry country)
    {
        return ContinentMap.get(country);
    }

    /**
     * Compares the text with each zone name, ignoring case, so "seasia" or "SeAsia" gives SEASIA.
     * Null, empty or unknown text matches no branch, because StringUtils.equalsIgnoreCase never
     * matches null against a name, and ends in null.
     */
    public static Continent parse(String continent)
    {
        if (StringUtils.equalsIgnoreCase(NA.toString(), continent))
        {
            return NA;
        }
        else if (StringUtils.equalsIgnoreCase(SA.toString(), continent))
        {
            return SA;
        }
        else if (StringUtils.equalsIgnoreCase(EU.toString(), continent))
        {
            return EU;
        }
        else if (StringUtils.equalsIgnoreCase(EEU.toString(), continent))
        {
            return EEU;
        }
        else if (StringUtils.equalsIgnoreCase(ASIA.toString(), continent))
        {
            return ASIA;
        } 
        else if (StringUtils.equalsIgnoreCase(AFRICA.toString(), continent))
        {
            return AFRICA;
        }
        else if (StringUtils.equalsIgnoreCase(SEASIA.toString(), continent))
        {
            return SEASIA;
        }
        else if (StringUtils.equalsIgnoreCase(OCEANIA.toString(), continent))
        {
            return OCEANIA;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Builds a new set on each call by scanning every entry of ContinentMap, so the caller may
     * change the result without touching the table. The argument must not be null, since equals is
     * called on it.
     */
    public static Set<ACCountry> getCountries(Continent continent)
    {
        Set<ACCountry> acCountries = new HashSet<ACCountry>();
        for(Map.Entry<ACCountry,Continent> entry : ContinentMap.entrySet())
        {
            if(continent.equals(entry.getValue()))
            {
                acCountries.add(entry.getKey());
            }
        }
        // AFRICA has no entries and yields an empty set; OCEANIA yields AUSTRALIA and NEW_ZEALAND.
        return acCountries;
    }
}
