/*
 * Converts Chinese text into pinyin readings for search, optionally expanded with fuzzy
 * pronunciation variants. The constructor loads three dictionaries in order: per-character
 * readings into a multi-valued map, phrase readings into a trie, and substitution pairs into a
 * sorted map. convert(String) walks the text left to right. At each offset it takes the longest
 * phrase the trie knows, and otherwise falls back to convert(char); both paths pass readings
 * through fuzzyConvert, which uses replaceEdge to swap one prefix or suffix. Results are Items
 * pairing a reading with a position, and several alternatives can share one position.
 */
package com.fenvovel.search.commons.language.transfer;

import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections4.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;

public class PinyinConverter {

    private static final String  PINYIN_DICT = "misc/pinyin/pinyin.dict";
    
    private static final String  MULTI_PINYIN_DICT = "misc/pinyin/multi_pinyin.dict";
    
    private static final String  FUZZY_PINYIN_DICT = "misc/pinyin/fuzzy_pinyin.dict";
    
    private static final String  ENCODING = "UTF-8";
    
    /**
     * Each dictionary line is "key=values"; lines without this character are skipped, and only its
     * first occurrence splits the key from the value.
     */
    private static final char    ANCHOR = '=';
    
    /**
     * Separates alternative readings on the right side of a line; consecutive or trailing
     * delimiters yield empty segments that are still passed to PinyinUtils.convert.
     */
    private static final char    DELIMITER = ',';
    
    // character to pinyins map
    private MultiValueMap<String, String> map = new MultiValueMap<String, String>();
    
    // trie to store pinyins of multi-character phrases
    private Trie<String[]> trie = new Trie<String[]>();
    
    // pronunciation substitute for fuzzy matching
    private Map<String, String> fuzzyMap = new TreeMap<String, String>();
    
    /**
     * A single reading tied to the output position it belongs to; readings that share a position
     * are alternatives for the same spot.
     */
    public static class Item {
        
        private String value;
        private int position;
        
        Item(String value, int position) {
            this.value = value;
            this.position = position;
        }

        public String getValue() {
            return value;
        }

        public int getPosition() {
            return position;
        }
    }
    
    /**
     * All three loads run eagerly, so construction throws a RuntimeException if reading any
     * dictionary raises an IOException.
     */
    public PinyinConverter() {
        
        loadPinyin();
        
        loadMultiPinyin();
        
        loadFuzzyPinyin();
    }
    
