/*
 * Builds dictionary term files for one tag from a tab-separated source in which each line carries
 * a name, country, language and a space-separated list of geohashes. generateTerm reads the
 * source, parses each line into a GlobalEntity and files it under its normalized name, keyed both
 * by name and by language. output then writes one file per language and a combined "name" file
 * into destDir. Both maps are instance state filled by generateTerm, so output relies on running
 * after reading finishes.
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

import org.apache.commons.lang.StringUtils;

public class GlobalTermGenerator extends DicTermGenerator {
    /**
     * One parsed source line; ghList keeps geohashes in order and grows when entities are merged.
     */
    private static class GlobalEntity {
        String       name;
        String       lang;
        String       country;
        List<String> ghList;

        GlobalEntity() {
            ghList = new ArrayList<String>();
        }

        /**
         * Appends only geohashes not already present, keeping this entity's order first; the
         * contains check makes it quadratic in list length.
         */
        void mergeGeohash(GlobalEntity other) {
            for (String gh : other.ghList) {
                if (!this.ghList.contains(gh)) {
                    this.ghList.add(gh);
                }
            }
        }

        /**
         * Geohashes are joined with no separator, e.g. country "DE", ghList ["u33","u34"], name
         * "Berlin" gives "DE u33u34 Berlin".
         */
        String toFormatString() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.country).append(" ");
            for (int i = 0; i < this.ghList.size(); i++)
                sb.append(this.ghList.get(i));
            sb.append(" ").append(this.name);
            return sb.toString();
        }

        /**
         * Returns null for a null line or any line that does not split into exactly five tab
         * fields; field 1 is the country, 2 the language and 4 the geohash list.
         */
        public static GlobalEntity fromString(String line) {
            if (null == line) {
                return null;
            }

            // StringUtils.split merges adjacent separators and drops empty tokens, so an empty
            // field shifts the count and the line is rejected.
            String[] sp = StringUtils.split(line, '\t');
            if (sp.length != 5) {
                return null;
            }

            GlobalEntity entity = new GlobalEntity();
            entity.name = sp[0];
            entity.lang = sp[2];
            entity.country = sp[1];
            String[] geohashList = StringUtils.split(sp[4], ' ');
            for (String gh : geohashList) {
                entity.ghList.add(gh);
            }

            return entity;
        }
    }

    /**
     * Language to the set of normalized names seen in that language; drives the per-language
     * files.
     */
    private Map<String, Set<String>>        lang2NameMap;
    /**
     * Normalized name to every entity with that name, across all languages; a TreeMap, so keys
     * iterate in sorted order.
     */
    private Map<String, List<GlobalEntity>> nameMap;

    public GlobalTermGenerator(Tag tag, File sourceDir, File destDir, BuilderArguments builderArguments) {
        super(tag, sourceDir, destDir, builderArguments);
        this.lang2NameMap = new HashMap<String, Set<String>>();
        this.nameMap = new TreeMap<String, List<GlobalEntity>>();
    }

    /**
     * Registers the entity under both maps; a name shared by several languages or countries
     * gathers all of them in one nameMap list.
     */
    private void addName(String name, GlobalEntity globalEntity) {
        Set<String> lang2NameSet = lang2NameMap.get(globalEntity.lang);
        if (lang2NameSet == null) {
            lang2NameSet = new HashSet<String>();
            lang2NameMap.put(globalEntity.lang, lang2NameSet);
        }
        lang2NameSet.add(name);
        List<GlobalEntity> gList = nameMap.get(name);
        if (null == gList) {
            gList = new ArrayList<GlobalEntity>();
            nameMap.put(name, gList);
        }
        gList.add(globalEntity);
    }

    /**
     * Does nothing if the source file is missing; blank and malformed lines are skipped silently.
     */
    public void generateTerm() {
        File sourceFile = getSourceFile();
        if (null == sourceFile) {
            return;
        }
        LineReader reader = new LineReader(sourceFile);
        while (reader.hasNext()) {
            String line = reader.next();
            if (StringUtils.isEmpty(line)) {
                continue;
            }
            GlobalEntity globalEntity = GlobalEntity.fromString(line);
            if (null == globalEntity) {
                continue;
            }
            // The normalized form is the map key, while the entity keeps its raw name for output.
            String formatName = Util.normalize4IndexBuilding(globalEntity.name);
            addName(formatName, globalEntity);
        }
        reader.close();

        output();
    }

    private void output() {
        // One file per language, named after the language code, with lines
        // "name<TAB>entity<TAB>entity<TAB>..." sorted by name and ending in a tab.
        for (String lang : this.lang2NameMap.keySet()) {
            String outputFilename = DicDirectoryHelper.join(destDir.getAbsolutePath(), lang);
            LineWriter writer = new LineWriter(outputFilename);
            Set<String> set = this.lang2NameMap.get(lang);
            List<String> lang2NameList = new ArrayList<>(set);
            Collections.sort(lang2NameList);
            for (String name : lang2NameList) {
                List<GlobalEntity> list = this.nameMap.get(name);
                StringBuilder sb = new StringBuilder();
                sb.append(name).append('\t');
                for (GlobalEntity g : list) {
                    // nameMap lists mix languages, so only entities of the current language are
                    // written here.
                    if (!g.lang.equals(lang)) {
                        continue;
                    }
                    sb.append(g.toFormatString()).append('\t');
                }
                writer.write(sb.toString());
            }
            writer.close();
        }
        // The combined file is written after the language files because mergeGlobalEntity changes
        // the geohash lists of entities still held in nameMap.
        String namePath = DicDirectoryHelper.join(destDir.getAbsolutePath(), "name");
        LineWriter writer = new LineWriter(namePath);
        List<String> nameList = new ArrayList<>(this.nameMap.keySet());
        Collections.sort(nameList);
        for (String name : nameList) {
            List<GlobalEntity> list = this.nameMap.get(name);
            list = mergeGlobalEntity(list);
            StringBuilder sb = new StringBuilder();
            sb.append(name).append("\t");
            for (GlobalEntity g : list) {
                sb.append(g.toFormatString()).append('\t');
            }
            writer.write(sb.toString());
        }
        writer.close();
    }

    /**
     * Groups entities by country plus raw name, keeping the first of each group and folding the
     * others' geohashes into it; result order follows HashMap iteration, not input order.
     */
    private List<GlobalEntity> mergeGlobalEntity(List<GlobalEntity> list) {
        Map<String, GlobalEntity> tempMap = new HashMap<>();
        for (GlobalEntity entity : list) {
            String key = entity.country + entity.name;
            GlobalEntity temp = tempMap.get(key);
            if (temp == null) {
                tempMap.put(key, entity);
                continue;
            }
            temp.mergeGeohash(entity);
        }
        List<GlobalEntity> result = new ArrayList<>();
        for (String key : tempMap.keySet()) {
            result.add(tempMap.get(key));
        }
        return result;
    }

    /**
     * The source path is the source directory joined with the tag's path; null means nothing to
     * build.
     */
    private File getSourceFile() {
        String sourceFilePath = DicDirectoryHelper.join(sourceDir.getAbsolutePath(), DicDirectoryHelper.getTagPath(tag));
        File file = new File(sourceFilePath);
        if (!file.exists()) {
            return null;
        }
        return file;
    }

    /**
     * Builds the CITY term files from the preprocessed global term data under a fixed index
     * directory.
     */
    public static void main(String[] args) {
        BuilderArguments builderArguments = new BuilderArguments();
        builderArguments.setIndexDir("/Users/builder/search/index/denali/eu/17q1sp70");
        Tag tag = Tag.CITY;
        DicDirectoryHelper helper = new DicDirectoryHelper(builderArguments.getIndexDir());
        String source = helper.getPreprocessedGlobalTermDataPath();
        String dest = helper.getGolbalTermDataDirPath(tag);
        GlobalTermGenerator generator = new GlobalTermGenerator(tag, new File(source), new File(dest),
                builderArguments);
        generator.generateTerm();
    }
}
