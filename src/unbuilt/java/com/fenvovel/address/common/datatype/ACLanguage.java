/*
 * Represents a language by its three-letter code and resolves names to shared instances. Loading
 * the class first fills a name table from a text resource, then puts the built-in constants over
 * it, so on a shared key the constant wins. parse looks a name up in that table, then in a second
 * table of languages met at run time, and makes and stores a new instance when both miss. Equality
 * and hashing go by the code string alone.
 */
package com.fenvovel.address.common.datatype;

import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

/**
 * Works like an open enum: the constants cover known codes, while parse can create further
 * instances at run time, so compare with equals rather than ==.
 */
public final class ACLanguage implements Serializable
{
    private static final long serialVersionUID = -5705098679936969745L;
    /**
     * resource file name
     */
    public final static String LANGUAGE_RESOURCE = "misc/common/aclanguage.txt";

    /**
     * ISO 639-2-B
     */
    public final static ACLanguage UND = new ACLanguage("UND");
    /**
     * Each constant's code is the text that equals, hashCode and toString use; name table keys may
     * differ from it, as with DEU mapping to GERMAN.
     */
    public final static ACLanguage GERMAN = new ACLanguage("GER");
    public final static ACLanguage ENGLISH = new ACLanguage("ENG");
    public final static ACLanguage PORTUGUESE = new ACLanguage("POR");
    public final static ACLanguage FRENCH = new ACLanguage("FRE");
    public final static ACLanguage SPANISH = new ACLanguage("SPA");
    public final static ACLanguage CHINESE = new ACLanguage("CHI");
    public final static ACLanguage ITALIAN = new ACLanguage("ITA");
    public final static ACLanguage TAI = new ACLanguage("TAI");
    public final static ACLanguage DUTCH = new ACLanguage("DUT");
    public final static ACLanguage DANISH = new ACLanguage("DAN");
    public final static ACLanguage NORWEGEAN = new ACLanguage("NOR");
    public final static ACLanguage FINISH = new ACLanguage("FIN");
    public final static ACLanguage SWEDISH = new ACLanguage("SWE");
    public final static ACLanguage GREEK = new ACLanguage("GRE");
    public final static ACLanguage CATALAN = new ACLanguage("CAT");
    public final static ACLanguage BASQUE = new ACLanguage("BAQ");
    public final static ACLanguage GALLEGAN = new ACLanguage("GLG");
    public final static ACLanguage WELSH = new ACLanguage("WEL");
    public final static ACLanguage SLOVAK = new ACLanguage("SLO");
    public final static ACLanguage JAPANESE = new ACLanguage("JPN");
    public final static ACLanguage KOREAN = new ACLanguage("KOR");
    public final static ACLanguage AYMARA = new ACLanguage("AYM");
    public final static ACLanguage KARTVELIAN = new ACLanguage("KAT");
    public final static ACLanguage CZECH = new ACLanguage("CZE");
    public final static ACLanguage SERBO_CROATIAN = new ACLanguage("SCR");
    public final static ACLanguage HUNGARIAN = new ACLanguage("HUN");
    public final static ACLanguage SLOVENIAN = new ACLanguage("SLV");
    public final static ACLanguage POLISH = new ACLanguage("POL");
    public final static ACLanguage TURKISH = new ACLanguage("TUR");
    public final static ACLanguage RUSSIAN = new ACLanguage("RUS");
    
    // SRX Sirmauri 
    public final static ACLanguage SIRMAURI = new ACLanguage("SRX");
    // GLE Gaelic
    public final static ACLanguage GAELIC = new ACLanguage("GLE");
    // HUX Nupode Huitoto
    public final static ACLanguage NUPODE_HUITOTO = new ACLanguage("HUX");
    // SIX Sumau
    public final static ACLanguage SUMAU = new ACLanguage("SIX");
    // POX Polabian
    public final static ACLanguage POLABIAN = new ACLanguage("POX");
    // TUX Tuxinawa
    public final static ACLanguage TUXINAWA = new ACLanguage("TUX");
    // CZX Czek
    public final static ACLanguage CZX = new ACLanguage("CZX");
    // RUX RUX
    public final static ACLanguage RUX = new ACLanguage("RUX");
    // MOX Moldovian
    public final static ACLanguage MOX = new ACLanguage("MOX");
    // SLX Slovak
    public final static ACLanguage SLX = new ACLanguage("SLX");
    // GRX Greek
    public final static ACLanguage GRX = new ACLanguage("GRX");
    // HEX Hebrew
    public final static ACLanguage HEX = new ACLanguage("HEX");

