/*
 * Turns a row's chain field into the set of chain ids it names, for counting by geohash cell.
 */
package com.fenvovel.onboard.index.knowledge.statistics;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ChainLocationStat extends EntityLocationStat{

    public ChainLocationStat(String keyField) {
        super(keyField);
    }

    @Override
    public String[] getKeyTerms(String src) {
        if(src != null){
            Set<String> terms = new HashSet<>();
            String[] temp = StringUtils.splitByWholeSeparatorPreserveAllTokens(src, "``");
            for (int i = 0; i < temp.length; i++) {
                // Only the part before the first "@-@" is kept, so "7@-@x``7@-@y" yields just {7}.
                String[] subField = StringUtils.splitByWholeSeparatorPreserveAllTokens(temp[i], "@-@");
                terms.add(subField[0]);
            }
            return terms.toArray(new String[terms.size()]);
        }else{
            return new String[0];
        }
    }
}
