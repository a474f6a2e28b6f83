/*
 * Holds, for each ISO3 country code, the display name of that country in each language, loaded
 * once from countryTranslation.ser when the singleton is first requested. getCountryName looks up
 * one name by country and language code, retrying with the paired ISO 639-2 code.
 * getCountryMapByIso hands the whole per-language map to CountryIdentificationKnowledgeRepository.
 */
package com.fenvovel.search.knowledge.country;

import com.fenvovel.search.commons.logging.SLog;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CountryDisplayKnowledgeRepository {
    private static final String COUNTRY_DISPLAY_FILE = "countryTranslation.ser";
    /*
 pairs of alternative ISO 639-2 language codes (bibliographic, terminology)
 */
    protected String[][] BT = {{"ALB", "SQI"},
            {"ARM", "HYE"}, {"BAQ", "EUS"}, {"BUR", "MYA"}, {"CHI", "ZHO"},
            {"CZE", "CES"}, {"DUT", "NLD"}, {"FRE", "FRA"}, {"GEO", "KAT"},
            {"GER", "DEU"}, {"GRE", "ELL"}, {"ICE", "ISL"}, {"MAC", "MKD"},
            {"MAO", "MRI"}, {"MAY", "MSA"}, {"PER", "FAS"}, {"RUM", "RON"},
            {"SLO", "SLK"}, {"TIB", "BOD"}, {"WEL", "CYM"}};

    private Map<String, Map<String, String>> countryDisplayByLangMap = new HashMap<>();

    /**
     * A read failure is swallowed, leaving the map empty or holding only the records read before
     * it, so later lookups for the rest return null.
     */
    private CountryDisplayKnowledgeRepository() {
        try {
            initCountryDisplayKnowledge();
        } catch (IOException e) {

        }
    }

    /**
     * Returns the stored map itself, keyed as read from the resource; unlike getCountryName, the
     * code is not uppercased here.
     */
    public Map<String, String> getCountryMapByIso(String iso) {
        return countryDisplayByLangMap.get(iso);
    }

    private void initCountryDisplayKnowledge() throws IOException {
        InputStream inputStream = getCountryDisplayInputSteam();
        if (inputStream == null) {
            SLog.logger.error("No file found: countryTranslation.ser");
            return;
        }
        ObjectInputStream inObjectStream = new ObjectInputStream(inputStream);
        // Each record is a country code, a count, then count (name, language code) pairs. End of
        // file ends the load only where a new record's code would begin; an end inside a record
        // fails the load.
        while (true) {
            String iso3;
            try {
                iso3 = inObjectStream.readUTF();
            } catch (EOFException eof) {
                break;
            }
            int size = inObjectStream.readInt();
            Map<String, String> langMap = countryDisplayByLangMap.get(iso3);
            if (langMap == null) {
                langMap = new HashMap<>();
            }
            for (int i = size; i > 0; i--) {
                String country = inObjectStream.readUTF();
                String langIso = inObjectStream.readUTF();

                langMap.put(langIso, country);
            }
            countryDisplayByLangMap.put(iso3, langMap);
        }
        inObjectStream.close();
    }

    /**
     * The index's common resource takes precedence; the OTHERS_ROOT misc resource is read only
     * when it is absent.
     */
    private InputStream getCountryDisplayInputSteam() {
        InputStream inputStream = null;
        inputStream = KnowledgeUtil.getInstance().loadCommonResourceFromIndex(COUNTRY_DISPLAY_FILE);
        if (inputStream == null) {
            inputStream = KnowledgeUtil.getInstance().loadMiscResource("OTHERS_ROOT", COUNTRY_DISPLAY_FILE);
        }
        return inputStream;
    }


    public String getCountryName(String countryIso, String langIso) {
        if (StringUtils.trimToNull(countryIso) == null || StringUtils.trimToNull(langIso) == null || countryIso.length() != 3 || langIso.length() != 3) {
            return null;
        }
        Map<String, String> langMap = countryDisplayByLangMap.get(countryIso.toUpperCase());
        if (langMap == null) {
            return null;
        } else {
            String result = langMap.get(langIso.toUpperCase());
            if (result == null) {
                result = langMap.get(getAlternateLangISO(langIso.toUpperCase()));
            }
            return result;
        }
    }

    private String getAlternateLangISO(String langIso) {
        String altLangIso = null;
        int i = 0;
        while ((i < BT.length)) {
            if (BT[i][0].equals(langIso)) {
                altLangIso = BT[i][1];
                break;
            } else if (BT[i][1].equals(langIso)) {
                altLangIso = BT[i][0];
                break;
            }
            i++;
        }
        return altLangIso;
    }


    /**
     * Holder idiom: the instance, and so the file load, is created on the first getInstance call,
     * and class initialization runs only once.
     */
    private static class Holder {
        private static CountryDisplayKnowledgeRepository instance = new CountryDisplayKnowledgeRepository();
    }

    public static CountryDisplayKnowledgeRepository getInstance() {
        return Holder.instance;
    }
}
