/*
 * Keeps a string as two index-aligned lists, its characters and their CharType tags, filled by
 * paired addChar and addCharType calls. merge rewrites each PUNCTUATION tag to CHARACTER or SPACE
 * from its neighbours, walking left to right so earlier results feed later decisions, and
 * getComponents then cuts the string into runs of equal type. Callers must keep both lists the
 * same length, since every lookup uses one index for both.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import java.util.ArrayList;
import java.util.List;

public class CharTaggedString {
    private List<Character> charList;
    private List<CharType> typeList;

    public CharTaggedString() {
        charList = new ArrayList<>();
        typeList = new ArrayList<>();
    }

    public char getChar(int index) {
        return charList.get(index);
    }
    public CharType getCharType(int index) {
        return typeList.get(index);
    }
    public void setChar(int index, char ch) {
        charList.set(index, ch);
    }

    public void setCharType(int index, CharType ctype) {
        typeList.set(index, ctype);
    }
    public void addChar(char ch) {
        charList.add(ch);
    }

    public void addCharType(CharType ctype) {
        typeList.add(ctype);
    }

    public boolean isEmpty() {
        return charList.isEmpty() && typeList.isEmpty();
    }

    /**
     * Resolves one punctuation tag. A lone mark becomes SPACE; at either end it becomes CHARACTER
     * next to a CHARACTER neighbour, else SPACE. Inside the string a CHARACTER before it wins;
     * after a SPACE it takes the next tag, and if that is punctuation too it takes the first
     * non-punctuation tag to the right, or SPACE if none exists. For example " .b" tagged S P C
     * becomes S C C.
     */
    private void changeType(int index) {
        if (!typeList.get(index).equals(CharType.PUNCTUATION))
            return;

        if (typeList.size() == 1) {
            setCharType(index, CharType.SPACE);
            return;
        }

        if (index == 0) {
            if (typeList.get(index + 1).equals(CharType.CHARACTER))
                setCharType(index, CharType.CHARACTER);
            else
                setCharType(index, CharType.SPACE);
        } else if (index == typeList.size() - 1) {
            if (typeList.get(index - 1).equals(CharType.CHARACTER))
                setCharType(index, CharType.CHARACTER);
            else
                setCharType(index, CharType.SPACE);
        } else {
            // Because merge runs left to right, the previous tag is already resolved and is never
            // PUNCTUATION here.
            CharType preType = typeList.get(index - 1);
            if (preType.equals(CharType.CHARACTER)) {
                setCharType(index, CharType.CHARACTER);
            } else if (preType.equals(CharType.SPACE)) {
                CharType nextType = typeList.get(index + 1);
                if (nextType.equals(CharType.CHARACTER)) {
                    setCharType(index, CharType.CHARACTER);
                } else if (nextType.equals(CharType.SPACE)) {
                    setCharType(index, CharType.SPACE);
                } else {
                    CharType toSearchNext = findNextValidType(index);
                    if (toSearchNext.equals(CharType.PUNCTUATION)) {
                        setCharType(index, CharType.SPACE);
                    } else {
                        setCharType(index, toSearchNext);
                    }
                }
            }
        }
    }

    //search from index to the right.
    private CharType findNextValidType(int index) {
        // Starts at index itself, which is punctuation, so the first hit always lies to its right.
        for (int i = index; i < typeList.size(); ++i) {
            if (!typeList.get(i).equals(CharType.PUNCTUATION))
                return typeList.get(i);
        }
        return CharType.PUNCTUATION;
    }

    public void merge() {
        for (int i = 0; i < typeList.size(); ++i) {
            CharType currentType = typeList.get(i);
            if (currentType.equals(CharType.CHARACTER))
                continue;
            else if (currentType.equals(CharType.SPACE))
                continue;
            else
                changeType(i);
        }
    }

    private String getString(int begin, int end) {
        StringBuilder builder = new StringBuilder();
        for (int i = begin; i < end; ++i) {
            builder.append(charList.get(i));
        }
        return builder.toString();
    }

    /**
     * Calls merge first, so the stored tags are rewritten. "a.b cd" yields "a.b", " ", "cd"; an
     * empty string still yields one empty component, because the last segment is always added.
     */
    public List<String> getComponents() {
        merge();
        List<String> compList = new ArrayList<>();
        int begin = 0;
        for(int i = 1;i< typeList.size(); ++i) {
            CharType preValue = typeList.get(i - 1);
            CharType curValue = typeList.get(i);
            if (curValue.equals(preValue)) {
                continue;
            }   else {
                compList.add(getString(begin, i));
                begin = i;
            }
        }
        //get last segment
        compList.add(getString(begin, charList.size()));
        return compList;
    }

}