    // EEU Eastern Europe
    public final static ACLanguage ALBANIA = new ACLanguage("ALB"); //Albanian
    public final static ACLanguage BOSINAN = new ACLanguage("BOS");
    public final static ACLanguage BULGARIAN = new ACLanguage("BUL");
    /**
     * Holds the same code as SERBO_CROATIAN, so the two are equal under equals and hashCode.
     */
    public final static ACLanguage CROATIAN = new ACLanguage("SCR");
    public final static ACLanguage ESTONIAN = new ACLanguage("EST");
    public final static ACLanguage MACEDONIAN= new ACLanguage("MAC");
    public final static ACLanguage LATVIAN = new ACLanguage("LAV");
    public final static ACLanguage LITHUANIAN = new ACLanguage("LIT");
    public final static ACLanguage MALTESE = new ACLanguage("MLT");
    public final static ACLanguage MNE = new ACLanguage("MNE");
    public final static ACLanguage ROMANIAN = new ACLanguage("RUM");
    public final static ACLanguage SERBIAN = new ACLanguage("SRB");
    
    // Indian
    // RMX Romam
    public final static ACLanguage ROMAM = new ACLanguage("RMX");

    // SEA
    // BOX Buamu
    public final static ACLanguage BUAMU = new ACLanguage("BOX");
    // BUX Boghom
    public final static ACLanguage BOGHOM = new ACLanguage("BUX");
    // ESX Eskimo-Aleut
    public final static ACLanguage ESX = new ACLanguage("ESX");
    // LAX Tiwa
    public final static ACLanguage TIWA = new ACLanguage("LAX");
    // LIX Liabukua
    public final static ACLanguage LIABUKU = new ACLanguage("LIX");
    // MAX Malay
    public final static ACLanguage MALAY = new ACLanguage("MAX");
    // MLX Malfaxal
    public final static ACLanguage MALFAXAL = new ACLanguage("MLX");
    // MNX Manikion
    public final static ACLanguage MANIKION = new ACLanguage("MNX");
    // SCX Sicel
    public final static ACLanguage SICEL = new ACLanguage("SCX");

    public final static ACLanguage UKRAINIAN = new ACLanguage("UKR");
    public final static ACLanguage UKX = new ACLanguage("UKX");
    public final static ACLanguage MOLDOVAN = new ACLanguage("MOL");
    
    public final static ACLanguage ICELANDIC = new ACLanguage("ICE");
    public final static ACLanguage BELARUSIAN = new ACLanguage("BEL");
    
    public final static ACLanguage ARABIC = new ACLanguage("ARA");
    
    public final static ACLanguage WESTERN_ARRERNTE = new ACLanguage("ARE");
    
    public final static ACLanguage JUR_MODO = new ACLanguage("BEX"); //Jur Modo
    public final static ACLanguage CHOLON = new ACLanguage("CHT"); //Cholon
    public final static ACLanguage HINDI = new ACLanguage("HIN"); //HINDI
    public final static ACLanguage HIXKARYANA = new ACLanguage("HIX"); //Hixkaryana
    public final static ACLanguage INDONESIAN = new ACLanguage("IND"); //Indonesian
    public final static ACLanguage KAO = new ACLanguage("KAX"); //KAO
    public final static ACLanguage KAZAKH = new ACLanguage("KAZ"); //Kazakh
    public final static ACLanguage MELAYU = new ACLanguage("MAY"); //MELAYU
    public final static ACLanguage THAI = new ACLanguage("THA"); //THAI
    public final static ACLanguage HEBREW = new ACLanguage("HEB"); //HEBREW

    
    /**
     * Set only in the constructor and never changed afterwards.
     */
    private String language = null;

    // The binding between Language and language name
    private final static Map<String, ACLanguage> NameLangMap = new HashMap<String, ACLanguage>();


