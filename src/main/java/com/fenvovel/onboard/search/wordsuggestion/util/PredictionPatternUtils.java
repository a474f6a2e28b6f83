/*
 * Builds PredictionPattern objects in two ways: as a slice of an existing pattern's tags, or as
 * the tag sequence read from the one-line address display template that matches a leading BRAND,
 * STREET or CITY tag. On the template path, the first tag is checked against the supported set and
 * mapped to a template type. The template string is then fetched for the locale and the country's
 * ISO3 name, and DisplayFormatter turns it into tags that are appended in order.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.PredictionPattern;
import com.fenvovel.query.knowledge.address.DisplayFormatter;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PredictionPatternUtils {
    /**
     * These are the only tags that have a display template. Any other first tag, null included
     * since HashSet.contains(null) is false, yields an empty pattern before any template lookup.
     */
    private static Set<Tag> tagsSupportedFromDispayRules = new HashSet<>();

    static {
        tagsSupportedFromDispayRules.add(Tag.BRAND);
        tagsSupportedFromDispayRules.add(Tag.STREET);
        tagsSupportedFromDispayRules.add(Tag.CITY);
    }

    /**
     * Returns a new pattern with the tags from firstTagIndex to lastTagIndex, both inclusive.
     */
    public static PredictionPattern getSubPattern(PredictionPattern pattern, int firstTagIndex, int lastTagIndex) {
        PredictionPattern newPattern = new PredictionPattern();
        // Both indexes are inclusive: for indexes 1 and 2 of [BRAND, STREET, CITY] the result is
        // [STREET, CITY]. If firstTagIndex exceeds lastTagIndex the loop never runs and the
        // pattern is empty.
        for (int i = firstTagIndex; i <= lastTagIndex; i++) {
            newPattern.addTag(pattern.getTag(i));
        }
        return newPattern;
    }

    public static PredictionPattern getOneBoxPredictionPatternFromDisPlayRules(Locale locale, ACCountry country,
                                                                               Tag firstTag) {
        PredictionPattern onePattern = new PredictionPattern();

        if (!tagsSupportedFromDispayRules.contains(firstTag)) {
            return onePattern;
        }

        String templateString = getDisplayTemplateString(locale, country, firstTag);
        List<Tag> tagList = DisplayFormatter.toTagList(templateString);
        // A template with no tags gives the same empty pattern as an unsupported first tag, so
        // callers cannot tell the two cases apart.
        if (tagList.isEmpty()) {
            return onePattern;
        }

        for (Tag tag : tagList) {
            onePattern.addTag(tag);
        }

        return onePattern;
    }

    public static String getDisplayTemplateString(Locale locale, ACCountry country, Tag firstTag) {
        DisplayFormatterTemplate.TemplateType templateType = getTemplateType(firstTag);
        // Tags other than CITY, STREET and BRAND have no template type, so they produce an empty
        // string instead of a template lookup.
        if (null == templateType) {
            return "";
        }

        return DisplayFormatterTemplate.getInstance()
                .getTemplate(locale, templateType, country.getIso3Name(), AddressLine.one);
    }

    private static DisplayFormatterTemplate.TemplateType getTemplateType(Tag firstTag) {
        switch (firstTag) {
            case CITY: {
                return DisplayFormatterTemplate.TemplateType.CITY_CENTER;
            }

            case STREET: {
                return DisplayFormatterTemplate.TemplateType.STREET;
            }

            case BRAND: {
                return DisplayFormatterTemplate.TemplateType.POI;
            }

            default: {
                return null;
            }
        }
    }


}
