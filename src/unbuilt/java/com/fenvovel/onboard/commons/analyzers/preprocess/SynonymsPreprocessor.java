/*
 * Expands a phrase into variants that put synonyms in place of its words. The text is trimmed,
 * lowercased and split on spaces; synonyms for each of the first 25 words come from
 * KnowledgeFactory, with the word itself added last. A cross product is then built from left to
 * right, joining each candidate with a space, and each pass is cut short once it holds at least 80
 * candidates. The result is a set, so duplicate phrases are merged and order is undefined.
 */
package com.fenvovel.onboard.commons.analyzers.preprocess;

import com.fenvovel.onboard.commons.knowledge.KnowledgeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SynonymsPreprocessor implements Preprocessor{

    private static final String DELIMITER = " ";    
    private final static int WORD_LIMIT = 25;
    /**
     * Checked only after a synonym has been joined to every current candidate, so a pass can
     * overshoot: with 79 candidates, a second synonym brings it to 158.
     */
    private final static int CANDIDATES_LIMIT = 80;

    @Override
    public Collection<String> preprocess(String text) {
        if(StringUtils.isEmpty(text)){
            return new ArrayList<String>();
        }
        text = text.trim().toLowerCase();
        // StringUtils.split treats runs of spaces as one separator and yields no empty words;
        // blank text gives an empty array and an empty result.
        String[] wordArray = StringUtils.split(text, DELIMITER);
        List<List<String>> words = new ArrayList<List<String>>();
        Set<String> candidates = new HashSet<String>();
        
        for(int i = 0; i < wordArray.length; i++){
            // only process the first 25 words
            if(i >= WORD_LIMIT){
                break;
            }
            String currentWord = wordArray[i];
            List<String> wordSyn = new ArrayList<String>();
            // add synonyms and the current word
            wordSyn.addAll(KnowledgeFactory.getInstance().getSynonyms().getSynonyms(currentWord));
            // Every list ends with the word itself, so none is empty; it is also the first entry
            // lost when the cap stops a pass early.
            wordSyn.add(currentWord);
            words.add(wordSyn);
        }
        
        // build candidate phrase
        for(List<String> synonyms : words){
            // Emptiness marks the first word, which works because each synonym list is non-empty.
            if(candidates.isEmpty()){
                candidates.addAll(synonyms);
            } else {
                Set<String> rebuildCandidates = new HashSet<String>();
                for(String syn : synonyms){
                    for(String candidate : candidates){
                        // If "st" had the synonym "street", "st main" would give {"street main",
                        // "st main"}.
                        rebuildCandidates.add(candidate + DELIMITER + syn);
                    }
                    if(rebuildCandidates.size() >= CANDIDATES_LIMIT){
                        break;
                    }
                }
                
                candidates = rebuildCandidates;
            }
            
        }
        
        // Empty or null input returns a new empty list instead of the set.
        return candidates;
    }

}
