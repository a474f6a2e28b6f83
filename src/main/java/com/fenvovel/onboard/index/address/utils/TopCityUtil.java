/*
 * Turns a CSV of top cities, whose header row names "city" and "state" columns, into lines of the
 * form IT|city|state and writes them to output_italy.txt in the working directory. Rows that lack
 * either value go to error_italy.txt, and rows whose built line was already seen go to
 * duplicate_italy.txt. The distinct state names are printed for checking. main fills the static
 * sets while it reads, and printResult writes them out only after the whole file has been read.
 */
package com.fenvovel.onboard.index.address.utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;

public final class TopCityUtil {

    public static final String COUNTRY_CODE = "IT";
    
    public static final String SEPERATOR = "|";

    public static final String COLUMN_HEADER_STATE = "state";
    public static final String COLUMN_HEADER_CITY = "city";
    
    /**
     * These sets are static, so a second run of main in the same JVM would start with the first
     * run's contents.
     */
    private static Set<String> resultSet = new HashSet<String>();
    private static Set<String> duplicateSet = new HashSet<String>();
    private static Set<String> errorSet = new HashSet<String>();
    
    private static Set<String> stateSet = new HashSet<String>();
    
    public static void main(String[] args){
        
        String inputFile = "italy_topcities_final.csv";
        String outputFile = "output_italy.txt";
        String errorfile = "error_italy.txt";
        String duplicateFile = "duplicate_italy.txt";
        
        PrintWriter writer = null;
        PrintWriter errorWriter = null;
        PrintWriter duplicateWriter = null;
        FileReader in = null;
        try{
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile),"UTF-8"));
            errorWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(errorfile),"UTF-8"));
            duplicateWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(duplicateFile), "UTF-8"));
            
            
            in = new FileReader(inputFile);
            CSVRecord record = null;
            // withHeader() with no arguments takes the column names from the first row, so that
            // row is neither returned nor counted.
            Iterator<CSVRecord> records = CSVFormat.DEFAULT.withHeader().parse(in).iterator();
            
            if(records == null){
                throw new RuntimeException("Please check the input file.");
            }
            int count = 0;
            while(records.hasNext()){
                // Every data row is counted, including the rows that are later sent to the error
                // set.
                count++;
                record = records.next();
                String city = record.get(COLUMN_HEADER_CITY);
                String state = record.get(COLUMN_HEADER_STATE);
                
                // When the city or state is null or empty, only the row's text is recorded, so its
                // state never reaches stateSet.
                if(StringUtils.isEmpty(state) || StringUtils.isEmpty(city)){
                    errorSet.add(record.toString());
                    continue;
                }
                // The RuntimeException is not caught below, so the finally block closes the files,
                // the exception leaves main, and printResult never runs.
                if(state.contains(SEPERATOR) || city.contains(SEPERATOR)){
                    throw new RuntimeException("The city or state contains | ");
                }
                StringBuffer result = new StringBuffer();
                // For city "Roma" and state "Lazio", this builds "IT|Roma|Lazio".
                result.append(COUNTRY_CODE).append(SEPERATOR);
                result.append(city).append(SEPERATOR);
                result.append(state);
                
                // The check runs before the add, so the first occurrence stays in the result and
                // each later one is logged as a duplicate. Only the outer ends of the line are
                // trimmed, so a space beside an inner separator still gives a distinct line.
                if (resultSet.contains(StringUtils.trim(result.toString()))) {
                    duplicateSet.add(record.toString());
                }
                
                stateSet.add(StringUtils.trim(state));
                resultSet.add(StringUtils.trim(result.toString()));
            }
            printResult(writer, errorWriter, duplicateWriter, count);
        }catch(UnsupportedEncodingException UE){
            UE.printStackTrace();
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            if(writer != null){
                writer.close();
            }
            if(errorWriter != null){
                errorWriter.close();
            }
            if(duplicateWriter != null){
                duplicateWriter.close();
            }
            if(in != null){
                try{
                    in.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each set is written in HashSet order, not input order, and its count goes to standard
     * output; error rows are also echoed to the console.
     */
    private static void printResult(PrintWriter writer, PrintWriter errorWriter, PrintWriter duplicateWriter, int totalNumber) {
        System.out.println("It has totally " +totalNumber +" records in top city list file.");
        System.out.println("It has " +resultSet.size() +" valid record.");
        for (String string : resultSet) {
            writer.println(string);
        }
        
        System.out.println("It has " +duplicateSet.size() +" duplicate result, please check the duplicate output file.");
        for (String string : duplicateSet) {
            duplicateWriter.println(string);
        }
        
        System.out.println("It has " +errorSet.size() +" error result, please check the error output file.");
        for (String string : errorSet) {
            errorWriter.println(string);
            System.out.println(string);
        }
        
        System.out.println("Here is to verify state list.");
        for (String string : stateSet) {
            System.out.println(string);
        }
    }
}
