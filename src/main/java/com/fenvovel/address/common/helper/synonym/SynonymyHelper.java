/*
 * Uses the synonym table to make variants of a space-separated name. containsSynonymyWord finds
 * the first whole-word occurrence of each word that has synonyms and builds one copy of the name
 * per synonym, with that occurrence replaced. It leaves the list in a per-thread slot that
 * getReplacedWorld reads. getAbbreviation chains the two calls and keeps the shortest variant,
 * while getWholeAbbreviation swaps every word for its shortest synonym. All results are lowercased
 * and trimmed.
 */
package com.fenvovel.address.common.helper.synonym;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SynonymyHelper {
    /**
     * Holds the per-thread result of the last containsSynonymyWord call that found a synonym. A
     * call that finds none leaves the earlier value in place, so read it only after a true result.
     */
    private static ThreadLocal<String[]> replacedWord = new ThreadLocal<String[]>();

    /**
     * Variants from different words are never combined: for "a b" where each word has one synonym,
     * the result holds two strings, each with a single word replaced.
     */
    public static boolean containsSynonymyWord(String name) {
        if (isBlank(name)) {
            return false;
        }
        String temp = name.trim().toLowerCase();
        String[] words = StringUtils.split(temp, ' ');
        if (isBlank(words)) {
            words = new String[]{temp};
        }

        boolean found = false;
        String word;
        String[] synWords;
        List<String> newWorlds = new ArrayList<String>();
        for (String w : words) {
            word = w;
            if (isBlank(word)) {
                continue;
            }
            synWords = SynonymMap.getSynonyms(word);
            if (!isBlank(synWords)) {
                int synCount = synWords.length;
                String remaining = new String(temp);
                int position = 0, calcPosition = 0;
                // remaining is cut after each rejected hit, so calcPosition carries the offset back
                // into temp. The word is itself a space-separated token of temp, so a bounded
                // match is always found.
                while ((position = remaining.indexOf(word)) != -1) {
                    //only match word with space between words or begin/end of string, for example: word="way", strings="motorway" is not synonyms;
                    if ((position + calcPosition == 0 && (remaining.length() == word.length() || remaining.charAt(position + word.length()) == ' '))
                            || (position + calcPosition > 0 && temp.charAt(calcPosition + position - 1) == ' ' &&
                            (remaining.length() == position + word.length() || remaining.charAt(position + word.length()) == ' '))) {
                        calcPosition += position;
                        break;
                    } else {
                        // Trace for temp "motorway way" and word "way": the hit at 5 follows 'r',
                        // so remaining becomes " way" and calcPosition 8. The next hit, at 1,
                        // gives index 9; it follows a space and ends the string, so it is taken.
                        remaining = remaining.substring(position + word.length());
                        calcPosition += position + word.length();
                    }
                }
                // position is now the match's index in temp, where each synonym is spliced in.
                position = calcPosition;

                for (int i = 0; i < synCount; i++) {
                    newWorlds.add(temp.substring(0, position) + synWords[i] + temp.substring(position + word.length()));
                }

                found = true;
            }
        }
        if (found) {
            // The array keeps the variants in word order, then in synonym order, which
            // getAbbreviation relies on to break ties.
            setReplacedWorld(newWorlds.toArray(new String[newWorlds.size()]));
        }
        return found;
    }

    private static boolean isBlank(String str) {
        return (str == null || str.trim().length() == 0);
    }

    private static boolean isBlank(Object[] strs) {
        return (strs == null || strs.length == 0);
    }

    public static String[] getReplacedWorld() {
        return replacedWord.get();
    }

    private static void setReplacedWorld(String[] words) {
        replacedWord.set(words);
    }

    /**
     * Keeps a word unless a synonym is strictly shorter; on ties the earlier synonym wins, which
     * is alphabetical order from the table. Runs of spaces collapse to one, and a blank name is
     * returned as given.
     */
    public static String getWholeAbbreviation(String name) {
        if (StringUtils.isBlank(name)) {
            return name;
        }
        String[] words = StringUtils.split(name.trim().toLowerCase(), ' ');
        StringBuilder string = new StringBuilder();
        for (String tempWord : words) {
            if (StringUtils.isEmpty(tempWord)) {
                continue;
            }
            String abbreviation = tempWord;
            String[] synWords = SynonymMap.getSynonyms(tempWord);
            for (String tempSynonym : synWords) {
                if (tempSynonym.length() < abbreviation.length()) {
                    abbreviation = tempSynonym;
                }
            }
            string.append(abbreviation).append(" ");
        }
        return string.toString().trim();
    }

    /**
     * Returns null for null input or when no word has a synonym. Otherwise it returns the shortest
     * variant, the first one on ties.
     */
    public static String getAbbreviation(String name) {
        if (name == null) {
            return null;
        }
        if (containsSynonymyWord(name.trim())) {
            String[] replacedWords = getReplacedWorld();
            int index = 0;
            for (int i = 1; i < replacedWords.length; i++) {
                if (replacedWords[i].length() < replacedWords[index].length()) {
                    index = i;
                }
            }
            return replacedWords[index];
        }
        return null;
    }


    public static void main(String[] args) {
        String[] testWords = {"eleven street", "Road 56th", "PARKWAY", "FIFTY ACR", "non", " 56th road", "56th", "Road 56th", "TWELFTH HY", "TWELFTH     HY","EIGHTY EIGHT"};
        for (String name : testWords) {

            if (SynonymyHelper.containsSynonymyWord(name)) {
                String[] names = SynonymyHelper.getReplacedWorld();
                System.out.println(Arrays.asList(names));
            }
        }
        String name = "BADEN-W\u00dcRTTEMBERG";
        System.out.println("\n" + name + "=" + getAbbreviation(name));
    }
}
