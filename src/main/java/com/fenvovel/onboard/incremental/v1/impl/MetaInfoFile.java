/*
 * Holds the parsed meta file of one delta package: a MetaInfo with region, version and date
 * strings, plus an ordered list of FileNameMapping entries. MetaInfoFileJsonParser fills a fresh
 * instance through setMetaInfo and addFileNameMapping. The incremental updater then reads region
 * and date to build a folder path, and copies each file key to its original file name.
 */
package com.fenvovel.onboard.incremental.v1.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of a delta package's meta file, as MetaInfoFileJsonParser reads it: the meta info
 * (region, version, date) and the mapping of each downloaded file key to its original index file.
 */
public class MetaInfoFile {

   /**
    * Null until setMetaInfo runs; the parser sets it before adding mappings, and the updater calls
    * getMetaInfo() without a null check.
    */
   private MetaInfo metaInfo;

   /**
    * Starts empty and has no setter, so it is never null; entries keep insertion order, and
    * duplicates are kept.
    */
   private List<FileNameMapping> fileNameMapping = new ArrayList<FileNameMapping>();

   public MetaInfo getMetaInfo() {
      return metaInfo;
   }

   public void setMetaInfo(MetaInfo metaInfo) {
      this.metaInfo = metaInfo;
   }

   /**
    * Returns the live list, not a copy, so changes made through it show up in this object.
    */
   public List<FileNameMapping> getFileNameMapping() {
      return fileNameMapping;
   }

   public void addFileNameMapping(FileNameMapping mapping) {
      this.fileNameMapping.add(mapping);
   }

   @Override
   public String toString() {
      return "MetaInfoFile [metaInfo=" + metaInfo + ", fileNameMapping=" + fileNameMapping + "]";
   }

   /**
    * The "meta_info" object of the meta file.
    */
   public static class MetaInfo {
      /**
       * The updater splits this as "<ISO3>_<state>", e.g. "USA_CA", to build a folder path.
       */
      private String region;
      private String version;
      /**
       * Kept as unparsed text; the updater appends it as a folder name under the region path.
       */
      private String date;

      public String getRegion() {
         return region;
      }

      public void setRegion(String region) {
         this.region = region;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }

      public String getDate() {
         return date;
      }

      public void setDate(String date) {
         this.date = date;
      }

      @Override
      public String toString() {
         return "MetaInfo [region=" + region + ", version=" + version + ", date=" + date + "]";
      }
   }

   /**
    * One entry of the "file_name_mapping" array.
    */
   public static class FileNameMapping {
      private String originalFileCategoryHierarchy;
      private String originalFileName;
      /**
       * Name of the file in the download folder; the updater copies it to originalFileName inside
       * the incremental folder.
       */
      private String fileKey;

      public String getOriginalFileCategoryHierarchy() {
         return originalFileCategoryHierarchy;
      }

      public void setOriginalFileCategoryHierarchy(String originalFileCategoryHierarchy) {
         this.originalFileCategoryHierarchy = originalFileCategoryHierarchy;
      }

      public String getOriginalFileName() {
         return originalFileName;
      }

      public void setOriginalFileName(String originalFileName) {
         this.originalFileName = originalFileName;
      }

      public String getFileKey() {
         return fileKey;
      }

      public void setFileKey(String fileKey) {
         this.fileKey = fileKey;
      }

      @Override
      public String toString() {
         return "FileNameMapping [originalFileCategoryHierarchy=" + originalFileCategoryHierarchy + ", originalFileName="
                  + originalFileName + ", fileKey=" + fileKey + "]";
      }
   }
}
