package com.fenvovel.search.knowledge.country;

import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectOutputStream;
import java.util.Set;

/**+
 * This tool imports countryTranslation knowledge data into the knowledge store.
 *
 */

public class ImportCountryTranslationKnowledge {

	/**+
	 * It reads the text file countryTranslation.txt and writes the binary file countryTranslation.ser.
	 *
	 * @param args
	 */

	public static void main(String[] args) {
		
		writeBinary("importservice/data/country/countryTranslation.txt",
				"core/resource/misc/knowledge-core/others/countryTranslation.ser");

	}

	/**
	 * Each line has the form ISO|lang:name|lang:name...; only supported countries are written.
	 */
	private static void writeBinary(String pathToResource, String binaryresource){
		try {
			ByteArrayOutputStream fos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(fos);

			try (BufferedReader br = new BufferedReader(new FileReader(pathToResource))) {
			String line; String[] arr;
			Set<String> supportedCountries = KnowledgeUtil.getInstance().getSupportedCountries();

			while ((line = br.readLine()) != null) {
				// The pipe is escaped because split takes a regular expression.
				arr = line.split("\\|");
				// The trimmed code must match exactly; unlike ImportCountryKnowledge, it is not
				// upper-cased.
				if(supportedCountries.contains(arr[0].trim())) {
					out.writeUTF(arr[0].trim());
					// The reader reads exactly this many pairs. A segment without ':' throws at
					// pair[1], and then nothing is written.
					out.writeInt(arr.length -1);
					for(int i = 1 ; i < arr.length ; i++) {
						String[] pair = arr[i].split(":");
						// CountryDisplayKnowledgeRepository reads the name first, then the language.
						out.writeUTF(pair[1].trim());
						out.writeUTF(pair[0].trim());
					}
				}
			}
			}
			// Required before writeTo, or block data still buffered in out would be missing from
			// the file.
			out.flush();
			try (FileOutputStream fileOut = new FileOutputStream(new File(binaryresource))) {
				fos.writeTo(fileOut);
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