    /**
     * Static fields initialise in text order, so every constant above and NameLangMap already
     * exist when this block runs. The resource is read first and the puts below follow, so a key
     * found in both ends with the constant.
     */
    static
    {
        // init language from resource
        ACLanguage.loadLanguageFromResource();
        
        // Some languages get more than one key, such as GER and DEU for GERMAN, or FRE and FRA for
        // FRENCH, so either spelling reaches the same instance.
        NameLangMap.put("GER", GERMAN);
        NameLangMap.put("DEU", GERMAN);
        NameLangMap.put("ENG", ENGLISH);
        NameLangMap.put("POR", PORTUGUESE);
        NameLangMap.put("FRE", FRENCH);
        NameLangMap.put("FRA", FRENCH);
        NameLangMap.put("SPA", SPANISH);
        NameLangMap.put("CHI", CHINESE);
        NameLangMap.put("ITA", ITALIAN);
        NameLangMap.put("TAI", TAI);
        NameLangMap.put("DUT", DUTCH);
        NameLangMap.put("DAN", DANISH);
        NameLangMap.put("NOR", NORWEGEAN);
        NameLangMap.put("FIN", FINISH);
        NameLangMap.put("SWE", SWEDISH);
        NameLangMap.put("GRE", GREEK);
        // This GRX entry is replaced further down by the GRX constant, so the key GRX finally
        // gives GRX, whose code differs from GREEK's; the two are not equal.
        NameLangMap.put("GRX", GREEK);
        NameLangMap.put("GRT", GREEK);
        NameLangMap.put("CAT", CATALAN);
        NameLangMap.put("BAQ", BASQUE);
        NameLangMap.put("GLG", GALLEGAN);
        NameLangMap.put("WEL", WELSH);
        NameLangMap.put("SLO", SLOVAK);
        // Replaced further down by the SLX constant under the same key, so the key SLX finally
        // gives SLX, not SLOVAK.
        NameLangMap.put("SLX", SLOVAK);
        NameLangMap.put("JPN", JAPANESE);
        NameLangMap.put("KOR", KOREAN);
        NameLangMap.put("AYM", AYMARA);
        NameLangMap.put("KAT", KARTVELIAN);
        NameLangMap.put("CZE", CZECH);
        //CZX
        NameLangMap.put("CZX", CZX);
        // Replaced a few lines down by CROATIAN under the same key; both carry "SCR", so lookups
        // return equal results either way.
        NameLangMap.put("SCR", SERBO_CROATIAN);
        NameLangMap.put("SRX", SIRMAURI);
        NameLangMap.put("HUN", HUNGARIAN);
        NameLangMap.put("HUX", NUPODE_HUITOTO);
        NameLangMap.put("GLE", GAELIC);
        NameLangMap.put("SIX", SUMAU);
        NameLangMap.put("SLV", SLOVENIAN);
        NameLangMap.put("POL", POLISH);
        NameLangMap.put("POX", POLABIAN);
        NameLangMap.put("TUX", TUXINAWA);
        NameLangMap.put("TUR", TURKISH);
        //RUX
        NameLangMap.put("RUX", RUX);
        NameLangMap.put("RUS", RUSSIAN);
        // EEU
        NameLangMap.put("ALB", ALBANIA);
        NameLangMap.put("BOS", BOSINAN);
        NameLangMap.put("BUL", BULGARIAN);
        NameLangMap.put("SCR", CROATIAN);
        NameLangMap.put("EST", ESTONIAN);
        NameLangMap.put("MAC", MACEDONIAN);
        NameLangMap.put("LAV", LATVIAN);
        NameLangMap.put("LIT", LITHUANIAN);
        NameLangMap.put("MLT", MALTESE);
        NameLangMap.put("MNE", MNE);
        NameLangMap.put("RUM", ROMANIAN);
        NameLangMap.put("RON", ROMANIAN);
        NameLangMap.put("SRB", SERBIAN);
        NameLangMap.put("SRP", SERBIAN);
        // Indon
        NameLangMap.put("RMX", ROMAM);
        // SEA
        NameLangMap.put("BOX", BUAMU);
        NameLangMap.put("BUX", BOGHOM);
        NameLangMap.put("ESX", ESX);
        NameLangMap.put("LAX", TIWA);
        NameLangMap.put("LIX", LIABUKU);
        NameLangMap.put("MAX", MALAY);
        NameLangMap.put("MLX", MALFAXAL);
        NameLangMap.put("MNX", MANIKION);
        NameLangMap.put("SCX", SICEL);
        
        // From here on each key is taken from the constant's own code, so key and code always
        // match for these entries.
        NameLangMap.put(UKRAINIAN.getLanguage(), UKRAINIAN);
        NameLangMap.put(UKX.getLanguage(), UKX);
        NameLangMap.put(MOLDOVAN.getLanguage(), MOLDOVAN);
        
        NameLangMap.put(ICELANDIC.getLanguage(),ICELANDIC);
        NameLangMap.put(BELARUSIAN.getLanguage(),BELARUSIAN);
        
        NameLangMap.put(ARABIC.getLanguage(), ARABIC);
        
        NameLangMap.put(WESTERN_ARRERNTE.getLanguage(), WESTERN_ARRERNTE);
        
        NameLangMap.put(JUR_MODO.getLanguage(),JUR_MODO);
        NameLangMap.put(CHOLON.getLanguage(),CHOLON);
        NameLangMap.put(HINDI.getLanguage(),HINDI);
        NameLangMap.put(HIXKARYANA.getLanguage(),HIXKARYANA);
        NameLangMap.put(INDONESIAN.getLanguage(),INDONESIAN);
        NameLangMap.put(KAO.getLanguage(),KAO);
        NameLangMap.put(KAZAKH.getLanguage(),KAZAKH);
        NameLangMap.put(THAI.getLanguage(),THAI);
        NameLangMap.put(MELAYU.getLanguage(),MELAYU);
        NameLangMap.put(HEBREW.getLanguage(),HEBREW);
        
        
        
        // These puts come last and overwrite the earlier GREEK and SLOVAK entries for the keys GRX
        // and SLX.
        NameLangMap.put(MOX.getLanguage(), MOX);
        NameLangMap.put(SLX.getLanguage(), SLX);
        NameLangMap.put(GRX.getLanguage(), GRX);
        //HEX
        NameLangMap.put(HEX.getLanguage(), HEX);
    }

