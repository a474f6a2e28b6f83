/*
 * Builds the street dictionary indexes for one region. index() prepares field types and writers,
 * indexes the regular local street files and then the preferred ones, and merges; there is no
 * top-term pass. Each file's name picks its field: a language valid for the region gets its own
 * street field, and any other name goes to the generic street field.
 */
package com.fenvovel.onboard.index.knowledge.geodic.index;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.util.LanguageHelper;
import com.fenvovel.onboard.index.knowledge.geodic.util.SimpleLogger;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicSchema;

import java.io.File;

class StreetWriter extends DicIndexWriter {

	public StreetWriter(BuilderArguments builderArguments) {
		super(builderArguments);
	}

	private void prepare() {
		prepareFieldType();
		prepareWriter();
	}

	@Override
	public void index() {
		prepare();
		Region region = Region.parse(builderArguments.getRegion());
		if (null == region) {
			throw new IllegalArgumentException("Invalid reion name");
		}
		// Regular directory first, preferred second; mergeIndex runs only after both passes.
		processLocalData(region, false);
		processLocalData(region, true);
		mergeIndex();
	}

	private void processLocalData(Region region, boolean isPreferred) {
		SimpleLogger.log(getClass(), "Start indexing local street data");
		String path = dicDirHelper.getLocalTermDataDirPath(Tag.STREET, isPreferred);
		File pathFile = new File(path);

		for (File f : pathFile.listFiles()) {
			if (f.isHidden()||!f.canRead()) {
				continue;
			}
			String lang = f.getName();
			// Files named "alias" or "null", in any letter case, are never indexed, though they
			// would otherwise fall to the generic field.
			if (lang.equalsIgnoreCase("alias") || lang.equalsIgnoreCase("null")) {
				continue;
			}
			String fieldName = null;
			if (LanguageHelper.isValidLanguage(lang, region)) {
				fieldName = DicSchema.getLocalFieldName(Tag.STREET, lang);
			} else {
				fieldName = DicSchema.getLocalFieldName(Tag.STREET);
			}
			if (isPreferred) {
				writeIndexData(preferredWriter, fieldName, f, true);
			} else {
				writeIndexData(writer, fieldName, f, true);
			}
		}
		SimpleLogger.log(getClass(), "Indexing local street data is finished");
	}

	
	@Override
	protected String getDicIndexDirPath() {
		return dicDirHelper.getStreetDicDirPath();
	}

	@Override
	protected String getPreferredDicIndexDirPath() {
		return dicDirHelper.getPreferredStreetDicDirPath();
	}

	/**
	 * Standalone run for a hard-coded region and index directory; it sets up no logging before
	 * indexing.
	 */
	public static void main(String[] args) {
		BuilderArguments arguments=new BuilderArguments();
		arguments.setRegion("na");
		arguments.setIndexDir("/Users/devuser/search/index/denali/na/17q1sp68");
	
		StreetWriter writer=new StreetWriter(arguments);
		writer.index();
	}
}
