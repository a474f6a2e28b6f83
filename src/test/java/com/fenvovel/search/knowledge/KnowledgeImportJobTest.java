package com.fenvovel.search.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.index.IndexRoot;
import com.fenvovel.onboard.index.LocalPostgres;
import com.fenvovel.onboard.index.ToolProcess;
import com.fenvovel.search.knowledge.country.CountryKnowledgeRepository;
import com.fenvovel.search.knowledge.country.CountryKnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.country.CountryKnowledgeType;
import com.fenvovel.search.knowledge.state.StateKnowledgeRepositoryFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The knowledge generators as a user runs them, each in the working folder where they write
 * core/resource/misc/knowledge-core/others/*.ser and core/src/.../cleaning/resources/country/*.txt:
 * the country and state importers on a few lines of made-up data (a data folder first on the class
 * path, importservice/data/country/countryTranslation.txt in the working folder), then the search
 * side reads the .ser files back (main below, in its own JVM); ExtractGeoCoodingData on road names
 * in a throwaway PostgreSQL (knowledge/cleaning/rdf.sql) and CleanKnowledge on its street file.
 */
public class KnowledgeImportJobTest {
    private static final String OTHERS = "core/resource/misc/knowledge-core/others/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void importersWriteTheKnowledgeTheSearchSideReads() throws Exception {
        File work = tmp.getRoot();
        File data = new File(work, "data");
        write(data, "countryData.txt", "USA\tUnited States\nUSA\tAmerica\nCAN\tCanada\nCHN\tChina\nFRA\tFrance\n");
        write(data, "countryRegionConfig.properties", "NA.denali = USA,CAN\n");
        write(data, "stateData.txt", "bj\tBeijing\t北京\nsh\tShanghai\t上海\n");
        write(work, "importservice/data/country/countryTranslation.txt",
                "USA|ENG:United States|FRE:États-Unis\nCAN|ENG:Canada|FRE:Canada\n");
        new File(work, OTHERS + "denali/na").mkdirs();
        List<File> cp = Collections.singletonList(data);
        // the data files and the output are UTF-8, as under a UTF-8 locale
        List<String> utf8 = Collections.singletonList("-Dfile.encoding=UTF-8");
        ToolProcess.run(work, cp, utf8, "com.fenvovel.search.knowledge.country.ImportCountryKnowledge");
        ToolProcess.run(work, cp, utf8, "com.fenvovel.search.knowledge.country.ImportCountryTranslationKnowledge");
        ToolProcess.run(work, cp, utf8, "com.fenvovel.search.knowledge.state.ImportStateKnowledge");

        List<String> resource = Arrays.asList("-Dfile.encoding=UTF-8",
                "-Dsearch.resource=" + new File(work, "core/resource"));
        // all countries of countryData.txt the knowledge supports (FRA is not), translations, states
        List<File> noFolder = Collections.emptyList();
        assertEquals("america=USA china=CHN france=null USA/FRE=États-Unis bj=北京",
                lastLine(ToolProcess.run(work, noFolder, resource, KnowledgeImportJobTest.class.getName())));
        // the NA/denali file holds only the countries countryRegionConfig.properties names for it
        assertEquals("america=USA china=null france=null USA/FRE=États-Unis bj=北京",
                lastLine(ToolProcess.run(work, noFolder, resource, KnowledgeImportJobTest.class.getName(), "denali",
                        "na")));

        LocalPostgres pg = LocalPostgres.start();
        try {
            // the shipped databaseDetails.properties reads USA from database rdf
            pg.createDatabase("rdf", IndexRoot.resource("/knowledge/cleaning/rdf.sql"));
            String country = "core/src/com/fenvovel/search/knowledge/cleaning/resources/country/";
            new File(work, country).mkdirs();
            ToolProcess.run(work, Collections.<File>emptyList(), Arrays.asList("-Dgeodb.url=" + pg.jdbcUrl(""),
                    "-Dgeodb.user=postgres", "-Dgeodb.password="),
                    "com.fenvovel.search.knowledge.cleaning.ExtractGeoCoodingData");
            List<String> street = FileUtils.readLines(new File(work, country + "USA_Street.txt"), StandardCharsets.UTF_8);
            assertEquals("ENG\tStreet\tN\tN\t2", street.get(1));
            assertEquals(3, street.size() - 1);
            List<String> direction = FileUtils.readLines(new File(work, country + "USA_Direction.txt"),
                    StandardCharsets.UTF_8);
            assertEquals(2, direction.size() - 1);

            String unknown = ToolProcess.run(work, Collections.singletonList(new File(work, "core/src")), utf8,
                    "com.fenvovel.search.knowledge.cleaning.CleanKnowledge");
            // a prefix type no knowledge root holds, its hyphen removed
            assertTrue(unknown, unknown.contains("USA\tENG\tWalkWay\tY\tN\t1"));
        } finally {
            pg.stop();
        }
    }

    /** Reads the knowledge back as the search side does; args: optional product and region. */
    public static void main(String[] args) {
        if (args.length == 2) {
            CountryKnowledgeRepositoryFactory.setProductAndRegion(args[0], args[1]);
        }
        CountryKnowledgeRepository countries = CountryKnowledgeRepositoryFactory.getCountryKnowledgeRepository();
        StringBuilder line = new StringBuilder();
        for (String name : new String[] {"america", "china", "france"}) {
            CountryKnowledgeType type = countries.getCountry(name);
            line.append(name).append('=').append(type == null ? null : type.getIso3_code()).append(' ');
        }
        line.append("USA/FRE=").append(countries.getCountryName("USA", "FRE")).append(" bj=")
                .append(StateKnowledgeRepositoryFactory.getStateKnowledgeRepository()
                        .getNormalizedStateName("bj", ACLanguage.CHINESE));
        System.out.println(line);
    }

    private static void write(File dir, String name, String content) throws Exception {
        FileUtils.writeStringToFile(new File(dir, name), content, StandardCharsets.UTF_8);
    }

    private static String lastLine(String output) {
        String[] lines = output.trim().split("\n");
        return lines[lines.length - 1];
    }
}
