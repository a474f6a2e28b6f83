/*
 * Applies downloaded change sets to Lucene indexes: for each key it rebuilds the working index
 * directory from a copy of the current one, stages the downloaded files in an incremental
 * subfolder, deletes the documents named in the change set's delete list, merges in the staged
 * index, then removes the staging folder. The two prepare methods differ only in how they build
 * the per-key ChangeSetInfo and stage files: one copies the whole download directory, the other
 * follows a JSON meta file that maps stored file keys to original names. A static lock serializes
 * runs across all instances.
 */
package com.fenvovel.onboard.incremental.v1.impl;

import com.fenvovel.commons.SearchLogger;
import com.fenvovel.onboard.incremental.v1.SearchIncrementalUpdate;
import com.fenvovel.onboard.incremental.v1.SearcherType;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Incrementally update Lucene index, copy all files under <code>key</code> to
 * working directory.
 */
public class SearchIncrementalUpdateImpl implements SearchIncrementalUpdate {
   /**
    * Shared by all instances; the synchronized methods lock only their own instance, and the
    * factory returns a fresh instance on every call, so this lock is what keeps two runs from
    * writing into the same working directories at once.
    */
   private static final Object lock = new Object();
   private static final String INCREMENTAL_FOLDER = "incremental";
   private static final String DELETE_FILE = "IncrementalDeleteList";
   private static final String ID = "ID";
   private static final String STREET = "street";
   /**
    * A regular expression, because String.split takes one; an unescaped "|" would split between
    * every character.
    */
   private static final String PIPE = "\\|";
   /**
    * Filled only by initialize and keyed by searcher type; a later call for the same type replaces
    * the earlier entry.
    */
   private Map<SearcherType, InitialPath> initialPathMap = new HashMap<SearcherType, InitialPath>();

   private static String[] countries = Locale.getISOCountries();

   /**
    * Maps three-letter ISO country codes to two-letter ones, e.g. "DEU" to "DE", built once from
    * every country Locale knows; used to turn a region such as "DEU_BY" into a folder name.
    */
   private static Map<String, String> countryIso3to2 = new HashMap<String, String>(countries.length);

   static {
      for (String country : countries) {
         Locale locale = new Locale("", country);
         countryIso3to2.put(locale.getISO3Country(), locale.getCountry());
      }
   }

   /**
    * Initialize
    *
    * @param currentPathMap
    *           Map<key, current_path>
    * @param workingPathMap
    *           Map<key, working_path>
    */
   @Deprecated
   @Override
   public synchronized boolean initialize(SearcherType type, Map<String, String> currentPathMap, Map<String, String> workingPathMap) {
      synchronized (lock) {
         InitialPath initialPath = new InitialPath();
         initialPath.currentPathMap = currentPathMap;
         initialPath.workPathMap = workingPathMap;
         // Replaces any paths registered earlier for this type; the method always returns true.
         initialPathMap.put(type, initialPath);
      }

      return true;
   }

