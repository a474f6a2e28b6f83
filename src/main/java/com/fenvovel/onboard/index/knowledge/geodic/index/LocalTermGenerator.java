/*
 * Builds one sorted term file per language from the preprocessed local data of a tag. generateTerm
 * lists the readable source files and collects the language found in the third column of each row.
 * It then rereads every file once per language and builds lines keyed by the entity key joined to
 * the normalized name. Those lines are sorted and written to a file named after the language in
 * destDir.
 */
package com.fenvovel.onboard.index.knowledge.geodic.index;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineReader;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineWriter;
import com.fenvovel.onboard.index.knowledge.geodic.util.MemoryUtils;
import com.fenvovel.onboard.index.knowledge.geodic.util.Timer;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LocalTermGenerator extends DicTermGenerator
{

    private List<File> sourceFileList = new ArrayList<>();

    /**
     * LinkedHashSet drops repeated languages while keeping the order they were first seen, which
     * sets the order the per-language files are written.
     */
    private Set<String> languageSet   = new LinkedHashSet<>();

    public LocalTermGenerator(Tag domain, File sourceDir, File destDir, BuilderArguments commandArgs)
    {
        super(domain, sourceDir, destDir, commandArgs);
    }

    @Override
    public void generateTerm()
    {
        Timer timer = new Timer("Local term generator");
        timer.start();

        getSourceFiles();
        getLanguages();

        // The region is checked after the languages are collected but before any output is
        // written, so an invalid region writes nothing.
        Region region = Region.parse(builderArguments.getRegion());
        if (null == region)
        {
            throw new IllegalArgumentException("Invalid region");
        }

        for (String language : languageSet)
        {
            List<String> lineList = new ArrayList<>();

            for (File file : sourceFileList)
            {
                LineReader reader = new LineReader(file);
                while (reader.hasNext())
                {
                    String line = reader.next();
                    if (StringUtils.isEmpty(line))
                    {
                        continue;
                    }

                    String[] tokens = StringUtils.split(line, '\t');
                    // At least four fields are required: key, name, language and country. A fifth
                    // field, if present, is carried through as the frequency.
                    if (tokens.length < 4)
                    {
                        continue;
                    }

                    if (!language.equals(tokens[2]))
                    {
                        continue;
                    }
                    
                    String entityKey = tokens[0];
                    String name = tokens[1];
                    
                    String queryForm = Util.normalize4IndexBuilding(name);
                    
                    String freq = null;
                    if (tokens.length > 4)
                    {
                        freq = tokens[4];
                    }

                    String termLine = null;
                    if (freq != null)
                    {
                        // The key and query form are joined with no separator. For example, key
                        // "g1", normalized form "abc", name "Abc" and frequency 5 give
                        // "g1abc\tAbc\t5".
                        termLine = entityKey + queryForm + '\t' + name + '\t' + freq;
                    }
                    else
                    {
                        termLine = entityKey + queryForm + '\t' + name;
                    }

                    lineList.add(termLine);
                }
                
                reader.close();
            }

            MemoryUtils.logMemoryUsage();            
            // Whole lines are sorted lexicographically, so rows sharing a key and query form end
            // up next to each other. Every line for the current language is held in memory until
            // it is written.
            Collections.sort(lineList);

            String hitDicFile = DicDirectoryHelper.join(destDir.getAbsolutePath(), language);
            LineWriter writer = new LineWriter(hitDicFile);
            for (String line : lineList)
            {
                writer.write(line);
            }

            writer.close();

            MemoryUtils.logMemoryUsage();            
            timer.elapsed();
        }
    }

    /**
     * Collects readable, non-hidden files from sourceDir into sourceFileList, which generateTerm
     * then reads repeatedly.
     */
    private void getSourceFiles()
    {
        for (File file : this.sourceDir.listFiles())
        {
            if (file.isHidden() || !file.canRead())
            {
                continue;
            }

            sourceFileList.add(file);
        }
    }

    /**
     * A first pass over every source file only to collect languages. Rows with fewer than four
     * fields are ignored here, just as they are in generateTerm.
     */
    private void getLanguages()
    {
        for (File file : sourceFileList)
        {
            LineReader reader = new LineReader(file);
            while (reader.hasNext())
            {
                String line = reader.next();
                if (StringUtils.isEmpty(line))
                {
                    continue;
                }

                String[] tokens = StringUtils.split(line, '\t');
                if (tokens.length < 4)
                {
                    continue;
                }

                String lang = tokens[2];
                languageSet.add(lang);
            }
            
            reader.close();
        }
    }

    /**
     * Generates the non-preferred BRAND terms for region EU, reading the preprocessed local
     * directory and writing to the local term directory.
     */
    public static void main(String[] args)
    {
        BuilderArguments builderArguments = new BuilderArguments();
        builderArguments.setRegion("EU");
        builderArguments.setIndexDir("/Users/jdoe/search/index/denali/eu/16q2sp67");
        
        Tag domain = Tag.BRAND;
        boolean preferred = false;
        
        DicDirectoryHelper dicDirHelper = new DicDirectoryHelper(builderArguments.getIndexDir());
        String sourceDirPath = dicDirHelper.getPreprocessedLocalTermDataPath(domain, preferred); 
        String destDirPath = dicDirHelper.getLocalTermDataDirPath(domain, preferred);
        
        LocalTermGenerator generator = new LocalTermGenerator(domain, new File(sourceDirPath), new File(destDirPath), builderArguments);
        generator.generateTerm();
    }

}
