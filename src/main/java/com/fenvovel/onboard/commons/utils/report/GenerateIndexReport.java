/*
 * Builds Excel reports that describe the fields of Lucene geocoder indexes, and compares reports
 * when index folders share a name. main parses "--name=value" arguments through IndexParams and
 * calls generateIndexListReport for each known component; that method writes one report per index
 * folder through generateGeocoderIndexReport. For every address index the report holds one sheet
 * of per-field term statistics, optionally merged with stored-value length statistics. It also
 * holds an "Index_OverView" sheet that counts ADMIN documents per country and type and adds each
 * country's index sizes. When a folder name repeats, ignoring case, the new report and the
 * previous one are read back and written as a compared report.
 */
package com.fenvovel.onboard.commons.utils.report;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.utils.SpaceIdUtils;
import com.fenvovel.onboard.incremental.DataContext;
import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * @desc: just for geocoder
 */
public class GenerateIndexReport {
    /**
     * Component name that selects the geocoder report; main matches it case-sensitively,
     * generateIndexReport ignoring case.
     */
    private static final String INDEX_GEOCODER = "geocoder";

    /**
     * Inserted between the component and "index_report" in the compared report's file name, giving
     * "geocoder_compared_index_report_<timestamp>.xls".
     */
    private static final String INDEX_COMPARED = "_compared_";

    /**
     * Processes folders in the set's iteration order, so with the LinkedHashSet from IndexParams
     * the order given on the command line decides which report counts as the newer one in each
     * comparison.
     */
    public static void generateIndexListReport(Set<String> indexPaths, String outputPath,
            String component, boolean isWithStoredInfo) throws Exception {
        // Keyed by the lower-cased folder name; each list holds the report paths already written
        // for that name, oldest first.
        Map<String, List<String>> paths = new HashedMap<>();
        for (String indexPath : indexPaths) {
            String newOutPath = getReportPath(indexPath, outputPath, component);
            generateIndexReport(indexPath, component, newOutPath, isWithStoredInfo);
            String simpleName = new File(indexPath).getName().toLowerCase();
            // Example: folders "/a/US" then "/b/us" share the key "us", so the second report is
            // compared against the first's report, the last entry in the list.
            if (paths.containsKey(simpleName)) {
                List<String> oldPaths = paths.get(simpleName);
                String oldPath = oldPaths.get(oldPaths.size() - 1);
                generateComparedIndexReport(newOutPath, oldPath, indexPath, outputPath, component);
            } else {
                paths.put(simpleName, new ArrayList<>());
            }
            // Recorded after the comparison, so a third folder of the same name is compared with
            // the second, not the first.
            paths.get(simpleName).add(newOutPath);
        }
    }

    /**
     * Any component other than "geocoder" writes nothing here.
     */
    public static void generateIndexReport(String indexPath, String component, String outputPath,
            boolean isWithStoredInfo) throws Exception {
        if (INDEX_GEOCODER.equalsIgnoreCase(component)) {
            generateGeocoderIndexReport(indexPath, outputPath, isWithStoredInfo);
        }
    }

    /**
     * The per-index sheets are filled before addSpecialGeoCoderField, which reads the same address
     * map to build the overview sheet; FieldToExcel writes all sheets once at the end.
     */
    public static void generateGeocoderIndexReport(String indexPath, String outputFile,
            boolean isWithStoredInfo) throws Exception {
        Logger.log("[Geocoder] Start ...");
        // An index root names its address indexes in index_tree.json; without one, address/ is scanned.
        Map<String, String> addresses = DataContext.getInstance().loadIndexAreas(new File(indexPath));
        if (addresses == null) {
            addresses = SpaceIdUtils.getAddressMap(FilenameUtils.concat(indexPath, "address"));
        }
        Map<String, List<ExcelInfoItem>> fieldInfoMessMap = new HashMap<>();
        for (Map.Entry<String, String> entry : addresses.entrySet()) {
            Logger.log("[Geocoder] " + entry.getKey() + ": " + entry.getValue());
            List<FieldInfo> fieldInfoList = getIndexFieldInfo(entry.getValue(), isWithStoredInfo);
            // Locale.ROOT keeps sheet names independent of the default locale. The copy is needed
            // because List<FieldInfo> is not assignable to List<ExcelInfoItem>, even though
            // FieldInfo is an ExcelInfoItem.
            fieldInfoMessMap.put(entry.getKey().toLowerCase(Locale.ROOT), new ArrayList<>(fieldInfoList));
        }
        addSpecialGeoCoderField(addresses, fieldInfoMessMap);

        FieldToExcel.createExcelFile(outputFile, fieldInfoMessMap);
        Logger.log("[Geocoder] Output report to: " + outputFile);
        Logger.log("[Geocoder] Finised");
    }

