/*
 * Loads a synonym dictionary once, when the class is first used, into a single static instance and
 * answers lookups of a word's synonyms. Each dictionary line with two or more '|'-separated
 * entries forms a group. read normalizes each entry with analyze and records which groups each
 * word is in and which words each group holds. createIndex turns that into arrays of sorted
 * partners per word, and optimize rebuilds keys and values as substrings of one joined string.
 * Lookups go through getSynonyms, which matches the word exactly, so callers must pass it already
 * lowercased and trimmed the way analyze does.
 */
package com.fenvovel.address.common.helper.synonym;

import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 *         Synonym table loaded from the synonym dictionary resource.
 */
public class SynonymMap {

    /**
     * Built by read() while the single instance is constructed. Keys are normalized words and
     * values are their partners in alphabetical order; a word without partners has no entry.
     */
    private final HashMap<String, String[]> table = read();

    private static final String[] EMPTY = new String[0];

    private static final String DICTIONARY_NAME = "config/SynonymyDirectionary.cfg";


    /**
     * The only instance, and constructing it loads the dictionary, so a load failure shows up only
     * as a printed stack trace and a smaller or empty table.
     */
    private static final SynonymMap synonymMap = new SynonymMap();

    private SynonymMap() {

    }

    /**
     * Returns EMPTY for an unknown word, otherwise a fresh copy, so a caller changing the returned
     * array does not alter the shared table.
     */
    public static String[] getSynonyms(String word) {
        String[] synonym = synonymMap.table.get(word);
        if (null == synonym) {
            return EMPTY;
        } else {
            String[] nsyn = new String[synonym.length];
            System.arraycopy(synonym, 0, nsyn, 0, synonym.length);
            return nsyn;
        }
    }

    /**
     * Returns the loaded map itself rather than a copy, so its arrays are the same ones
     * getSynonyms copies from.
     */
    public final static Map<String, String[]> getTable() {
        return synonymMap.table;
    }

    /**
     * Lists each key with its synonyms, then totals: the key count, the sum of all synonym counts,
     * and f0 to f3, the number of keys with exactly zero to three synonyms. f0 stays 0 because
     * createIndex never stores a key without synonyms, and keys with four or more fall in no
     * bucket.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String[] syn;
        int count = 0, c0 = 0, c1 = 0, c2 = 0, c3 = 0;
        for (String key : table.keySet()) {
            sb.append(key).append(":");
            // getSynonyms reads the singleton's table, which is this same map because only one
            // instance exists.
            syn = getSynonyms(key);
            sb.append(Arrays.asList(syn));
            sb.append("\n");
            count += syn.length;

            if (syn.length == 0) c0++;
            if (syn.length == 1) c1++;
            if (syn.length == 2) c2++;
            if (syn.length == 3) c3++;
        }
        sb.append("\n\n").append("keys=").append(table.size()).append(", synonyms=").append(count)
                .append(", f0=").append(c0).append(", f1=").append(c1).append(", f2=").append(c2).append(", f3=").append(c3);
        return sb.toString();
    }

    /**
     * Normalization applied to every dictionary entry: lowercase with the default locale, then
     * trim. Lookups must use the same form to match.
     */
    protected String analyze(String token) {
        return token.toLowerCase().trim();
    }

    private static boolean isValid(String str) {
        return true;
    }

    /**
     * For example, the lines "st|street" and "st|saint" become groups 1 and 2, so table maps st to
     * [1, 2], street to [1] and saint to [2], and data maps 1 to [st, street] and 2 to [st,
     * saint]. Any exception is printed, and the groups read before it are still indexed.
     */
    private HashMap<String, String[]> read() {
        HashMap<String, ArrayList<Integer>> table = new HashMap<String, ArrayList<Integer>>();
        HashMap<Integer, ArrayList<String>> data = new HashMap<Integer, ArrayList<String>>();
        HashMap<String, String> words = new HashMap<String, String>();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(SearchResourceLoader.getResourceAsStream(DICTIONARY_NAME)));
            String line;
            String[] ss;
            int group = 0;
            boolean firstLine = true;