   /**
    * Returns true on success; any failure, including IO and index errors, is logged and rethrown
    * as a RuntimeException wrapping the cause, so callers never see false. Working directories are
    * deleted and rebuilt, so each key's working path must differ from its current path.
    */
   @Override
   public synchronized boolean prepare(SearcherType type, Map<String, String> downloadPathMap, Map<String, String> currentPathMap,
            Map<String, String> workingPathMap) {
      synchronized (lock) {
      try {
         SearchLogger.info("BEGIN[PREPARE] - start prepare, downloadPathMap: " + downloadPathMap + ", currentPathMap: " + currentPathMap
                  + ", workPathMap: " + workingPathMap);

         Map<String, ChangeSetInfo> changeSetInfos = getChangeSetInfos(type, downloadPathMap, currentPathMap, workingPathMap);

         Set<String> workDirectories = new HashSet<String>();
         for (Map.Entry<String, ChangeSetInfo> entry : changeSetInfos.entrySet()) {
            ChangeSetInfo changeSetInfo = entry.getValue();
            // A working path shared by several keys is reset and seeded from the current index
            // only for the first of them; resetting it again would erase incremental files already
            // staged there by an earlier key.
            boolean hasAdded = workDirectories.add(changeSetInfo.getWorkPath());
            if (hasAdded) {
               // Deleting first makes the working copy an exact copy of the current index, with no
               // files left from an earlier run.
               FileUtils.deleteDirectory(new File(changeSetInfo.getWorkPath()));
               SearchLogger.debug("start copying " + changeSetInfo.getCurrentPath() + " to " + changeSetInfo.getWorkPath());
               FileUtils.copyDirectory(new File(changeSetInfo.getCurrentPath()), new File(changeSetInfo.getWorkPath()));
               SearchLogger.debug("finished copying " + changeSetInfo.getCurrentPath() + " to " + changeSetInfo.getWorkPath());
            }
            SearchLogger.debug("start copying from " + downloadPathMap + " to " + workingPathMap);
            // The whole download directory lands in <work>/incremental/, which prepareIndex then
            // reads as a Lucene index plus the delete list.
            FileUtils.copyDirectory(new File(changeSetInfo.getDownloadPath()), new File(changeSetInfo.getWorkIncrementalPath()));
            SearchLogger.debug("finished copying from " + downloadPathMap + " to " + workingPathMap);
         }

         // Runs only after every key has been staged.
         prepareIndex(type, changeSetInfos.values());

         SearchLogger.info("END[PREPARE] - end prepare");

         // Removing the staging folder leaves the working directory holding only the updated
         // index; on failure this loop is skipped and the folder stays in place.
         for (ChangeSetInfo changeSetInfo : changeSetInfos.values()) {
            FileUtils.deleteDirectory(new File(changeSetInfo.getWorkIncrementalRootPath()));
         }
      } catch (Exception e) {
         SearchLogger.error(e, e.getMessage());
         throw new RuntimeException(e);
      }
      }
      return true;
   }

   /**
    * Same flow as the other prepare, but the per-key meta file decides which downloaded files are
    * staged and under which names, and the staging folder is nested by country, state and date as
    * built in getChangeSetInfos.
    */
   @Override
   public synchronized boolean prepare(SearcherType type, Map<String, String> metaFileNamesMap, Map<String, String> downloadPathMap,
            Map<String, String> currentPathMap, Map<String, String> workingPathMap) {

      synchronized (lock) {
         try {
            SearchLogger.info("BEGIN[PREPARE] - start prepare, metaFileNamesMap: " + metaFileNamesMap + ", downloadPathMap: " + downloadPathMap
                     + ", currentPathMap: " + currentPathMap + ", workPathMap: " + workingPathMap);

            Map<String, ChangeSetInfo> changeSetInfos = getChangeSetInfos(type, metaFileNamesMap, downloadPathMap, currentPathMap,
                     workingPathMap);

            Set<String> workDirectories = new HashSet<String>();
            for (Map.Entry<String, ChangeSetInfo> entry : changeSetInfos.entrySet()) {
               ChangeSetInfo changeSetInfo = entry.getValue();
               boolean hasAdded = workDirectories.add(changeSetInfo.getWorkPath());
               if (hasAdded) {
                  FileUtils.deleteDirectory(new File(changeSetInfo.getWorkPath()));
                  SearchLogger.debug("start copying " + changeSetInfo.getCurrentPath() + " to " + changeSetInfo.getWorkPath());
                  FileUtils.copyDirectory(new File(changeSetInfo.getCurrentPath()), new File(changeSetInfo.getWorkPath()));
                  SearchLogger.debug("finished copying " + changeSetInfo.getCurrentPath() + " to " + changeSetInfo.getWorkPath());
               }
               SearchLogger.debug("start copying " + changeSetInfo.getMetaInfoFile().getMetaInfo());
               // Each downloaded file, stored under its file key, is copied to its original name
               // inside the staging path; resolveInside throws if either name would leave its
               // directory, e.g. a key of "../x".
               for (MetaInfoFile.FileNameMapping map : changeSetInfo.getMetaInfoFile().getFileNameMapping()) {
                  FileUtils.copyFile(resolveInside(changeSetInfo.getDownloadPath(), map.getFileKey()),
                           resolveInside(changeSetInfo.getWorkIncrementalPath(), map.getOriginalFileName()));
               }
               SearchLogger.debug("finished copying " + changeSetInfo.getMetaInfoFile().getMetaInfo());
            }

            prepareIndex(type, changeSetInfos.values());

            SearchLogger.info("END[PREPARE] - end prepare");

            for (ChangeSetInfo changeSetInfo : changeSetInfos.values()) {
               FileUtils.deleteDirectory(new File(changeSetInfo.getWorkIncrementalRootPath()));
            }
         } catch (Exception e) {
            SearchLogger.error(e, e.getMessage());
            throw new RuntimeException(e);
         }
      }
      return true;
   }

