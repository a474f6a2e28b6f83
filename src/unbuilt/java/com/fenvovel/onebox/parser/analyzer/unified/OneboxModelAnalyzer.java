/*
 * Builds a per-field Lucene analyzer for the region returned by Region.getCurrentRegion(). Each
 * branch of the switch registers country-specific analyzers under field names. The result is a
 * PerFieldAnalyzerWrapper that sends every other field to CommonAnalyzer.LowercaseAnalyzer. Nearly
 * every country group follows one pattern of four keys, model_<suffix>, xmark_poi_<suffix>,
 * xmark_street_<suffix> and street_body_<suffix>, each filled from the same entity analyzer
 * singleton. The region is read each time createAnalyzer runs, so the set of mapped fields depends
 * on the region in effect at that call, while one shared instance of this class is exposed through
 * getInstance.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.address.common.datatype.Region;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;

public class OneboxModelAnalyzer extends ComponentQueryIndexAnalyzer {
    /**
     * Created eagerly when the class is initialized; getInstance hands this same object to every
     * caller.
     */
    private static OneboxModelAnalyzer instance = new OneboxModelAnalyzer();
    public static OneboxModelAnalyzer getInstance() {
        return instance;
    }

    /**
     * Returns a new wrapper on each call, built from a freshly filled map. The map is handed to
     * the wrapper and not kept in this class, so calls share nothing except the entity analyzer
     * singletons whose getters supply the analyzers.
     */
    @Override
    Analyzer createAnalyzer(AnalyzerUseType type){
        // Keys must match field names exactly. PerFieldAnalyzerWrapper looks a field up by its
        // whole name, so a misspelled or differently cased key silently falls back to the
        // lowercase default.
        Map<String,Analyzer> map=new HashMap<String,Analyzer>();
        // If this returns null, the enum switch below throws NullPointerException before any entry
        // is added.
        Region currentRegion = Region.getCurrentRegion();
        // Only one branch runs, and its entries make up the whole map. Fields of a country outside
        // the current region, for example model_pol when the region is NA, fall through to the
        // lowercase default.
        switch (currentRegion){
            case NA:
                // Calling getInstance triggers the entity analyzer class's static initializer on
                // first use. Only the entity analyzer classes named in the branch that runs are
                // initialized by this method.
                map.put("model_usa", USAEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_usa", USAEntityAnalyzer.getInstance().getPoiAnalyzer());
                // xmark_street keys get the street body analyzer, not a separate one. So
                // xmark_street_usa and street_body_usa are both analyzed with what
                // getStreetBodyAnalyzer returns.
                map.put("xmark_street_usa", USAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_usa", USAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                // Each country block repeats the four-key pattern with its own suffix. Adding a
                // country means adding all four keys, or the missing names fall back to the
                // lowercase default.
                map.put("model_can", CANEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_can", CANEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_can", CANEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_can", CANEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_mex", MEXEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_mex", MEXEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_mex", MEXEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_mex", MEXEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                // Without this break the NA case would fall into EU and add all of those entries
                // as well.
                break;
            case EU:
                // A suffix can join several codes, as gbr_irl does here. The key is matched whole,
                // so a field named model_gbr would not find this entry.
                map.put("model_gbr_irl", GBREntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_gbr_irl", GBREntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_gbr_irl", GBREntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_gbr_irl", GBREntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_fra_mco", FRAEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_fra_mco", FRAEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_fra_mco", FRAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_fra_mco", FRAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_deu_aut_lie", DEUEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_deu_aut_lie", DEUEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_deu_aut_lie", DEUEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_deu_aut_lie", DEUEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_ita_smr_vat", ITAEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_ita_smr_vat", ITAEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_ita_smr_vat", ITAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_ita_smr_vat", ITAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_nld_bel", NLDEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_nld_bel", NLDEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_nld_bel", NLDEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_nld_bel", NLDEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_dnk", DNKEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_dnk", DNKEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_dnk", DNKEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_dnk", DNKEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_esp_prt", ESPEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_esp_prt", ESPEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_esp_prt", ESPEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_esp_prt", ESPEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_pol", POLEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_pol", POLEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_pol", POLEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_pol", POLEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_che_lux", CHEEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_che_lux", CHEEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_che_lux", CHEEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_che_lux", CHEEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_fin", FINEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_fin", FINEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_fin", FINEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_fin", FINEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_grc", GRCEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_grc", GRCEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_grc", GRCEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_grc", GRCEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                // The same four _tur keys are also registered by the TR case, so these fields are
                // mapped whether the region is EU or TR.
                map.put("model_tur", TUREntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_tur", TUREntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_tur", TUREntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_tur", TUREntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_rus", RUSEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_rus", RUSEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_rus", RUSEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_rus", RUSEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_rou", ROUEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_rou", ROUEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_rou", ROUEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_rou", ROUEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_cze", CZEEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_cze", CZEEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_cze", CZEEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_cze", CZEEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_srb", SRBEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_srb", SRBEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_srb", SRBEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_srb", SRBEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_hun", HUNEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_hun", HUNEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_hun", HUNEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_hun", HUNEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_mlt", MLTEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_mlt", MLTEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_mlt", MLTEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_mlt", MLTEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_alb", ALBEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_alb", ALBEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_alb", ALBEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_alb", ALBEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_ltu", LTUEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_ltu", LTUEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_ltu", LTUEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_ltu", LTUEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_geo", GEOEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_geo", GEOEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_geo", GEOEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_geo", GEOEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            case SA:
                map.put("model_arg", ARGEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_arg", ARGEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_arg", ARGEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_arg", ARGEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_bra", BRAEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_bra", BRAEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_bra", BRAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_bra", BRAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            case ANZ:
                // This branch maps the single suffix anz to ANZEntityAnalyzer, and no other
                // country block is added for this region.
                map.put("model_anz", ANZEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_anz", ANZEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_anz", ANZEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_anz", ANZEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            case CN:
                // The model field uses CHNEntityAnalyzer.getAnalyzer(), a single analyzer. No
                // xmark_poi_chn, xmark_street_chn or street_body_chn keys are added, so those
                // names would get the lowercase default.
                map.put("model_chn", CHNEntityAnalyzer.getInstance().getAnalyzer());

                // The _eng fields reuse the USA analyzers. So under CN, street_body_chn_eng is
                // analyzed with the same USAEntityAnalyzer street body analyzer that
                // street_body_usa gets under NA.
                map.put("model_chn_eng", USAEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_chn_eng", USAEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_chn_eng", USAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_chn_eng", USAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            case TW:
                // TW mirrors CN with twn suffixes: CHNEntityAnalyzer.getAnalyzer() serves
                // model_twn, and the USA analyzers serve the four _twn_eng fields.
                map.put("model_twn", CHNEntityAnalyzer.getInstance().getAnalyzer());

                map.put("model_twn_eng", USAEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_twn_eng", USAEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_twn_eng", USAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_twn_eng", USAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            case TR:
                // Same four keys and analyzers as the tur block in the EU case, but alone: under
                // TR no other country is mapped.
                map.put("model_tur", TUREntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_tur", TUREntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_tur", TUREntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_tur", TUREntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            case IL:
                map.put("model_isr", ISREntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_isr", ISREntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_isr", ISREntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_isr", ISREntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            case AF:
                // Two groups, zaf and egy, are added in this branch, each with the full set of
                // four keys.
                map.put("model_zaf", ZAFEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_zaf", ZAFEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_zaf", ZAFEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_zaf", ZAFEntityAnalyzer.getInstance().getStreetBodyAnalyzer());

                map.put("model_egy", EGYEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_egy", EGYEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_egy", EGYEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_egy", EGYEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            case MEA:
                map.put("model_mea", MEAEntityAnalyzer.getInstance().getModelAnalyzer());
                map.put("xmark_poi_mea", MEAEntityAnalyzer.getInstance().getPoiAnalyzer());
                map.put("xmark_street_mea", MEAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                map.put("street_body_mea", MEAEntityAnalyzer.getInstance().getStreetBodyAnalyzer());
                break;
            // Any Region value not listed above lands here. The message goes to standard error and
            // no exception is thrown. The method still returns a wrapper with an empty map, so
            // every field is analyzed by the lowercase default.
            default:
                System.err.println("Region NOT defined!");
                break;
        }
        // Any field without a map entry uses CommonAnalyzer.LowercaseAnalyzer. Trace: with region
        // EU, a field named street_body_fra_mco resolves to FRAEntityAnalyzer's street body
        // analyzer, while a field named city, or model_arg, resolves to the default.
        return new PerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), map);
    }

}