            while (null != (line = reader.readLine())) {
                if (firstLine) {
                    firstLine = false;
                    // Only the first line can start with a byte order mark; it is stripped so the
                    // first entry is not stored with it attached.
                    if (line.length() > 0 && line.charAt(0) == 0xFEFF) { // skip the Byte Order Marker (BOM)
                        line = line.substring(1);
                    }
                }

                // StringUtils.split treats adjacent separators as one, so "st||street" still gives
                // two entries.
                ss = StringUtils.split(line, '|');
                // A line with a single entry, or none, makes no group and does not advance the
                // group counter.
                if (ss.length > 1) { // group id start from 1
                    group++;
                    for (String s : ss) {
                        if (!isValid(s)) continue;

                        String d = analyze(s);
                        // An entry that is blank after analyze is skipped, but its group is still
                        // counted.
                        if (null == d || d.length() == 0) continue;

                        // words keeps one String per spelling, so a word read on many lines is
                        // stored as a single shared instance.
                        String word = words.get(d);
                        if (null == word) {
                            word = new String(d);
                            words.put(word, word);
                        }

                        ArrayList<Integer> groups = table.get(word);
                        if (null == groups) {
                            groups = new ArrayList<Integer>(1);
                            table.put(word, groups);
                        }
                        // A word listed twice on one line gets the same group twice; the TreeSet
                        // in createIndex removes the resulting duplicate.
                        groups.add(group);

                        ArrayList<String> gwords = data.get(group);
                        if (null == gwords) {
                            gwords = new ArrayList<String>(1);
                            data.put(group, gwords);
                        }
                        gwords.add(word);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        HashMap<String, String[]> index = createIndex(table, data);
        data = null;

        return optimize(index, words);
    }

    /**
     * For each word, gathers the other words of all its groups into a TreeSet, which sorts and
     * de-duplicates them. With the groups above, st gets [saint, street], while street and saint
     * each get [st]. A word whose groups hold only itself gets no entry.
     */
    private HashMap<String, String[]> createIndex(Map<String, ArrayList<Integer>> indexes, Map<Integer, ArrayList<String>> groupWords) {
        HashMap<String, String[]> wordTable = new HashMap<String, String[]>();

        for (String word : indexes.keySet()) {
            ArrayList<Integer> groups = indexes.get(word);

            TreeSet<String> rset = new TreeSet<String>();
            for (int i = groups.size(); --i >= 0; ) {
                int groupId = groups.get(i);
                ArrayList<String> gwords = groupWords.get(groupId);
                for (int j = gwords.size(); --j >= 0; ) {
                    String s = gwords.get(j);
                    // The word is left out of its own list by content, even when it appears twice
                    // in one group.
                    if (!s.equals(word)) {
                        rset.add(s);
                    }
                }
            }

            int size = rset.size();
            if (size > 0) {
                String[] words = new String[size];
                if (size == 1) {
                    words[0] = rset.first();
                } else {
                    rset.toArray(words);
                }

                wordTable.put(word, words);
            }
        }
        return wordTable;
    }

    /**
     * Rebuilds every key and synonym as a substring of one string of all keys joined together. For
     * example, keys "st" and "street" give "ststreet", at offsets 0 and 2. internedWords ends up mapping
     * each word to its substring.
     */
    private HashMap<String, String[]> optimize(HashMap<String, String[]> src, HashMap<String, String> internedWords) {
        int size = src.size();
        String[][] vals = new String[size][];
        String[] keys = new String[size];

        Iterator<String> keySet = src.keySet().iterator();
        int capacity = 0;
        for (int i = 0; i < size; i++) {
            keys[i] = keySet.next();
            vals[i] = src.get(keys[i]);
            // capacity is the total key length, exactly the length of the joined string.
            capacity += keys[i].length();
        }

        StringBuilder sbd = new StringBuilder(capacity);
        for (int i = 0; i < size; i++) {
            sbd.append(keys[i]);
        }
        String compressed = new String(sbd.toString());
        sbd = null;

        int offset = 0;
        // Walks the keys in the same order they were joined, so offset always sits at the current
        // key's start. With st and street, st is cut from 0 to 2 and street from 2 to 8.
        for (int i = 0; i < size; i++) {
            String key = keys[i];
            String skey = compressed.substring(offset, offset + key.length());
            internedWords.put(key, skey);
            offset += key.length();
        }

        for (int i = 0; i < size; i++) {
            String[] synonyms = vals[i];
            for (int j = synonyms.length; --j >= 0; ) {
                // Partnership is symmetric, so every synonym is also a key, and internedWords always has an
                // entry here.
                synonyms[j] = internedWords.get(synonyms[j]);
            }
            // Removing and re-putting swaps the stored key for its equal substring. The value is
            // the same array, whose entries were just replaced in place.
            src.remove(keys[i]);
            src.put(internedWords.get(keys[i]), synonyms);
        }
        return src;
    }


    /**
     * Prints the synonyms of sample tokens, each normalized by analyze first; a token with no
     * entry prints [].
     */
    public static void main(String[] args) throws IOException {
        String[] tests = {
		        "NULL", 
                "EIN",
                "N WEST", 
				"BRANDENBURG",
				"BADEN-W\u00dcRTTEMBERG",
				"BAYERN",
				"LOWER SAXONY",
				"MECKLENBURG-WEST POMERANIA",
				"SACHSEN-ANHALT",
				"NORTH RHINE-WESTPHALIA",
				"HESSEN",
				"RHEINLAND-PFALZ",
				"TH\u00dcRINGEN",
				"SAXONY",
				"SAARLAND",
            "POINT" , "PNT" , "PT" , "MT" , "ST" , "SAINT" , "TRAILS", "TURNPIKE"};

        for (int i = 0; i < tests.length; i++) {
            String[] syns = getSynonyms(synonymMap.analyze(tests[i]));
            System.out.println(tests[i] + ":" + Arrays.asList(syns).toString());
        }


    }

}
