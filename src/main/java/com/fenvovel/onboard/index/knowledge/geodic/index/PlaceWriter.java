/*
 * Builds the brand dictionary indexes for one region from per-language term files. index()
 * prepares field types and writers, sends the regular local brand files to the regular writer,
 * sends the preferred local files and the top brand files to the preferred writer, and merges
 * last. A file named for a language valid in the region gets a language-specific field, and any
 * other name falls to a shared field.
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

public class PlaceWriter extends DicIndexWriter {

	public PlaceWriter(BuilderArguments builderArguments) {
		super(builderArguments);
	}

	private void prepare() {
		prepareFieldType();
		prepareWriter();
	}

	@Override
	public void index() {
		prepare();
		// If parsing yields null, indexing stops with IllegalArgumentException after the writers
		// are prepared but before any file is read.
		Region region = Region.parse(builderArguments.getRegion());
		if (null == region) {
			throw new IllegalArgumentException("Invalid reion name");
		}
		processLocalData(region, false);
		processLocalData(region, true);

		processTopData(region);
		mergeIndex();
	}

	private void processLocalData(Region region, boolean isPreferred) {
		SimpleLogger.log(getClass(), "Start indexing local brand data");
		String path = dicDirHelper.getLocalTermDataDirPath(Tag.BRAND, isPreferred);
		File pathFile = new File(path);

		// Each directory entry's name is taken as its language; hidden or unreadable entries are
		// skipped without notice.
		for (File f : pathFile.listFiles()) {
			if (f.isHidden() || !f.canRead()) {
				continue;
			}
			String lang = f.getName();
			String fieldName = null;
			if (LanguageHelper.isValidLanguage(lang, region)) {
				fieldName = DicSchema.getLocalFieldName(Tag.BRAND, lang);
			} else {
				fieldName = DicSchema.getLocalFieldName(Tag.BRAND);
			}
			if (isPreferred) {
				writeIndexData(preferredWriter, fieldName, f, true);
			} else {
				writeIndexData(writer, fieldName, f, true);
			}
		}
		SimpleLogger.log(getClass(), "Indexing local brand data is finished");
	}

	private void processTopData(Region region) {
		SimpleLogger.log(getClass(), "Start indexing top place data");
		String path = dicDirHelper.getTopTermDataDirPath(Tag.BRAND);
		File pathFile = new File(path);

		for (File f : pathFile.listFiles()) {
			if (f.isHidden() || !f.canRead()) {
				continue;
			}
			String lang = f.getName();
			// Only region languages and the literal "name" pass. "name" is the language-free brand
			// list that TopTermGenerator writes, and it maps to the generic top field.
			if (!LanguageHelper.isValidLanguage(lang, region)&&!lang.equalsIgnoreCase("name")) {
				continue;
			}
			String fieldName = null;
			if(lang.equalsIgnoreCase("name")) {
				fieldName = DicSchema.getTopFieldName(Tag.BRAND);
			} else {
				fieldName = DicSchema.getTopFieldName(Tag.BRAND, lang);
			}
			
			// Top terms go only to the preferred index, with the final flag false, unlike the
			// local passes.
			writeIndexData(preferredWriter, fieldName, f, false);
		}
		SimpleLogger.log(getClass(), "Indexing top place data is finished");
	}

	@Override
	protected String getDicIndexDirPath() {
		return dicDirHelper.getPoiDicDirPath();
	}

	@Override
	protected String getPreferredDicIndexDirPath() {
		return dicDirHelper.getPreferredPoiDicDirPath();
	}
	/**
	 * Standalone run for one hard-coded region and index directory; logging is initialised from
	 * that directory's log folder before the writer is built.
	 */
	public static  void main(String[] args) {
		BuilderArguments arguments=new BuilderArguments();
		arguments.setRegion("eu");
		arguments.setIndexDir("/Users/devuser/search/index/denali/eu/17q1sp70");
		DicDirectoryHelper dicDirHelper=new DicDirectoryHelper(arguments.getIndexDir());
		LogUtils.instance().init(dicDirHelper.getLogDir());
	
		PlaceWriter writer=new PlaceWriter(arguments);
		writer.index();
	}
}