    /**
     * load pinyins for each chinese character, case & diacritic insensitive
     */
    public void loadPinyin() {
        
        BufferedReader in;
        try {
            in = new BufferedReader(new InputStreamReader(
                SearchResourceLoader.getResourceAsStream(PINYIN_DICT), ENCODING));
            
            // A set, so repeated readings on one line collapse and come out sorted; it is cleared
            // and reused for each line.
            Set<String> pinyins = new TreeSet<String>();
            
            String line = in.readLine();
            
            while (line != null) {
                
                int index0 = line.indexOf(ANCHOR);
                
                if (index0 >= 0) {
                    
                    pinyins.clear();
                    
                    // The post-increment leaves index0 just past the anchor, where the first
                    // reading starts.
                    String key = line.substring(0, index0++);
                
                    // Each delimiter found ends one reading; for "a=x,y,z" the loop adds x and y,
                    // and the tail z is added after it.
                    for (int index1 = line.indexOf(DELIMITER, index0); index1 >= 0; 
                              index1 = line.indexOf(DELIMITER, index0)) {
                        pinyins.add(PinyinUtils.convert(line.substring(index0, index1)));
                        index0 = index1 + 1;
                    }
                    
                    pinyins.add(PinyinUtils.convert(line.substring(index0)));
                    
                    // A character listed on several lines accumulates the readings of all those
                    // lines under its key.
                    map.putAll(key, pinyins);
                }
                
                line = in.readLine();
            }
            
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * load pinyins for multi-character phrase, case & diacritic insensitive
     */
    public void loadMultiPinyin() {
        
        BufferedReader in;
        try {
            in = new BufferedReader(new InputStreamReader(
                SearchResourceLoader.getResourceAsStream(MULTI_PINYIN_DICT), ENCODING));
            
            // A list rather than a set: a phrase's readings keep their order and duplicates, since
            // convert(String) assigns them consecutive positions.
            List<String> pinyins = new ArrayList<String>();
            
            String line = in.readLine();
            
            while (line != null) {
                
                int index0 = line.indexOf(ANCHOR);
                
                if (index0 >= 0) {
                    
                    pinyins.clear();
                    
                    String key = line.substring(0, index0++);
                
                    for (int index1 = line.indexOf(DELIMITER, index0); index1 >= 0; 
                              index1 = line.indexOf(DELIMITER, index0)) {
                        pinyins.add(PinyinUtils.convert(line.substring(index0, index1)));
                        index0 = index1 + 1;
                    }
                    
                    pinyins.add(PinyinUtils.convert(line.substring(index0)));
                    
                    // Adding a phrase already in the trie replaces its earlier readings.
                    trie.add(key, pinyins.toArray(new String[pinyins.size()]));
                }
                
                line = in.readLine();
            }
            
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * load fuzzy pinyins to substitute 
     */
    public void loadFuzzyPinyin() {
        
        BufferedReader in;
        try {
            in = new BufferedReader(new InputStreamReader(
                SearchResourceLoader.getResourceAsStream(FUZZY_PINYIN_DICT), ENCODING));
            
            String line = in.readLine();
            
            while (line != null) {
                
                int index0 = line.indexOf(ANCHOR);
                
                if (index0 >= 0) {
                    
                    String key = line.substring(0, index0++);
                    // Everything after the first anchor is the value, so further anchors stay part
                    // of it; a repeated key keeps only its last value.
                    String value = line.substring(index0);
                    
                    fuzzyMap.put(key, value);
                }
                
                line = in.readLine();
            }
            
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * substitute characters in a string
     */
    private Collection<String> fuzzyConvert(String pinyin) {
        
        // Entries are visited in the TreeMap's key order, which fixes the order of the returned
        // variants.
        Collection<String> ret = new LinkedList<String>();

        for (Map.Entry<String, String> entry : fuzzyMap.entrySet()) {
            
            String part0 = entry.getKey();
            String part1 = entry.getValue();

            // Orders each pair so part0 is the shorter side, whichever side was the key in the
            // file.
            if (part0.length() > part1.length()) {
                String temp = part0;
                part0 = part1;
                part1 = temp;
            }
            
            // The longer side is tested first: with a pair like z/zh, "zhang" also starts with
            // "z", and testing that first would give "zhhang" instead of "zang". Only the matching
            // prefix, or else the matching suffix, is substituted. Each entry
            // adds at most one variant, so duplicates are possible.
            if (pinyin.startsWith(part1) || pinyin.endsWith(part1)) {
                ret.add(replaceEdge(pinyin, part1, part0));
            } else if (pinyin.startsWith(part0) || pinyin.endsWith(part0)) {
                ret.add(replaceEdge(pinyin, part0, part1));
            }
        }
        
        return ret;
    }

    /**
     * substitute the prefix of a string if it matches, otherwise its suffix
     */
    private static String replaceEdge(String pinyin, String from, String to) {
        // Example: from "an", to "ang", pinyin "fan": there is no prefix match, so the last two
        // characters are cut and "ang" appended, giving "fang".
        if (pinyin.startsWith(from)) {
            return to + pinyin.substring(from.length());
        }
        return pinyin.substring(0, pinyin.length() - from.length()) + to;
    }

    /**
     * convert a chinese character to pinyins
     * @param ch, character to be converted
     * @return a collection of converted pinyins, case & diacritic insensitive
     */
    @SuppressWarnings("unchecked")
    public Collection<String> convert(char ch) {
        
        // Null means the character has no dictionary entry; convert(String) then keeps the
        // character itself.
        Collection<String> pinyins = map.getCollection(Character.toString(ch));
        
        if (pinyins == null) {
            return null;
        }
        
        List<String> ret = new ArrayList<String>();
        
        for (String pinyin : pinyins) {
            
            Collection<String> fuzzys = fuzzyConvert(pinyin);
            
            for (String fuzzy : fuzzys) {
                ret.add(fuzzy);
            }
        }
        // Variants come first, followed by all base readings; with no variants the map's own
        // collection is returned as is.
        if (ret.isEmpty()) {
            return pinyins;
        } else {
            ret.addAll(pinyins);
            return ret;
        }
    }
    
    /**
     * convert a sting to pinyins
     * @param string, to be converted
     * @return a collection of converted pinyins, case & diacritic insensitive
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Iterable<Item> convert(String string) {
        
        // Null or empty input yields one Item holding the input unchanged at position 0.
        if (!StringUtils.isEmpty(string)) {
            
            char[] chs = string.toCharArray();
            TrieNode<String[]> node;
            Collection<String> pinyins;
    
            List<Item> list = new ArrayList<Item>(string.length());
    
            for (int i = 0, j = 0, len; i < chs.length; i += len) {
                
                // Longest stored phrase starting at i; with "ab" and "abc" stored and text "abcd",
                // the whole "abc" is taken.
                node = trie.bestMatch(chs, i, chs.length);
                
                if (node != null) {
                    // The matched node's level is used as the number of characters consumed, so i
                    // skips past the phrase.
                    len = node.getLevel();
                    for (String pinyin : node.getValue()) {
                        
                        Collection<String> fuzzys = fuzzyConvert(pinyin);
                
                        for (String fuzzy : fuzzys) {
                            list.add(new Item(fuzzy, j));
                        }
                        
                        // Each phrase reading gets its own position after its fuzzy variants, so a
                        // two-reading phrase at j=0 fills positions 0 and 1 and leaves j at 2.
                        list.add(new Item(pinyin, j++));
                    }
                    continue;
                }
                
                // No phrase matched, so exactly one character is consumed.
                len = 1;
                    
                pinyins = convert(chs[i]);
                    
                if (pinyins != null) {
                    for (String value : pinyins) {
                        list.add(new Item(value, j));
                    }
                } else {
                    // A character with no entry passes through as itself, so positions stay
                    // contiguous.
                    list.add(new Item(Character.toString(chs[i]), j));
                }
                
                // All readings of a single character share position j before it advances by one.
                j += len;
            }
            
            return list;
        }
        
        return Arrays.asList(new Item[]{new Item(string, 0)});
    }
}