    /*
    * admin field analysis
    * */
    private static void addSpecialGeoCoderField(Map<String, String> addressFolderList,
            Map<String, List<ExcelInfoItem>> fieldInfoMessMap) throws IOException {
        // Reads the "type" and "country" fields of the index stored under the exact key "ADMIN"
        // and yields one AdminFieldInfo per country term with its per-type document counts.
        List<ExcelInfoItem> overFieldList = getIndexCustomerField("type", "country",
                addressFolderList.get("ADMIN"));
        for (Map.Entry<String, String> dataFile : addressFolderList.entrySet()) {
            String fileIdentification = dataFile.getKey();
            // The admin index itself is the source of the counts, so it gets no column of its own.
            if (fileIdentification.equalsIgnoreCase("admin"))
                continue;
            String fileName = dataFile.getValue();
            for (ExcelInfoItem item : overFieldList) {
                String country = item.getField();
                // getCountry returns "" for keys without exactly one dot, and such keys then match
                // no country.
                if (getCountry(fileIdentification)
                        .equalsIgnoreCase(ACCountry.parseBasicCountry(country).getIso3Name())) {
                    if (item instanceof AdminFieldInfo) {
                        AdminFieldInfo fieldInfo = (AdminFieldInfo) item;
                        IndexReader indexReader = DirectoryReader
                                .open(FSDirectory.open(new File(fileName)));
                        // maxDoc also counts deleted documents, so this is the index size rather
                        // than the number of live documents.
                        int maxDoc = indexReader.maxDoc();
                        indexReader.close();
                        // The part before the first dot becomes the column name, e.g. "abc.12"
                        // gives "abc"; indexes with the same prefix for one country write to the
                        // same key.
                        String key = StringUtils.split(fileIdentification, ".")[0].toLowerCase();
                        AdminFieldInfo.add(key);
                        fieldInfo.put(key, maxDoc);
                    }
                }
            }
        }
        // Runs after the per-index loop, and since those keys are lower-cased the mixed-case name
        // cannot collide with them.
        fieldInfoMessMap.put("Index_OverView", overFieldList);
    }

    /**
     * Indexed statistics always come first; stored statistics are only read and merged when
     * requested, since they need a full pass over every document.
     */
    private static List<FieldInfo> getIndexFieldInfo(String indexPath, boolean isWithStoredInfo)
            throws Exception {
        File indexFile = new File(indexPath);
        List<FieldInfo> fields;
        List<FieldInfo> fieldInfos = new ArrayList<>();
        Logger.log("[IndexInfo] Start indexed field analysis ...");
        fields = getIndexedFieldInfo(indexFile);
        if (isWithStoredInfo) {
            Logger.log("[IndexInfo] Start stored field analysis ...");
            List<FieldInfo> fieldInfoList = getStoreFieldInfo(indexFile);
            fieldInfos = mergeLists(fields, fieldInfoList);
        } else {
            fieldInfos.addAll(fields);
        }
        Logger.log("[IndexInfo] Finish");
        return fieldInfos;
    }

