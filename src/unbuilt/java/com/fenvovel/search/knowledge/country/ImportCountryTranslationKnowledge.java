/*
 * Reads pipe-separated country lines and, for each supported code, writes the code, its pair count
 * and each colon-separated pair to one serialized file.
 */
package com.fenvovel.search.knowledge.country;

import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectOutputStream;
import java.util.Set;

/**
 * To create the country translation knowledge binary file
 * from importservice/data/country/countryTranslation.txt
 */
public class ImportCountryTranslationKnowledge {

	public static void main(String[] args) {
		writeBinary(
		    "importservice/data/country/countryTranslation.txt",
		    "core/resource/misc/knowledge-core/others/countryTranslation.ser");
	}

	private static void writeBinary(String fileName, String fileName1) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(buffer);

			BufferedReader br = new BufferedReader(new FileReader(fileName));
			try {
			String line;

			Set<String> supportedCountries = KnowledgeUtil.getInstance()
			    .getSupportedCountries();

			while ((line = br.readLine()) != null) {
				// A line X|a:b|c:d writes X, 2, then a, b, c, d. The code is trimmed but not
				// upper-cased before the supported-country check.
				String[] token = line.split("\\|");
				if (!supportedCountries.contains(token[0].trim())) {
					continue;
				}
				os.writeUTF(token[0].trim());
				os.writeInt(token.length - 1);
				for (int i = 1; i < token.length; i++) {
					// A field without a colon makes temp[1] throw. The catch below prints it, and
					// no output file is written, since writing follows reading.
					String[] temp = token[i].split(":");
					os.writeUTF(temp[0].trim());
					os.writeUTF(temp[1].trim());
				}
			}

			} finally {
				br.close();
			}

			// Flushing moves the buffered block data into the byte buffer before it is copied to
			// the file.
			os.flush();
			FileOutputStream fos = new FileOutputStream(new File(fileName1));
			try {
				buffer.writeTo(fos);
			} finally {
				fos.close();
			}
			os.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