   /**
    * Applies each staged change set to its working index in turn, deletions first and then the
    * staged segments. The staging path must hold a Lucene index and a file named
    * IncrementalDeleteList; a missing delete list makes readLines throw, which ends the whole run.
    */
   private void prepareIndex(SearcherType type, Collection<ChangeSetInfo> changeSetInfos) throws IOException {
      for (ChangeSetInfo changeSetInfo : changeSetInfos) {

         SearchLogger.info("BEGIN ingest incremental data at path[" + changeSetInfo.getWorkIncrementalPath() + "]");

         FSDirectory workingDirectory = FSDirectory.open(new File(changeSetInfo.getWorkPath()));

         // POI indexes key documents by "ID" and address indexes by "id"; delete terms must match
         // that field name and the exact stored value.
         String idName = null;
         switch (type) {
            case POI:
               idName = ID;
               break;
            case ADDRESS:
               idName = ID.toLowerCase(Locale.ROOT);
               break;
         }

         // With the default open mode an existing index in the working directory is opened and
         // appended to.
         IndexWriterConfig indexWriterConfig = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
         IndexWriter indexWriter = new IndexWriter(workingDirectory, indexWriterConfig);
         try {

         FSDirectory incrementalDirectory = FSDirectory.open(new File(changeSetInfo.getWorkIncrementalPath()));

         List<String> lines = FileUtils
                  .readLines(new File(changeSetInfo.getWorkIncrementalPath() + File.separator + DELETE_FILE));
         for (String line : lines) {
            // Only the first pipe-separated field is used, e.g. "1234|Main St" gives "1234"; a
            // blank line or one starting with "|" yields an empty first field and is skipped.
            String id = line.split(PIPE)[0];
            if (StringUtils.isEmpty(id)) {
               continue;
            }

            indexWriter.deleteDocuments(new Term(idName, id));
         }

         // The deletes become durable here, before the staged index is added; a later failure
         // rolls back only to this point.
         indexWriter.commit();

         // Copies the staged index's segments into the working index.
         indexWriter.addIndexes(incrementalDirectory);

         indexWriter.commit();
         indexWriter.close();
         // Clearing the reference tells the finally block that the writer closed normally; if
         // anything above threw, it is still set, and rollback discards uncommitted changes and
         // closes it.
         indexWriter = null;
         } finally {
            if (indexWriter != null) {
               indexWriter.rollback();
            }
         }

         SearchLogger.info("END ingest incremental data at path[" + changeSetInfo.getWorkIncrementalPath() + "]");
      }
   }

   /**
    * Builds the relative staging path for a region of the form ISO3_state, e.g. "DEU_BY" gives
    * de/by for POI and de/street/by for ADDRESS.
    */
   private String getOriginalPath(SearcherType type, String region) {
      String path = null;
      switch (type) {
         case POI:
            path = getIsoCountry2(region) + File.separator + getState(region);
            break;
         case ADDRESS:
            path = getIsoCountry2(region) + File.separator + STREET + File.separator + getState(region);
            break;
      }
      return path;
   }

