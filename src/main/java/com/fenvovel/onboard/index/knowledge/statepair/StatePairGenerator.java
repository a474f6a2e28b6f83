/*
 * Builds, for each configured state, a pair of its current names and its names in earlier
 * quarters, then writes all pairs as JSON. For each state it walks the quarters from start to end
 * and looks up each quarter's address product metadata to get its database schema. It then reads
 * the state's admin record by id from that schema and converts its names. One shared
 * IndexingContext carries the countries and region, and its schema is overwritten before each DAO
 * is made. A metadata or write failure exits the process.
 */
package com.fenvovel.onboard.index.knowledge.statepair;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.utils.IndexPublishHelper;
import com.fenvovel.onboard.db.dao.TgAdminDao;
import com.fenvovel.onboard.db.dao.impl.view.TgAdminViewDao;
import com.fenvovel.onboard.db.model.TgAdmin;
import com.fenvovel.onboard.db.model.TgName;
import com.fenvovel.onboard.db.model.TgTranslatedName;
import com.fenvovel.onboard.index.utils.json.JsonUtils;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.knowledge.statepair.model.StateConfiguration;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.address.helper.model.RichStatePair;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Generates StatePair.json, which holds the previous / current names of the configured states
 * over a range of quarters.
 */
public class StatePairGenerator {
    private static Logger logger = Logger.getLogger(StatePairGenerator.class);

    public static void main(String[] args) {
        // Expects exactly five arguments; the region text goes through Region.parse.
        if (args.length != 5) {
            System.out.println("Usage: StatePairGenerator <product> <region> <start quarter> <end quarter> <output folder>");
            System.exit(1);
        }
        new StatePairGenerator().generate(args[0], Region.parse(args[1]), args[2], args[3], args[4]);
    }

    public void generate(String product, Region region, String startQuarter, String endQuarter, String outputPath) {
        // Equal quarters, compared without case, leave no earlier state to compare, so no file is
        // written.
        if (startQuarter.equalsIgnoreCase(endQuarter)) {
            logger.info("Do not need to generate state pair for quarter : " + startQuarter + " -- " + endQuarter);
            return;
        }
        List<RichStatePair> statePairList = new ArrayList<>();
        IndexingContext context = initAdminDaoContext(region);
        for (StateConfiguration configuration : StateConfigurationUtil.getStateConfigurationList()) {
            RichStatePair pair = new RichStatePair();
            // Quarters run oldest first, so each quarter before the end one adds a previous state
            // and the end quarter sets the current state. "16q3" to "17q1" gives previous states
            // for 16q3 and 16q4 and the current state for 17q1. An empty quarter list leaves the
            // pair with no country and no states.
            List<String> quarters = generateQuarters(startQuarter, endQuarter);
            for (String quarter : quarters) {
                ProductMeta productMeta = null;
                try {
                    productMeta = IndexPublishHelper.getProductMeta(product, region.getRegionName(), "address", quarter, null);
                } catch (SearchFlowException e) {
                    logger.error("Could not find meta info for " + product + ", " + region + ", " + quarter, e);
                    // Missing metadata ends the run, so productMeta is never used while null.
                    System.exit(-1);
                }
                pair.setCountry(configuration.getCountry());
                if (endQuarter.equalsIgnoreCase(quarter)) {
                    // getRichState returns null when the id has no admin record in that schema, so
                    // the current state can be null.
                    RichState currentState = getRichState(context, productMeta, configuration);
                    pair.setCurrentState(currentState);
                    break;
                }
                // A previous state is also null for any quarter whose schema lacks the record.
                pair.addPreviousState(getRichState(context, productMeta, configuration));
            }
            statePairList.add(pair);
        }
        try {
            // The output file is always StatePair.json inside outputPath.
            FileUtils.writeStringToFile(new File(outputPath + File.separator + "StatePair.json"), JsonUtils.toJson(statePairList));
        } catch (IOException e) {
            logger.error("Write StatePair.json failed.", e);
            System.exit(-1);
        }
    }


    private IndexingContext initAdminDaoContext(Region region) {
        List<IndexCountry> indexCountryList = new ArrayList<>();
        // Every configured country is added so that the context covers all of them; the CSV is
        // read a second time here.
        for (StateConfiguration configuration : StateConfigurationUtil.getStateConfigurationList()) {
            IndexCountry indexCountry = new IndexCountry();
            indexCountry.setCountry(ACCountry.parseBasicCountry(configuration.getCountry()));
            indexCountryList.add(indexCountry);
        }
        IndexingContext context = new IndexingContext();
        IndexArea indexArea = new IndexArea();
        indexArea.setIndexCountryList(indexCountryList);
        context.setArea(indexArea);
        context.setRegion(region);
        return context;
    }

