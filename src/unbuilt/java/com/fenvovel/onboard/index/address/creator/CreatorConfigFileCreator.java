/*
 * Builds a Creator XML file that lists, per country and state, which data files contain that
 * state. args[0] is searched for files ending in "_rd.txd" and "_pt.txd". Each "AD;" line at level
 * A1 is parsed as an ADRecord, and its upper-cased primary name is filed under country, state and
 * file type. The nested map is then written as Country, State and File or PF elements to
 * Creator_test.xml in the directory args[1].
 */
package com.fenvovel.onboard.index.address.creator;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.helper.FileHelper;
import com.fenvovel.address.common.io.LineReader;
import com.fenvovel.address.common.io.LineWriter;
import com.fenvovel.onboard.index.address.admin.ADRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CreatorConfigFileCreator {

	public static void main(String[] args) {
		String[] types = { "rd", "pt" };
		// The nesting runs from country to state name, then to type "rd" or "pt", then to the set
		// of files holding that state.
		Map<ACCountry, Map<String, Map<String, Set<File>>>> ini = new HashMap<ACCountry, Map<String, Map<String, Set<File>>>>();
		for (String type : types) {
			Collection<File> fs = FileHelper.listFiles(args[0], "_" + type + ".txd", true);
			for (File f : fs) {
				LineReader r = new LineReader(f);
				// Created fresh for each file, so a state repeated within one file is recorded
				// once, while the same state in another file adds that file too.
				Set<String> states = new HashSet<String>();
				while (r.hasNext()) {
					String line = r.nextLine();
					if (!line.startsWith("AD;"))
						continue;
					ADRecord rec = new ADRecord(line);
					// Only level A1 records are used, and their upper-cased original primary name
					// becomes the State name.
					if (rec.level.equalsIgnoreCase("A1")) {
						ACCountry c = rec.country;
						Map<String, Map<String, Set<File>>> cs = ini.get(c);
						if (cs == null) {
							cs = new HashMap<String, Map<String, Set<File>>>();
							ini.put(c, cs);
						}

						String state = rec.getPrimaryName().getOrigName().toUpperCase();

						if (!states.contains(state)) {
							states.add(state);
							Map<String, Set<File>> vs = cs.get(state);
							if (vs == null) {
								vs = new HashMap<String, Set<File>>();
								cs.put(state, vs);
							}
							Set<File> fss = vs.get(type);
							if (fss == null) {
								fss = new HashSet<File>();
								vs.put(type, fss);
							}
							fss.add(f);
						}

					}
				}
			}
		}

		List<String> content = new ArrayList<String>();

		content.add("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");

		content.add("<Creator>");

		// HashMap iteration writes countries, states and files in no fixed order.
		for (Entry<ACCountry, Map<String, Map<String, Set<File>>>> es : ini.entrySet()) {
			String c = "<Country county=\"false\" dataset=\"NT\"" + " name=\"" + es.getKey().getIso2Name() + "\">";
			content.add(c);
			int index = 1;
			for (Entry<String, Map<String, Set<File>>> e : es.getValue().entrySet()) {
				String sl = "<State create=\"true\" index=\"" + index + "\" name=\"" + e.getKey() + "\">";
				content.add(sl);
				for (Entry<String, Set<File>> fs : e.getValue().entrySet()) {
					for (File f : fs.getValue()) {
						String fname = f.getName();
						String fl;
						// Files of type "rd" become File elements and those of type "pt" become PF
						// elements; each holds only the file name, without its directory.
						if (fs.getKey().equalsIgnoreCase("rd"))
							fl = "<File value=\"" + fname + "\"/>";
						else
							fl = "<PF value=\"" + fname + "\"/>";
						content.add(fl);
					}
				}
				content.add("</State>");
			}
			content.add("</Country>");
		}
		content.add("</Creator>");
		LineWriter.write(new File(args[1], "Creator_test.xml"), content);
	}
}