   private String convertToPath(final String input, boolean strip) {
      String path = null;

      if (input == null || input.isEmpty())
         throw new IllegalArgumentException();

      path = input;
      if (strip) {
         path = input.substring(input.indexOf('.') + 1, input.length());
      }

      return path.replace('.', File.separatorChar);
   }

   /**
    * Builds one entry per key of the download map, looking up that key's current and working
    * paths, so each key must be present in all three maps.
    */
   private Map<String, ChangeSetInfo> getChangeSetInfos(SearcherType type, Map<String, String> downloadPathMap,
            Map<String, String> currentPathMap, Map<String, String> workingPathMap) throws IOException {
      Map<String, ChangeSetInfo> changeSetInfos = new HashMap<String, ChangeSetInfo>();

      for (Map.Entry<String, String> entry : downloadPathMap.entrySet()) {
         String key = entry.getKey();
         ChangeSetInfo changeSetInfo = new ChangeSetInfo();
         changeSetInfo.setWorkPath(workingPathMap.get(key));
         changeSetInfo.setCurrentPath(currentPathMap.get(key));
         // Here the staging path is the incremental root itself, so the download is copied
         // straight into <work>/incremental.
         changeSetInfo.setWorkIncrementalRootPath(workingPathMap.get(key) + File.separator + INCREMENTAL_FOLDER);
         changeSetInfo.setWorkIncrementalPath(workingPathMap.get(key) + File.separator + INCREMENTAL_FOLDER + File.separator);
         changeSetInfo.setDownloadPath(downloadPathMap.get(key));

         changeSetInfos.put(key, changeSetInfo);
      }

      return changeSetInfos;
   }

   /**
    * Builds one entry per key of the meta file map: the value is the path of a JSON meta file,
    * parsed by MetaInfoFileJsonParser, whose region and date decide the staging subfolder.
    */
   private Map<String, ChangeSetInfo> getChangeSetInfos(SearcherType type, Map<String, String> metaFileNamesMap,
            Map<String, String> downloadPathMap, Map<String, String> currentPathMap, Map<String, String> workingPathMap) throws Exception {
      Map<String, ChangeSetInfo> changeSetInfos = new HashMap<String, ChangeSetInfo>();

      for (Map.Entry<String, String> entry : metaFileNamesMap.entrySet()) {
         String key = entry.getKey();
         String metaFileName = entry.getValue();

         MetaInfoFile metaInfoFile = MetaInfoFileJsonParser.getMetaInfoFile(FileUtils.readFileToString(new File(metaFileName)));

         String part = metaInfoFile.getMetaInfo().getDate();
         String path = getOriginalPath(type, metaInfoFile.getMetaInfo().getRegion());
         // E.g. region "DEU_BY" with date part D for a POI gives de/by/D, staged at
         // <work>/incremental/de/by/D.
         path += File.separator + part;
         // Only checks the path: it throws if the region or date would place the staging folder
         // outside <work>/incremental, such as a date containing "..".
         resolveInside(workingPathMap.get(key) + File.separator + INCREMENTAL_FOLDER, path);

         ChangeSetInfo changeSetInfo = new ChangeSetInfo();
         changeSetInfo.setWorkPath(workingPathMap.get(key));
         changeSetInfo.setCurrentPath(currentPathMap.get(key));
         // The root stays at <work>/incremental, so the cleanup in prepare removes all nested date
         // folders at once.
         changeSetInfo.setWorkIncrementalRootPath(workingPathMap.get(key) + File.separator + INCREMENTAL_FOLDER);
         changeSetInfo.setWorkIncrementalPath(workingPathMap.get(key) + File.separator + INCREMENTAL_FOLDER + File.separator + path);
         changeSetInfo.setDownloadPath(downloadPathMap.get(key));
         changeSetInfo.setMetaInfoFile(metaInfoFile);

         changeSetInfos.put(key, changeSetInfo);
      }

      return changeSetInfos;
   }

