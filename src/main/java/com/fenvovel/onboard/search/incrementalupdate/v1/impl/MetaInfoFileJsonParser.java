/*
 * Converts the JSON text of an incremental-update meta file into a MetaInfoFile. The text holds a
 * meta_info object with region, version and date, and a file_name_mapping array; each entry of
 * that array gives an original category hierarchy, an original file name and a file key. A missing
 * key throws JSONException out of the method, so no partly filled result is returned.
 */
package com.fenvovel.onboard.search.incrementalupdate.v1.impl;

import com.fenvovel.onboard.incremental.v1.impl.MetaInfoFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaInfoFileJsonParser {
    private MetaInfoFileJsonParser() {
    }
    private static final String META_INFO = "meta_info";
    private static final String REGION = "region";
    private static final String VERSION = "version";
    private static final String DATE = "date";
    private static final String FILE_NAME_MAPPING = "file_name_mapping";
    private static final String ORIGINAL_FILE_CATEGORY_HIERARCHY = "original_file_category_hierarchy";
    private static final String ORIGINAL_FILE_NAME = "original_file_name";
    private static final String FILE_KEY = "file_key";

    public static MetaInfoFile getMetaInfoFile(String json) throws JSONException {
        return getMetaInfoFile(new JSONObject(json));
    }

    public static MetaInfoFile getMetaInfoFile(JSONObject json)
            throws JSONException {
        MetaInfoFile metaInfoFileObj = new MetaInfoFile();

        // The meta_info entry is read as text through getString and then parsed as a separate JSON
        // object.
        JSONObject metaInfoJS = new JSONObject(json.getString(META_INFO));
        MetaInfoFile.MetaInfo metaInfo = new MetaInfoFile.MetaInfo();
        metaInfo.setRegion(metaInfoJS.getString(REGION));
        metaInfo.setVersion(metaInfoJS.getString(VERSION));
        metaInfo.setDate(metaInfoJS.getString(DATE));
        metaInfoFileObj.setMetaInfo(metaInfo);

        JSONArray jsonArray = json.getJSONArray(FILE_NAME_MAPPING);
        // Mappings are added in array order; an empty array adds none.
        for (int i = 0, count = jsonArray.length(); i < count; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            MetaInfoFile.FileNameMapping fnm = new MetaInfoFile.FileNameMapping();
            fnm.setOriginalFileCategoryHierarchy(jsonObject.getString(ORIGINAL_FILE_CATEGORY_HIERARCHY));
            fnm.setOriginalFileName(jsonObject.getString(ORIGINAL_FILE_NAME));
            fnm.setFileKey(jsonObject.getString(FILE_KEY));
            fnm.setOriginalFileCategoryHierarchy(jsonObject.getString(ORIGINAL_FILE_CATEGORY_HIERARCHY));
            metaInfoFileObj.addFileNameMapping(fnm);
        }

        return metaInfoFileObj;
    }
}
