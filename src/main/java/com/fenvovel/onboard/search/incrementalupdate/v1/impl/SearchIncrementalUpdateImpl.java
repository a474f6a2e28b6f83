/*
 * Applies an incremental update to Lucene search indexes, one space id at a time. For each space
 * it wipes the work directory, copies the current index into it and stages the downloaded change
 * set under work/incremental. It then deletes the listed ids, merges the staged index in and
 * removes the staging folder. Both prepare overloads follow that sequence; the meta-file overload
 * also reads a JSON meta file per space to choose file names and a region/date staging subfolder.
 * ChangeSetInfo carries the per-space paths from getChangeSetInfos to the copy loop and on to
 * prepareIndex. All work runs under a static lock, and failures surface as RuntimeException rather
 * than a false return.
 */
package com.fenvovel.onboard.search.incrementalupdate.v1.impl;

import com.fenvovel.onboard.incremental.v1.impl.MetaInfoFile;
import com.fenvovel.onboard.search.incrementalupdate.v1.SearchIncrementalUpdate;
import com.fenvovel.onboard.search.incrementalupdate.v1.SearcherType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class SearchIncrementalUpdateImpl implements SearchIncrementalUpdate {

    /**
     * Class-wide monitor. The factory hands out a new instance per call, so the synchronized
     * methods alone would only serialize calls on one instance; this lock serializes initialize
     * and prepare across every instance in the process.
     */
    private static final Object lock = new Object();

    /**
     * Pair of path maps that initialize records for one searcher type.
     */
    private static class InitialPath {
        Map<String, String> currentPathMap = new HashMap<String, String>();
        Map<String, String> workPathMap = new HashMap<String, String>();
    }

    private static final String LOG_TAG = "incremental: ";
    private static final String INCREMENTAL_FOLDER = "incremental";
    private static final String DELETE_FILE = "IncrementalDeleteList";
    private static final String ID = "ID";
    private static final String STREET = "street";
    /**
     * A regex, because split takes a pattern; the pipe is escaped so the split happens on the
     * character itself.
     */
    private static final String PIPE = "\\|";
    /**
     * When true, sysout prefixes each message with a local timestamp. The flag is public and
     * static, so setting it affects every instance.
     */
    public static boolean dumpTime = false;

    private static String[] countries = Locale.getISOCountries();
    /**
     * Filled only by initialize, keyed by searcher type; a second call for the same type replaces
     * the earlier entry.
     */
    private Map<SearcherType, InitialPath> initialPathMap = new HashMap<SearcherType, InitialPath>();
    /**
     * Maps each three-letter ISO country code to its two-letter code, e.g. USA to US, built from
     * the JDK's country list in the static block below. getIsoCountry2 uses it to turn a region
     * prefix into a directory name.
     */
    private static Map<String, String> countryIso3to2 = new HashMap<String, String>(countries.length);

    static {
        for (String country : countries) {
            Locale locale = new Locale("", country);
            countryIso3to2.put(locale.getISO3Country(), locale.getCountry());
        }
    }

    @Override
    @Deprecated
    public synchronized boolean initialize(SearcherType searchType,
                                           Map<String, String> currentPathMap,
                                           Map<String, String> workPathMap) {
        // Stores the caller's maps by reference, so later changes the caller makes to them show
        // through. The method returns true in every case.
        synchronized (lock) {
            InitialPath initialPath = new InitialPath();
            initialPath.currentPathMap = currentPathMap;
            initialPath.workPathMap = workPathMap;
            initialPathMap.put(searchType, initialPath);
        }
        return true;
    }

    /**
     * Copies each downloaded directory wholesale into the work folder's incremental/ subfolder and
     * merges it into the work index. The maps are expected to share the same space-id keys.
     */
    @Override
    public synchronized boolean prepare(SearcherType searchType,
                                        Map<String, String> downloadPathMap,
                                        Map<String, String> currentPathMap,
                                        Map<String, String> workPathMap) {
        synchronized (lock) {
        try {
            sysout("BEGIN[PREPARE] - start prepare, downloadPathMap: "
                    + downloadPathMap + ", currentPathMap: " + currentPathMap
                    + ", workPathMap: " + workPathMap);

            // Holds one entry per key of downloadPathMap. A key missing from workPathMap or
            // currentPathMap yields paths built from null, for example a work path of null
            // followed by the separator and incremental.
            Map<String, ChangeSetInfo> csets = getChangeSetInfos(searchType, downloadPathMap,
                    currentPathMap, workPathMap);

            // Records the work directories already reset, so spaces sharing one work path wipe and
            // copy it only once. Without this, a later space would delete the incremental data an
            // earlier space had just staged there.
            Set<String> workPaths = new HashSet<String>();

            for (Map.Entry<String, ChangeSetInfo> e : csets.entrySet()) {

                ChangeSetInfo cs = e.getValue();

                if (workPaths.add(cs.getWorkPath())) {

                    // The delete comes before the copy so the work directory holds exactly the
                    // current index, with nothing left over from a previous run.
                    FileUtils.deleteDirectory(new File(cs.getWorkPath()));

                    sysout("start copying " + cs.getCurrentPath() + " to "
                            + cs.getWorkPath());
                    FileUtils.copyDirectory(new File(cs.getCurrentPath()),
                            new File(cs.getWorkPath()));
                    sysout("finished copying " + cs.getCurrentPath() + " to "
                            + cs.getWorkPath());

                }

                sysout("start copying from " + downloadPathMap + " to " + workPathMap);
                // The whole download directory lands in work/incremental/, so it must itself be a
                // Lucene index plus the delete list that prepareIndex reads from the same folder.
                FileUtils.copyDirectory(new File(cs.getDownloadPath()), new File(
                        cs.getWorkIncrementalPath()));
                sysout("finished copying from " + downloadPathMap + " to " + workPathMap);

            }

            // Merging starts only after every space is staged. An exception here skips the cleanup
            // loop below, leaving the staging folders on disk.
            prepareIndex(searchType, csets.values());

            sysout("END[PREPARE] - end prepare");

            for (ChangeSetInfo cs : csets.values()) {
                // Removes work/incremental as a whole, including the region/date subfolders that
                // the meta-file overload creates.
                FileUtils.deleteDirectory(new File(cs.getWorkIncrementalRootPath()));
            }

            return true;
        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        }

    }

    /**
     * Runs the same sequence as the other prepare. Here, though, the meta file picks and renames
     * the downloaded files and stages them under a region/date subfolder.
     */
    @Override
    public synchronized boolean prepare(SearcherType searchType,
                                        Map<String, String> metaFileNamesMap,
                                        Map<String, String> downloadPathMap,
                                        Map<String, String> currentPathMap,
                                        Map<String, String> workPathMap) {

        synchronized (lock) {
            try {
                sysout("BEGIN[PREPARE] - start prepare, metaFileNamesMap: "
                        + metaFileNamesMap + ", downloadPathMap: " + downloadPathMap
                        + ", currentPathMap: " + currentPathMap + ", workPathMap: " + workPathMap);

                // Reads and parses one meta file per key of metaFileNamesMap; keys that appear
                // only in downloadPathMap are ignored.
                Map<String, ChangeSetInfo> csets = getChangeSetInfos(searchType, metaFileNamesMap,
                        downloadPathMap, currentPathMap, workPathMap);

                Set<String> workPaths = new HashSet<String>();

                for (Map.Entry<String, ChangeSetInfo> e : csets.entrySet()) {

                    ChangeSetInfo cs = e.getValue();

                    if (workPaths.add(cs.getWorkPath())) {

                        FileUtils.deleteDirectory(new File(cs.getWorkPath()));

                        sysout("start copying " + cs.getCurrentPath() + " to "
                                + cs.getWorkPath());
                        FileUtils.copyDirectory(new File(cs.getCurrentPath()),
                                new File(cs.getWorkPath()));
                        sysout("finished copying " + cs.getCurrentPath() + " to "
                                + cs.getWorkPath());

                    }

                    sysout("start copying " + cs.getMetaInfoFile().getMetaInfo());
                    // Files are renamed as they are copied: each entry's file key names the
                    // downloaded file, and its original file name names the copy in the staging
                    // folder. resolveInside throws IOException if either name climbs out of its
                    // base directory, e.g. a key of ../x.
                    for (MetaInfoFile.FileNameMapping fnm : cs.getMetaInfoFile().getFileNameMapping()) {

                        File srcFile = resolveInside(cs.getDownloadPath(), fnm.getFileKey());
                        File destFile = resolveInside(cs.getWorkIncrementalPath(),
                                fnm.getOriginalFileName());
                        FileUtils.copyFile(srcFile, destFile);
                    }
                    sysout("finished copying " + cs.getMetaInfoFile().getMetaInfo());
                }
                prepareIndex(searchType, csets.values());

                sysout("END[PREPARE] - end prepare");

                for (ChangeSetInfo cs : csets.values()) {
                    FileUtils.deleteDirectory(new File(cs.getWorkIncrementalRootPath()));
                }
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        // Reached only on success; any failure leaves through the RuntimeException above.
        return true;

    }

    /**
     * Processes each change set in turn. It opens the Lucene index in the work directory, deletes
     * documents whose id is in the staged delete list and commits. It then merges the staged index
     * into the work index and commits again.
     */
    private void prepareIndex(SearcherType type, Collection<ChangeSetInfo> csets)
            throws IOException {
        for (ChangeSetInfo cs : csets) {
            sysout("BEGIN ingest incremental data at path[" + cs.getWorkIncrementalPath() + "]");

            File directory = new File(cs.getWorkPath());

            Directory fsDir = FSDirectory.open(directory);

            // The id field name depends on the searcher type: ID for POI and id for ADDRESS. Term
            // deletes match only documents indexed under this exact field name.
            String idField = null;
            switch (type) {
            case POI:
                idField = ID;
                break;
            case ADDRESS:
                idField = ID.toLowerCase();
                break;
            default:
                break;
            }

            // The analyzer only satisfies the config: this writer deletes by exact term and merges
            // whole indexes, and adds no analyzed documents itself.
            IndexWriterConfig mainConfig = new IndexWriterConfig(Version.LUCENE_45,
                    new KeywordAnalyzer());

            IndexWriter mainWriter = new IndexWriter(fsDir, mainConfig);
            // The finally block closes the writer even when reading the delete list or merging
            // fails, which releases its lock on the work index.
            try {

            Directory incrementalDir = FSDirectory.open(new File(cs.getWorkIncrementalPath()));

            // The delete list must exist in the staged folder; readLines throws if the file is
            // missing, and that aborts prepare.
            List<String> deletes = FileUtils.readLines(new File(cs.getWorkIncrementalPath()
                    + File.separator + DELETE_FILE));

            for (String delItem : deletes) {
                String id = delItem.split(PIPE)[0];
                if (StringUtils.isEmpty(id)) {
                    continue;
                }
                mainWriter.deleteDocuments(new Term(idField, id));
            }
            // Deletes are applied and committed before the merge brings in the staged documents.
            // An id that is both deleted and sent again therefore ends with the newly merged
            // version.
            mainWriter.commit();
            mainWriter.addIndexes(incrementalDir);
            mainWriter.commit();
            } finally {
                mainWriter.close();
            }

            sysout("END ingest incremental data at path[" + cs.getWorkIncrementalPath() + "]");
        }
    }

    /**
     * Builds baseDir/child and returns it only if its canonical path stays inside the canonical
     * base; otherwise it throws IOException. A separator is appended to both paths before
     * comparing, so a sibling such as /w/incrementalX does not pass as inside /w/incremental,
     * while a child that resolves to the base itself still passes. Canonical paths resolve .. and
     * symbolic links before the check, so a child of ../x is rejected.
     */
    private static File resolveInside(String baseDir, String child) throws IOException {
        File file = new File(baseDir + File.separator + child);
        String basePath = new File(baseDir).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        String filePath = file.getCanonicalPath();
        if (!(filePath + File.separator).startsWith(basePath)) {
            throw new IOException("Path " + child + " is outside of " + baseDir);
        }
        return file;
    }

    /**
     * Writes a tagged message to standard output. A new SimpleDateFormat is created on each call
     * because that class is not thread-safe.
     */
    private static void sysout(String message) {
        if (dumpTime) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = new Date();
            System.out.println(dateFormat.format(date) + " " + LOG_TAG + message);
        } else {
            System.out.println(LOG_TAG + message);
        }
    }

    /**
     * Holds the paths for one space id: the current index, its work copy, the downloaded change
     * set, the staging folder it is copied into, and the root of that folder, which is deleted
     * after merging. metaInfoFile is set only by the meta-file overload.
     */
    private static class ChangeSetInfo {

        private String downloadPath;
        private String workPath;
        private String workIncrementalPath;
        private String workIncrementalRootPath;
        private String currentPath;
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
            builder.append("ChangeSetInfo [downloadPath=").append(downloadPath)
                    .append(", workPath=").append(workPath).append(", workIncrementalPath=")
                    .append(workIncrementalPath).append(", currentPath=")
                    .append(currentPath).append(", metaInfo=").append(metaInfoFile)
                    .append("]");
            return builder.toString();
        }

        /**
         * Uses the same five fields as equals, so equal objects hash alike. The incremental root
         * path is left out of both; each builder derives it from the work path, which is compared.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(downloadPath).append(workPath)
                    .append(workIncrementalPath).append(currentPath).append(metaInfoFile)
                    .hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ChangeSetInfo) {
                ChangeSetInfo other = (ChangeSetInfo) obj;
                return new EqualsBuilder().append(downloadPath, other.downloadPath)
                        .append(workPath, other.workPath)
                        .append(workIncrementalPath, other.workIncrementalPath)
                        .append(currentPath, other.currentPath)
                        .append(metaInfoFile, other.metaInfoFile).isEquals();
            }
            return false;
        }
    }

    /**
     * Turns a region such as USA_CA into a relative staging path: us/ca for POI and us/street/ca
     * for ADDRESS.
     */
    private String getOriginalPath(SearcherType type, String region) {
        String path = null;
        switch (type) {
        case POI:
            // [country]/[state]/
            path = getIsoCountry2(region) + File.separator + getState(region);
            break;
        case ADDRESS:
            // [country]/street/[state]/
            path = getIsoCountry2(region) + File.separator + STREET + File.separator
                    + getState(region);
            break;
        default:
            break;
        }

        return path;

    }

    /**
     * Turns a dotted hierarchy into a relative path using the platform separator. For example,
     * a.b.c becomes b/c with trimNameSpace and a/b/c without it. Null or empty input throws
     * IllegalArgumentException. When there is no dot, indexOf gives -1, so trimming keeps the
     * whole string.
     */
    private String convertToPath(String originalFileCategoryHierarchy,
                                 boolean trimNameSpace) {
        if (originalFileCategoryHierarchy == null || originalFileCategoryHierarchy.isEmpty()) {
            throw new IllegalArgumentException();
        }

        if (trimNameSpace) {
            originalFileCategoryHierarchy = originalFileCategoryHierarchy.substring(
                    originalFileCategoryHierarchy.indexOf('.') + 1,
                    originalFileCategoryHierarchy.length());
        }

        char fileSep = File.separatorChar;
        return originalFileCategoryHierarchy.replace('.', fileSep);
    }

    /**
     * Builds one ChangeSetInfo per space id in downloadPathMap, with the staging folder directly
     * at work/incremental/.
     */
    private Map<String, ChangeSetInfo> getChangeSetInfos(SearcherType searchType,
                                                         Map<String, String> downloadPathMap, Map<String, String> currentPathMap,
                                                         Map<String, String> workPathMap) throws IOException {
        Map<String, ChangeSetInfo> paths = new HashMap<String, ChangeSetInfo>();

        for (Map.Entry<String, String> e : downloadPathMap.entrySet()) {
            String spaceId = e.getKey();
            ChangeSetInfo csp = new ChangeSetInfo();
            csp.setWorkPath(workPathMap.get(spaceId));
            csp.setCurrentPath(currentPathMap.get(spaceId));
            csp.setWorkIncrementalRootPath(workPathMap.get(spaceId) + File.separator
                    + INCREMENTAL_FOLDER);
            csp.setWorkIncrementalPath(workPathMap.get(spaceId) + File.separator
                    + INCREMENTAL_FOLDER + File.separator);
            csp.setDownloadPath(downloadPathMap.get(spaceId));
            paths.put(spaceId, csp);
        }

        return paths;
    }

    private Map<String, ChangeSetInfo> getChangeSetInfos(SearcherType searchType,
                                                         Map<String, String> metaFileNamesMap, Map<String, String> downloadPathMap,
                                                         Map<String, String> currentPathMap, Map<String, String> workPathMap)
            throws IOException {
        Map<String, ChangeSetInfo> paths = new HashMap<String, ChangeSetInfo>();

        for (Map.Entry<String, String> e : metaFileNamesMap.entrySet()) {
            String spaceId = e.getKey();
            String metaFilePath = e.getValue();
            // Reads the whole meta file as text with the platform default charset, and closes the
            // stream even if reading fails.
            InputStream is = new FileInputStream(metaFilePath);
            String jsonTxt;
            try {
                jsonTxt = IOUtils.toString(is);
            } finally {
                is.close();
            }
            MetaInfoFile metaInfoFile = MetaInfoFileJsonParser.getMetaInfoFile(jsonTxt);
            String datePart = metaInfoFile.getMetaInfo().getDate();

            String originalPath = getOriginalPath(searchType,
                    metaInfoFile.getMetaInfo().getRegion());
            // For example, region USA_CA with date part D under POI gives us/ca/D, so the change
            // set is staged at work/incremental/us/ca/D.
            String moddedOriginalPath = originalPath + File.separator + datePart;
            // This call is only a check: it throws IOException if the region or date part would
            // climb out of work/incremental, and the returned File is not kept.
            resolveInside(workPathMap.get(spaceId) + File.separator + INCREMENTAL_FOLDER,
                    moddedOriginalPath);

            ChangeSetInfo csp = new ChangeSetInfo();
            csp.setWorkPath(workPathMap.get(spaceId));
            csp.setCurrentPath(currentPathMap.get(spaceId));
            csp.setWorkIncrementalRootPath(workPathMap.get(spaceId) + File.separator
                    + INCREMENTAL_FOLDER);
            csp.setWorkIncrementalPath(workPathMap.get(spaceId) + File.separator
                    + INCREMENTAL_FOLDER + File.separator + moddedOriginalPath);
            csp.setDownloadPath(downloadPathMap.get(spaceId));
            csp.setMetaInfoFile(metaInfoFile);

            paths.put(spaceId, csp);
        }

        return paths;
    }

    /**
     * Takes the part before the first underscore as a three-letter code, e.g. USA_CA gives us. An
     * unknown code makes get return null, and the toLowerCase call then throws
     * NullPointerException.
     */
    private String getIsoCountry2(String region) {
        String[] split = region.split("_");
        return countryIso3to2.get(split[0]).toLowerCase();
    }

    /**
     * Takes the second underscore-separated part, e.g. USA_CA gives ca. A region with no
     * underscore throws ArrayIndexOutOfBoundsException.
     */
    private String getState(String region) {
        return region.split("_")[1].toLowerCase();
    }

}
