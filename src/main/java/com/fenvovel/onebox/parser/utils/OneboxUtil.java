/*
 * Small helpers for parser requests: choosing the request language, and logging the parsed paths
 * produced by one submodule.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class OneboxUtil {

    private OneboxUtil() {
        throw new IllegalStateException("Utility class");
    }

    public static ACLanguage getRequestLanguage(ParserRequest request) {
        ACLanguage language = ACLanguage.ENGLISH; // default

        // The locale's language is converted to an ISO 639-2/B code and parsed. A missing locale,
        // or a code that ACLanguage.parse cannot resolve, falls back to ENGLISH.
        if (request.getLocale() != null) {
            String code6392B = LanguageCode.getISO6392BLanguageCode(request.getLocale().getLanguage());
            language = ACLanguage.parse(code6392B);

            if (language == null) {
                language = ACLanguage.ENGLISH;
            }
        }

        return language;
    }

    public static void log(ParserContext parserContext, List<ParsedPath> pathList, String timerName,
                           String submoduleName) {
        List<ParsedPath> submodulePaths = new ArrayList<>();
        if (pathList == null || pathList.isEmpty())
            return;

        for (ParsedPath parsedPath : pathList) {
            // A path is kept when its module string contains submoduleName, and
            // StringUtils.contains gives false for a null module. Nothing is logged when the input
            // is null or empty or when no path matches.
            if (StringUtils.contains(parsedPath.getModule(), submoduleName)) {
                submodulePaths.add(parsedPath);
            }
        }

        if (submodulePaths.isEmpty())
            return;

        STimer.verbose(timerName, submodulePaths.toString());
        parserContext.getLogMap().put(timerName, submodulePaths.toString());
    }
}
