/*
 * Runs the geographic dictionary build as a command-line program. It parses and checks the
 * arguments against the program, region and mode configuration. It then sets up standardization
 * and unpacking for the countries found in the address data and opens the log under the dictionary
 * directory. After that it runs collect, merge, process, index build, meta-info writing, reporting
 * and cleaning in that fixed order. Each stage is built from the same BuilderArguments, and the
 * log is closed only after the last stage returns.
 */
package com.fenvovel.onboard.index.knowledge.geodic;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.utils.SpaceIdUtils;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.index.knowledge.geodic.clean.Cleaner;
import com.fenvovel.onboard.index.knowledge.geodic.collector.Collector;
import com.fenvovel.onboard.index.knowledge.geodic.dataprocess.DataProcessor;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.index.DicIndexBuilder;
import com.fenvovel.onboard.index.knowledge.geodic.merge.Merger;
import com.fenvovel.onboard.index.knowledge.geodic.metainfo.MetaInfoWriter;
import com.fenvovel.onboard.index.knowledge.geodic.statistics.ReportGenerator;
import com.fenvovel.onboard.index.knowledge.geodic.util.ArgumentsParser;
import com.fenvovel.onboard.index.knowledge.geodic.util.IndexDirectoryParser;
import com.fenvovel.onboard.index.knowledge.geodic.util.LogUtils;
import com.fenvovel.onboard.index.knowledge.geodic.util.SimpleLogger;
import com.fenvovel.onboard.index.knowledge.geodic.util.config.ConfigLoader;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DictionaryBuilder {
    /**
     * Takes the enabled country list from the keys of the address map read at the index
     * directory's address data path. A null or empty map fails the whole build with
     * IllegalArgumentException before the cache or unpacker is touched.
     */
    private static void initSearchService(final BuilderArguments args) {
        Map<String, String> addressMap = SpaceIdUtils.getAddressMap(new IndexDirectoryParser(args.getIndexDir()).getAddressDataPath());
        if ((addressMap != null) && !addressMap.isEmpty()) {
            Set<String> countries = SpaceIdUtils.getCountries(addressMap);
            List<ACCountry> enabledCountries = new ArrayList<ACCountry>();
            for (String country : countries) {
                enabledCountries.add(ACCountry.parseBasicCountry(country));
            }
            StdCacheManager.initialize(enabledCountries);
            UnPackerFactory.init(args.getIndexDir());
        } else {
            throw new IllegalArgumentException("Invalid address data directory");
        }
    }

    /**
     * On a parse error it logs the message, prints usage and exits with -1, so the final return is
     * reached only with a non-null parser.
     */
    private static BuilderArguments getArguments(final String[] args) {
        ArgumentsParser parser = null;
        try {
            parser = new ArgumentsParser(args);
        } catch (IllegalArgumentException e) {
            SimpleLogger.log(DictionaryBuilder.class, e.getMessage());
            ArgumentsParser.usage();
            System.exit(-1);
        }

        return parser.getArguments();
    }

    /**
     * The arguments count as valid only if the configuration looked up for this program, region
     * and mode reports itself valid.
     */
    private static boolean validArguments(final BuilderArguments args) {
        return ConfigLoader.getConfiguration(args.getProgram(),
                                             args.getRegion(),
                                             args.getMode()).isValid();
    }

    public static void main(final String[] args) {
        BuilderArguments builderArgs = getArguments(args);

        // A help request also exits with status -1, the same as a parse error, and runs no
        // configuration check.
        if (builderArgs.isShowHelp()) {
            ArgumentsParser.usage();
            System.exit(-1);
        }

        if (!validArguments(builderArgs)) {
            throw new IllegalArgumentException("Invalid program or invalid region, please check configuration file.");
        }

        // This runs before LogUtils is initialized, so its failures surface as exceptions and not
        // in the build log.
        initSearchService(builderArgs);

        DicDirectoryHelper dicDir = new DicDirectoryHelper(builderArgs.getIndexDir());

        LogUtils.instance().init(dicDir.getLogDir());

        // The stages run strictly one after another on this thread; an exception in any stage
        // stops the later ones and leaves the log unclosed.
        Collector collector = new Collector(builderArgs);
        collector.collect();

        Merger merger = new Merger(builderArgs);
        merger.merge();

        DataProcessor processor = new DataProcessor(builderArgs);
        processor.process();

        DicIndexBuilder indexBuilder = new DicIndexBuilder(builderArgs);
        indexBuilder.build();

        MetaInfoWriter metaWriter = new MetaInfoWriter(builderArgs);
        metaWriter.write();

        ReportGenerator reporter = new ReportGenerator(builderArgs);
        reporter.run();

        Cleaner cleaner = new Cleaner(builderArgs);
        cleaner.clean();

        LogUtils.instance().closeLog();
    }
}
