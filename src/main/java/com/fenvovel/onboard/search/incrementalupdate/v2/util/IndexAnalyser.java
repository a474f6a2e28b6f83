/*
 * Measures how much disk space the Lucene indexes of one layer take and writes the results as CSV
 * reports. The per-field report (analyze) first reads every field name from all index folders of a
 * delta root into the shared field list. It then copies each index to a temporary folder once per
 * field, rewrites the copy so it keeps only that field, and records the resulting size beside the
 * total. The size-comparison reports (stat) map each state or country folder of one or more delta
 * roots to its space code, find the matching base index under the base root and write base and
 * delta sizes side by side. The layer decides the folder layout: poi, address/<country>/street, or
 * the flat knowledge folder.
 */
package com.fenvovel.onboard.search.incrementalupdate.v2.util;

import com.fenvovel.onboard.search.incrementalupdate.v2.IncrementalUpdateService.LayerType;
import com.fenvovel.onboard.search.incrementalupdate.v2.SpaceInfo;
import com.fenvovel.onboard.search.incrementalupdate.v2.util.SpaceInfoUtil.Country;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.codecs.FieldInfosReader;
import org.apache.lucene.codecs.fenvovel.v2.FenvovelSearchCodec;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.FilterAtomicReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.index.SegmentInfoPerCommit;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.index.SlowCompositeReaderWrapper;
import org.apache.lucene.index.StoredFieldVisitor;
import org.apache.lucene.index.Terms;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.util.Version;

/**
 * Help to get all the fields from index, then analyze the index size for each field.
 */
public class IndexAnalyser {

    /**
     * Field names gathered by generateAllFields, unique and sorted. Their order is the column
     * order of both per-field reports, so the list must be complete before analyze writes the
     * header. It only grows across calls and is never cleared.
     */
    private List<String> fields = new ArrayList<String>();

