/*
 * Loads a metainfo.properties file from a given directory and exposes its six required entries as
 * upper-cased strings, with REGION also parsed into a Region. The constructor loads and validates
 * in one step, so a built instance has every key non-blank and a REGION that Region.valueOf
 * accepts. Load failures and validation failures surface as plain Exceptions with different
 * messages.
 */
package com.fenvovel.onboard.search.metainfo;

import com.fenvovel.address.common.datatype.Region;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

public class IndexMetaInfoService {

    public static final String CONFIG_FILE="metainfo.properties";
    private PropertiesConfiguration configuration = new PropertiesConfiguration();
    public IndexMetaInfoService(String path) throws Exception {
        // The file name is joined with a slash, so a directory "conf" becomes
        // "conf/metainfo.properties".
        path=path+"/"+CONFIG_FILE;
        try {
            configuration.load(path);
            checkParamenters();
        } catch (ConfigurationException e) {
           throw new Exception("Can't load "+path, e);
        }catch (IllegalArgumentException e) {
            throw new Exception(path+" contains error", e);
        }
    }

    private void checkParamenters() throws IllegalArgumentException{
        for(MetaKey metaKeyInfo : MetaKey.values()) {
            if(StringUtils.isBlank(configuration.getString(metaKeyInfo.name()))){
                throw new IllegalArgumentException(metaKeyInfo.name()+" is empty");
            }
        }
        // Called only for its side effect: Region.valueOf throws IllegalArgumentException on an
        // unknown name, which the constructor reports as an error in the file.
        getRegion();
    }

    public Region getRegion(){
        return Region.valueOf(configuration.getString(MetaKey.REGION.name()).toUpperCase());
    }

    public String getProgram(){
        return configuration.getString(MetaKey.PROGRAM.name()).toUpperCase();
    }

    public String getVersion(){
        return configuration.getString(MetaKey.VERSION.name()).toUpperCase();
    }

    public String getPhase(){
        return configuration.getString(MetaKey.PHASE.name()).toUpperCase();
    }

    public String getQuarter(){
        return configuration.getString(MetaKey.QUARTER.name()).toUpperCase();
    }

    public String getBuildTime(){
        return configuration.getString(MetaKey.BUILD_TIME.name()).toUpperCase();
    }

    public Map<String,String> getAll(){
        Map<String,String> properties = new HashMap<String,String>();
        for(MetaKey metaKeyInfo : MetaKey.values()) {
            // Builds a new map on each call, keyed by the enum names, with the same upper-casing
            // as the single getters.
            String value = configuration.getString(metaKeyInfo.name()).toUpperCase();
            properties.put(metaKeyInfo.name(),value);
        }
        return properties;
    }


    private enum MetaKey {
        REGION,
        PROGRAM,
        VERSION,
        PHASE,
        BUILD_TIME,
        QUARTER
    }
}
