/*
 * Orders names by language first; within a language, type ON comes first, type AN comes last and
 * other types fall in between. For example, with equal languages, name1 of another type and name2
 * of type ON give 1, so ON sorts ahead.
 */
package com.fenvovel.onboard.db.utils.comparator;

import com.fenvovel.onboard.db.model.TgName;
import com.fenvovel.onboard.db.model.TgNameType;

import java.util.Comparator;

public class TgNameComparator implements Comparator<TgName> {

    @Override
    public int compare(TgName name1, TgName name2) {
        int compareLang = name1.getLanguage().compareTo(name2.getLanguage());
        if (compareLang != 0) {
            return compareLang;
        }
        if (name1.getNameType() == name2.getNameType()) {
            return 0;
        }
        if (name1.getNameType() == TgNameType.ON) {
            return -1;
        }
        if (name1.getNameType() == TgNameType.AN) {
            return 1;
        }
        if (name2.getNameType() == TgNameType.ON) {
            return 1;
        } else {
            return -1;
        }
    }

}
