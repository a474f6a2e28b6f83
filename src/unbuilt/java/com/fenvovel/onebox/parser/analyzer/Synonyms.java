package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.onebox.parser.utils.QueryNormalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

/**
 * A Tool to load synonyms knowledge file.
 *
 */
public class Synonyms {

    /**
     * Holds one line of the file: the official word, each synonym with its probability (0 when
     * none is given), and total, the sum of the given probabilities.
     */
    static class Synonym {
        String official;

        Map<String, Double> synonymMap = new HashMap<String, Double>();

        double total = 0;
    }

    /**
     * Every synonym listed on a line maps to the same Synonym object; the official word itself is
     * only a key if it also appears among the synonyms.
     */
    private Map<String, Synonym> synonymMap;

    public Synonyms(String folderName, String fileName) {
        try {
            synonymMap = this.getMap("knowledge/" + folderName + "/" + fileName);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * getOfficial
     * 
     * @param key
     * @return Official word, Return NULL if there is no match
     */
    public String getOfficial(String key) {
        Synonym synonyms = synonymMap.get(QueryNormalizer.normalize(key));
        if (synonyms == null) {
            return null;
        }
        if (synonyms.synonymMap == null || synonyms.synonymMap.isEmpty()) {
            return null;
        }
        return synonyms.official;
    }

    /**
     * read synonyms from file, and store them as Map<synonym, Synonym>, where each Synonym holds
     * the official word and its Map<synonym, probability>.
     * 
     * @param mapName
     * @return
     * @throws IllegalArgumentException
     * @throws UnsupportedEncodingException
     */
    private Map<String, Synonym> getMap(String mapName) throws IllegalArgumentException,
            UnsupportedEncodingException {

        // File Format
        // QueryNormalizer.normalize(official) : QueryNormalizer.normalize(synonym)=probability;
        // probability may not be supplied
        //
        // For example:
        // purchase: we buy=0.1; shopping=0.1;

        InputStream resourceAsStream =
                Synonyms.class.getClassLoader().getResourceAsStream(mapName);
        LineIterator iter =
                new LineIterator(new InputStreamReader(resourceAsStream, "UTF-8"));
        Map<String, Synonym> map = new HashMap<String, Synonym>();
        try {
        while (iter.hasNext()) {
            String line = iter.nextLine();
            // Lowercasing happens before the comment check and before normalization, so both keys
            // and official words are built from lowercased text.
            line = line.toLowerCase();
            // skip comment lines
            if (line.startsWith("#")) {
                continue;
            }

            // Only the text before the first colon and the text between the first and second
            // colons are used; a line without a colon is skipped.
            String[] temp = line.split(":");
            if (temp.length < 2) {
                continue;
            }

            Synonym s = new Synonym();
            s.official = QueryNormalizer.normalize(temp[0].trim());

            for (String item : temp[1].split(";")) {
                if (StringUtils.isEmpty(item.trim())) {
                    continue;
                }

                String[] content = item.split("=");

                String key = QueryNormalizer.normalize(content[0].trim());
                double probability = 0;
                if (content.length > 1) {
                    // For the line purchase: we buy=0.1; shopping=0.1; this adds two synonyms with
                    // a total of 0.2.
                    probability = Double.valueOf(content[1]);
                    s.synonymMap.put(key, probability);
                    s.total += probability;
                } else {
                    s.synonymMap.put(key, 0d);
                }
                // A synonym that appears again on a later line overwrites the earlier entry for
                // that key.
                map.put(key, s);
            }
        }
        } finally {
        try {
            resourceAsStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        }
        return map;
    }



}
