/*
 * Turns one tab-separated source file of top terms into term list files. generateTerm reads the
 * tag's file, normalizes each name, and records every entity under both its language and its
 * normalized name. output then writes one file per language and, for BRAND, a language-free "name"
 * file in which entities sharing country and raw name are merged. Both maps are filled completely
 * before any file is written.
 */
package com.fenvovel.onboard.index.knowledge.geodic.index;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineReader;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineWriter;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TopTermGenerator extends DicTermGenerator {

	/**
	 * Language to the set of normalized names seen in it; its keys decide which per-language files
	 * are written.
	 */
	private Map<String, Set<String>> lang2NameMap = new HashMap<>();
	/**
	 * Normalized name to every entity with that name, across all languages.
	 */
	private Map<String, List<TopEntity>> nameMap = new TreeMap<String, List<TopEntity>>();

	static private class TopEntity {
		public TopEntity() {
		}

		/**
		 * Appends the other entity's geohashes not already present, keeping first-seen order; this
		 * entity is changed in place.
		 */
		void mergeGeohash(TopEntity ent) {
			for (String gh : ent.ghList) {
				if (ghList.contains(gh) == false) {
					ghList.add(gh);
				}
			}
		}

		/**
		 * Geohashes are joined with no separator, and the raw name is used, not the normalized
		 * one. For example, country "C1", geohashes ["u33","u28"] and name "Foo" give "C1 u33u28
		 * Foo".
		 */
		String toFormatString() {
			StringBuilder sb = new StringBuilder();
			sb.append(country).append(" ");
			for (int i = 0; i < ghList.size(); i++) {
				sb.append(ghList.get(i));
			}
			sb.append(" ").append(name);
			return sb.toString();
		}

		public static TopEntity fromString(String line) {
			if (null == line) {
				return null;
			}
			// StringUtils.split treats adjacent tabs as one separator, so a line with an empty
			// field yields fewer than four tokens and is dropped.
			String[] tokens = StringUtils.split(line, '\t');
			if (tokens.length != 4) {
				// Skip malformed line
				return null;
			}
			TopEntity ret = new TopEntity();
			// Column order is name, country, language, then space-separated geohashes.
			ret.name = tokens[0];
			ret.lang = tokens[2];
			ret.country = tokens[1];
			for (String g : StringUtils.split(tokens[3], ' ')) {
				ret.ghList.add(g);
			}
			return ret;
		}

		String name;
		String lang;
		String country;
		List<String> ghList = new ArrayList<String>();
	}

	public TopTermGenerator(Tag t, File s, File d, BuilderArguments arguments) {
		super(t, s, d, arguments);
	}

	private void addName(String name, TopEntity ent) {
		// The language set ignores repeats, but the entity list keeps every entity, so one name's
		// list can mix languages; output filters by language for that reason.
		Set<String> nameSet = lang2NameMap.get(ent.lang);
		if (nameSet == null) {
			nameSet = new HashSet<>();
			lang2NameMap.put(ent.lang, nameSet);
		}
		nameSet.add(name);

		List<TopEntity> entList = nameMap.get(name);
		if (null == entList) {
			entList = new ArrayList<TopEntity>();
			nameMap.put(name, entList);
		}
		entList.add(ent);
	}

	public void generateTerm() {
		// A missing source file makes this a no-op: no files are written, not even empty ones.
		File source = getSourceFile();
		if (null == source) {
			return;
		}
		LineReader reader = new LineReader(source);
		while (reader.hasNext()) {
			String line = reader.next();
			TopEntity ent = TopEntity.fromString(line);
			if (null == ent) {
				continue;
			}
			String name = Util.normalize4IndexBuilding(ent.name);
			addName(name, ent);
		}
		reader.close();
		output();
	}

	/**
	 * Merge entities that share country and name, combining their geohashes
	 */
	private List<TopEntity> mergeTopEntity(List<TopEntity> resList) {
		Map<String, TopEntity> tmpMap = new HashMap<String, TopEntity>();
		for (TopEntity ent : resList) {
			// The key uses only country and raw name, so entities of different languages merge
			// when both match.
			String mergeKey = ent.country + ent.name;
			TopEntity mTopEnt = tmpMap.get(mergeKey);
			if (mTopEnt == null) {
				tmpMap.put(mergeKey, ent);
			} else {
				mTopEnt.mergeGeohash(ent);
			}
		}
		List<TopEntity> ret = new ArrayList<TopEntity>();
		// Result order follows the HashMap, not the input.
		for (String key : tmpMap.keySet()) {
			ret.add(tmpMap.get(key));
		}
		return ret;
	}

	//output a list file for each language
	private void output() {
		for (String lang : lang2NameMap.keySet()) {
			String outPath = DicDirectoryHelper.join(destDir.getAbsolutePath(), lang);
			LineWriter writer = new LineWriter(outPath);

			Set<String> nameSet = lang2NameMap.get(lang);
			List<String> nameList = new ArrayList(nameSet);
			Collections.sort(nameList);
			for (String name : nameList) {
				List<TopEntity> resList = nameMap.get(name);
				StringBuilder sb = new StringBuilder();
				// Each line is the normalized name followed by that language's entities, with
				// every segment ending in a tab, including the last.
				sb.append(name).append('\t');

				for (TopEntity res : resList) {
					if (res.lang.equals(lang)) {
						sb.append(res.toFormatString()).append('\t');
					}
				}

				writer.write(sb.toString());
			}
			writer.close();
		}

		// This runs after the per-language files are written. That order matters, because
		// mergeTopEntity merges into the first entity of each group and so alters the entities in
		// nameMap.
		if (tag.equals(Tag.BRAND)) {
			outputNameWithoutLanguage();
		}
	}
	
	private void outputNameWithoutLanguage() {
		Set<String> totalNameSet = new HashSet<String>();
		for (String lang : lang2NameMap.keySet()) {
			Set<String> nameSet = lang2NameMap.get(lang);
			if (CollectionUtils.isNotEmpty(nameSet)) {
				totalNameSet.addAll(nameSet);
			}
		}
		String outPath = DicDirectoryHelper.join(destDir.getAbsolutePath(), "name");
		LineWriter writer = new LineWriter(outPath);
		List<String> nameList = new ArrayList(totalNameSet);
		Collections.sort(nameList);
		
		for (String name : nameList) {
			List<TopEntity> resList = mergeTopEntity(nameMap.get(name));
			StringBuilder sb = new StringBuilder();
			sb.append(name).append('\t');

			for (TopEntity res : resList) {
				sb.append(res.toFormatString()).append('\t');
			}

			writer.write(sb.toString());
		}
		writer.close();
	}

	private File getSourceFile() {
		String inputPath = DicDirectoryHelper.join(sourceDir.getAbsolutePath(), DicDirectoryHelper.getTagPath(tag));
		File sourceFile = new File(inputPath);
		if (!sourceFile.exists()) {
			// Skip this builder
			return null;
		}
		return sourceFile;
	}

	/**
	 * Standalone BRAND run that reads the preprocessed top-term data and writes into the top-term
	 * directory PlaceWriter reads.
	 */
	public static void main(String[] args) {
		BuilderArguments arguments=new BuilderArguments();
		arguments.setIndexDir("/Users/devuser/search/index/denali/eu/17q1sp70");
		
		Tag tag=Tag.BRAND;
		DicDirectoryHelper dicDirHelper=new DicDirectoryHelper(arguments.getIndexDir());
		String sourceDir=dicDirHelper.getPreprocessedTopTermDataPath();
		String destDir=dicDirHelper.getTopTermDataDirPath(tag);
		
		TopTermGenerator generator=new TopTermGenerator(tag,new File(sourceDir),new File(destDir),arguments);
		generator.generateTerm();
		
	}
}
