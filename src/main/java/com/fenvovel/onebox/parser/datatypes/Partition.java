package com.fenvovel.onebox.parser.datatypes;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;

/**
 * One model partition: a language of a region and the index of its model within that language.
 * Two partitions are equal when language, region and index are; they key the parser cache.
 */
public class Partition {
    private final ACLanguage lang;
    private final Region region;
    private final int index;

    public Partition(ACLanguage lang, Region region, int index) {
        this.lang = lang;
        this.region = region;
        this.index = index;
    }

    public ACLanguage getLang() {
        return lang;
    }

    public Region getRegion() {
        return region;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Region, language and index joined by '_', e.g. "NA_en_3".
     */
    public String getName() {
        return region + "_" + lang + "_" + index;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((lang == null) ? 0 : lang.hashCode());
        result = prime * result + ((region == null) ? 0 : region.hashCode());
        result = prime * result + index;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Partition other = (Partition) obj;
        return (lang == null ? other.lang == null : lang.equals(other.lang)) && region == other.region
                && index == other.index;
    }

    @Override
    public String toString() {
        return getName();
    }
}