    /**
     * Holds languages that parse created for names found in neither table; entries stay for the
     * life of the class. It is declared after the static block, so it is still null while that
     * block runs, and the block must not call parse.
     */
    private static Map<String, ACLanguage> userDefineLangMap = new HashMap<String, ACLanguage>();

    /**
     * Hide constructor
     * @param language
     */
    private ACLanguage(String language)
    {
        this.language = language;
    }

    public String getLanguage()
    {
        return language;
    }
    /**
     *To parse Language from Map pre-defined
     */
    public static ACLanguage parse(String langName)
    {
    	// Null input returns null before any conversion is tried.
    	if (null == langName)
    	{
    		return null;
    	}
        // Both table lookups below use this converted code rather than the raw name.
        String ISO6392BLanguageCode = LanguageCode.getISO6392BLanguageCode(langName);
        ACLanguage lang = NameLangMap.get(ISO6392BLanguageCode);
        if (lang == null)
        {
            lang = ACLanguage.userDefineLangMap.get(ISO6392BLanguageCode);

            // Both tables missed: a new language is made with the raw input, not the converted
            // code, as its code, and is kept under that raw input.
            if (lang == null)
            {
                // create a new ACLanguage which has a new value
                // put it into userDefineLangMap
            	lang = new ACLanguage(langName);
                userDefineLangMap.put(langName, lang);
            }
        }
        return lang;
    }
    
    /**
     * Reads the resource as UTF-8, line by line. Blank lines and lines starting with # are
     * skipped, and every other line adds its second comma-separated field as both key and code, so
     * a line such as "German,GER" adds key GER. The static block's later puts then replace any key
     * that also has a constant.
     */
    static private void loadLanguageFromResource(){
        InputStream input = null;
        try
        {
            InputStream resourceAsStream = SearchResourceLoader.getResourceAsStream(LANGUAGE_RESOURCE);
            
            // When the resource cannot be found, only a message is printed, and the table keeps
            // just the built-in entries added after this method returns.
            if (resourceAsStream == null)
            {
                System.out.println("Load language resource fail...");
            }
            else
            {
                input = resourceAsStream;
                String encoding = "utf-8";
                
                InputStreamReader inputStreamReader = new InputStreamReader(input, encoding);
                
                LineIterator iterator = new LineIterator(inputStreamReader);
                while(iterator.hasNext())
                {
                    String line = iterator.next();
                    if (StringUtils.startsWith(line, "#") || StringUtils.isEmpty(line))
                    {
                        continue;
                    }
                    else
                    {
                        // the second comma-separated column holds the language code
                        NameLangMap.put(line.split(",")[1], new ACLanguage(line.split(",")[1]));
                    }
                }

            }
        }
        catch (Exception e)
        {
            // Also catches a line without a comma, where index 1 of the split does not exist.
            // Loading stops at that line, and entries already added stay in the table.
            System.out.println("Please check your language resource format...");
        }
        finally
        {
            // Runs on every path; closeQuietly ignores the null stream left when the resource was
            // not found.
            IOUtils.closeQuietly(input);
        }
        

    }
    	    
    /**
     *To parse Language from Map pre-defined
     */
    public static List<ACLanguage> parse(List<String> langName)
    {
    	// Keeps input order and size: each name gives one entry, and a null name gives a null
    	// entry. A null list fails at the loop.
    	List<ACLanguage> langList = new ArrayList<ACLanguage>();
    	for (String str : langName)
    	{
    		langList.add(ACLanguage.parse(str));
    	}
       return langList;
    }
    /**
     * Two languages are equal when their codes match, whichever instances they are; an instance
     * made from "GER" by the resource load equals GERMAN.
     */
    public boolean equals(Object o)
    {
        if (null != o && o instanceof ACLanguage)
        {
            return this.toString().equals(((ACLanguage)o).toString());
        }
        
        return false;
    }
    
    /**
     * Hashes the same code string that equals compares, so equal languages always share a hash
     * code and map keys work across instances.
     */
    public int hashCode()
    {
       
        return this.toString().hashCode();
       
    }
    
    /**
     * Returns the bare code, such as "ENG", which equals and hashCode build on.
     */
    public String toString()
    {
        return language;
    }
    
}