    /**
     * Reports, for each stored field, the largest, smallest and average total value length per
     * document, the number of documents holding it, and the summed length over all documents.
     */
    public static List<FieldInfo> getStoreFieldInfo(File indexFile) throws Exception {
        List<FieldInfo> fieldInfos = new ArrayList<>();
        IndexReader indexReader = DirectoryReader.open(FSDirectory.open(indexFile));
        Map<String, FieldSize> lens = new HashMap<>();
        int num = 0;
        int numDocs = indexReader.maxDoc();
        // A null live-docs value means the index has no deletions, so no document is skipped.
        Bits liveDocs = MultiFields.getLiveDocs(indexReader);
        for (; num < numDocs; num++) {
            // Logs about ten progress lines; Math.max avoids a division by zero below ten
            // documents. E.g. 25 documents log at 0, 2, 4 and so on.
            if (num % Math.max(1, numDocs / 10) == 0)
                Logger.log("[Stored] Analyzed [" + num + "] records ...");
            if (liveDocs != null && !liveDocs.get(num))
                continue;
            Document document = indexReader.document(num);
            List<IndexableField> docIndexableFields = document.getFields();
            if (!CollectionUtils.isEmpty(docIndexableFields)) {
                // getFieldLength already sums all values of a field, so a multi-valued field is
                // measured once per document, not once per value.
                Set<String> set = new HashSet<>();//avoid repeated analysis of the field
                for (IndexableField indexableField : docIndexableFields) {
                    String fieldName = indexableField.name();
                    if (set.contains(fieldName))
                        continue;
                    else
                        set.add(fieldName);
                    if (!lens.containsKey(fieldName)) {
                        FieldSize size = new FieldSize();
                        lens.put(fieldName, size);
                    }
                    // Example: a document with values "ab" and "cde" in one field adds a single
                    // length of 5 to that field's statistics.
                    lens.get(fieldName).update(getFieldLength(document, fieldName));
                }
            }
        }
        // Fields found in no live document get no row, because entries are only created while
        // reading documents.
        for (Map.Entry<String, FieldSize> entry : lens.entrySet()) {
            FieldInfo orderedField = new FieldInfo(entry.getKey());
            FieldSize fieldSize = entry.getValue();
            orderedField.setNum(FieldInfo.InfoType.STORE_MAX_LEN, fieldSize.getMax());
            orderedField.setNum(FieldInfo.InfoType.STORE_MIN_LEN, fieldSize.getMin());
            orderedField.setNum(FieldInfo.InfoType.STORE_AVG_LEN, fieldSize.getAvg());
            orderedField.setNum(FieldInfo.InfoType.STORE_NUM, fieldSize.getNum());
            orderedField.setNum(FieldInfo.InfoType.STORE_TOTAL_SIZE, fieldSize.getTotal());
            fieldInfos.add(orderedField);
        }
        indexReader.close();
        // num ends at maxDoc, so this total includes deleted documents that were skipped.
        Logger.log("[Stored] Analyzed tatal numer [" + num + "]");
        Logger.log("[Stored] Finished");
        return fieldInfos;
    }

    /**
     * Expects keys of the form "<name>.<id>" and maps the id to a country through SpaceInfoUtil,
     * then to the ISO3 name; any other shape gives "".
     */
    private static String getCountry(String fileIdentification) {
        String country = "";
        if (fileIdentification.contains(".")) {
            String[] identification = StringUtils.split(fileIdentification, ".");
            if (identification.length == 2) {
                String id = identification[1];
                String spaceId = SpaceInfoUtil.getInstance().getCountry(id);
                country = ACCountry.parseBasicCountry(spaceId).getIso3Name();
            }
        }
        return country;
    }

    /**
     * Adds byte lengths of binary values to character counts of string values, e.g. a binary value
     * of 4 bytes plus "xy" gives 6.
     */
    private static Integer getFieldLength(Document document, String fieldName) {
        int sum = 0;
        for (BytesRef bytesRef : document.getBinaryValues(fieldName)) {
            sum += bytesRef.length;
        }
        for (String str : document.getValues(fieldName)) {
            sum += str.length();
        }
        if (0 == sum) {
            System.out.println();
        }
        return sum;
    }

