/*
 * Base for dictionary-driven taggers that move matched tokens out of a token list and into a
 * shared tag list. Each tagger holds a set of alias phrases, a largest phrase size and a position
 * mode, and tag() picks the start, end, anywhere or tag-everything path from that mode. The start,
 * end and anywhere paths try the longest allowed phrase first and fall back to shorter ones only
 * when nothing of that size matched. Results come back only through the mutated arguments: matched
 * tokens are removed from tokens and appended to list, except on the tag-everything path, which
 * leaves tokens intact.
 */
package com.fenvovel.search.knowledge.admin.tag.tagger.internal;

import com.fenvovel.search.knowledge.admin.tag.AdminTag;
import com.fenvovel.search.knowledge.admin.tag.AdminTagType;
import com.fenvovel.search.knowledge.admin.tag.AdminToken;
import com.fenvovel.search.knowledge.admin.tag.TagPosition;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class AbstractInternalTagger {
    /**
     * Largest phrase length, in tokens, tried against the alias set; any value of 3 or more
     * behaves as 3, and 0 or less tags nothing on the start, end and anywhere paths.
     */
    protected int ngram;
    protected TagPosition position;
    protected AdminTagType tagType;
    /**
     * Built by populateSet when the list constructor is used, so its entries are normalized.
     */
    protected Set<String> aliasSet;

    public AbstractInternalTagger(int ngram, TagPosition position, AdminTagType tagType, List<RootAliasContainer> listRac) {
        this.ngram = ngram;
        this.position = position;
        this.tagType = tagType;
        this.aliasSet = populateSet(listRac);
    }

    /**
     * Keeps the caller's set itself, unnormalized, so later changes to that set are seen by this
     * tagger.
     */
    public AbstractInternalTagger(int ngram, TagPosition position, AdminTagType tagType, Set<String> aliasSet) {
        this.ngram = ngram;
        this.position = position;
        this.tagType = tagType;
        this.aliasSet = aliasSet;
    }

    /**
     * At most one branch runs; a position other than START, END, ANY or ALL, including null,
     * leaves both lists untouched.
     */
    public void tag(List<AdminTag> list, List<AdminToken> tokens) {
        if (TagPosition.START == position)
            tagPrefix(list, tokens);
        if (TagPosition.END == position)
            tagSuffix(list, tokens);
        if (TagPosition.ANY == position)
            tagAny(list, tokens);
        if (TagPosition.ALL == position)
            tagAll(list, tokens);
    }

    /**
     * Every token gets tagType, but none is removed, so later taggers still see them all.
     */
    private void tagAll(List<AdminTag> list, List<AdminToken> tokens) {
        for (AdminToken token : tokens) {
            list.add(new AdminTag(token, tagType));
        }
    }

    /**
     * Stops at the first size that matches: with ngram 3, alias "north west" and tokens north,
     * west, street, "north west street" misses, "north west" hits, north and west are tagged, and
     * size 1 is never tried.
     */
    public void tagPrefix(List<AdminTag> list, List<AdminToken> tokens) {
        if (ngram >= 3) {
            if (!tagPrefix(list, tokens, 3))
                if (!tagPrefix(list, tokens, 2)) {
                    tagPrefix(list, tokens, 1);
                }
        }
        if (ngram == 2) {
            if (!tagPrefix(list, tokens, 2)) {
                tagPrefix(list, tokens, 1);
            }
        }
        if (ngram == 1) {
            tagPrefix(list, tokens, 1);
        }
    }

    public void tagSuffix(List<AdminTag> list, List<AdminToken> tokens) {
        if (ngram >= 3) {
            if (!tagSuffix(list, tokens, 3))
                if (!tagSuffix(list, tokens, 2)) {
                    tagSuffix(list, tokens, 1);
                }
        }
        if (ngram == 2) {
            if (!tagSuffix(list, tokens, 2)) {
                tagSuffix(list, tokens, 1);
            }
        }
        if (ngram == 1) {
            tagSuffix(list, tokens, 1);
        }
    }

    public void tagAny(List<AdminTag> list, List<AdminToken> tokens) {
        if (ngram >= 3) {
            if (!tagAny(list, tokens, 3))
                if (!tagAny(list, tokens, 2)) {
                    tagAny(list, tokens, 1);
                }
        }
        if (ngram == 2) {
            if (!tagAny(list, tokens, 2)) {
                tagAny(list, tokens, 1);
            }
        }
        if (ngram == 1) {
            tagAny(list, tokens, 1);
        }
    }

    /**
     * The loop bound is re-read each pass because matches shrink the list.
     */
    private boolean tagAny(List<AdminTag> list, List<AdminToken> tokens, int size) {
        String tmpStr = "";
        boolean found = false;
        for (int i = 0; i < tokens.size() - size + 1; i++) {
            String key = "";
            tmpStr = "";

            for (int j = i; j < i + size; j++) {
                tmpStr = tmpStr + tokens.get(j).getToken() + " ";
            }
            // Tokens are joined with single spaces and compared as they stand; they are not
            // normalized here, only the aliases are.
            key = tmpStr.trim();
            if (aliasSet.contains(key)) {
                for (int j = i; j < i + size; j++) {
                    // Each removal at index i shifts the next window token into i, so the window's
                    // tokens are tagged in order.
                    list.add(new AdminTag(tokens.get(i), tagType));
                    tokens.remove(i);
                }
                // Steps back so the scan resumes at the same index, which now holds the token
                // after the match; found reports whether any window of this size matched.
                --i;
                found = true;
            }
        }
        return found;
    }

    /**
     * Checks only the first size tokens; a list shorter than size returns false without touching
     * either list.
     */
    private boolean tagPrefix(List<AdminTag> list, List<AdminToken> tokens, int size) {
        if (tokens.size() < size)
            return false;
        String tmpStr = "";
        boolean found = false;
        for (int j = 0; j < size; j++) {
            tmpStr = tmpStr + tokens.get(j).getToken() + " ";
        }
        String key = tmpStr.trim();
        if (aliasSet.contains(key)) {
            for (int i = 0; i < size; i++) {
                list.add(new AdminTag(tokens.get(0), tagType));
                tokens.remove(0);
            }
            found = true;
        }
        return found;
    }

    /**
     * Works like tagPrefix but on the last size tokens.
     */
    private boolean tagSuffix(List<AdminTag> list, List<AdminToken> tokens, int size) {
        if (tokens.size() < size)
            return false;
        String tmpStr = "";
        boolean found = false;
        for (int j = tokens.size() - size; j < tokens.size(); j++) {
            tmpStr = tmpStr + tokens.get(j).getToken() + " ";
        }
        String key = tmpStr.trim();
        if (aliasSet.contains(key)) {
            // each removal shrinks the list until it reaches the start index
            for (int i = tokens.size() - size; i < tokens.size();) {
                // Taking the last token each time adds the matched tokens to list in reverse
                // order.
                list.add(new AdminTag(tokens.get(tokens.size() - 1), tagType));
                tokens.remove(tokens.size() - 1);
            }
            found = true;
        }
        return found;
    }

    /**
     * A null list gives an empty set, so every lookup then misses.
     */
    private Set<String> populateSet(List<RootAliasContainer> input) {
        Set<String> results = new HashSet<String>();
        if (input != null) {
            for (RootAliasContainer ra : input) {
                for (Alias alias : ra.getAliasList()) {
                    results.add(normalize(alias.getAliasName()));
                }
            }
        }
        return results;
    }

    /**
     * Lowercases with the root locale, drops every dot and turns each run of spaces into one,
     * keeping a leading or trailing space; "St.  Louis" becomes "st louis".
     */
    public static String normalize(String input) {
        char s[] = input.toLowerCase(Locale.ROOT).toCharArray();
        StringBuilder sb = new StringBuilder();
        boolean preSpace = false;
        for (int x = 0; x < s.length; x++) {
            if (s[x] != '.' && s[x] != ' ') {
                sb.append(s[x]);
            }
            if (s[x] == ' ') {
                if (preSpace == false)
                    sb.append(s[x]);
                preSpace = true;
            } else
                preSpace = false;
        }
        return sb.toString();
    }
}
