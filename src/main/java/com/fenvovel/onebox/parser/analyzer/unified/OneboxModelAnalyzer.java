/*
 * Chooses, per search field, the analyzer that text in that field goes through, based on the
 * region the process runs for. A single eagerly created instance is exposed through getInstance();
 * its createAnalyzer reads the current region, fills a map from field name to analyzer with one
 * block of entries per country or country group, and wraps that map so any field not listed falls
 * back to a lowercase analyzer. Most entries come from per-country entity analyzers through their
 * model, POI and street-body getters, and several Asian regions borrow the USA analyzers for their
 * English fields.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;

public class OneboxModelAnalyzer extends ComponentQueryIndexAnalyzer {

    /**
     * Created when the class loads, so the same object is returned from every getInstance() call.
     */
    private static OneboxModelAnalyzer instance = new OneboxModelAnalyzer();

    /**
     * Shared entry point; callers do not construct this class themselves.
     */
    public static OneboxModelAnalyzer getInstance() {
        return instance;
    }

    /**
     * The returned analyzer depends only on the current region; analyzerUseType is not read here,
     * so every use type gets the same field mapping.
     */
    @Override
    Analyzer createAnalyzer(AnalyzerUseType analyzerUseType) {

        // Keys are exact field names; PerFieldAnalyzerWrapper matches them as given, so a name
        // missing here silently falls back to the lowercase analyzer instead of failing.
        Map<String, Analyzer> fieldAnalyzers = new HashMap<>();
        // Read on each call, so a region change is seen by the next analyzer built; a null region
        // would make the switch below throw a NullPointerException.
        Region region = Region.getCurrentRegion();
        switch (region) {
            // North America adds three blocks of four fields, twelve in all, each block named with
            // a country suffix such as _usa.
            case NA:
                /*USA */
                fieldAnalyzers.put("model_usa", USAEntityAnalyzer.getInstance().getModelAnalyzer());
                // Within each block the pattern is fixed: model_ takes the model analyzer and
                // xmark_poi_ the POI analyzer.
                fieldAnalyzers.put("xmark_poi_usa", USAEntityAnalyzer.getInstance().getPoiAnalyzer());
                // xmark_street_ and street_body_ get the same street-body analyzer object, so both
                // fields are tokenized identically, e.g. "street_body_usa" and "xmark_street_usa"
                // share one chain.
                fieldAnalyzers.put("xmark_street_usa", USAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_usa", USAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /* CAN */
                fieldAnalyzers.put("model_can", CANEntityAnalyzer.getInstance().getModelAnalyzer());
                // Each getInstance() call returns the country's analyzer holder, and its getters
                // return the same analyzer objects each time, so repeated puts add no new
                // instances.
                fieldAnalyzers.put("xmark_poi_can", CANEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_can", CANEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_can", CANEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /* MEX */
                fieldAnalyzers.put("model_mex", MEXEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_mex", MEXEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_mex", MEXEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_mex", MEXEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                // Without this break, control would fall into the EU case and add all the European
                // fields to the North American map as well.
                break;
            // Europe registers twenty-one blocks of four entries, eighty-four fields, with one
            // block per country or country group.
            case EU:
                /*GBR and IRL*/
                fieldAnalyzers.put("model_gbr_irl", GBREntityAnalyzer.getInstance().getModelAnalyzer());
                // A group shares one analyzer set under a combined suffix, e.g.
                // "xmark_poi_gbr_irl" serves both countries with the GBR POI analyzer.
                fieldAnalyzers.put("xmark_poi_gbr_irl", GBREntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_gbr_irl", GBREntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_gbr_irl", GBREntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*FRA and MCO*/
                fieldAnalyzers.put("model_fra_mco", FRAEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_fra_mco", FRAEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_fra_mco", FRAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_fra_mco", FRAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*DEU, AUT and LIE*/
                fieldAnalyzers.put("model_deu_aut_lie", DEUEntityAnalyzer.getInstance().getModelAnalyzer());
                // Three-country groups work the same way: a single DEU analyzer set answers for
                // the whole _deu_aut_lie suffix.
                fieldAnalyzers.put("xmark_poi_deu_aut_lie", DEUEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_deu_aut_lie", DEUEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_deu_aut_lie", DEUEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*ITA, SMR and VAT*/
                fieldAnalyzers.put("model_ita_smr_vat", ITAEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_ita_smr_vat", ITAEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_ita_smr_vat", ITAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_ita_smr_vat", ITAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*NLD and BEL*/
                fieldAnalyzers.put("model_nld_bel", NLDEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_nld_bel", NLDEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_nld_bel", NLDEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_nld_bel", NLDEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*DNK*/
                fieldAnalyzers.put("model_dnk", DNKEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_dnk", DNKEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_dnk", DNKEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_dnk", DNKEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*ESP and PRT*/
                fieldAnalyzers.put("model_esp_prt", ESPEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_esp_prt", ESPEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_esp_prt", ESPEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_esp_prt", ESPEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*POL*/
                fieldAnalyzers.put("model_pol", POLEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_pol", POLEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_pol", POLEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_pol", POLEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*CHE and LUX*/
                fieldAnalyzers.put("model_che_lux", CHEEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_che_lux", CHEEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_che_lux", CHEEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_che_lux", CHEEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*FIN*/
                fieldAnalyzers.put("model_fin", FINEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_fin", FINEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_fin", FINEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_fin", FINEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*GRC*/
                fieldAnalyzers.put("model_grc", GRCEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_grc", GRCEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_grc", GRCEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_grc", GRCEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*TUR*/
                fieldAnalyzers.put("model_tur", TUREntityAnalyzer.getInstance().getModelAnalyzer());
                // The TUR block here matches the one in the TR case key for key, so Turkish fields
                // are analyzed the same whether the region is EU or TR.
                fieldAnalyzers.put("xmark_poi_tur", TUREntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_tur", TUREntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_tur", TUREntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*RUS*/
                fieldAnalyzers.put("model_rus", RUSEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_rus", RUSEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_rus", RUSEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_rus", RUSEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*ROU*/
                fieldAnalyzers.put("model_rou", ROUEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_rou", ROUEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_rou", ROUEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_rou", ROUEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*CZE*/
                fieldAnalyzers.put("model_cze", CZEEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_cze", CZEEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_cze", CZEEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_cze", CZEEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*SRB*/
                fieldAnalyzers.put("model_srb", SRBEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_srb", SRBEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_srb", SRBEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_srb", SRBEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*HUN*/
                fieldAnalyzers.put("model_hun", HUNEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_hun", HUNEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_hun", HUNEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_hun", HUNEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*MLT*/
                fieldAnalyzers.put("model_mlt", MLTEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_mlt", MLTEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_mlt", MLTEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_mlt", MLTEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*ALB*/
                fieldAnalyzers.put("model_alb", ALBEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_alb", ALBEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_alb", ALBEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_alb", ALBEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*LTU*/
                fieldAnalyzers.put("model_ltu", LTUEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_ltu", LTUEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_ltu", LTUEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_ltu", LTUEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*GEO*/
                fieldAnalyzers.put("model_geo", GEOEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_geo", GEOEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_geo", GEOEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_geo", GEOEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            // South America adds three blocks; the last uses the GUF analyzers for the combined
            // _guf_glp_mtq suffix.
            case SA:
                /*ARG */
                fieldAnalyzers.put("model_arg", ARGEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_arg", ARGEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_arg", ARGEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_arg", ARGEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /* BRA */
                fieldAnalyzers.put("model_bra", BRAEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_bra", BRAEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_bra", BRAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_bra", BRAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*GUF and other */
                fieldAnalyzers.put("model_guf_glp_mtq", GUFEntityAnalyzer.getInstance().getModelAnalyzer());
                // The GUF analyzer set covers all three codes in that suffix.
                fieldAnalyzers.put("xmark_poi_guf_glp_mtq", GUFEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_guf_glp_mtq", GUFEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_guf_glp_mtq", GUFEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            // A single block serves the whole ANZ region under the _anz suffix.
            case ANZ:
                /* ANZ */
                fieldAnalyzers.put("model_anz", ANZEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_anz", ANZEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_anz", ANZEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_anz", ANZEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            // China has one native entry, model_chn; POI and street fields exist only with the
            // _eng suffix and use the USA analyzers.
            case CN:
            	/*CHN and other */
            	fieldAnalyzers.put("model_chn", CHNEntityAnalyzer.getInstance().getModelAnalyzer());
            	// English-language fields reuse the USA analyzer objects, so they share a chain
            	// with "model_usa" and its siblings.
            	fieldAnalyzers.put("model_chn_eng", USAEntityAnalyzer.getInstance().getModelAnalyzer());
            	// Because no "xmark_poi_chn" key is added, such a field would fall through to the
            	// lowercase analyzer.
            	fieldAnalyzers.put("xmark_poi_chn_eng", USAEntityAnalyzer.getInstance().getPoiAnalyzer());
            	fieldAnalyzers.put("xmark_street_chn_eng", USAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
            	fieldAnalyzers.put("street_body_chn_eng", USAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
            	break;
            // Taiwan mirrors the China layout, with English fields again taken from the USA
            // analyzers.
            case TW:
            	/*TWN and other */
            	fieldAnalyzers.put("model_twn", TWModelAnalyzer.getInstance());
            	fieldAnalyzers.put("model_twn_eng", USAEntityAnalyzer.getInstance().getModelAnalyzer());
            	fieldAnalyzers.put("xmark_poi_twn_eng", USAEntityAnalyzer.getInstance().getPoiAnalyzer());
            	fieldAnalyzers.put("xmark_street_twn_eng", USAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
            	fieldAnalyzers.put("street_body_twn_eng", USAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
            	break;
            // Uses the same four Turkish keys as the EU block, so either region resolves
            // "model_tur" to the TUR model analyzer.
            case TR:
                /*TUR*/
                fieldAnalyzers.put("model_tur", TUREntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_tur", TUREntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_tur", TUREntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_tur", TUREntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            // A single Israeli block under the _isr suffix.
            case IL:
                /*ISR*/
                fieldAnalyzers.put("model_isr", ISREntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_isr", ISREntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_isr", ISREntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_isr", ISREntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            // Africa registers two separate blocks, _zaf and _egy, each with its own analyzer set.
            case AF:
                /*ZAF*/
                fieldAnalyzers.put("model_zaf", ZAFEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_zaf", ZAFEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_zaf", ZAFEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_zaf", ZAFEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*EGY*/
                fieldAnalyzers.put("model_egy", EGYEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_egy", EGYEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_egy", EGYEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_egy", EGYEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            // Middle East uses one block keyed by the region-wide _mea suffix rather than a
            // country code.
            case MEA:
                /*MEA*/
                fieldAnalyzers.put("model_mea", MEAEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_mea", MEAEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_mea", MEAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_mea", MEAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            // South-East Asia adds three native blocks plus an English Thai block, sixteen fields
            // in all.
            case SEA:
                /* SGP */
                fieldAnalyzers.put("model_sgp", SGPEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_sgp", SGPEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_sgp", SGPEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_sgp", SGPEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /* PHL */
                fieldAnalyzers.put("model_phl", PHLEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_phl", PHLEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_phl", PHLEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_phl", PHLEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                /*THA and English */
                fieldAnalyzers.put("model_tha", THAEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_tha", THAEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_tha", THAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_tha", THAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                // Thai English fields use the USA analyzers, so they tokenize exactly like the NA
                // English fields.
                fieldAnalyzers.put("model_tha_eng", USAEntityAnalyzer.getInstance().getModelAnalyzer());
                fieldAnalyzers.put("xmark_poi_tha_eng", USAEntityAnalyzer.getInstance().getPoiAnalyzer());
                fieldAnalyzers.put("xmark_street_tha_eng", USAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                fieldAnalyzers.put("street_body_tha_eng", USAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            // Korea builds new analyzer objects on every call through constructors taking a
            // language, so each field, even two of the same language, gets its own instance.
            case KR:
                // The native model field uses KRModelAnalyzer with no language argument, while the
                // other Korean fields pass ACLanguage.KOREAN or ACLanguage.ENGLISH.
                fieldAnalyzers.put("model_kor", new KRModelAnalyzer());
                fieldAnalyzers.put("model_kor_eng", new ModelAnalyzer(ACLanguage.ENGLISH));
                fieldAnalyzers.put("xmark_poi_kor_eng", new PoiAnalyzer(ACLanguage.ENGLISH));
                // Street fields are paired as in other regions: xmark_street_ and street_body_
                // with the same language get analyzers built the same way, though as separate
                // objects.
                fieldAnalyzers.put("xmark_street_kor_eng", new StreetBodyAnalyzer(ACLanguage.ENGLISH));
                fieldAnalyzers.put("xmark_poi_kor", new PoiAnalyzer(ACLanguage.KOREAN));
                fieldAnalyzers.put("xmark_street_kor", new StreetBodyAnalyzer(ACLanguage.KOREAN));
                fieldAnalyzers.put("street_body_kor_eng", new StreetBodyAnalyzer(ACLanguage.ENGLISH));
                fieldAnalyzers.put("street_body_kor", new StreetBodyAnalyzer(ACLanguage.KOREAN));
                break;
            // An unknown region only logs to standard error; the map stays empty and the wrapper
            // below still gets built.
            default:
                // With an empty map every field, "model_usa" included, goes to the lowercase
                // fallback analyzer.
                System.err.println("Region NOT defined!");
        }
        // Fields found in the map use their mapped analyzer and all others use LowercaseAnalyzer;
        // e.g. under NA "street_body_usa" gets the USA street chain, while under EU the same field
        // gets plain lowercasing.
        return new PerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), fieldAnalyzers);
    }
}