    /**
     * For each indexed field, counts its distinct terms and the largest and smallest number of
     * live documents that any single term matches.
     */
    public static List<FieldInfo> getIndexedFieldInfo(File indexPath) throws Exception {
        List<FieldInfo> fieldInfos = new ArrayList<>();
        IndexReader indexReader = DirectoryReader.open(FSDirectory.open(indexPath));
        Bits liveDocs = MultiFields.getLiveDocs(indexReader);
        Fields fields = MultiFields.getFields(indexReader); // can be null
        if (null == fields) {
            indexReader.close();
            return fieldInfos;
        }
        Iterator<String> fieldNames = fields.iterator();
        while (fieldNames.hasNext()) {
            String field = fieldNames.next();
            Logger.log("[Indexed] Analyzing [" + field + "] ...");
            FieldInfo orderedField = new FieldInfo(field);
            // If a field has no terms these sentinels are written unchanged, so TERM_HIT_MAX is
            // Integer.MIN_VALUE and TERM_HIT_MIN is Integer.MAX_VALUE.
            int maxDocCount = Integer.MIN_VALUE;
            int minDocCount = Integer.MAX_VALUE;
            Terms terms = MultiFields.getTerms(indexReader, field);
            // TermsEnum.EMPTY lets the loop below run zero times for a field without terms.
            TermsEnum termsEnum = terms == null ? TermsEnum.EMPTY : terms.iterator(null);
            BytesRef next = null;
            int num = 0;
            while ((next = termsEnum.next()) != null) {
                Set<Integer> docSet = new HashSet<>();
                if (termsEnum.seekExact(next)) {
                    ++num;
                    // Passing liveDocs drops deleted documents from the postings, so counts
                    // reflect only live documents.
                    DocsEnum docs = termsEnum.docs(liveDocs, null);
                    if (docs != null) {
                        int doc;
                        while ((doc = docs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
                            docSet.add(doc);
                        }
                    }
                    // Example: term "a" in docs 1 and 3 and term "b" in doc 2 give TERM_NUM 2,
                    // TERM_HIT_MAX 2 and TERM_HIT_MIN 1.
                    int docCount = docSet.size();
                    maxDocCount = Math.max(maxDocCount, docCount);
                    minDocCount = Math.min(minDocCount, docCount);
                }
            }
            orderedField.setNum(FieldInfo.InfoType.TERM_NUM, num);
            orderedField.setNum(FieldInfo.InfoType.TERM_HIT_MAX, maxDocCount);
            orderedField.setNum(FieldInfo.InfoType.TERM_HIT_MIN, minDocCount);
            fieldInfos.add(orderedField);
        }
        indexReader.close();
        Logger.log("[Indexed] Finished");
        return fieldInfos;
    }

    /**
     * merge the information of a single field
     */
    public static List<FieldInfo> mergeLists(List<FieldInfo> fields1, List<FieldInfo> fields2) {
        // Keeps the order of fields1 (the indexed fields), each merged with the first entry of
        // fields2 for which mergeInfo returns non-null.
        List<FieldInfo> fieldInfos = new ArrayList<>();
        FieldInfo mergeFieldInfo = null;
        for (FieldInfo fieldInfo1 : fields1) {
            for (FieldInfo fieldInfo2 : fields2) {
                mergeFieldInfo = fieldInfo1.mergeInfo(fieldInfo2);
                if (null != mergeFieldInfo) {
                    // The matched stored entry is cleared so that the second loop can tell it
                    // apart from stored fields that matched nothing.
                    fieldInfo2.clear();
                    break;
                }
            }
            fieldInfos.add(null == mergeFieldInfo ? fieldInfo1 : mergeFieldInfo);
        }

        // Stored-only fields are appended after all indexed fields, provided isValid still holds
        // for them.
        for (FieldInfo fieldInfo : fields2) {
            if (fieldInfo.isValid())
                fieldInfos.add(fieldInfo);
        }
        return fieldInfos;
    }

    /**
     * compare data of different versions
     */
    public static void generateComparedIndexReport(String report1, String report2,
            String indexFolder, String outputFolder, String component) throws IOException {
        // report1 is the new report and report2 the older one, as passed by
        // generateIndexListReport; the compared file goes in the same folder as report1.
        Map<String, List<ExcelInfoItem>> comparedFieldMap = getComparedFieldMessage(report1, report2);
        String outPathIndexPath = getReportPath(indexFolder, outputFolder,
                component + INDEX_COMPARED);
        FieldToExcel.createExcelFile(outPathIndexPath, comparedFieldMap);
    }

    /**
     * Returns one list per sheet name found in either workbook, each listing every field name
     * found in either version of that sheet.
     */
    public static Map<String, List<ExcelInfoItem>> getComparedFieldMessage(String report1,
            String report2) throws IOException {
        Map<String, List<ExcelInfoItem>> mapFileInfo1 = FieldToExcel.importDataFormExcel(report1);
        Map<String, List<ExcelInfoItem>> mapFileInfo2 = FieldToExcel.importDataFormExcel(report2);
        Map<String, List<ExcelInfoItem>> comparedInfoMap = new HashMap<>();
        Set<String> sheetNameS = new HashSet<>();
        sheetNameS.addAll(mapFileInfo1.keySet());
        sheetNameS.addAll(mapFileInfo2.keySet());
        for (String sheetName : sheetNameS) {
            List<ExcelInfoItem> fieldInfoList1, fieldInfoList2;
            // A sheet present in only one workbook gets a default-valued copy of the other side's
            // items, so the field comparison below always has both sides.
            if (null == mapFileInfo2.get(sheetName)) {
                fieldInfoList2 = setDefaultValue(mapFileInfo1.get(sheetName));
                mapFileInfo2.put(sheetName, fieldInfoList2);
            } else {
                fieldInfoList2 = mapFileInfo2.get(sheetName);
            }
            if (null == mapFileInfo1.get(sheetName)) {
                fieldInfoList1 = setDefaultValue(mapFileInfo2.get(sheetName));
                mapFileInfo1.put(sheetName, fieldInfoList1);
            } else {
                fieldInfoList1 = mapFileInfo1.get(sheetName);
            }

            // If one sheet lists a field twice, the later row replaces the earlier one here.
            Map<String, ExcelInfoItem> fieldInfoMap1 = getFieldInfoMessMap(fieldInfoList1);
            Map<String, ExcelInfoItem> fieldInfoMap2 = getFieldInfoMessMap(fieldInfoList2);
            Set<String> fieldNames = new HashSet<>();
            fieldNames.addAll(fieldInfoMap1.keySet());
            fieldNames.addAll(fieldInfoMap2.keySet());
            List<ExcelInfoItem> itemList = new ArrayList<>();
            for (String fieldName : fieldNames) {
                // Fields only in the newer report are kept unchanged.
                if (null == fieldInfoMap2.get(fieldName)) {
                    itemList.add(fieldInfoMap1.get(fieldName));
                    continue;
                }
                // Fields only in the older report appear as a bare item carrying just the name.
                if (null == fieldInfoMap1.get(fieldName)) {
                    ExcelInfoItem item = new ExcelInfoItem(fieldName);
                    itemList.add(item);
                    continue;
                }
                // Fields in both reports are combined by ExcelInfoItem.compare, the newer item as
                // receiver.
                ExcelInfoItem comparedItem = fieldInfoMap1.get(fieldName)
                        .compare(fieldInfoMap2.get(fieldName));
                itemList.add(comparedItem);
            }
            comparedInfoMap.put(sheetName, itemList);
        }
        return comparedInfoMap;
    }

    /**
     * Both field names must be indexed; otherwise the returned list is empty. The reader is closed
     * on both return paths.
     */
    public static List<ExcelInfoItem> getIndexCustomerField(String typeName, String countryName,
            String indexFolder) throws IOException {
        DirectoryReader directoryReader = DirectoryReader
                .open(FSDirectory.open(new File(indexFolder)));
        IndexSearcher indexSearcher = new IndexSearcher(directoryReader);
        Terms countryTerms = MultiFields.getTerms(directoryReader, countryName);
        List<ExcelInfoItem> infoList = new ArrayList<>();
        TermsEnum contryTermEnum = null;
        Fields fields = MultiFields.getFields(directoryReader);
        Iterator<String> iterator = fields.iterator();
        List<String> fieldNames = new ArrayList<>();
        while (iterator.hasNext()) {
            fieldNames.add(iterator.next());
        }
        // Returns early when either field is missing from the index.
        if (!fieldNames.contains(typeName) || !fieldNames.contains(countryName)) {
            directoryReader.close();
            return infoList;
        }
        // Each country term yields one AdminFieldInfo whose field is the country string, which
        // addSpecialGeoCoderField later resolves to an ISO3 name.
        if (null != countryTerms) {
            contryTermEnum = countryTerms.iterator(null);
            BytesRef next1 = null;
            while ((next1 = contryTermEnum.next()) != null) {
                if (contryTermEnum.seekExact(next1)) {
                    String country = next1.utf8ToString();
                    AdminFieldInfo adminFieldInfo = new AdminFieldInfo(country);
                    // Built once per country and reused for every type query below.
                    TermQuery countryTermQuery = new TermQuery(new Term(countryName, country));

                    // A fresh enumerator is taken for each country, so every type term is tried
                    // with every country.
                    TermsEnum typeTerms = MultiFields.getTerms(directoryReader, typeName).iterator(null);
                    BytesRef next2 = null;
                    while ((next2 = typeTerms.next()) != null) {
                        if (contryTermEnum.seekExact(next1)) {
                            String type = next2.utf8ToString();
                            // Registers the type through the static AdminFieldInfo.add before its
                            // count is stored on this country's item.
                            AdminFieldInfo.add(type);
                            TermQuery typeTermQuery = new TermQuery(new Term(typeName, type));
                            // Two MUST clauses match only documents holding both terms, so the
                            // count is the number of documents of this type in this country.
                            BooleanQuery booleanQuery = new BooleanQuery();
                            booleanQuery.add(countryTermQuery, BooleanClause.Occur.MUST);
                            booleanQuery.add(typeTermQuery, BooleanClause.Occur.MUST);
                            int number = getResultSize(indexSearcher, booleanQuery);
                            adminFieldInfo.put(type, number);
                        }
                    }
                    infoList.add(adminFieldInfo);
                }
            }
        }
        directoryReader.close();
        return infoList;
    }

    /**
     * set the default value according to the input parameters
     */
    private static List<ExcelInfoItem> setDefaultValue(List<ExcelInfoItem> fieldInfoList) {
        // Builds one fresh item per input row with the same field name, filled through
        // setDefaultMapValue from that row.
        List<ExcelInfoItem> defFieldInfList = new ArrayList<>();
        for (ExcelInfoItem item : fieldInfoList) {
            String fieldName = item.getField();
            ExcelInfoItem mapItem = new ExcelInfoItem(fieldName);
            mapItem.setDefaultMapValue(item);
            defFieldInfList.add(mapItem);
        }
        return defFieldInfList;
    }

    /**
     * Indexes items by field name so both versions of a sheet can be looked up by name.
     */
    private static Map<String, ExcelInfoItem> getFieldInfoMessMap(List<ExcelInfoItem> fieldInfoList) {
        Map<String, ExcelInfoItem> fieldInfoMap = new HashMap<>();
        for (ExcelInfoItem fieldInfo : fieldInfoList) {
            fieldInfoMap.put(fieldInfo.getField(), fieldInfo);
        }
        return fieldInfoMap;
    }

    private static int getResultSize(IndexSearcher indexSearcher, Query query) throws IOException {
        // Asking for maxDoc hits means no match is left out, so the array length equals the total
        // hit count.
        TopDocs docs = indexSearcher.search(query, indexSearcher.getIndexReader().maxDoc());
        return docs.scoreDocs.length;
    }

    /**
     * Builds outputFolder/<index folder name>/<component>index_report_<yyyyMMddHHmmss>.xls and
     * creates the folder if needed. When that file exists (two folders of the same name in the same
     * second), _1, _2... is added before .xls, so no report overwrites another.
     */
    private static String getReportPath(String indexFolder, String outputFolder,
            String component) {
        String simpleName = new File(indexFolder).getName();
        String path = outputFolder + "/" + simpleName;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The absolute path of the created folder is used so the report path does not depend on
        // how outputFolder was written.
        path = file.getAbsolutePath();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String format = sdf.format(new Date());
        String xlsName = path + "/" + component + "index_report" + "_" + format + ".xls";
        for (int n = 1; new File(xlsName).exists(); n++) {
            xlsName = path + "/" + component + "index_report" + "_" + format + "_" + n + ".xls";
        }
        return xlsName;
    }

    /**
     * Prints start and end times around the run. Stored-field analysis is always off from the
     * command line.
     */
    public static void main(String[] args) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        System.out.println(sdf.format(new Date()));
        System.out.println();
        // Command-line components must equal this list entry exactly, in case included.
        List<String> defaultComponentList = Arrays.asList(INDEX_GEOCODER);

        IndexParams params = new IndexParams(args).invoke();
        if (!params.isInitialized()) {
            IndexParams.printHelp();
            throw new Exception("[ERROR] Parsing parameter failed !!!");
        }
        File file = new File(params.getOutputFolder());
        if (!file.exists()) {
            file.mkdirs();
        }
        // Each valid component gets a full pass over all index folders; unknown names are logged
        // and skipped.
        for (String componentS : params.getComponentList()) {
            if (!defaultComponentList.contains(componentS)) {
                Logger.log("[IndexReport] Undefined component " + componentS + " !!!");
                continue;
            }
            generateIndexListReport(params.getIndexFolderList(), params.getOutputFolder(),
                    componentS, false);
        }
        System.out.println(sdf.format(new Date()));
    }

