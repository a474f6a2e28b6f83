/*
 * Builds one shared Thai entity analyzer holding an index-side and a query-side wrapper, each with
 * four analyzers in the same slot order. Admin and address come from the English set in the
 * matching use type, while the admin body and Thai instances are shared by both sides.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;

import org.apache.lucene.analysis.th.ThaiAnalyzer;
import org.apache.lucene.util.Version;

/**
 * Addres, Admin and Admin body reuse the english analyzers
 * Poi name use thai analyzer
 */
public class ThaiEntityAnalyzer extends QueryIndexAnalyzer{

    /**
     * Created eagerly at class initialization, so the constructor runs once and every getInstance
     * call returns this same object.
     */
    private static ThaiEntityAnalyzer instance = new ThaiEntityAnalyzer();
    
    public static ThaiEntityAnalyzer getInstance() {
        return instance;
    }
    
    private ThaiEntityAnalyzer() {
        EnglishEntityAnalyzer.EnglishAdminBodyAnalyzer adminBodyAnalyzer = new EnglishEntityAnalyzer.EnglishAdminBodyAnalyzer();
        // This ThaiAnalyzer and the admin body analyzer above are each passed to both wrappers;
        // only admin and address get a separate instance per use type.
        ThaiAnalyzer thaiAnalyzer = new ThaiAnalyzer(Version.LUCENE_45);
        EnglishEntityAnalyzer.EnglishAdminAnalyzer adminIndexAnalyzer = new EnglishEntityAnalyzer.EnglishAdminAnalyzer(AnalyzerUseType.Index);
        EnglishEntityAnalyzer.EnglishAddressAnalyzer addressIndexAnalyzer = new EnglishEntityAnalyzer.EnglishAddressAnalyzer(AnalyzerUseType.Index);
        // Arguments go in the order admin, admin body, POI name, address. The query wrapper below
        // keeps that order so both sides line up slot by slot.
        indexAnalyzer = new EntityAnalyzer(adminIndexAnalyzer, adminBodyAnalyzer, thaiAnalyzer, addressIndexAnalyzer);
        
        // for reuse english
        EnglishEntityAnalyzer.EnglishAdminAnalyzer adminQueryAnalyzer = new EnglishEntityAnalyzer.EnglishAdminAnalyzer(AnalyzerUseType.Query);
        EnglishEntityAnalyzer.EnglishAddressAnalyzer addressQueryAnalyzer = new EnglishEntityAnalyzer.EnglishAddressAnalyzer(AnalyzerUseType.Query);
        queryAnalyzer = new EntityAnalyzer(adminQueryAnalyzer, adminBodyAnalyzer, thaiAnalyzer, addressQueryAnalyzer);
    }
}
