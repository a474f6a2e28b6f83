/*
 * Orders language codes by the writing system that WritingSystem assigns to each, following the
 * enum's declaration order.
 */
package com.fenvovel.search.commons.language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LanguageUtil {

    /**
     * Returns a new list and leaves the input untouched, returning null for null. Collections.sort
     * is stable, so codes that share a system keep their input order: [RUS, ENG, CHI] becomes
     * [ENG, CHI, RUS].
     */
    public final static List<String> sortByWritingSystem(List<String> languages) {
        if (languages == null) {
            return languages;
        }

        List<LanguageWS> languageWs = new ArrayList<>();
        for (String l : languages) {
            WritingSystem ws = WritingSystem.getWritingSystem(l);
            languageWs.add(new LanguageWS(l, ws));
        }
        Collections.sort(languageWs);

        List<String> rets = new ArrayList<>();
        for (LanguageWS lws : languageWs) {
            rets.add(lws.language);
        }
        return rets;
    }

    private static class LanguageWS implements Comparable<LanguageWS> {
        public String language;
        public WritingSystem writingSystem;

        public LanguageWS(String language, WritingSystem writingSystem) {
            this.language = language;
            this.writingSystem = writingSystem;
        }

        @Override
        public int compareTo(LanguageWS lw) {
            // Entries whose writing system is null sort after those that have one.
            if ((lw == null) || (lw.writingSystem == null)) {
                return -1;
            }

            if (this.writingSystem == null) {
                return 1;
            }

            return this.writingSystem.compareTo(lw.writingSystem);
        }
    }
}