    /**
     * Parses "--name=value" arguments; invoke must run before the getters return anything.
     */
    private static class IndexParams {
        private String[] args;
        private String indexFolder;
        private String outputFolder;
        private Set<String> componentList = new HashSet<>();
        /**
         * LinkedHashSet keeps the command-line order of folders and drops exact duplicates.
         */
        private Set<String> indexFolderList = new LinkedHashSet<>();

        public IndexParams(String... args) {
            this.args = args;
        }

        public String getIndexfolder() {
            return indexFolder;
        }

        public String getOutputFolder() {
            return outputFolder;
        }

        public Set<String> getComponentList() {
            return componentList;
        }

        public Set<String> getIndexFolderList() {
            return indexFolderList;
        }

        public IndexParams invoke() {
            for (int i = 0; i < args.length; i++) {
                if (!StringUtils.isEmpty(args[i])) {
                    int start = args[i].indexOf('=');
                    int start1 = args[i].indexOf("--");
                    // Requires a leading "--", an "=" and a name of at least two characters;
                    // otherwise printHelp ends the process before the substrings run.
                    if (start < 0 || start1 != 0 || start < 4) {
                        printHelp();
                    }
                    String name = args[i].substring(2, start);
                    String value = args[i].substring(start + 1);
                    if ("index".equals(name)) {
                        // Values are split on commas, and repeated --index arguments add to the
                        // same set.
                        for (String index : value.split(",")) {
                            indexFolderList.add(index);
                        }
                        // Only the last raw value is kept here; isInitialized uses it to check
                        // that some index was given.
                        this.indexFolder = value;
                    } else if ("output".equals(name)) {
                        this.outputFolder = value;
                    } else if ("component".equalsIgnoreCase(name)) {
                        for (String component : value.split(",")) {
                            this.componentList.add(component);
                        }
                    }
                }
            }
            return this;
        }

        /**
         * All three of index, output and component must have been given.
         */
        public boolean isInitialized() {
            return !StringUtils.isEmpty(indexFolder) && !StringUtils.isEmpty(outputFolder)
                    && !componentList.isEmpty();
        }

        /**
         * Exits with status 1, so code after a call to it does not run.
         */
        private static void printHelp() {
            System.out.println(
                    "program  " + "--index=indexPath" + " " + "--output=outputPath" + " "
                            + "--component=component");
            System.exit(1);
        }
    }
}
