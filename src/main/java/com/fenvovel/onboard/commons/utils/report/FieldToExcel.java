/*
 * Writes report rows to an .xls workbook with Apache POI and reads such a workbook back.
 * createExcelFile makes one sheet per map key. Through writeFileInfoToSheet, each sheet gets a
 * header row of "field" plus sorted column names, then one row per item. importDataFormExcel turns
 * a workbook back into plain ExcelInfoItem objects keyed by sheet name. Their maps can then go to
 * ExcelInfoItem.compare against freshly built rows.
 */
package com.fenvovel.onboard.commons.utils.report;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class FieldToExcel {

    /**
     * Sheets are created in sorted name order; any exception, including an IO error, is printed
     * and not rethrown to the caller.
     */
    public static void createExcelFile(String pathExcel, Map<String, List<ExcelInfoItem>> Datas) {

        try (FileOutputStream outFile = new FileOutputStream(pathExcel)) {
            HSSFWorkbook myWorkBook = new HSSFWorkbook();
            List<String> sheetNames = new ArrayList<String>();
            sheetNames.addAll(Datas.keySet());
            Collections.sort(sheetNames);

            for (String sheetName : sheetNames) {
                List<ExcelInfoItem> fieldInfoItems = Datas.get(sheetName);
                HSSFSheet mySheet = myWorkBook.createSheet(sheetName);
                writeFileInfoToSheet(mySheet, fieldInfoItems);
            }
            myWorkBook.write(outFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void writeFileInfoToSheet(HSSFSheet mySheet, List<ExcelInfoItem> fieldInfoItems) {
        HSSFRow header = mySheet.createRow(0);
        int indexRow = 1;
        header.createCell(0).setCellValue("field");

        // Columns come from the first item only, sorted by key. The list must be non-empty, and
        // any key another item lacks is written as a blank cell.
        ExcelInfoItem excelInfoItem = fieldInfoItems.get(0);
        List<String> infoTypes = new ArrayList<String>();
        infoTypes.addAll(excelInfoItem.getInfoMap().keySet());
        Collections.sort(infoTypes);
        for (int i = 0; i < infoTypes.size(); i++) {
            // Header text is lower-cased, so FieldInfo's STORE_NUM is written as store_num and
            // imported rows carry lower-case keys.
            header.createCell(i + 1).setCellValue(infoTypes.get(i).toLowerCase(Locale.ROOT));
        }
        // Sorts the caller's list in place by field name.
        Collections.sort(fieldInfoItems, new Comparator<ExcelInfoItem>() {
            public int compare(ExcelInfoItem o1, ExcelInfoItem o2) {
                return o1.getField().compareTo(o2.getField());
            }
        });
        for (ExcelInfoItem item : fieldInfoItems) {
            HSSFRow row = mySheet.createRow(indexRow++);
            row.createCell(0).setCellValue(item.getField());
            Map<String, ExcelValue> valueMap = item.getInfoMap();
            for (int i = 0; i < infoTypes.size(); i++) {
                ExcelValue excelValue = valueMap.get(infoTypes.get(i));
                // A missing column writes a single space, an int writes a numeric cell, and empty
                // text writes no cell at all.
                if (null == excelValue) {
                    row.createCell(i + 1).setCellValue(" ");
                } else if(excelValue.getDataType() == ExcelValue.DataType.INT)row.createCell(i + 1).setCellValue(excelValue.getValueNum());
                else if(StringUtils.isNotEmpty(excelValue.getValueStr()))
                      row.createCell(i + 1).setCellValue(excelValue.getValueStr());
            }
        }
    }

    public static Map<String, List<ExcelInfoItem>> importDataFormExcel(String pathExcel) throws IOException {
        FileInputStream file = new FileInputStream(pathExcel);// 获得该文件的输入流
        HSSFWorkbook wb = new HSSFWorkbook(file);
        Map<String, List<ExcelInfoItem>> Datas = new HashMap<String, List<ExcelInfoItem>>();
        for (int k = 0; k < wb.getNumberOfSheets(); k++) {
            HSSFSheet xssfSheet = wb.getSheetAt(k);
            String sheetName = xssfSheet.getSheetName();
            HSSFRow header = xssfSheet.getRow(0);
            List<ExcelInfoItem> dataList = new ArrayList<ExcelInfoItem>();
            // Row 0 is the header, so data starts at 1; the header cell in the same column gives
            // each value its key.
            for (int rowNum = 1; rowNum < xssfSheet.getPhysicalNumberOfRows(); rowNum++) {
                HSSFRow xssfRow = xssfSheet.getRow(rowNum);
                String fieldName = xssfRow.getCell(0).getStringCellValue();
                ExcelInfoItem excelItem = new ExcelInfoItem(fieldName);
                for (int colNum = 1; colNum < xssfRow.getPhysicalNumberOfCells(); colNum++) {
                    String colName = header.getCell(colNum).getStringCellValue();
                    HSSFCell cell = xssfRow.getCell(colNum);
                    // Numeric cells are cast to int, dropping any fraction (3.7 becomes 3); every
                    // other cell type is read as a string.
                    if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC)
                        excelItem.getInfoMap().put(colName, new ExcelValue((int) cell.getNumericCellValue()));
                    else
                        excelItem.getInfoMap().put(colName, new ExcelValue(cell.getStringCellValue()));
                }
                dataList.add(excelItem);

            }

            Datas.put(sheetName, dataList);
        }
        return Datas;

    }
}
