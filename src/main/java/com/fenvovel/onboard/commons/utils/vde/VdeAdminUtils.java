/*
 * Loads a set of ids for each country from text resources once, when the class is first used, and
 * answers whether an id is in the set for a given country. The static initializer walks every
 * country and reads the resource named by its ISO3 name under the "VC" directory. It skips one
 * header line and takes the fourth tab-separated column of each later line. Only non-empty sets go
 * into a shared concurrent map. isVdeAdmin answers true for any country that has no stored set, so
 * a country with no file, no ids or a failed read accepts every id.
 */
package com.fenvovel.onboard.commons.utils.vde;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VdeAdminUtils {
    private static final Logger logger = Logger.getLogger(VdeAdminUtils.class);
    private static final String CONFIG_LOCATION = "VC" + File.separator;
    private static final String CONFIG_TYPE = ".txt";

    /**
     * Holds a key only for countries whose set is non-empty. It is filled once by the static
     * initializer and only read afterwards.
     */
    private static ConcurrentHashMap<ACCountry, Set<String>> vdeAdminMap = new ConcurrentHashMap<>();

    static {
        initialize();
    }

    /**
     * No stored set counts as "no restriction", so the result is true. Otherwise the result is
     * membership: with the set {"12","40"}, "40" gives true and "7" gives false.
     */
    public static boolean isVdeAdmin(ACCountry country, String id) {
        Set<String> set = vdeAdminMap.get(country);
        if (CollectionUtils.isEmpty(set)){
            return true;
        }

        if (set.contains(id)){
            return true;
        }
        return false;
    }

    /**
     * An IOException for one country is logged and that country is skipped, and the loop goes on
     * with the rest.
     */
    private static void initialize() {
        Iterator iterator = ACCountry.getCountries();
        while (iterator.hasNext()) {
            ACCountry country = (ACCountry) iterator.next();
            Set<String> originSet = null;
            try {
                originSet = getVdeAdminSet(country);
            } catch (IOException e) {
                logger.warn("Process VDE city for " + country.getIso3Name() + " failed, please check whether it would be a problem!");
            }
            if (CollectionUtils.isNotEmpty(originSet)) {
                vdeAdminMap.put(country, originSet);
            }
        }
    }

    /**
     * Returns null when the resource is absent or no line yields a non-blank id. The
     * try-with-resources closes the reader and with it the stream, and the text is decoded with
     * the platform default charset.
     */
    private static Set<String> getVdeAdminSet(ACCountry country) throws IOException {
        InputStream inputStream = SearchResourceLoader.getResourceAsStream(CONFIG_LOCATION + country.getIso3Name() +  CONFIG_TYPE);
        if (inputStream == null){
            return null;
        }
        Set<String> originSet = new HashSet<>();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            // skip the header line
            bufferedReader.readLine();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                String id = getVdeAdmin(line);
                if (StringUtils.isNotBlank(id)) {
                    originSet.add(id);
                }
            }
        }
        if (CollectionUtils.isEmpty(originSet)){
            return null;
        }
        return originSet;
    }

    // the admin id is the fourth tab-separated column
    private static String getVdeAdmin(String line) {
        // String.split drops trailing empty strings, so "a\tb\tc\t42" gives "42", while "a\tb\tc"
        // or "a\tb\tc\t" gives fewer than four parts and so null.
        String[] splits = line.split("\t");
        if (splits.length < 4) {
            return null;
        }
        return splits[3];
    }
}
