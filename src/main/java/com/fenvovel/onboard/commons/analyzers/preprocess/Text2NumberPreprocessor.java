/*
 * Wraps Text2NumberAdapter.translate as a Preprocessor for a language set fixed at construction,
 * and returns the translated text as a one-element list.
 */
package com.fenvovel.onboard.commons.analyzers.preprocess;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.commons.analyzers.number.Text2NumberAdapter;
import com.fenvovel.onboard.commons.datatypes.Language;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Text2NumberPreprocessor implements Preprocessor {
    private Set<Language> langs = new HashSet<Language>();

    public Text2NumberPreprocessor(Language language) {
        langs.add(language);
    }

    public Text2NumberPreprocessor() {
        // Reads the current region's official language once, at construction; later region changes
        // do not affect this instance.
        langs.add(Language.getRegionOfficialLanguage(Region.getCurrentRegion()));
    }

    @Override
    public Collection<String> preprocess(String s) {
        List<String> result = new ArrayList<String>();
        result.add(Text2NumberAdapter.translate(s, langs));
        return result;
    }
}
