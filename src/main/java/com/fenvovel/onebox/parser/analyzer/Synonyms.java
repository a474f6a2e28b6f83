/*
 * Loads a synonym table from the classpath resource knowledge/<path>/<type> and answers which
 * official form a word belongs to. Each variant key maps to the shared record of its line, which
 * holds the official form, the weight of each variant and the sum of those weights.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.onebox.parser.utils.QueryNormalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class Synonyms {
    private Map<String, Synonym> synonymMap = new HashMap<>();

    public Synonyms(String path ,String type) {
        try {
            // A malformed weight throws NumberFormatException, which is an
            // IllegalArgumentException, so it is caught here and the map stays the empty one set
            // at the field.
            synonymMap = getMap("knowledge/" + path + "/" + type);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public String getOfficial(String word) {
        Synonym synonym = synonymMap.get(QueryNormalizer.normalize(word));
        if (synonym != null && synonym.synonymMap != null && !synonym.synonymMap.isEmpty()) {
            return synonym.official;
        }
        return null;
    }

    private Map<String, Synonym> getMap(String filePath) throws UnsupportedEncodingException {
        InputStream inputStream = Synonyms.class.getClassLoader().getResourceAsStream(filePath);
        LineIterator reader = new LineIterator(new InputStreamReader(inputStream, "UTF-8"));
        Map<String, Synonym> map = new HashMap<>();
        try {

        while (reader.hasNext()) {

            // Each line is lowercased, then read as official:variant=weight;variant. For
            // "street:st=2;str", keys "st" (weight 2.0) and "str" (weight 0.0) both map to
            // official "street" with a total of 2, each after QueryNormalizer.normalize. Text
            // after a second colon is ignored.
            String line = reader.nextLine().toLowerCase(Locale.ROOT);
            if (line.startsWith("#")) continue;

            String[] pair = line.split(":");
            if (pair.length < 2) continue;
            Synonym syn = new Synonym();
            syn.official = QueryNormalizer.normalize(pair[0].trim());

            for (String str : pair[1].split(";")) {
                if (!StringUtils.isEmpty(str.trim())) {
                    String[] tag = str.split("=");
                    String key = QueryNormalizer.normalize(tag[0].trim());
                    if (tag.length > 1) {
                        syn.synonymMap.put(key, Double.valueOf(tag[1]));
                        syn.total += Double.valueOf(tag[1]);
                    } else {
                        syn.synonymMap.put(key, 0.0);
                    }

                    // A key seen on a later line replaces the earlier mapping; the official form
                    // is a key only if it is also listed as a variant.
                    map.put(key, syn);
                }
            }
        }
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    static class Synonym{
        String official;
        Map<String, Double> synonymMap = new HashMap<>();
        double total = 0;
    }
}
