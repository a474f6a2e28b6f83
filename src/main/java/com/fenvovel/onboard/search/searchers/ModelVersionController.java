/*
 * Holds one process-wide flag that is read from a models/model.version properties file under a
 * given base directory. initModelVersion must be called to load it. Until then, or when the
 * directory is null or the file is absent, isContextual keeps its current value, which starts as
 * false.
 */
package com.fenvovel.onboard.search.searchers;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class ModelVersionController {

    private static final String IS_CONTEXTUAL = "isContextual";

    private boolean isContextual = false;

    public boolean isContextual() {
        return isContextual;
    }

    private static ModelVersionController instance = new ModelVersionController();

    private ModelVersionController() {
    }

    public static ModelVersionController getInstance(){
        return instance;
    }

    public void initModelVersion(String modelBaseDir) {
        if (modelBaseDir == null)
            return;

        File versionFile = new File(modelBaseDir + "/models/model.version");
        if (!versionFile.exists())
            return;

        try (FileInputStream propsInputStream = FileUtils.openInputStream(versionFile)) {
            Properties props = new Properties();
            props.load(propsInputStream);
            String isContextualStr = props.getProperty(IS_CONTEXTUAL);
            if (StringUtils.isNotEmpty(isContextualStr)) {
                // Boolean.valueOf gives true only for "true" in any letter case, and any other
                // non-empty value sets false.
                isContextual = Boolean.valueOf(isContextualStr);
            }
        } catch (Exception e) {
            // Read or parse errors are printed and swallowed, and the flag keeps its previous
            // value.
            e.printStackTrace();
        }
    }
}
