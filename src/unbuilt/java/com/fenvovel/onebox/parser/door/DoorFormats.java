/*
 * Holds a fixed per-country list of house number formats and answers which formats to try for one
 * country or for several. A single eagerly created instance fills the map once in its private
 * constructor, and both lookups only read it afterwards.
 */
package com.fenvovel.onebox.parser.door;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public class DoorFormats {

    /**
     * Created when the class is initialized, so getInstance never returns null and needs no
     * locking.
     */
    private static  DoorFormats instance=new DoorFormats();
    /**
     * Each value keeps the order in which its formats are listed below; countries not put here
     * have no entry.
     */
    private Map<ACCountry,List<Format>> formatMap=new HashMap<ACCountry ,List<Format>>();

    public static DoorFormats getInstance(){
        return instance;
    }

    private DoorFormats(){
        // Arrays.asList gives fixed-size lists, and getFormats returns them directly, so a caller
        // that adds or removes entries gets UnsupportedOperationException.
        formatMap.put(ACCountry.PORTUGAL,Arrays.asList(Format.Hyphenated,Format.NumericAlpha,Format.Numeric, Format.Alphanumeric3, Format.AlphanumericN, Format.Block));
        formatMap.put(ACCountry.POLAND,Arrays.asList(Format.NumericAlpha,Format.Block, Format.SlashNumericAlpha, Format.Slash, Format.Numeric));
        formatMap.put(ACCountry.NETHERLANDS, Arrays.asList(Format.Numeric, Format.Hyphenated, Format.NumericAlpha));
        formatMap.put(ACCountry.MONACO,Arrays.asList(Format.Numeric));
        formatMap.put(ACCountry.LUXEMBOURG,Arrays.asList(Format.NumericAlpha,Format.Numeric,Format.Hyphenated));
        formatMap.put(ACCountry.LIECHTENSTEIN,Arrays.asList(Format.Numeric));
        formatMap.put(ACCountry.IRELAND,Arrays.asList(Format.Numeric));
        formatMap.put(ACCountry.SPAIN,Arrays.asList(Format.NumericAlpha,Format.Numeric));
        formatMap.put(ACCountry.DENMARK,Arrays.asList(Format.Numeric,Format.NumericAlpha));
        formatMap.put(ACCountry.SWITZERLAND,Arrays.asList(Format.Numeric));
        formatMap.put(ACCountry.BELGIUM,Arrays.asList(Format.Hyphenated,Format.Slash,Format.NumericAlpha,Format.Numeric, Format.Alphanumeric3, Format.Block));
        formatMap.put(ACCountry.AUSTRIA,Arrays.asList(Format.Hyphenated,Format.Numeric));
        formatMap.put(ACCountry.GERMANY,Arrays.asList(Format.Slash, Format.NumericAlpha, Format.Hyphenated, Format.Numeric, Format.SlashNumericAlpha));
        formatMap.put(ACCountry.ITALY,Arrays.asList(Format.Slash, Format.Alphanumeric3,Format.Block,  Format.NumericAlpha, Format.Hyphenated, Format.Numeric, Format.SlashNumericAlpha));
        formatMap.put(ACCountry.FRANCE,Arrays.asList(Format.NumericAlpha,Format.Numeric));
        formatMap.put(ACCountry.GB,Arrays.asList(Format.Hyphenated,Format.Numeric));
        formatMap.put(ACCountry.MEXICO,Arrays.asList(Format.NumericAlpha,Format.Numeric));
        formatMap.put(ACCountry.CANADA,Arrays.asList(Format.Numeric));
        formatMap.put(ACCountry.US,Arrays.asList(Format.Block,Format.AlphanumericWN,Format.Alphahyphenated5,Format.NumericAlpha,Format.Numeric,Format.AlphanumericN,Format.AlphanumericWS,Format.Hyphenated,Format.Alphanumeric1,Format.LeadingZero,Format.AlphanumericNW,Format.AlphanumericSW));
    }

    public List<Format> getFormats(ACCountry country){
        // Returns null, not an empty list, for a country without an entry.
        return formatMap.get(country);
    }

    public List<Format> getFormats(List<ACCountry> countries){

        // A null list gives a new empty list; countries without an entry are skipped below.
        if(countries==null){
            return new ArrayList<Format>();
        }

        // The set removes formats shared by several countries, so Numeric requested for both
        // FRANCE and SPAIN appears once, but the per-country order is lost in the returned list.
        Set<Format> list=new HashSet<Format>();
        for(ACCountry country: countries){
            List<Format> flist=getFormats(country);
            if(flist!=null)
                  list.addAll(flist);
        }

        return new ArrayList<Format>(list);
    }

}
