/*
 * Runs the whole dictionary build from source data to finished indexes. build() returns at once
 * when skipIndexing is set; otherwise it checks that the global, top and local source directories
 * exist, wipes and recreates the term data directories, and takes the entity tags from the
 * subdirectories of the local data path. It then preprocesses every tag, generates global, top and
 * local term files per tag, and finally indexes STREET with StreetWriter, BRAND with PlaceWriter
 * and all other tags with one AdminWriter. Each stage reads what the previous one wrote, so the
 * order matters.
 */
package com.fenvovel.onboard.index.knowledge.geodic.index;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.util.LogUtils;
import com.fenvovel.onboard.index.knowledge.geodic.util.SimpleLogger;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class DicIndexBuilder
{
	private BuilderArguments builderArguments;
	private DicDirectoryHelper dicDirHelper;

	public DicIndexBuilder(BuilderArguments builderArguments)
	{
		this.builderArguments = builderArguments;
		// Resolves the source, preprocessed and term data paths used below from the index
		// directory.
		dicDirHelper = new DicDirectoryHelper(builderArguments.getIndexDir());
	}
	
	public void build()
	{
		// Skipping returns before any check or deletion, so existing term data is left in place.
		if (builderArguments.skipIndexing())
			return;
		ensureSourceData();
		ensureDirs();
		 // Tags keep the order in which listFiles returned their directories; all later loops use
		 // this order.
		 Map<Tag,File> entityNameTypeAndDirsMap =  getLocalEntityNameTypeAndDirs();
		 
		for (Tag  entityName : entityNameTypeAndDirsMap.keySet())
		{
			// Every tag is preprocessed before term generation starts; the global and top
			// preprocessed paths read later take no tag, so one directory serves all tags.
			IndexDataPreprocessor indexDataPreprocessor = new IndexDataPreprocessor(entityName, builderArguments);
			indexDataPreprocessor.process();
		}
		
		for (Tag entityName : entityNameTypeAndDirsMap.keySet())
		{
			generateGolbalTerm(entityName);
			generateTopTerm(entityName);
			generateLocalTerm(entityName);
		}
		List<Tag> list = new ArrayList<Tag>();
		for (Tag entityName : entityNameTypeAndDirsMap.keySet())
		{
			if (entityName.equals(Tag.STREET))
				new StreetWriter(builderArguments).index();
			else if (entityName.equals(Tag.BRAND))
				new PlaceWriter(builderArguments).index();
			else 
				list.add(entityName);
		}
		// Runs even when the list is empty; both admin indexes are then still rebuilt, without
		// documents.
		AdminWriter writer = new AdminWriter(builderArguments);
		writer.setTagList(list);;
		writer.index();
	}
	
	
	private void generateGolbalTerm(Tag entityName)
	{
		// The preprocessed global data directory is shared by all tags, while the output term
		// directory is per tag.
		String globalDir = dicDirHelper.getPreprocessedGlobalTermDataPath();
		String globalDicDataDir = dicDirHelper.getGolbalTermDataDirPath(entityName);
		GlobalTermGenerator globalTermGenerator = new GlobalTermGenerator(
				entityName, new File(globalDir), new File(globalDicDataDir), builderArguments);
		globalTermGenerator.generateTerm();
	}
	
	private void generateTopTerm(Tag entityName)
	{
		String topTermDataDir = dicDirHelper.getPreprocessedTopTermDataPath();
		String topTermDicDataDir = dicDirHelper.getTopTermDataDirPath(entityName);
		TopTermGenerator topTermGenerator = new TopTermGenerator(
				entityName, new File(topTermDataDir), new File(topTermDicDataDir), builderArguments);
		topTermGenerator.generateTerm();
	}
	
	private void generateLocalTerm(Tag entityName)
	{
		// Generates the unscored variant first, then the scored one, each from its own
		// preprocessed directory into its own term directory.
		String localTermDataDir = dicDirHelper.getPreprocessedLocalTermDataPath(entityName, false);
		String localTermDicDataDir = dicDirHelper.getLocalTermDataDirPath(entityName, false);
		LocalTermGenerator localTermGenerator = new LocalTermGenerator(
				entityName, new File(localTermDataDir), new File(localTermDicDataDir), builderArguments);
		localTermGenerator.generateTerm();
		
		String localTermScoreDataDir = dicDirHelper.getPreprocessedLocalTermDataPath(entityName, true);
		String localTermScoreDicDataDir = dicDirHelper.getLocalTermDataDirPath(entityName, true);
		LocalTermGenerator scoreLocalTermGenerator = new LocalTermGenerator(
				entityName, new File(localTermScoreDataDir), new File(localTermScoreDicDataDir), builderArguments);
		scoreLocalTermGenerator.generateTerm();
	}

	private void checkDataDir(String dataDirPath)
	{
		File dataDir = new File(dataDirPath);
		// A missing path or a plain file throws IllegalArgumentException; otherwise the size is
		// logged rounded down, for example 1,500,000 bytes as 1 MB.
		if (!dataDir.exists() || !dataDir.isDirectory())
			throw new IllegalArgumentException(dataDir.getAbsolutePath() + " doesn't exist");
		else
		{
			String dirSize = FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(dataDir));
			SimpleLogger.log(this.getClass(), dataDir.getAbsolutePath() + " exist, data size is " + dirSize );
		}
	}
	
	private void ensureSourceData()
	{
		// The first missing directory stops the build before anything is deleted.
		String dataDirPath = dicDirHelper.getGlobalDataPath();
		checkDataDir(dataDirPath);
		
		dataDirPath = dicDirHelper.getTopDataPath();
		checkDataDir(dataDirPath);
		
		dataDirPath = dicDirHelper.getLocalDataPath();
		checkDataDir(dataDirPath);
	}
	
	private Map<Tag,File> getLocalEntityNameTypeAndDirs()
	{
		// LinkedHashMap keeps directory order; if two directories map to the same tag, the later
		// file replaces the earlier one but the first position is kept.
		Map<Tag,File> map = new LinkedHashMap<Tag,File>();
		String dataDirPath = dicDirHelper.getLocalDataPath();
		File[] fs = new File(dataDirPath).listFiles();
		for (File f : fs)
		{
			if (DicDirectoryHelper.isValidEntityNameDir(f))
			{
				Tag entityNameType = Tag.fromString(f.getName());
				map.put(entityNameType, f);
			}
		}
		return map;
	}
	
	
	private void ensurePreprocessDirs()
	{
		Map<Tag,File> map = getLocalEntityNameTypeAndDirs();
		for (Tag entityName : map.keySet())
		{
			// Each tag gets an unscored and a scored preprocessed local directory; the top and
			// global preprocessed directories are created once for all tags.
			DicDirectoryHelper.mkDicDirs(dicDirHelper.getPreprocessedLocalTermDataPath(entityName, false));
			DicDirectoryHelper.mkDicDirs(dicDirHelper.getPreprocessedLocalTermDataPath(entityName, true));
		}
		DicDirectoryHelper.mkDicDirs(dicDirHelper.getPreprocessedTopTermDataPath());
		DicDirectoryHelper.mkDicDirs(dicDirHelper.getPreprocessedGlobalTermDataPath());
	}
	
	
	private void ensureTermDataDirs()
	{
		Map<Tag,File> map = getLocalEntityNameTypeAndDirs();
		for (Tag entityName : map.keySet())
		{
			// Creates the four term data directories per tag that the writers later list.
			DicDirectoryHelper.mkDicDirs(dicDirHelper.getLocalTermDataDirPath(entityName, false));
			DicDirectoryHelper.mkDicDirs(dicDirHelper.getLocalTermDataDirPath(entityName, true));
			DicDirectoryHelper.mkDicDirs(dicDirHelper.getTopTermDataDirPath(entityName));
			DicDirectoryHelper.mkDicDirs(dicDirHelper.getGolbalTermDataDirPath(entityName));
		}
	}
	
	private void ensureDirs()
	{
		String termDataDir = dicDirHelper.getTermDataPath();
		File f = new File(termDataDir);
		// A failed delete stops the build, so no earlier term files are mixed into the new indexes.
		if  (f.exists())
			try
			{
				FileUtils.deleteDirectory(f);
			}
			catch (IOException e)
			{
				throw new IllegalStateException(f.getAbsolutePath() + " couldn't be deleted", e);
			}
		f.mkdirs();
		ensurePreprocessDirs();
		ensureTermDataDirs();
	}
	

	public static void main(String[] args)
	{
		BuilderArguments arguments = new BuilderArguments();
		arguments.setRegion("eu");
		arguments.setIndexDir("/Users/devuser/search/index/denali/eu/17q1sp70");
		
		DicDirectoryHelper dicDirectoryHelper = new DicDirectoryHelper(arguments.getIndexDir());
		LogUtils.instance().init(dicDirectoryHelper.getLogDir());
		DicIndexBuilder dictionaryBuilder = new DicIndexBuilder(arguments);
		dictionaryBuilder.build();
	}
	
	
}
