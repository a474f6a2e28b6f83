/*
 * Builds the admin dictionary indexes from term data files for a list of tags. index() creates the
 * field types and opens both writers, checks the region, then for each tag writes unscored local
 * data to writer, scored local and top data to preferredWriter, and global data to writer, and
 * finally merges and closes both writers. setTagList must be called before index(). In each data
 * directory every file is named by a language or region, and hidden, unreadable or region-invalid
 * files are skipped.
 */
package com.fenvovel.onboard.index.knowledge.geodic.index;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.util.LanguageHelper;
import com.fenvovel.onboard.index.knowledge.geodic.util.LogUtils;
import com.fenvovel.onboard.index.knowledge.geodic.util.SimpleLogger;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicSchema;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;

public class AdminWriter extends DicIndexWriter
{

	/**
	 * Tags to index, in order; setTagList appends, so tags from several calls accumulate and a
	 * repeated tag is indexed again.
	 */
	private List<Tag> taglist = new ArrayList<Tag>();
	
	public AdminWriter(BuilderArguments arguments)
	{
		super(arguments);
	}
	
	
	/**
	 * Field types must exist before writeIndexData builds fields, and opening the writers deletes
	 * any earlier index directories.
	 */
	private void prepare()
	{
		prepareFieldType();
		prepareWriter();
	}
	
	public void setTagList(List<Tag> list)
	{
		if (CollectionUtils.isEmpty(list))
			return;
		taglist.addAll(list);
	}

	@Override
	public void index()
	{
		prepare();
		Region region = Region.parse(builderArguments.getRegion());
		if (null == region)
			throw new IllegalArgumentException("Invalid reion name");
		
		for (Tag tag : taglist)
		{
			processLocalData(region, tag, false);
			processLocalData(region, tag, true);
			processTopData(region, tag);
			// LOCALITY gets no global data pass; every other tag also goes through
			// processGlobalData.
			if (tag.equals(Tag.LOCALITY))
				continue;
			processGlobalData(region, tag);
		}
		// Runs once after all tags because it closes both writers; a later index() reopens them
		// through prepare.
		mergeIndex();
	}
	
	private void processLocalData(Region region, Tag tag, boolean scored)
	{
		SimpleLogger.log(this.getClass(), "Start indexing local ", tag.encode().toString(), " data");
		String localEntityDir = dicDirHelper.getLocalTermDataDirPath(tag, scored);
		// listFiles returns null for a missing directory, so the term data directory must already
		// exist or the loop throws NullPointerException.
		File[] fs = new File(localEntityDir).listFiles();
		for (File f : fs)
		{
			if (f.isHidden() || !f.canRead())
				continue;
			String languageOrRegion = f.getName();
			if (!LanguageHelper.isValidLanguage(languageOrRegion, region))
				continue;
			String field = DicSchema.getLocalFieldName(tag, languageOrRegion);
			// Both local variants are written as scored data: the second column is stored as is
			// and a third column becomes the score.
			if (scored)
				writeIndexData(preferredWriter, field, f, true);
			else
				writeIndexData(writer, field, f, true);
		}
		SimpleLogger.log(this.getClass(), "Indexing local ", tag.encode().toLowerCase(Locale.ROOT), " data is finished");
	}
	
	
	private void processTopData(Region region, Tag tag)
	{
		SimpleLogger.log(this.getClass(), "Start indexing top ", tag.encode().toString(), " data");
		String localEntityDir = dicDirHelper.getTopTermDataDirPath(tag);
		File[] fs = new File(localEntityDir).listFiles();
		for (File f : fs)
		{
			if (f.isHidden() || !f.canRead())
				continue;
			String languageOrRegion = f.getName();
			if (!LanguageHelper.isValidLanguage(languageOrRegion, region))
				continue;
			String field = DicSchema.getTopFieldName(tag, languageOrRegion);
			
			// Top data is written as unscored data, so the store name drops the first two
			// space-separated words and all columns after the key are stored as additional data.
			writeIndexData(preferredWriter, field, f, false);
		}
		SimpleLogger.log(this.getClass(), "Indexing top ", tag.encode().toLowerCase(Locale.ROOT), " data is finished");
	}
	
	private void processGlobalData(Region region, Tag tag)
	{
		SimpleLogger.log(this.getClass(), "Start indexing global ", tag.encode().toString(), " data");
		String globalDataDir = dicDirHelper.getGolbalTermDataDirPath(tag);
		File[] firs = new File(globalDataDir).listFiles();
		for (File f : firs)
		{
			if (f.isHidden() || !f.canRead())
				continue;
			String languageOrRegion = f.getName();
			// Besides the region's languages, a file named name in any letter case is also
			// accepted.
			if (!LanguageHelper.isValidLanguage(languageOrRegion, region) && !languageOrRegion.equalsIgnoreCase("name"))
				continue;
			
			String field = null;
			// Only the exact lowercase name maps to the tag-only global field; a null field name
			// skips the file.
			if (languageOrRegion.equals("name"))
				field = DicSchema.getGlobalFieldName(tag);
			else
				field = DicSchema.getGlobalFieldName(tag, languageOrRegion);
			if (null != field)
				writeIndexData(writer, field, f, false);
		}
		SimpleLogger.log(this.getClass(), "Indexing global ", tag.encode().toLowerCase(Locale.ROOT), " data is finished");
	}
	
	
	@Override
	protected String getDicIndexDirPath()
	{
		return dicDirHelper.getAdminDicDirPath();
	}

	@Override
	protected String getPreferredDicIndexDirPath()
	{
		return dicDirHelper.getPreferredAdminDicDirPath();
	}
	
	
	/**
	 * Standalone run for COUNTY, CITY and LOCALITY; logging is initialized before the writer is
	 * used.
	 */
	public static void main(String[] args)
	{
		BuilderArguments arguments = new BuilderArguments();
		arguments.setRegion("EU");
		arguments.setIndexDir("/Users/devuser/search/index//denali/eu/17q1sp70");
		
		DicDirectoryHelper dicDirectoryHelper = new DicDirectoryHelper(arguments.getIndexDir());
		LogUtils.instance().init(dicDirectoryHelper.getLogDir());
		List<Tag> list = new ArrayList<Tag>();
		list.add(Tag.COUNTY);
		list.add(Tag.CITY);
		list.add(Tag.LOCALITY);
		AdminWriter writer = new AdminWriter(arguments);
		writer.setTagList(list);
		writer.index();
		
	}
	
}