   /**
    * Joins name onto baseDir and returns that File only if its canonical form is baseDir itself or
    * lies beneath it; otherwise throws IOException.
    */
   private static File resolveInside(String baseDir, String name) throws IOException {
      String basePath = new File(baseDir).getCanonicalPath();
      File file = new File(baseDir + File.separator + name);
      String filePath = file.getCanonicalPath();
      // The trailing separator keeps a sibling with a shared prefix from passing, e.g. base
      // /data/idx would otherwise accept /data/idx2/x.
      String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
         throw new IOException("Path outside of directory " + baseDir + ": " + name);
      }
      // The returned File keeps the joined, non-canonical path.
      return file;
   }

   private String getIsoCountry2(String region) {
      String[] strs = region.split("_");
      // A region whose first part is not a known ISO3 code gets null from the map and throws
      // NullPointerException here.
      return countryIso3to2.get(strs[0]).toLowerCase(Locale.ROOT);
   }

   private String getState(String region) {
      // A region with no underscore throws ArrayIndexOutOfBoundsException; only the second part is
      // used, so "DEU_BY_X" still gives "by".
      return region.split("_")[1].toLowerCase(Locale.ROOT);
   }

   /**
    * Per-key paths for one change set: where it was downloaded, the live index it starts from, the
    * working index it is applied to, and where its files are staged inside that working index.
    */
   private static class ChangeSetInfo {
      private String downloadPath;
      private String workPath;
      private String workIncrementalPath;
      private String workIncrementalRootPath;
      private String currentPath;
      /**
       * Set only by the meta-file variant of getChangeSetInfos and null for the other prepare.
       */
      private MetaInfoFile metaInfoFile;

      public String getDownloadPath() {
         return downloadPath;
      }

      public void setWorkIncrementalRootPath(String workIncrementalRootPath) {
         this.workIncrementalRootPath = workIncrementalRootPath;
      }

      public String getWorkIncrementalRootPath() {
         return workIncrementalRootPath;
      }

      public void setWorkPath(String workPath) {
         this.workPath = workPath;
      }

      public String getWorkPath() {
         return workPath;
      }

      public void setDownloadPath(String downloadPath) {
         this.downloadPath = downloadPath;
      }

      String getWorkIncrementalPath() {
         return workIncrementalPath;
      }

      void setWorkIncrementalPath(String workIncrementalPath) {
         this.workIncrementalPath = workIncrementalPath;
      }

      String getCurrentPath() {
         return currentPath;
      }

      void setCurrentPath(String currentPath) {
         this.currentPath = currentPath;
      }

      public MetaInfoFile getMetaInfoFile() {
         return metaInfoFile;
      }

      public void setMetaInfoFile(MetaInfoFile metaInfoFile) {
         this.metaInfoFile = metaInfoFile;
      }

      @Override
      public String toString() {
         StringBuilder builder = new StringBuilder();
         builder.append("ChangeSetInfo [downloadPath=").append(downloadPath).append(", workPath=").append(workPath)
                  .append(", workIncrementalPath=").append(workIncrementalPath).append(", currentPath=").append(currentPath)
                  .append(", metaInfo=").append(metaInfoFile).append("]");
         return builder.toString();
      }

      @Override
      public int hashCode() {
         // Equality and hash use the same five fields and leave out the staging root, so the two
         // stay consistent with each other.
         return new HashCodeBuilder().append(downloadPath).append(workPath).append(workIncrementalPath).append(currentPath).append(metaInfoFile)
                  .hashCode();
      }

      @Override
      public boolean equals(Object obj) {
         if (obj instanceof ChangeSetInfo) {
            ChangeSetInfo other = (ChangeSetInfo)obj;
            return new EqualsBuilder().append(downloadPath, other.downloadPath).append(workPath, other.workPath)
                     .append(workIncrementalPath, other.workIncrementalPath).append(currentPath, other.currentPath)
                     .append(metaInfoFile, other.metaInfoFile).isEquals();
         }
         return false;
      }

   }

   /**
    * Holds the path maps registered by initialize for one searcher type.
    */
   private static class InitialPath {
      Map<String, String> currentPathMap = new HashMap<String, String>();
      Map<String, String> workPathMap = new HashMap<String, String>();
   }
}
