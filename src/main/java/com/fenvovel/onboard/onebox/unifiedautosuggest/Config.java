/*
 * Holds process-wide flags read from unified.properties in a given folder. The single eager
 * instance starts with isOneboxUnified and isUnified false and isEnableGlobalZip true. initConfig
 * overwrites each flag only when its key is present with non-empty text, and callers read the
 * results through the boolean getters. isConfigExist tells whether the file was found at all.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Loads the unified settings from a config file.
 */
public class Config {
    private static final String IS_ONEBOX_UNIFIED = "isOneboxUnified";
    private static final String IS_ENABLE_GLOBALZIP = "isEnableGlobalZip";
    private static final String IS_UNIFIED = "isUnified";
    private static Config instance = new Config();

    private boolean isOneboxUnified = false;
    private boolean isEnableGlobalZip = true;
    private boolean isConfigExist = false;
    private boolean isUnified = false;

    public static Config getInstance() {
        return instance;
    }

    private Config() {
    }

    /**
     * A null path or a folder without unified.properties returns early and leaves all fields as
     * they were. For "/opt/conf" the file read is "/opt/conf/unified.properties".
     */
    public void initConfig(String configFilePath) {
        if (configFilePath == null) {
            return;
        }
        File configFile = new File(configFilePath + "/unified.properties");
        if (!configFile.exists()) {
            return;
        }
        // Set before loading, so it stays true even when reading the file then fails.
        isConfigExist = true;
        FileInputStream is = null;
        try {
            is = FileUtils.openInputStream(configFile);
            Properties config = new Properties();
            config.load(is);
            String isOneboxUnifiedStr = config.getProperty(IS_ONEBOX_UNIFIED);
            String isEnableGlobalZipStr = config.getProperty(IS_ENABLE_GLOBALZIP);
            System.out.println("isEnableGlobalZipStr:" + isEnableGlobalZipStr);
            // Boolean.valueOf gives true only for "true" in any letter case; other text such as
            // "yes" or "1" gives false. A missing or empty value keeps the current setting.
            if (StringUtils.isNotEmpty(isOneboxUnifiedStr)) {
                isOneboxUnified = Boolean.valueOf(isOneboxUnifiedStr);
            }
            if (StringUtils.isNotEmpty(isEnableGlobalZipStr)) {
                isEnableGlobalZip = Boolean.valueOf(isEnableGlobalZipStr);
            }
            String isUnifiedStr = config.getProperty(IS_UNIFIED);
            if (StringUtils.isNotEmpty(isUnifiedStr)) {
                isUnified = Boolean.valueOf(isUnifiedStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    public boolean isConfigExist() {
        return isConfigExist;
    }

    public boolean isOneboxUnified() {
        return isOneboxUnified;
    }

    public boolean isEnableGlobalZip() {
        return isEnableGlobalZip;
    }

    public boolean isUnified() {
        return isUnified;
    }
}
