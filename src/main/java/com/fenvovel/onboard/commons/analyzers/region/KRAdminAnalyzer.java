/*
 * For one use type, builds the field-to-analyzer mapping for administrative areas. It starts from
 * the shared KR admin map, adds English and Chinese admin-body analyzers for the city and locality
 * body fields, and wraps the result so unmapped fields are only lowercased.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;

public class KRAdminAnalyzer extends ComponentQueryIndexAnalyzer {
    private static KRAdminAnalyzer instance = new KRAdminAnalyzer();

    public static KRAdminAnalyzer getInstance(){
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType analyzerUseType) {
        Map<String, Analyzer> analyzerMap = new HashMap<>();
        // Taken first; the body keys added below do not occur in the shared map, so nothing from
        // it is replaced.
        analyzerMap.putAll(KRCommonAnalyzer.createKRCommonAnalyzerMap(analyzerUseType));

        // One analyzer object per language is fetched once and stored under both the city and
        // locality body keys.
        Analyzer enAdminBodyAnalyzer = EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getAdminBodyAnalyzer();
        analyzerMap.put("city_body_eng", enAdminBodyAnalyzer);
        analyzerMap.put("locality_body_eng", enAdminBodyAnalyzer);

        Analyzer chtAdminBodyAnalyzer = ChineseEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getAdminBodyAnalyzer();
        analyzerMap.put("city_body_cht", chtAdminBodyAnalyzer);
        analyzerMap.put("locality_body_cht", chtAdminBodyAnalyzer);

        return new PerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }


}
