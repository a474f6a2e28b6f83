/*
 * Turns a delta package's JSON meta file into a MetaInfoFile. The text overload parses with Gson
 * and passes the tree to the element overload. That overload reads the "meta_info" object, then
 * walks "file_name_mapping" in order, building one FileNameMapping per entry. Any missing key or
 * wrong shape throws, so callers get either a complete object or an exception.
 */
package com.fenvovel.onboard.incremental.v1.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Iterator;

/**
 * Meta info file Json parser
 */
public class MetaInfoFileJsonParser {
   // JSON file key
   private static final String META_INFO = "meta_info";
   private static final String REGION = "region";
   private static final String VERSION = "version";
   private static final String DATE = "date";

   private static final String FILE_NAME_MAPPING = "file_name_mapping";
   private static final String ORIGINAL_FILE_CATEGORY_HIERARCHY = "original_file_category_hierarchy";
   private static final String ORIGINAL_FILE_NAME = "original_file_name";
   private static final String FILE_KEY = "file_key";

   /**
    * Private so the class is used only through its static methods.
    */
   private MetaInfoFileJsonParser() {

   }

   /**
    * Parses the whole meta file text; malformed JSON makes Gson throw a JsonParseException.
    */
   public static MetaInfoFile getMetaInfoFile(String metaInfoStr) throws Exception {
      JsonParser jsonParser = new JsonParser();
      JsonElement jsonRootElement = jsonParser.parse(metaInfoStr);

      // The element overload lets a caller that already holds a parsed tree skip the text step.
      return getMetaInfoFile(jsonRootElement);
   }

   /**
    * Expects
    * {"meta_info":{"region","version","date"},"file_name_mapping":[{"original_file_category_hierarchy","original_file_name","file_key"}]},
    * with every value a string.
    */
   public static MetaInfoFile getMetaInfoFile(JsonElement jsonRootElement) throws Exception {
      MetaInfoFile metaInfoFile = new MetaInfoFile();
      // Every key is required: a missing one makes get return null and the chained call throw.
      JsonObject metaInfoJson = jsonRootElement.getAsJsonObject().get(META_INFO).getAsJsonObject();
      MetaInfoFile.MetaInfo metaInfo = new MetaInfoFile.MetaInfo();
      // getAsString also accepts a JSON number or boolean and returns its text, e.g. 2 becomes
      // "2"; a nested object throws.
      metaInfo.setRegion(metaInfoJson.get(REGION).getAsString());
      metaInfo.setVersion(metaInfoJson.get(VERSION).getAsString());
      metaInfo.setDate(metaInfoJson.get(DATE).getAsString());
      metaInfoFile.setMetaInfo(metaInfo);

      // An empty array yields a MetaInfoFile with metadata but no mappings.
      JsonArray jsonArray = jsonRootElement.getAsJsonObject().get(FILE_NAME_MAPPING).getAsJsonArray();

      // The iterator walks the array in order, so mappings keep the file's order.
      Iterator<JsonElement> iter = jsonArray.iterator();

      while (iter.hasNext()) {
         JsonElement jsonElement = iter.next();
         // An entry that is not an object throws IllegalStateException, and the whole parse fails
         // with no partial result.
         JsonObject fileNameMappingJson = jsonElement.getAsJsonObject();
         MetaInfoFile.FileNameMapping fileNameMapping = new MetaInfoFile.FileNameMapping();
         fileNameMapping.setOriginalFileCategoryHierarchy(fileNameMappingJson.get(ORIGINAL_FILE_CATEGORY_HIERARCHY).getAsString());
         fileNameMapping.setOriginalFileName(fileNameMappingJson.get(ORIGINAL_FILE_NAME).getAsString());
         fileNameMapping.setFileKey(fileNameMappingJson.get(FILE_KEY).getAsString());
         fileNameMapping.setOriginalFileCategoryHierarchy(fileNameMappingJson.get(ORIGINAL_FILE_CATEGORY_HIERARCHY).getAsString());

         // Appended in array order; duplicate file keys are kept as separate entries.
         metaInfoFile.addFileNameMapping(fileNameMapping);
      }

      // Reached only after every entry has parsed; any exception above discards the half-built
      // object.
      return metaInfoFile;
   }
}
