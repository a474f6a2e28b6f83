/*
 * Reads the states to process from the classpath file search/knowledge/state-config.csv, one
 * "country,id" pair per line. Each non-blank line becomes one StateConfiguration. A missing file
 * gives an empty list.
 */
package com.fenvovel.onboard.index.knowledge.statepair;

import com.fenvovel.onboard.index.knowledge.statepair.model.StateConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StateConfigurationUtil {
    private static final Logger logger = Logger.getLogger(StateConfigurationUtil.class);
    private static final String SEARCH_KNOWLEDGE_STATE_CONFIG_JSON = "search/knowledge/state-config.json";
    private static final String SEARCH_KNOWLEDGE_STATE_CONFIG_CSV = "search/knowledge/state-config.csv";
    private static final String COMMA = ",";

    public static List<StateConfiguration> getStateConfigurationList() {
        List<StateConfiguration> stateConfigList = new ArrayList<>();
        InputStream is = StateConfigurationUtil.class.getClassLoader().getResourceAsStream(SEARCH_KNOWLEDGE_STATE_CONFIG_CSV);
        if (is == null) {
            return stateConfigList;
        }
        // The reader decodes the file with the platform default charset.
        Reader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line;
        try {
            while ((line = br.readLine()) != null) {
                if (StringUtils.isNotBlank(line)) {
                    stateConfigList.add(parse(line));
                }
            }
            br.close();
            isr.close();
        } catch (IOException e) {
            logger.error("Could not load " + SEARCH_KNOWLEDGE_STATE_CONFIG_CSV, e);
        }
        return stateConfigList;
    }

    private static StateConfiguration parse(String content) {
        // For " DE , 12 " the outer trim and split give "DE " and " 12". These trim to country
        // "DE" and id 12.
        String[] contentArray = content.trim().split(COMMA);
        // Any line without exactly two comma-separated fields ends the whole process, not just the
        // parse of this line.
        if (contentArray.length != 2) {
            logger.error("Error in configuration file that column size greater than 2");
            System.exit(-1);
        }
        StateConfiguration configuration = new StateConfiguration();
        configuration.setCountry(contentArray[0].trim());
        // A non-numeric id makes Long.valueOf throw NumberFormatException, which is not caught
        // here.
        configuration.setId(Long.valueOf(contentArray[1].trim()));

        return configuration;
    }
}