    /**
     * Writes region_<delta folder name>_<layer>_index_size_stat.csv into the working directory,
     * one row per state folder of the delta: space code, base size, delta size and delta/base as a
     * percentage, with sizes in raw bytes. Any exception ends the report at that point, and the
     * writer is still closed.
     */
    public void stat(LayerType layer, File baseRoot, File deltaRoot) {
        File path = new File(deltaRoot, getLayerFolder(layer));
        FileWriter writer = null;

        try {
            // The region in the report name and in knowledge space codes comes from the base
            // root's meta info.
            MetaInfoUtil metaUtil = new MetaInfoUtil(baseRoot.getCanonicalPath());
            writer = new FileWriter(new File(
                    metaUtil.getRegion() + "_" + deltaRoot.getName() + "_" + layer.name().toLowerCase()
                            + "_index_size_stat.csv"),
                    false);

            // write the file header
            writer.write("Space Code,Base Size,Delta Size,Ratio");
            writer.write("\r\n");
            writer.flush();

            // Each state folder is one index; its space code comes from the country folder name
            // and its own name.
            for (File country : getCountryFolders(layer, path)) {
                for (File state : new File(path, getOriginalIndexPath(layer, country.getName()))
                        .listFiles(PathUtil.dirFilter)) {
                    System.err.print("delta:" + state.getAbsolutePath() + ", ");

                    SpaceInfo space = getSpaceInfo(layer, metaUtil, country, state);

                    writer.write(space.getSpaceCode());
                    writer.write(",");

                    // For POI the base path is the whole poi folder, so every POI space is
                    // compared against the same base size.
                    File basePath = new File(baseRoot,
                            getBaseIndexPath(layer, space.getCountryCode(), getStateFolder(space)));
                    // When the base folder named after the state is missing, the first full name
                    // of the space is tried instead.
                    if (!basePath.exists() && !space.getFullNames().isEmpty()) {
                        basePath = new File(baseRoot,
                                getBaseIndexPath(layer, space.getCountryCode(), space.getFullNames().get(0)));
                    }

                    // When no base index is found, the row holds only the space code.
                    if (basePath.exists()) {
                        System.err.println("base:" + basePath.getAbsolutePath());

                        writer.write(String.valueOf(getFolderSize(basePath)));
                        writer.write(",");

                        writer.write(String.valueOf(getFolderSize(state)));
                        writer.write(",");
                        // Example: a delta of 5,242,880 bytes over a base of 20,971,520 bytes
                        // gives 0.25, written as 25%.
                        writer.write(percentageFormat((double)getFolderSize(state) / getFolderSize(basePath)));
                    }

                    writer.write("\r\n");
                    writer.flush();
                }
            }

            System.err.println("[Index Size] all the space codes are recorded in the final report!");

        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("[Index Size] analyze the index size failed." + e.getMessage());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes region_<layer>_index_size_stat.csv into the working directory with one column for the
     * base and one per delta root, in the order given, so each space can be followed across
     * several deltas. Sizes are written in readable units by numberFormat.
     */
    public void stat(LayerType layer, File baseRoot, File[] deltaRoots) {
        FileWriter writer = null;

        try {
            MetaInfoUtil metaUtil = new MetaInfoUtil(baseRoot.getCanonicalPath());
            writer = new FileWriter(
                    new File(metaUtil.getRegion() + "_" + layer.name().toLowerCase() + "_index_size_stat.csv"),
                    false);

            // write the file header
            writer.write("Space Code,");
            // The base column is labelled with the quarter from the base meta info, and each delta
            // column with its folder name.
            writer.write("Base " + metaUtil.getQuarter() + ",");
            for (File deltaInfo : deltaRoots) {
                writer.write(deltaInfo.getName() + ",");
            }
            writer.write("\r\n");
            writer.flush();

            // The TreeMap keeps space codes in ascending string order and merges a space found in
            // several deltas into one row. The SpaceInfo from the last delta root that holds the
            // space is the one kept.
            Map<String, SpaceInfo> spaces = new TreeMap<String, SpaceInfo>(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });
            for (File path : deltaRoots) {
                for (File country : getCountryFolders(layer, new File(path, getLayerFolder(layer)))) {
                    for (File state : new File(new File(path, getLayerFolder(layer)),
                            getOriginalIndexPath(layer, country.getName())).listFiles(PathUtil.dirFilter)) {
                        SpaceInfo space = getSpaceInfo(layer, metaUtil, country, state);
                        spaces.put(space.getSpaceCode(), space);
                    }
                }
            }

            for (String spaceCode : spaces.keySet()) {
                writer.write(spaceCode);
                writer.write(",");

                SpaceInfo space = spaces.get(spaceCode);
                File basePath = new File(baseRoot,
                        getBaseIndexPath(layer, space.getCountryCode(), getStateFolder(space)));
                if (!basePath.exists() && !space.getFullNames().isEmpty()) {
                    basePath = new File(baseRoot,
                            getBaseIndexPath(layer, space.getCountryCode(), space.getFullNames().get(0)));
                }

                // Without a base index the row holds only the space code, and no delta cells are
                // written.
                if (basePath.exists()) {
                    System.err.println("base:" + basePath.getAbsolutePath());

                    writer.write(numberFormat(getFolderSize(basePath)));
                    writer.write(",");

                    // Every delta gets a cell even when it lacks the space: getFolderSize returns
                    // 0 for a missing folder, which is written as 0B.
                    for (File path : deltaRoots) {
                        File deltaPath = new File(new File(path, getLayerFolder(layer)),
                                getOriginalIndexPath(layer, space.getCountryCode()));
                        // The delta folder is named by the state code, or by getStateFolder when
                        // the space has none.
                        writer.write(numberFormat(getFolderSize(new File(deltaPath,
                                space.getStateCode() == null ? getStateFolder(space) : space.getStateCode()))));
                        writer.write(",");
                    }
                }

                writer.write("\r\n");
                writer.flush();
            }

            System.err.println("[Index Size] all the space codes are recorded in the final report!");

        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("[Index Size] analyze the index size failed." + e.getMessage());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Builds two reports in the delta root: <layer>_index_size%.csv with each field's share of the
     * index, and <layer>_index_size.csv with raw byte sizes. All indexes are walked twice, first
     * to collect every field name and then to measure. This way each row has one cell per field in
     * the header's order, even for fields that index lacks.
     */
    public void analyze(LayerType layer, File root) {
        File path = new File(root, getLayerFolder(layer));
        FileWriter writer1 = null, writer2 = null;

        try {
            // step 1: get all the fields
            for (File country : getCountryFolders(layer, path)) {
                for (File state : new File(path, getOriginalIndexPath(layer, country.getName()))
                        .listFiles(PathUtil.dirFilter)) {
                    System.err.println("[Index Size] retrieve the field info from index " + state.getAbsolutePath());
                    generateAllFields(state);
                }
            }

            // step 2: record the index size from each field
            writer1 = new FileWriter(new File(root, layer.name().toLowerCase() + "_index_size%.csv"), false);
            writer2 = new FileWriter(new File(root, layer.name().toLowerCase() + "_index_size.csv"), false);

            // write the file header
            writer1.write("IndexPath");
            writer2.write("IndexPath");
            writer1.write(",");
            writer2.write(",");

            writer1.write("TotalSize");
            writer2.write("TotalSize");

            for (String field : fields) {
                writer1.write(",");
                writer2.write(",");

                writer1.write(field);
                writer2.write(field);
            }
            writer1.write("\r\n");
            writer2.write("\r\n");
            writer1.flush();
            writer2.flush();

            System.err.println("[Index Size] all the fields are recorded in the final report! " + fields);

            // content results
            for (File country : getCountryFolders(layer, path)) {
                for (File state : new File(path, getOriginalIndexPath(layer, country.getName()))
                        .listFiles(PathUtil.dirFilter)) {
                    System.err.println("[Index Size] processing the index " + state.getAbsolutePath());
                    analyzeIndexSize(layer, writer1, writer2, state);

                    // Flushing after each index keeps the rows finished so far on disk while later
                    // indexes are processed.
                    writer1.flush();
                    writer2.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("[Index Size] analyze the index size failed." + e.getMessage());
        } finally {
            try {
                if (writer1 != null) {
                    writer1.close();
                }
                if (writer2 != null) {
                    writer2.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Appends one row to both reports: the index path, its total size, then for each field the
     * size the index has when only that field is kept. writer1 gets readable sizes and percentages
     * of the total, writer2 raw bytes. An exception ends the row early without its line break, so
     * the next row continues on the same line.
     */
    public void analyzeIndexSize(LayerType layer, FileWriter writer1, FileWriter writer2, File indexPath) {
        try {
            double orgSize = getFolderSize(indexPath);
            writer1.write(indexPath.getCanonicalPath());
            writer2.write(indexPath.getCanonicalPath());

            writer1.write(",");
            writer2.write(",");

            writer1.write(numberFormat(orgSize));
            writer2.write(String.valueOf(orgSize));

            for (String field : fields) {
                // The copy goes to tmp/<index name> in the grandparent folder of the index. A
                // fresh copy is made for every field because the measurement rewrites the index in
                // place; the original folder is only read.
                File dest = new File(indexPath.getParentFile().getParent(),
                        "tmp" + File.separator + indexPath.getName());
                // copy the original index to a temp directory
                org.apache.commons.io.FileUtils.copyDirectory(indexPath, dest);
                if (new File(indexPath, "base").exists()) {
                    org.apache.commons.io.FileUtils.copyDirectory(new File(indexPath, "base"), new File(dest, "base"));
                }

                // A failed rewrite yields -1, which then shows as a negative size and percentage.
                double size = calculateIndexSizeByField(dest, field);
                writer1.write(",");
                writer2.write(",");

                // Example: a field leaving 524,288 of 2,097,152 bytes gives 0.25, written as 25%.
                writer1.write(percentageFormat(size / orgSize));

                writer2.write(String.valueOf(size));

                System.err.println("[Index Size]    the field [" + field + "]'s index size is calculated:"
                        + numberFormat(size));

                // The whole tmp folder is deleted so nothing is left behind for the next field's
                // copy.
                org.apache.commons.io.FileUtils.deleteDirectory(dest.getParentFile());
            }

            writer1.write("\r\n");
            writer2.write("\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the given field in the index at the path (documents without it stay, empty)
     * and returns the resulting index size.
     */
    protected long calculateIndexSizeByField(File path, String field) {
        Directory dir = null;
        IndexReader reader = null;
        IndexWriter writer = null;

        try {
            dir = FSDirectory.open(path);
            reader = DirectoryReader.open(dir);
            IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
            // The new segment is written with the same codec whose field-info reader
            // generateAllFields uses.
            config.setCodec(new FenvovelSearchCodec());
            // Each file of the new segment is written on its own rather than packed into a
            // compound file.
            config.setUseCompoundFile(false);
            // CREATE makes the writer start an empty index in the same directory. The reader,
            // opened first, still reads the old segments, which are no longer referenced once the
            // new commit is made.
            config.setOpenMode(OpenMode.CREATE);
            writer = new IndexWriter(dir, config);

            // The index is written anew from the reader opened before the writer, through a view
            // that holds only the measured field: its field info, terms and postings, norms, doc
            // values and stored values. Documents without it stay, empty.
            writer.addIndexes(new FilterAtomicReader(SlowCompositeReaderWrapper.wrap(reader)) {
                @Override
                public FieldInfos getFieldInfos() {
                    // When the index lacks the field, the view has no field infos at all.
                    FieldInfo info = super.getFieldInfos().fieldInfo(field);
                    return new FieldInfos(info == null ? new FieldInfo[0] : new FieldInfo[] {info});
                }

                @Override
                public Fields fields() throws IOException {
                    Fields fields = super.fields();
                    // Returning null when the field has no terms means no postings are written.
                    // Otherwise the wrapper hides the terms of every other field.
                    return fields == null || fields.terms(field) == null ? null : new FilterFields(fields) {
                        @Override
                        public Iterator<String> iterator() {
                            return Collections.singleton(field).iterator();
                        }

                        @Override
                        public Terms terms(String name) throws IOException {
                            return field.equals(name) ? super.terms(name) : null;
                        }

                        @Override
                        public int size() {
                            return 1;
                        }
                    };
                }

                @Override
                public void document(int docID, final StoredFieldVisitor visitor) throws IOException {
                    // Only the measured field passes needsField, so the wrapped visitor receives
                    // values of that field alone; the typed callbacks just forward them.
                    super.document(docID, new StoredFieldVisitor() {
                        @Override
                        public Status needsField(FieldInfo info) throws IOException {
                            return field.equals(info.name) ? visitor.needsField(info) : Status.NO;
                        }

                        @Override
                        public void binaryField(FieldInfo info, byte[] value) throws IOException {
                            visitor.binaryField(info, value);
                        }

                        @Override
                        public void stringField(FieldInfo info, String value) throws IOException {
                            visitor.stringField(info, value);
                        }

                        @Override
                        public void intField(FieldInfo info, int value) throws IOException {
                            visitor.intField(info, value);
                        }

                        @Override
                        public void longField(FieldInfo info, long value) throws IOException {
                            visitor.longField(info, value);
                        }

                        @Override
                        public void floatField(FieldInfo info, float value) throws IOException {
                            visitor.floatField(info, value);
                        }

                        @Override
                        public void doubleField(FieldInfo info, double value) throws IOException {
                            visitor.doubleField(info, value);
                        }
                    });
                }
            });
            // The commit makes the new segment the only content of the index before its size is
            // taken.
            writer.commit();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (dir != null) {
                    dir.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Measured after the writer, reader and directory are closed, so the committed files are
        // counted. When the rewrite throws, -1 is returned instead.
        return getFolderSize(path);
    }

    /**
     * Adds to the shared list the name of every field in every segment of the latest commit at the
     * path, skipping names already there, then re-sorts the list. Field infos are read straight
     * from each segment's files with the codec's reader, so no index reader is opened. A failure
     * is printed and keeps the names added before it.
     */
    protected void generateAllFields(File path) {
        Directory dir = null;
        try {
            dir = FSDirectory.open(path);

            FieldInfosReader fir = new FenvovelSearchCodec().fieldInfosFormat().getFieldInfosReader();
            SegmentInfos sis = new SegmentInfos();
            sis.read(dir);

            for (SegmentInfoPerCommit info : sis) {
                SegmentInfo si = info.info;

                FieldInfos fis = fir.read(dir, si.name, IOContext.DEFAULT);
                for (FieldInfo fi : fis) {
                    if (!fields.contains(fi.name)) {
                        fields.add(fi.name);
                    }
                }
            }
            if (fields != null) {
                Collections.sort(fields);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dir != null) {
                    dir.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sums file lengths recursively, counting only entries that PathUtil.indexFileFilter accepts.
     * A path that does not exist has size 0.
     */
    private long getFolderSize(File path) {
        long length = 0;
        if (path.exists()) {
            for (File file : path.listFiles(PathUtil.indexFileFilter)) {
                if (file.isFile()) {
                    length += file.length();
                } else {
                    length += getFolderSize(file);
                }
            }
        }

        return length;
    }

    /**
     * Indexes for the EU region are grouped by country code, all others by state code; a knowledge
     * index (space <REGION>_<INDEX>, no country) by its index name.
     */
    private String getStateFolder(SpaceInfo space) {
        // Example: space NA_CHAIN has no country, so the text after the first underscore,
        // lower-cased, gives the folder chain.
        if (space.getCountryCode() == null) {
            return space.getSpaceCode().substring(space.getSpaceCode().indexOf('_') + 1).toLowerCase();
        }
        String region = Country.getRegion(space.getCountryCode());
        if (!"EU".equals(region)) {
            return space.getStateCode();
        } else {
            return space.getCountryCode();
        }
    }

    /**
     * Gives the path of the state folders below the layer folder. POI folders use the upper-cased
     * country, and address indexes sit in <country>/street in lower case, so us gives us/street.
     * Knowledge indexes sit directly in the layer folder.
     */
    private String getOriginalIndexPath(LayerType layer, String country) {
        switch (layer) {
        case POI:
            return country.toUpperCase();
        case ADDRESS:
            return country.toLowerCase() + File.separator + "street";
        case ENTITY_INSIGHTS:
            return "";
        default:
            return null;
        }
    }

    /**
     * The folders the state folders of a delta stand in: its country folders; for the knowledge
     * layer the knowledge folder itself, whose indexes (chain, category, spellcheck) are its spaces.
     */
    private static File[] getCountryFolders(LayerType layer, File layerFolder) {
        return LayerType.ENTITY_INSIGHTS.equals(layer) ? new File[] {layerFolder}
                : layerFolder.listFiles(PathUtil.countryFilter);
    }

    /**
     * The space of a state folder; a knowledge index is the space <REGION>_<INDEX> of the index
     * folder (NA_CHAIN: knowledge/chain).
     */
    private static SpaceInfo getSpaceInfo(LayerType layer, MetaInfoUtil metaUtil, File country, File state) {
        // The space is built with no country code, which makes getStateFolder derive the folder
        // name from the space code.
        if (LayerType.ENTITY_INSIGHTS.equals(layer)) {
            return new SpaceInfo(metaUtil.getRegion() + "_" + state.getName().toUpperCase(), null);
        }
        return SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(country.getName(), state.getName());
    }

    /**
     * The folder of the layer in a base or delta root: poi, address, and knowledge for the entity
     * insights.
     */
    private static String getLayerFolder(LayerType layer) {
        return LayerType.ENTITY_INSIGHTS.equals(layer) ? "knowledge" : layer.name().toLowerCase();
    }

    /**
     * Gives the location of a space's base index below the base root. For POI it is the whole poi
     * folder, whatever the space; for addresses it is address/<country>/street/<state>; for the
     * knowledge layer it is knowledge/<state>.
     */
    private String getBaseIndexPath(LayerType layer, String country, String state) {
        switch (layer) {
        case POI:
            return layer.name().toLowerCase();
        case ADDRESS:
            return layer.name().toLowerCase() + File.separator + country + File.separator + "street"
                    + File.separator + state;
        case ENTITY_INSIGHTS:
            return getLayerFolder(layer) + File.separator + state;
        default:
            return null;
        }
    }

    /**
     * Divides by 1024 until the value is below 1024 and appends B, K, M or G according to the
     * number of divisions, with at most two decimals rounded half up. Example: 1536 gives 1.5K and
     * 3,221,225,472 gives 3G. Four or more divisions leave the value without a unit, so
     * 1,099,511,627,776 gives 1. A negative value is never divided and gets B, so -1 gives -1B.
     */
    protected String numberFormat(double num) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        nf.setGroupingUsed(false);

        int d = 0;
        while (num >= 1024) {
            num = num / 1024;

            d++;
        }

        switch (d) {
        case 0:
            return nf.format(num) + "B";
        case 1:
            return nf.format(num) + "K";
        case 2:
            return nf.format(num) + "M";
        case 3:
            return nf.format(num) + "G";
        }

        return nf.format(num);
    }

    /**
     * Turns a ratio into a percentage with at most two decimals, rounded half up: 0.123456 gives
     * 12.35%.
     */
    protected String percentageFormat(double num) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        nf.setGroupingUsed(false);
        return nf.format(num * 100) + "%";
    }

    /**
     * Arguments are the layer, the base root, delta roots separated by ';', and an optional flag.
     * Without the flag, only the first delta root is used: first its per-field reports, then its
     * single-delta size report. When the flag is true, one size report spans all delta roots.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println(
                    "Usage: java com.fenvovel.onboard.search.incrementalupdate.v2.util.IndexAnalyser [LAYER_NAME] [BASE_PATH] [DELTA_PATH] [StatReportFlag]");
            System.err.println("    [LAYER_NAME]: the layer name, the optional list is: POI|ADDRESS|KNOWLEDGE .");
            System.err.println("    [BASE_PATH]: the base index location.");
            System.err.println(
                    "    [DELTA_PATH]: the delta index location, it can be multiple paths, separated by ';'");
            System.err.println(
                    "    [StatReportFlag]: 'true' means just generate index size stat; 'false' means generate everthing. Default is false");
            return;
        }

        String strLayer = args[0];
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

        File basePath = new File(args[1]);
        String[] paths = args[2].split(";");
        File[] deltaPaths = new File[paths.length];
        for (int i = 0; i < paths.length; i++) {
            deltaPaths[i] = new File(paths[i]);
        }

        Boolean flag = Boolean.FALSE;
        // The flag is read only when exactly four arguments are given. Boolean.parseBoolean yields
        // true only for true, in any letter case, so any other text keeps the default.
        if (args.length == 4) {
            flag = Boolean.parseBoolean(args[3]);
        }

        // Each report runs on a new instance, so the field list collected by analyze starts empty.
        if (!flag) {
            new IndexAnalyser().analyze(layer, deltaPaths[0]);
            new IndexAnalyser().stat(layer, basePath, deltaPaths[0]);
        } else {
            new IndexAnalyser().stat(layer, basePath, deltaPaths);
        }
    }

}
