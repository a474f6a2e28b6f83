/*
 * Converts a tab-separated state list into a binary resource. main reads stateData.txt from the
 * classpath into a map using initializeMap, prints the map, then passes it to writeBinaryMap. Each
 * key is a lowercased code, and each value holds the two name columns in file order.
 * BinaryStateKnowledgeRepository reads these back as the English and Chinese names.
 */
package com.fenvovel.search.knowledge.state;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ImportStateKnowledge {
	public static void main(String[] args) {
		Map<String, List<String>> stateMap = new HashMap<>();
		
		// stateData.txt must be on the classpath as a plain file, because its URL path is later
		// opened with FileReader.
		URL url = ImportStateKnowledge.class.getClassLoader().getResource("stateData.txt");
		
		initializeMap(url.getPath(), stateMap);
		System.out.println(stateMap);
		
		// This is a relative path, so the file is written under the current working directory.
		writeBinaryMap("core/resource/misc/knowledge-core/others/stateNames.ser", stateMap);
		
	}
	
	private static void initializeMap(String pathToResource, Map<String, List<String>> countryMap) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(pathToResource));
			String line = null;
			while ((line = br.readLine()) != null) {
				// String.split drops trailing empty strings, so a line whose third column is empty
				// yields two fields and is reported and skipped.
				String[] arr = line.split("\t");
				if (arr.length != 3) {
					System.out.println("Error!!!" + line);
					continue;
				}
				String iso = StringUtils.trimToNull(arr[0]);
				if (StringUtils.isNotEmpty(iso)) {
					// The key is lowercased so it matches the lowercased lookup in
					// AbstractStateKnowledgeRepository; for example, "US-CA\tCalifornia\tX" maps
					// "us-ca" to [California, X]. A repeated code overwrites the earlier line.
					countryMap.put(StringUtils.lowerCase(iso), Arrays.asList(arr[1], arr[2]));
				}
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	private static void writeBinaryMap(String path, Map<String, List<String>> map) {
		try{
		      ByteArrayOutputStream fos = new ByteArrayOutputStream();
		      ObjectOutputStream out = new ObjectOutputStream(fos);
		      

		      // BinaryStateKnowledgeRepository reads a record count first, then the records, then the
		      // counts of its two alias blocks, which stateData.txt has no data for.
		      out.writeInt(map.size());
		      for(Map.Entry<String, List<String>> entry : map.entrySet()){
		    	  List<String> values = entry.getValue();
		    	  out.writeUTF(entry.getKey());
		    	  if(CollectionUtils.isNotEmpty(values)){
		    		  for(String value : values){
		    			  // Every value list built by initializeMap has exactly two names, so each
		    			  // record is a key followed by two writeUTF strings.
		    			  out.writeUTF(value); 
		    		  }
		    	  }
		      }
		      out.writeInt(0);
		      out.writeInt(0);
		      
		      // The flush is required before copying: ObjectOutputStream keeps recent writes in
		      // its own block buffer, so the byte array would otherwise lack the end of the data.
		      out.flush();
		      try (FileOutputStream fileOut = new FileOutputStream(new File(path))) {
		        fos.writeTo(fileOut);
		      }
		      out.close();
		   }catch(IOException ex){
		     System.out.println("Exception writing state into binary.");
		     ex.printStackTrace();
		   }
	}

}
