/*
 * A single process-wide holder of the unified flag, which stays false until initConfig reads
 * isUnified from unified.properties in the given directory.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class Config {

    private static final String IS_UNIFIED = "isUnified";

    private static Config instance = new Config();

    private boolean isUnified = false;

    public boolean isUnified() {
        return isUnified;
    }

    public static Config getInstance() {
        return instance;
    }

    private Config() {
    }

    public void initConfig(String confDir) {
        // A null directory or a missing file returns without change, keeping the flag's current
        // value.
        if (confDir == null) {
            return;
        }

        File configFile = new File(confDir + "/unified.properties");
        if (!configFile.exists()) {
            return;
        }

        try (FileInputStream fis = FileUtils.openInputStream(configFile)) {
            Properties properties = new Properties();
            properties.load(fis);
            String isUnified = properties.getProperty(IS_UNIFIED);
            if (StringUtils.isNotEmpty(isUnified)) {
                // Boolean.valueOf is true only for "true" in any letter case; "yes" or "1" gives
                // false.
                this.isUnified = Boolean.valueOf(isUnified);
            }

        } catch (Exception e) {
            // Read or parse errors are printed and swallowed, leaving the flag as it was.
            e.printStackTrace();
        }

    }

}