    private TgAdminDao getAdminDao(IndexingContext config, String dbSchema) {
        // Overwrites the schema on the shared context, then makes a new DAO from that context for
        // this one lookup.
        config.setDbSchema(dbSchema);
        return new TgAdminViewDao(config);
    }

    private static class QuaterDefine {
        /**
         * Quarter names from "15q1" through "49q4": 35 years of four quarters each, 140 names in
         * time order.
         */
        static List<String> orderedQuaters = new ArrayList<>();

        static {
            for (int i = 15; i < 50; i++) {
                orderedQuaters.add(i + "q" + 1);
                orderedQuaters.add(i + "q" + 2);
                orderedQuaters.add(i + "q" + 3);
                orderedQuaters.add(i + "q" + 4);
            }
        }
    }

    private List<String> generateQuarters(String startQuarter, String endQuarter) {
        List<String> quarters = new ArrayList<>();
        boolean shouldCollect = false;
        for (String quarterName : QuaterDefine.orderedQuaters) {
            // Collecting starts at the start quarter and runs through the end quarter, which is
            // added before the break. Both comparisons ignore case.
            if (quarterName.equalsIgnoreCase(startQuarter) || shouldCollect) {
                shouldCollect = true;
                quarters.add(quarterName);
            }
            // If the end quarter comes before the start quarter, the loop stops with an empty
            // list. An end quarter not in the table makes collection run to "49q4", and a start
            // quarter not in the table gives an empty list.
            if (quarterName.equalsIgnoreCase(endQuarter)) {
                break;
            }
        }
        return quarters;
    }

    private RichState getRichState(IndexingContext context, ProductMeta productMeta, StateConfiguration configuration) {
        TgAdminDao tgAdminDao = getAdminDao(context, productMeta.getCurSchema());
        // The configured id selects the state's admin record in the schema for that quarter.
        TgAdmin admin = tgAdminDao.findById(configuration.getId());
        if (admin != null) {
            return parse(admin);
        }
        return null;
    }

    private RichState parse(TgAdmin tgAdmin) {
        RichState richState = new RichState();
        if (CollectionUtils.isNotEmpty(tgAdmin.getNameList())) {
            for(TgName tgName : tgAdmin.getNameList()) {
                // ON names are added as official names and AN names as alternative names. Both
                // also add their translations, plus an abbreviation or synonym entry when the
                // name's form is ABBR or SYNO. Names of any other type are ignored.
                switch (tgName.getNameType()) {
                    case ON:
                        richState.addOfficalNames(Arrays.asList(getRichName(tgName)));
                        richState.addTnNames(getTransRichNameList(tgName));
                        richState.addAbbrNames(getRichNameList(tgName, TGDBAttributeName.Form.ABBR));
                        richState.addSynoNames(getRichNameList(tgName, TGDBAttributeName.Form.SYNO));
                        break;
                    case AN:
                        richState.addAlternativeNames(Arrays.asList(getRichName(tgName)));
                        richState.addTnNames(getTransRichNameList(tgName));
                        richState.addAbbrNames(getRichNameList(tgName, TGDBAttributeName.Form.ABBR));
                        richState.addSynoNames(getRichNameList(tgName, TGDBAttributeName.Form.SYNO));
                        break;
                    default:
                        break;
                }
            }
        }
        return richState;
    }

    private List<RichName> getRichNameList(TgName tgName, TGDBAttributeName.Form form) {
        List<RichName> result = new ArrayList<>();
        // Compares enum constant names, so the list holds one entry when the name's form matches
        // and is empty otherwise.
        if (tgName.getForm().name().equals(form.name())) {
            result.add(getRichName(tgName));
        }
        return result;
    }

    private List<RichName> getTransRichNameList(TgName tgName) {
        List<RichName> result = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(tgName.getTransNameList())) {
            for (TgTranslatedName tgTranslatedName : tgName.getTransNameList()) {
                RichName transRichName = new RichName();
                transRichName.setName(tgTranslatedName.getName());
                transRichName.setLanguage(tgTranslatedName.getLanguage());
                result.add(transRichName);
            }
        }
        return result;
    }

    private RichName getRichName(TgName tgName) {
        RichName richName = new RichName();
        richName.setName(tgName.getName());
        richName.setLanguage(tgName.getLanguage());
        return richName;
    }
}
