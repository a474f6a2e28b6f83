/*
 * Drives the incremental search-index update service from the command line and copies its prepared
 * result into an output tree. main reads the root, incremental path, layer, space list and
 * optional output folder, and loads the layer's previous context from context.properties under the
 * root. emulatePrepare initialises a SearchIncrementalUpdateImpl, expands the space names through
 * getSpaceInfo, and turns each space's delta folder into a ChangeSetInfo with createCSI, which
 * writes a meta.info next to the data files. It then calls prepare and returns the new context
 * string, which main stores back into context.properties. With an output folder, main finds the
 * WORK_PATH entry of the new context and passes it to mergeOuputFolder. The static prop table,
 * loaded once from state_mapping.properties, serves both createIncrementalSpacePath and main; the
 * per-layer context lives in the DataContext singleton.
 */
package com.fenvovel.onboard.search.incrementalupdate.v2.util;

import com.fenvovel.onboard.incremental.util.ZipFileUtil;
import com.fenvovel.onboard.search.incrementalupdate.v2.ChangeSetInfo;
import com.fenvovel.onboard.search.incrementalupdate.v2.DataContext;
import com.fenvovel.onboard.search.incrementalupdate.v2.IncrementalUpdateService;
import com.fenvovel.onboard.search.incrementalupdate.v2.IncrementalUpdateService.LayerType;
import com.fenvovel.onboard.search.incrementalupdate.v2.PrepareResponse;
import com.fenvovel.onboard.search.incrementalupdate.v2.SearchIncrementalUpdate;
import com.fenvovel.onboard.search.incrementalupdate.v2.SpaceInfo;
import com.fenvovel.onboard.search.incrementalupdate.v2.Status;
import com.fenvovel.onboard.search.incrementalupdate.v2.impl.SearchIncrementalUpdateImpl;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.codecs.fenvovel.v2.FenvovelSearchCodec;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class IncrementalEmulator {
    /**
     * Keys of the meta.info JSON. createCSI sets both the file key and the original name to the
     * same plain file name, so the mapping is one-to-one.
     */
    private static final String JSON_KEY_FILE_KEY = "file_key";
    private static final String JSON_KEY_ORIGINAL_FILE_NAME = "original_file_name";
    private static final String JSON_KEY_FILE_NAME_MAPPING = "file_name_mapping";

    /**
     * Name of the plain-text delete list that mergeIndex looks for inside the incremental index
     * folder; it is read only for POI and ADDRESS.
     */
    private static final String DELETE_FILE = "IncrementalDeleteList";
    /**
     * Lucene field that holds the document id. POI uses it as written and ADDRESS uses its
     * lower-case form; see getLuceneID.
     */
    private static final String ID = "ID";

    /**
     * Regex form of "|" for String.split. An unescaped "|" is an empty alternation, which would
     * split between every character.
     */
    private static final String PIPE = "\\|";

    /**
     * Keys are upper-cased space codes that map to folder names, plus "<REGION>.<LAYER>.SPACES"
     * lists read by main. If loading fails, the failure is only printed and the table stays empty,
     * so later lookups return null.
     */
    private static Properties prop;
    static {
        prop = new Properties();

        try {
            // The resource is resolved relative to this class's package. A missing resource makes
            // load throw, and the catch below absorbs it.
            prop.load(IncrementalEmulator.class.getResourceAsStream("state_mapping.properties"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one ChangeSetInfo per space whose incremental folder can be listed. Spaces with no
     * mapped path, or whose folder lists as null or empty, are reported and left out, so the
     * result may be shorter than spaceNames.
     */
    public ChangeSetInfo[] createCSI(LayerType layer, String spaceRootPath, String[] spaceNames) throws IOException {
        List<ChangeSetInfo> csiList = new ArrayList<>();
        int nSize = spaceNames.length;
        for (int n = 0; n < nSize; n++) {
            // Null means the space name could not be mapped to a folder, for example because the
            // prop key is missing.
            String spacePath = createIncrementalSpacePath(layer, spaceNames[n]);
            if (spacePath == null) {
                System.err.println("no space path for " + spaceNames[n]);
                continue;
            }
            File spaceDir = new File(spaceRootPath, spacePath);
            // A delta packed by CompressIncrementalIndex (<state>.zip) is unpacked next to it first.
            if (!spaceDir.exists() && new File(spaceDir.getPath() + ZipFileUtil.ZIP_EXT).isFile()) {
                ZipFileUtil.unzipDir(new File(spaceDir.getPath() + ZipFileUtil.ZIP_EXT));
            }
            // listFiles gives null when the path is not a readable directory, so the null check
            // covers a missing delta folder.
            File[] files = spaceDir.listFiles();
            if (files != null && files.length > 0) {
                String[] paths = new String[files.length];
                JSONObject metaData = new JSONObject();
                JSONArray names = new JSONArray();
                int size = paths.length;
                // Every listed entry, including sub-folders, becomes a data path and also gets a
                // name-mapping entry, kept at the same index in both.
                for (int i = 0; i < size; i++) {
                    paths[i] = files[i].getAbsolutePath();

                    JSONObject nameMapping = new JSONObject();
                    nameMapping.put(JSON_KEY_FILE_KEY, files[i].getName());
                    nameMapping.put(JSON_KEY_ORIGINAL_FILE_NAME, files[i].getName());
                    names.add(nameMapping);
                }
                metaData.put(JSON_KEY_FILE_NAME_MAPPING, names);
                // meta.info is written into the folder the files were listed from. It is written
                // after the listing, so it is not among this run's data paths.
                writeMetaFile(metaData.toJSONString(), files[0].getParent());

                ChangeSetInfo csi = new ChangeSetInfo();
                csi.setDataFilePaths(paths);
                // Points at the exact file that writeMetaFile just wrote, since both build the
                // path as parent plus "meta.info".
                csi.setMetaFilePath(new File(files[0].getParent(), "meta.info").getAbsolutePath());
                csi.setSpaceName(spaceNames[n]);
                csi.setVersion("emulator test version");
                csiList.add(csi);
            } else {
                // Recomputes the space path only for the message, so a mapping failure prints its
                // stack trace a second time here.
                System.err.println("no file in "
                        + new File(spaceRootPath, createIncrementalSpacePath(layer, spaceNames[n])).getAbsolutePath());
            }
        }
        ChangeSetInfo[] csiArray = new ChangeSetInfo[csiList.size()];
        csiArray = csiList.toArray(csiArray);
        return csiArray;
    }

    /**
     * Resolves each space's data folder from a supplied context instead of from the incremental
     * tree. The context is first stored in DataContext and read back as JSON. When that JSON
     * exists, the folder comes from the "space" entry whose space_name matches and is resolved
     * against rootPath. With no match, the computed incremental path is kept but is still resolved
     * against rootPath.
     */
    public ChangeSetInfo[] createCSI(LayerType layer, String rootPath, String incrementalPath, String[] spaceNames, String context) {
        DataContext.getInstance().setContext(layer, context);
        JSONObject jsonContext = DataContext.getInstance().convert2JSON(layer);
        List<ChangeSetInfo> csiList = new ArrayList<>();
        int nSize = spaceNames.length;
        for (int n = 0; n < nSize; n++) {
            String path = createIncrementalSpacePath(layer, spaceNames[n]);
            // This listing under incrementalPath is only used when the context converts to null
            // JSON; otherwise it is replaced just below.
            File[] files = new File(incrementalPath, path).listFiles();

            if (jsonContext != null) {
                JSONArray array = (JSONArray) jsonContext.get("space");
                for (Object obj : array.toArray()) {
                    String name = (String) ((JSONObject) obj).get("space_name");
                    if (spaceNames[n].equals(name)) {
                        path = (String) ((JSONObject) obj).get("path");
                        break;
                    }
                }
                files = new File(rootPath, path).listFiles();
            }

            // Only a null listing is rejected here, unlike the three-argument createCSI, which
            // also skips an empty folder.
            if (files != null) {
                String[] paths = new String[files.length];
                JSONObject metaData = new JSONObject();
                JSONArray names = new JSONArray();
                int size = paths.length;
                for (int i = 0; i < size; i++) {
                    paths[i] = files[i].getAbsolutePath();

                    JSONObject nameMapping = new JSONObject();
                    nameMapping.put(JSON_KEY_FILE_KEY, files[i].getName());
                    nameMapping.put(JSON_KEY_ORIGINAL_FILE_NAME, files[i].getName());
                    names.add(nameMapping);
                }
                metaData.put(JSON_KEY_FILE_NAME_MAPPING, names);
                writeMetaFile(metaData.toJSONString(), files[0].getParent());

                ChangeSetInfo csi = new ChangeSetInfo();
                csi.setDataFilePaths(paths);
                csi.setMetaFilePath(new File(files[0].getParent(), "meta.info").getAbsolutePath());
                csi.setSpaceName(spaceNames[n]);
                csi.setVersion("emulator test version");
                csiList.add(csi);
            } else {
                System.err.println("no file in " + path);
            }
        }
        ChangeSetInfo[] csiArray = new ChangeSetInfo[csiList.size()];
        csiArray = csiList.toArray(csiArray);
        return csiArray;
    }

    /**
     * Expands requested space names into the codes the service reports, without calling initialise
     * first. The HashSet drops duplicates and does not keep order: if "A" and "B" both report "X",
     * the result is just ["X"]. Any exception is printed and null is returned.
     */
    public String[] emulateGetSpaceInfo(LayerType layer, String[] spaceNames) {
        try {
            SearchIncrementalUpdate update = new SearchIncrementalUpdateImpl(layer);

            Set<String> names = new HashSet<>();
            for (String spaceName : spaceNames) {
                SpaceInfo[] spaces = update.getSpaceInfo(spaceName);
                for (SpaceInfo space : spaces) {
                    names.add(space.getSpaceName());
                }
            }

            String[] result = new String[names.size()];
            result = names.toArray(result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same expansion as above, after initialise with a null context. Exceptions are not caught
     * here, so they reach the caller.
     */
    public String[] emulateGetSpaceInfo(LayerType layer, String root, String[] spaceNames) {
        SearchIncrementalUpdate update = new SearchIncrementalUpdateImpl(layer);
        update.initialise(root, null, "");

        System.err.println("[CUR CONTEXT] " + DataContext.getInstance().getContext(layer));

        Set<String> names = new HashSet<>();
        for (String spaceName : spaceNames) {
            SpaceInfo[] spaces = update.getSpaceInfo(spaceName);
            for (SpaceInfo space : spaces) {
                names.add(space.getSpaceName());
            }
        }

        System.err.println("new space name: " + names);
        String[] spaceCodes = new String[names.size()];
        spaceCodes = names.toArray(spaceCodes);

        return spaceCodes;
    }

    /**
     * Same as the previous overload, except that initialise receives the given context.
     */
    public String[] emulateGetSpaceInfo(LayerType layer, String root, String[] spaceNames, String context) {
        SearchIncrementalUpdate update = new SearchIncrementalUpdateImpl(layer);
        update.initialise(root, context, "");

        System.err.println("[CUR CONTEXT] " + DataContext.getInstance().getContext(layer));

        Set<String> names = new HashSet<>();
        for (String spaceName : spaceNames) {
            SpaceInfo[] spaces = update.getSpaceInfo(spaceName);
            for (SpaceInfo space : spaces) {
                names.add(space.getSpaceName());
            }
        }

        System.err.println("new space name: " + names);
        String[] spaceCodes = new String[names.size()];
        spaceCodes = names.toArray(spaceCodes);

        return spaceCodes;
    }

    /**
     * Returns the SpaceInfo objects themselves. Duplicates are removed according to SpaceInfo's
     * own equals and hashCode.
     */
    public SpaceInfo[] emulateGetSpaceInfo2(LayerType layer, String root, String[] spaceNames, String context) {
        SearchIncrementalUpdate update = new SearchIncrementalUpdateImpl(layer);
        update.initialise(root, context, "");

        System.err.println("[CUR CONTEXT] " + DataContext.getInstance().getContext(layer));

        Set<SpaceInfo> names = new HashSet<>();
        for (String spaceName : spaceNames) {
            SpaceInfo[] spaces = update.getSpaceInfo(spaceName);
            for (SpaceInfo space : spaces) {
                names.add(space);
            }
        }

        SpaceInfo[] returnSpaces = new SpaceInfo[names.size()];
        returnSpaces = names.toArray(returnSpaces);
        return returnSpaces;
    }

    /**
     * Sums getTotalSpaceSize over the spaces into a long. The service is initialised with a null
     * context, while the given context is passed on each size call. For example, spaces reporting
     * 10 and 25 give 35.
     */
    public long emulateGetTotalSpaceSize(LayerType layer, String root, String[] spaceNames, long estimateSize, String context) {
        SearchIncrementalUpdate update = new SearchIncrementalUpdateImpl(layer);
        update.initialise(root, null, "");

        System.err.println("[CUR CONTEXT] " + DataContext.getInstance().getContext(layer));

        long size = 0;
        for (String spaceName : spaceNames) {
            size += update.getTotalSpaceSize(spaceName, estimateSize, context);
        }
        System.err.println("new total space size is: " + size);

        return size;
    }

    /**
     * The steps run in this order: initialise, expand the names, build change sets from
     * incrementalRoot, then prepare. A null return means either that no change set was built or
     * that something threw.
     */
    public String emulatePrepare(LayerType layer, String root, String incrementalRoot, String[] spaceNames) {
        try {
            SearchIncrementalUpdate update = new SearchIncrementalUpdateImpl(layer);
            update.initialise(root, null, "");
            System.err.println("[CUR CONTEXT] " + DataContext.getInstance().getContext(layer));

            // This builds and initialises a second service instance of its own. The expanded names
            // replace the caller's list for the createCSI call.
            spaceNames = emulateGetSpaceInfo(layer, root, spaceNames);

            ChangeSetInfo[] csis = createCSI(layer, incrementalRoot, spaceNames);

            if (csis == null || csis.length == 0) {
                System.err.println("no change set info need to do ...");
                return null;
            }

            // Prepare is given a null context here; the overload below passes the caller's
            // context.
            PrepareResponse response = update.prepare(csis, null);
            System.err.println("[PREPARE STATUS] " + response.getStatus());
            System.err.println("[NEW CONTEXT] " + response.getDataContext());
            return response.getDataContext();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String emulatePrepare(LayerType layer, String root, String incrementalRoot, String[] spaceNames, String context) {
        try {
            SearchIncrementalUpdate update = new SearchIncrementalUpdateImpl(layer);
            update.initialise(root, context, "");
            System.err.println("[CUR CONTEXT] " + DataContext.getInstance().getContext(layer));

            // Uses the context-aware expansion, so the space codes come from the same context that
            // prepare receives.
            spaceNames = emulateGetSpaceInfo(layer, root, spaceNames, context);

            ChangeSetInfo[] csis = createCSI(layer, incrementalRoot, spaceNames);

            if (csis == null || csis.length == 0) {
                System.err.println("no change set info need to do ...");
                return null;
            }
            PrepareResponse response = update.prepare(csis, context);
            System.err.println("[PREPARE STATUS] " + response.getStatus());
            System.err.println("[NEW CONTEXT] " + response.getDataContext());
            return response.getDataContext();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true whenever cleanup comes back without throwing, whatever Status it reports. False
     * means an exception was printed.
     */
    public boolean emulateCleanup(LayerType layer, String root, String curContext, String oldContext) {
        try {
            SearchIncrementalUpdate update = new SearchIncrementalUpdateImpl(layer);
            update.initialise(root, curContext, "");
            Status status = update.cleanup(oldContext);
            System.err.println("[CLEANUP STATUS] " + status);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Applies an incremental Lucene index to a copy of the base index, so basePath itself is not
     * written. POI and ADDRESS first delete the ids listed in the delete file. ENTITY_INSIGHTS
     * clears the copy entirely, so the increment replaces it. The increment's segments are then
     * added and committed. Errors are printed, not thrown, and errors while closing are ignored.
     */
    public void mergeIndex(LayerType layer, File basePath, File incrementPath, File workPath) {
        Directory fsDir = null;
        IndexWriter mainWriter = null;
        try {
            FileUtils.copyDirectory(basePath, workPath);

            fsDir = FSDirectory.open(workPath);

            // create the new writer with base path.
            IndexWriterConfig mainConfig = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
            // The writer uses the same codec that the index segments are read with, so the copied
            // and added segments stay readable together.
            mainConfig.setCodec(new FenvovelSearchCodec());
            mainWriter = new IndexWriter(fsDir, mainConfig);

            if (layer.equals(LayerType.POI) || layer.equals(LayerType.ADDRESS)) {
                File deleteFile = new File(incrementPath + File.separator + DELETE_FILE);
                if (deleteFile.exists() && deleteFile.isFile()) {
                    System.out.println("deleting entity ...");
                    // FileUtils.readLines reads with the platform default encoding, and every line
                    // is handled as one delete entry.
                    List<String> deletes = FileUtils.readLines(deleteFile);

                    for (String delItem : deletes) {
                        // Only the text before the first pipe is the id. For example, "123|foo"
                        // deletes the documents whose id field is "123". Blank lines and lines
                        // starting with "|" give an empty id and are skipped.
                        String id = delItem.split(PIPE)[0];
                        if (StringUtils.isEmpty(id)) {
                            continue;
                        }
                        Term term = new Term(getLuceneID(layer), id);
                        mainWriter.deleteDocuments(term);
                    }
                    // Deletes are committed before addIndexes, so they apply only to the base
                    // documents and not to the incoming segments.
                    mainWriter.commit();
                }
            } else if (layer.equals(LayerType.ENTITY_INSIGHTS)) {
                System.out.println("deleting all entities ...");
                mainWriter.deleteAll();
            }

            // The incremental directory is closed in its own finally, even when addIndexes fails.
            Directory incDir = FSDirectory.open(incrementPath);
            try {
                mainWriter.addIndexes(incDir);
            } finally {
                incDir.close();
            }
            mainWriter.commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (mainWriter != null) {
                    // The writer is closed before the directory it writes to.
                    mainWriter.close();
                }
                if (fsDir != null) {
                    fsDir.close();
                }
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Gives the id field used for delete terms. ENTITY_INSIGHTS yields null, but mergeIndex never
     * builds a term for that layer because it uses deleteAll instead.
     */
    private String getLuceneID(LayerType layer) {
        switch (layer) {
            case POI:
                return ID;
            case ADDRESS:
                return ID.toLowerCase();
            case ENTITY_INSIGHTS:
                return null;
        }
        return null;
    }

    /**
     * Creates or overwrites path/meta.info. An IOException is rethrown unchecked, so createCSI
     * fails and emulatePrepare's catch turns the failure into a null context.
     */
    private void writeMetaFile(String content, String path) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(path, "meta.info"));
            writer.write(content);
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Maps a layer and space code to a folder relative to the root. Tokens come from splitting the
     * code on "_". POI gives "poi/<ISO2 of the first token, upper-case>/<prop value of the code,
     * upper-case>". ADDRESS admin codes give "address/<second token>", so "USA_ADMIN" gives
     * "address/admin". Other ADDRESS codes give "address/<iso2>/street/<prop value>", all in lower
     * case. ENTITY_INSIGHTS gives "knowledge/<second token>". A missing prop key, a one-token code
     * or a country parse that throws is printed, and null is returned.
     */
    public String createIncrementalSpacePath(LayerType layer, String space) {
        try {
            String[] items = space.split("_");
            switch (layer) {
                case POI:
                    return "poi" + File.separator
                            + (SpaceInfoUtil.Country.parse(items[0]).getIso2Name()).toUpperCase() + File.separator
                            + prop.getProperty(space.toUpperCase()).toUpperCase();
                case ADDRESS:
                    // The admin test runs on the lower-cased code, so "USA_ADMIN" and "usa_admin"
                    // match alike.
                    if (space.toLowerCase().endsWith("admin")) {
                        return "address" + File.separator + items[1].toLowerCase();
                    }
                    return "address" + File.separator
                            + SpaceInfoUtil.Country.parse(items[0]).getIso2Name().toLowerCase() + File.separator + "street"
                            + File.separator + prop.getProperty(space.toUpperCase()).toLowerCase();
                case ENTITY_INSIGHTS:
                    return "knowledge" + File.separator + items[1].toLowerCase();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Builds <outputPath>/merged_index from the prepared folder. The base folders are copied
     * beside it, under <outputPath>, rather than into it. Only IOException is caught and reported;
     * other exceptions reach the caller.
     */
    public void mergeOuputFolder(LayerType layer, String rootPath, String preparedFolder, String outputPath) {
        try {
            // From here on, outputPath names the merged_index subfolder, and basePath is the
            // original output folder.
            outputPath = new File(outputPath, "merged_index").getAbsolutePath();
            String basePath = new File(outputPath).getParent();

            System.err.println("[Merge] copy " + new File(rootPath, preparedFolder).getAbsolutePath() + " to " + outputPath);
            FileUtils.copyDirectory(new File(rootPath, preparedFolder), new File(outputPath));
            switch (layer) {
                case POI:
                    if (new File(rootPath, "poi/base").exists()) {
                        FileUtils.copyDirectory(new File(rootPath, "poi/base"), new File(basePath, "poi/base"));
                        System.err.println("-[Merge] copy " + new File(rootPath, "poi/base").getAbsolutePath() + " to "
                                + new File(new File(basePath), "poi/base").getAbsolutePath());
                    }
                    break;
                case ADDRESS:
                    // Each country folder under root/address is handled on its own. A country the
                    // prepared copy lacks is copied whole, and one it already has only gets its
                    // base folders copied into the base tree.
                    File[] countries = new File(rootPath, layer.name().toLowerCase()).listFiles(PathUtil.dirFilter);
                    if (countries != null) {
                        for (File country : countries) {
                            File destCountry = new File(outputPath, layer.name().toLowerCase() + File.separator + country.getName());
                            if (!destCountry.exists()) {
                                System.err.println("--[Merge] copy " + country.getAbsolutePath() + " to " + destCountry.getAbsolutePath());
                                FileUtils.copyDirectory(country, destCountry);
                            } else {
                                // A base folder is copied for a country folder named admin only,
                                // matched without regard to case.
                                if (new File(country, "base").exists() && country.getName().equalsIgnoreCase("admin")) {
                                    File baseCountryFolder = new File(basePath, layer.name().toLowerCase() + File.separator + country.getName());
                                    FileUtils.copyDirectory(new File(country,"base"), new File(baseCountryFolder, "base"));
                                    System.err.println("---[Merge] copy " + new File(country, "base").getAbsolutePath() + " to " + new File(baseCountryFolder, "base").getAbsolutePath());
                                }
                                File[] states = new File(country, "street").listFiles(PathUtil.dirFilter);
                                if (states != null) {
                                    // The organizeBy value decides whether street data is split
                                    // per state. The test below passes whenever organizeBy is a
                                    // suffix of "STATE", "STATE" itself included.
                                    String organizeBy = SpaceInfoUtil.getInstance().getLayerOrganizeBy(LayerType.ADDRESS, country.getName());
                                    if ("STATE".endsWith(organizeBy)) {
                                        for (File state : states) {
                                            // The state folder name, upper-cased, is mapped back
                                            // to a space code. The second token of that code,
                                            // lower-cased, is the name this state's folder has in
                                            // the merged tree.
                                            String space = SpaceInfoUtil.getInstance().getSpaceCode4Folder(SpaceInfoUtil.Country.parse(country.getName()).getIso3Name(), state.getName().toUpperCase());
                                            File destState = new File(outputPath,layer.name().toLowerCase()+File.separator+country.getName()+File.separator+"street"+File.separator+space.split("_")[1].toLowerCase());
                                            if (!destState.exists()) {
                                                System.err.println("----[Merge] copy " + state.getAbsolutePath() + " to " + new File(destState.getParent(), state.getName()).getAbsolutePath());
                                                // When the mapped folder is missing, the state is
                                                // copied under its own folder name, beside where the
                                                // mapped name would be.
                                                FileUtils.copyDirectory(state, new File(destState.getParent(), state.getName()));
                                            } else {
                                                if (new File(state, "base").exists()) {
                                                    File baseStateFolder = new File(basePath, layer.name().toLowerCase() + File.separator + country.getName() +File.separator+ "street"+File.separator+ state.getName());
                                                    FileUtils.copyDirectory(new File(state,"base"), new File(baseStateFolder, "base"));
                                                    System.err.println("-----[Merge] copy " + new File(state, "base").getAbsolutePath() + " to " + new File(baseStateFolder, "base").getAbsolutePath());
                                                }
                                            }
                                        }
                                    }else { // no state/street level
                                        // Without state-level organisation, only the first street
                                        // folder is checked for a base folder.
                                        File state = states[0];
                                        if (new File(state, "base").exists()) {
                                            File baseStateFolder = new File(basePath, layer.name().toLowerCase() + File.separator + country.getName() +File.separator+ "street"+File.separator+ state.getName());
                                            FileUtils.copyDirectory(new File(state,"base"), new File(baseStateFolder, "base"));
                                            System.err.println("-----[Merge] copy " + new File(state, "base").getAbsolutePath() + " to " + new File(baseStateFolder, "base").getAbsolutePath());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case ENTITY_INSIGHTS:
                    // The prepared tree names this folder after the layer, and it is renamed to
                    // "knowledge". The boolean result of renameTo is not checked.
                    new File(outputPath, layer.name().toLowerCase()).renameTo(new File(outputPath, "knowledge"));
                    break;
            }

        } catch (IOException e) {
            System.err.println("merge the output folder failed!" + e.getMessage());
        }
    }

    public static void main(String[] args) throws Exception {
        // At least four arguments are needed; the fifth, the output path, is optional.
        if (args.length < 4) {
            System.err.println(
                    "Usage: java com.fenvovel.onboard.search.incrementalupdate.v2.util.IncrementalEmulator [ROOT_PATH] [INCREMENTAL_PATH] [LAYER_NAME] [SPACE_LIST] [OUTPUT_PATH]");
            System.err.println("    [ROOT_PATH]: the base index location.");
            System.err.println("    [INCREMENTAL_PATH]: the incremental index location.");
            System.err.println("    [LAYER_NAME]: the layer name, the optional list is: POI/ADDRESS/KNOWLEDGE .");
            System.err.println("    [SPACE_LIST]: the space code list, and the separator is ','. The default value is 'ALL'.");
            System.err.println("    [OUTPUT_PATH]: the final output folder to store all prepared index.");
            return;
        }

        // Canonical paths make the root and incremental paths absolute before they reach the
        // service and the file copies.
        String rootPath = new File(args[0]).getCanonicalPath();
        String incrementalPath = new File(args[1]).getCanonicalPath();

        String strLayer = args[2];
        LayerType layer = null;
        if (strLayer.equalsIgnoreCase("poi")) {
            layer = LayerType.POI;
        } else if (strLayer.equalsIgnoreCase("address")) {
            layer = LayerType.ADDRESS;
        } else if (strLayer.equalsIgnoreCase("knowledge") || strLayer.equalsIgnoreCase("entity_insights")) {
            layer = LayerType.ENTITY_INSIGHTS;
        } else {
            throw new Exception("the layer [" + strLayer + "] is not correct.");
        }

        String[] spaceNames = null;
        if ("ALL".equalsIgnoreCase(args[3])) {
            MetaInfoUtil metaInfo = new MetaInfoUtil(rootPath);
            // "ALL" reads the region of the root index and looks up "<REGION>.<LAYER>.SPACES";
            // region "eu" with POI gives "EU.POI.SPACES". StringUtils.split drops empty tokens, so
            // "a,,b" gives [a, b], and a missing key gives null.
            spaceNames = StringUtils.split(prop.getProperty(metaInfo.getRegion().toUpperCase() + "." + layer.name() + "." + "SPACES"), ",");
        } else {
            spaceNames = StringUtils.split(args[3], ",");
        }

        // context.properties keeps one context per layer, keyed by layer name. Without the file,
        // the context is null and prepare starts from none.
        Properties contextProp = new Properties();
        File contextFile = new File(rootPath, "context.properties");
        String context = null;
        if (contextFile.isFile()) {
            try (FileReader reader = new FileReader(contextFile)) {
                contextProp.load(reader);
            }
            context = contextProp.getProperty(layer.name());
        }

        IncrementalEmulator emulator = new IncrementalEmulator();
        String newContext = emulator.emulatePrepare(layer, rootPath, incrementalPath, spaceNames, context);
        // A null context is rejected before context.properties is touched, so the previous context
        // stays usable.
        if (newContext == null) {
            throw new Exception("the prepare of " + Arrays.toString(spaceNames) + " from [" + incrementalPath + "] failed, context.properties is left as it was.");
        }
        System.err.println("Write the " + layer.name() + "'s context into context.properties");
        if (context != null) {
            contextProp.remove(layer.name());
        }
        contextProp.put(layer.name(), newContext);
        // The whole property set is rewritten. Entries of other layers survive because they were
        // loaded above.
        try (FileWriter writer = new FileWriter(contextFile)) {
            contextProp.store(writer, "created by emulator.");
        }

        String outputPath = null;
        // The output path is used only when exactly five arguments are given.
        if (args.length == 5) {
            outputPath = args[4];
        }

        String preparedFolder = null;
        // The new context is loaded into DataContext so its JSON form can be searched. The
        // "WORK_PATH" entry holds the prepared folder, relative to the root path.
        DataContext.getInstance().setContext(layer, newContext);
        JSONObject json = DataContext.getInstance().convert2JSON(layer);
        JSONArray array = (JSONArray) json.get("space");
        for (Object obj : array.toArray()) {
            String name = (String) ((JSONObject) obj).get("space_name");
            if ("WORK_PATH".equals(name)) {
                preparedFolder = (String) ((JSONObject) obj).get("path");
                break;
            }
        }

        // Without an output path, the run ends after context.properties is updated, and the
        // prepared index stays where prepare left it.
        if (outputPath != null) {
            System.err.println("Start to merge the prepared index and base index into folder " + outputPath);
            emulator.mergeOuputFolder(layer, rootPath, preparedFolder, outputPath);
        }
    }
}
