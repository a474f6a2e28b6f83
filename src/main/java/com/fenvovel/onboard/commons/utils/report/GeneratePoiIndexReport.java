/*
 * Builds Excel reports of per-field term statistics for Lucene index folders and, when two folders
 * share a name, a comparison report between their spreadsheets. main parses --index, --output and
 * --component arguments through IndexParams and hands the folder set to generateIndexListReport,
 * which writes one report per folder under output/<folder name>/. Each report opens the index with
 * DirectoryReader, builds a FieldInfo per field from the term dictionary (and optionally from
 * stored fields), and passes them to FieldToExcel under the lowercased folder name. A comparison
 * reads two written reports back through FieldToExcel, matches their map keys and item field
 * names, and writes the result as a separate file. Folder order matters, because each folder is
 * compared against the report last written for an earlier folder of the same name.
 */
package com.fenvovel.onboard.commons.utils.report;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

public class GeneratePoiIndexReport
    extends GenerateIndexReport {
  /**
   * Only this component name, compared ignoring case, makes generateIndexReport write anything.
   */
  private static final String INDEX_PLACE   = "poi";

  /**
   * Inserted after the component in the comparison file name, so "poi" gives
   * "poi_compared_index_report_<timestamp>.xls".
   */
  private static final String INDEX_COMPARED = "_compared_";

  /**
   * Walks the folders in the set's iteration order and writes a report for each one. When a folder
   * name has been seen before, it also writes a comparison against the previous report for that
   * name.
   */
  public static void generateIndexListReport(Set<String> indexFolderPaths, String outputFolder, String component
      , boolean isStoreField)
      throws Exception {
    // Maps a lowercased folder name to the report paths written for it so far, in order. Folders
    // /a/Poi and /b/poi share the key "poi".
    Map<String, List<String>> paths = new HashedMap<>();
    for (String indexFolder : indexFolderPaths) {
      // generate single index report
      String outputReportPath = getReportPath(indexFolder, outputFolder, component);
      generateIndexReport(indexFolder, component, outputReportPath, isStoreField);
      // generation index report, If the type country has an index report, then generation compared index report
      // compare every index report to last generated
      String indexFolderLowName = new File(indexFolder).getName().toLowerCase();
      // The first folder with a given name gets only a single report. Each later one is compared
      // with the latest earlier report.
      if (paths.containsKey(indexFolderLowName)) {
        List<String> reportPathList = paths.get(indexFolderLowName);
        String comparedPath = reportPathList.get(reportPathList.size() - 1);
        // The later report goes first, so the compared report holds the later minus the earlier.
        generateComparedIndexReport(outputReportPath, comparedPath, indexFolder, outputFolder, component);
      } else {
        paths.put(indexFolderLowName, new ArrayList<String>());
      }
      // Recorded after the comparison, so the next folder with this name is compared against this
      // report and not an older one.
      paths.get(indexFolderLowName).add(outputReportPath);
    }
  }

  /**
   * Any component other than "poi" (in any case) writes no file here.
   */
  public static void generateIndexReport(String indexPath, String component, String outPutReportPath
      , boolean isWithStoredField)
      throws Exception {
    if (INDEX_PLACE.equalsIgnoreCase(component)) {
      generatePoiIndexReport(indexPath, outPutReportPath, isWithStoredField);
    }
  }

  public static void generatePoiIndexReport(String indexPath, String outPutReportPath, boolean isWithStoredField) throws Exception{

    Logger.log("[Place] Start ...");
    // Holds a single entry keyed by the lowercased folder name. FieldInfo values go straight into
    // ExcelInfoItem lists, so FieldInfo has to be assignable to ExcelInfoItem.
    Map<String, List<ExcelInfoItem>> fieldMessage = new HashMap<>();
    Logger.log("[Place] " + indexPath);
    List<FieldInfo> fieldInfos = getIndexFieldInfo(indexPath, isWithStoredField);
    String indexName = new File(indexPath).getName().toLowerCase(Locale.ROOT);
    fieldMessage.put(indexName, new ArrayList<>(fieldInfos));
    FieldToExcel.createExcelFile(outPutReportPath, fieldMessage);
    Logger.log("[Place] Output report to: " + outPutReportPath);
    Logger.log("[Place] Finised");
  }


  /**
   * Indexed-field statistics are always gathered. Stored-field statistics are added only when the
   * flag is set, and main always passes false.
   */
  private static List<FieldInfo> getIndexFieldInfo(String indexPath, boolean isWithStoredField)
      throws Exception {
    File indexFile = new File(indexPath);
    List<FieldInfo> fieldInfos = new ArrayList<>();
    Logger.log("[IndexInfo] Start indexed field analysis ...");
    List<FieldInfo> indexdedFieldInfos = getIndexedFieldInfo(indexFile);
    if (isWithStoredField) {
      Logger.log("[IndexInfo] Start stored field analysis ...");
      // Indexed entries come first, followed by any stored entries that matched none of them.
      fieldInfos = mergeLists(indexdedFieldInfos, getStoreFieldInfo(indexFile));
    } else {
      fieldInfos.addAll(indexdedFieldInfos);
    }
    Logger.log("[IndexInfo] Finish");
    return fieldInfos;
  }

  /**
   * Yields "" unless the value splits on "." into exactly two non-empty tokens. For "x.y", "y" is
   * looked up through SpaceInfoUtil and converted to an ISO3 country name. StringUtils.split drops
   * empty tokens, so "x." gives one token and returns "".
   */
  private static String getCountry(String strValue){
    String country = "";
    if(strValue.contains(".")){
      String[] ids = StringUtils.split(strValue, ".");
      if(ids.length == 2){
        String dirCode = ids[1];
        country = ACCountry.parseBasicCountry(SpaceInfoUtil.getInstance().getCountry(dirCode)).getIso3Name();
      }
    }
    return country;
  }
  /**
   * For each field, counts its terms and finds the largest and smallest number of live documents
   * any single term appears in. Example: terms "a" in docs {1,2,3} and "b" in {4} give TERM_NUM 2,
   * TERM_HIT_MAX 3 and TERM_HIT_MIN 1.
   */
  public static List<FieldInfo> getIndexedFieldInfo (File indexFile) throws Exception {
    List<FieldInfo> fieldInfos = new ArrayList<>();
    DirectoryReader indexReader = DirectoryReader.open(FSDirectory.open(indexFile));
    try {
    // MultiFields merges all segments into one view. Live docs leave deleted documents out of
    // every per-term count.
    Bits liveDocs = MultiFields.getLiveDocs(indexReader);
    Fields fields = MultiFields.getFields(indexReader);
    if(null == fields){
      return fieldInfos;
    }
    for (String fieldName : fields) {
      Logger.log("[Indexed] Analyzing [" + fieldName + "] ...");
      FieldInfo fieldInfo = new FieldInfo(fieldName);
      // These sentinels stay in place for a field without terms, so its max is Integer.MIN_VALUE
      // and its min is Integer.MAX_VALUE.
      int max = Integer.MIN_VALUE;
      int min = Integer.MAX_VALUE;
      Terms terms = MultiFields.getTerms(indexReader, fieldName);
      BytesRef text = null;
      // A field with no Terms is iterated as empty rather than dereferenced.
      TermsEnum termiter = terms == null ? TermsEnum.EMPTY : terms.iterator(null);
      int termNum = 0;
      while ((text = termiter.next()) != null) {
        // get doc number of each phrase
        Set<Integer> docIds = new HashSet<>();
        if (termiter.seekExact(text)) {
          termNum++;
          DocsEnum de = termiter.docs(liveDocs, null);
          if (de != null) {
            int privatedocid;
            while ((privatedocid = de.nextDoc()) != DocsEnum.NO_MORE_DOCS) {
              docIds.add(privatedocid);
            }
          }
        } else {
          continue;
        }
        // count doc message
        int docNumber = docIds.size();
        max = Math.max(max, docNumber);
        min = Math.min(min, docNumber);
      }
      // save indexed field message
      fieldInfo.setNum(FieldInfo.InfoType.TERM_NUM, termNum);
      fieldInfo.setNum(FieldInfo.InfoType.TERM_HIT_MAX, max);
      fieldInfo.setNum(FieldInfo.InfoType.TERM_HIT_MIN, min);
      fieldInfos.add(fieldInfo);
    }
    } finally {
      // Runs on every path, including the early return for an index without fields.
      indexReader.close();
    }
    Logger.log("[Indexed] Finished");
    return fieldInfos;
  }

  /**
   * For each entry of first, the first entry of second that mergeInfo accepts is merged in and
   * then cleared. The result keeps the order of first, followed by the entries of second that
   * still pass isValid.
   */
  public static List<FieldInfo> mergeLists(List<FieldInfo> first, List<FieldInfo> second) {
    List<FieldInfo> result = new ArrayList<>();
    FieldInfo temFieldInfo = null;
    for(FieldInfo firstInfo : first){
      for(FieldInfo secondInfo : second){
        temFieldInfo = firstInfo.mergeInfo(secondInfo);
        if(null != temFieldInfo){
          // Clearing marks this entry as consumed before the trailing loop checks isValid.
          secondInfo.clear();
          break;
        }
      }
      result.add(null == temFieldInfo ? firstInfo : temFieldInfo);
    }
    for(FieldInfo secondInfo : second){
      if(secondInfo.isValid()){
        result.add(secondInfo);
      }
    }

    return result;
  }


  /**
   * prevPath is read as the old side and lastPath as the new side. The file name takes the
   * component plus "_compared_".
   */
  public static void generateComparedIndexReport(String prevPath, String lastPath, String indexPath
      , String outputFolder, String component) throws IOException {
    Map<String, List<ExcelInfoItem>> comparedResultMessage = getComparedFieldMessage(prevPath, lastPath);
    String compReport = getReportPath(indexPath, outputFolder, component + INDEX_COMPARED);
    FieldToExcel.createExcelFile(compReport, comparedResultMessage);
  }


  /**
   * get compared message of two index reports
   * @param oldPath
   * @param newPath
   * @throws IOException
   */
  public static Map<String, List<ExcelInfoItem>> getComparedFieldMessage(String oldPath, String newPath) throws IOException{
    // Both maps are keyed the way createExcelFile received them, and both are filled in below for
    // keys that only one side has.
    Map<String, List<ExcelInfoItem>> oldFieldMessage = FieldToExcel.importDataFormExcel(oldPath);
    Map<String, List<ExcelInfoItem>> newFieldMessage = FieldToExcel.importDataFormExcel(newPath);
    Map<String, List<ExcelInfoItem>> comparedFieldMessage = new HashMap<>();
    // get all field names
    Set<String> allFieldSet = new HashSet<>();
    allFieldSet.addAll(oldFieldMessage.keySet());
    allFieldSet.addAll(newFieldMessage.keySet());
    // When a key exists on only one side, the missing side gets default copies of the other side's
    // items, so both sides list the same items.
    for(String fieldName : allFieldSet){
      //get field info
      if(null == newFieldMessage.get(fieldName)){
        newFieldMessage.put(fieldName, setDefaultValue(oldFieldMessage.get(fieldName)));
      } else if(null == oldFieldMessage.get(fieldName)){
        oldFieldMessage.put(fieldName, setDefaultValue(newFieldMessage.get(fieldName)));
      }
      // Keys each item by its field name. Item-level presence is checked separately, because two
      // lists can still hold different field names.
      Map<String, ExcelInfoItem> lastEFMessage = getFieldInfoMessMap(oldFieldMessage.get(fieldName));
      Map<String, ExcelInfoItem> newEFMessage = getFieldInfoMessMap(newFieldMessage.get(fieldName));
      // for each field name, get keywords and compare.
      Set<String> allKeyWords = new HashSet<>();
      allKeyWords.addAll(lastEFMessage.keySet());
      allKeyWords.addAll(newEFMessage.keySet());
      List<ExcelInfoItem> comEFInfoList = new ArrayList<>();
      // Example: with old {a,b} and new {b,c}, a is kept as the old item, c becomes a bare
      // ExcelInfoItem("c") with no values from the new side, and b becomes old.compare(new).
      for(String keyword : allKeyWords){
        if (null == newEFMessage.get(keyword)) {
          comEFInfoList.add(lastEFMessage.get(keyword));
        } else if (null == lastEFMessage.get(keyword)) {
          comEFInfoList.add(new ExcelInfoItem(keyword));
        } else {
          comEFInfoList.add(lastEFMessage.get(keyword).compare(newEFMessage.get(keyword)));
        }
      }
      comparedFieldMessage.put(fieldName, comEFInfoList);
    }
    return comparedFieldMessage;
  }



  /**
   * Builds one AdminFieldInfo per term of primaryField and records, for each term of
   * secondaryField, how many documents hold both terms. The cost grows with the product of the two
   * term counts, and each pair runs a separate search.
   */
  public static List<ExcelInfoItem> getIndexCustomerField(String secondaryField, String primaryField, String path) throws IOException {
    DirectoryReader indexReader = DirectoryReader.open(FSDirectory.open(new File(path)));
    try {
    IndexSearcher indexSearcher = new IndexSearcher(indexReader);
    Terms termiter = MultiFields.getTerms(indexReader, primaryField);
    List<ExcelInfoItem> adminFieldMessList = new ArrayList<>();

    // collect field names
    Fields fields = MultiFields.getFields(indexReader);
    List<String> fieldList = new ArrayList<>();
    for (String fieldItem : fields) {
      fieldList.add(fieldItem);
    }
    if (!fieldList.contains(secondaryField) && !fieldList.contains(primaryField)) return adminFieldMessList;
    //getPrimary info
    BytesRef primaryTerm;
    if (termiter != null) {
      TermsEnum termsEnum = termiter.iterator(null);
      while ((primaryTerm = termsEnum.next()) != null) {
        if (termsEnum.seekExact(primaryTerm)) {
          String firstFieldValues = primaryTerm.utf8ToString();
          AdminFieldInfo adminFieldInfo = new AdminFieldInfo(firstFieldValues);
          TermQuery termQuery = new TermQuery(new Term(primaryField, firstFieldValues));
          Terms secondTerm = MultiFields.getTerms(indexReader, secondaryField);
          TermsEnum secondTermsEnum = secondTerm == null ? TermsEnum.EMPTY : secondTerm.iterator(null);
          BytesRef secondTermField;
          while ((secondTermField = secondTermsEnum.next()) != null) {
            if (termsEnum.seekExact(primaryTerm)) {
              String secondFieldValues = secondTermField.utf8ToString();
              AdminFieldInfo.add(secondFieldValues);
              TermQuery secondQuery = new TermQuery(new Term(secondaryField, secondFieldValues));
              // Both clauses are MUST, so only documents containing both the primary and the
              // secondary value match.
              BooleanQuery bq = new BooleanQuery();
              bq.add(termQuery, BooleanClause.Occur.MUST);
              bq.add(secondQuery, BooleanClause.Occur.MUST);
              adminFieldInfo.put(secondFieldValues, getResultSize(indexSearcher, bq));
            }
          }
          adminFieldMessList.add(adminFieldInfo);
        }
      }
    }
    return adminFieldMessList;
    } finally {
      // The reader is closed even when a search throws, but only after the result list has been
      // built.
      indexReader.close();
    }
  }


  /**
   * Builds one fresh ExcelInfoItem per source item, with the same field name, and lets
   * setDefaultMapValue fill it from that source item.
   */
  private static List<ExcelInfoItem> setDefaultValue(List<ExcelInfoItem> oldList){
    List<ExcelInfoItem> newList = new ArrayList<>();
    for(ExcelInfoItem item : oldList){
      String fieldName = item.getField();
      ExcelInfoItem newItem = new ExcelInfoItem(fieldName);
      // get single field info and transfer to list.
      newItem.setDefaultMapValue(item);
      newList.add(newItem);
    }
    return newList;

  }

  /**
   * When two items share a field name, the later one replaces the earlier one.
   */
  private static Map<String, ExcelInfoItem> getFieldInfoMessMap(List<ExcelInfoItem> infoList){
    Map<String, ExcelInfoItem> lastEFMessage = new HashMap<>();
    for (ExcelInfoItem info : infoList) {
      lastEFMessage.put(info.getField(), info);
    }
    return lastEFMessage;
  }

  /**
   * Requesting maxDoc hits means no match can be cut off, so the length of scoreDocs equals the
   * number of matching documents.
   */
  private static int getResultSize(IndexSearcher indexSearcher, Query query) throws IOException {
    return indexSearcher.search(query, indexSearcher.getIndexReader().maxDoc()).scoreDocs.length;
  }


  /**
   * Returns <output>/<index folder name>/<component>index_report_<yyyyMMddHHmmss>.xls and creates
   * the folder if needed. With component "poi" the name starts "poiindex_report_", with no
   * separator. When that file exists (two folders of the same name in the same second), _1, _2...
   * is added before .xls, so no report overwrites another.
   */
  private static String getReportPath(String indexFolder, String outputFolder, String component) {
    File indexFile = new File(indexFolder);
    String nameOfReport = indexFile.getName();
    String path =
        outputFolder + "/" + nameOfReport;
    File outPutLocation = new File(path);
    if (!outPutLocation.exists()) {
      outPutLocation.mkdirs();
    }
    SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyyMMddHHmmss");
    String date = dateFormat.format(new Date());
    String absoluteOutputPath = outPutLocation.getAbsolutePath() + "/" + component + "index_report_" + date + ".xls";
    for (int n = 1; new File(absoluteOutputPath).exists(); n++) {
      absoluteOutputPath = outPutLocation.getAbsolutePath() + "/" + component + "index_report_" + date + "_" + n + ".xls";
    }
    return absoluteOutputPath;
  }

  /**
   * Prints the start and end times. Every supported component is run over the whole folder list,
   * and stored fields are never analysed on this path.
   */
  public static void main(String[] args) throws Exception {
    SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    System.out.println(dateFormat.format(new Date()));
    System.out.println();
    // contains is case-sensitive here, so "POI" is logged as undefined even though
    // generateIndexReport would accept it.
    List<String> supportComponent = Arrays.asList(new String[] { "poi" });
    IndexParams params = new IndexParams(args).invoke();
    if (!params.isInitialized()) {
      IndexParams.printHelp();
      throw new Exception("[ERROR] Parsing parameter failed !!!");
    }
    File outputFile = new File(params.getOutputFolder());
    if(!outputFile.exists()) outputFile.mkdirs();
    for(String component : params.getComponentList()){
      if(!supportComponent.contains(component)){
        Logger.log("[IndexReport] Undefined component " + component + " !!!");
        continue;
      }
      generateIndexListReport(params.getIndexFolderList(), params.getOutputFolder(), component, false);
    }
    System.out.println(dateFormat.format(new Date()));
  }


  /**
   * Parses arguments of the form --key=value. The index and component values may be
   * comma-separated lists.
   */
  private static class IndexParams {
    private String[] args;

    /**
     * Keeps only the raw value of the last --index argument, and only isInitialized reads it.
     */
    private String indexFolder;

    private String outputFolder;

    private Set<String> componentList = new HashSet<>();

    /**
     * LinkedHashSet keeps folders in command-line order and drops repeats. That order decides
     * which report each comparison uses.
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

    public Set<String> getComponentList(){return componentList;}

    public Set<String> getIndexFolderList() { return indexFolderList; }

    /**
     * Empty arguments are skipped and unknown keys are ignored. Repeated --index or --component
     * arguments add to their sets.
     */
    public IndexParams invoke() {
      for (int i = 0; i < args.length; i++) {
        if (StringUtils.isEmpty(args[i])) {
          continue;
        }
        int idx = args[i].indexOf('=');
        int xIdx = args[i].indexOf("--");
        // Requires a leading "--" and an '=' at index 4 or later, so the key has at least two
        // characters. printHelp ends the JVM, so one malformed argument stops the whole run.
        if (idx < 0 || xIdx != 0 || idx < 4) {
          printHelp();
        }
        // For "--index=/a,/b", key is "index" and val is "/a,/b".
        String key = args[i].substring(2, idx);
        String val = args[i].substring(idx + 1);
        if ("index".equals(key)) {
          for(String index : val.split(",")){
            indexFolderList.add(index);
          }
          indexFolder = val;
        } else if ("output".equals(key)) {
          outputFolder = val;
        } else if ("component".equalsIgnoreCase(key)) {
          for(String component : val.split(",")){
            componentList.add(component);
          }
        }
      }
      return this;
    }

    /**
     * All three settings are required: an index value, an output folder and at least one
     * component.
     */
    public boolean isInitialized() {
      return !StringUtils.isEmpty(indexFolder) && !StringUtils.isEmpty(outputFolder)
          && !componentList.isEmpty();
    }

    /**
     * Exits with status 1 after printing the usage line, so callers never get control back.
     */
    private static void printHelp() {
      System.out
          .println(
              "program  --index=indexPath --output=outputPath" + " --component=component");
      System.exit(1);
    }
  }
}
