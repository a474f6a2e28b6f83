/*
 * Abstract base for term generators: it holds the entity tag, a source directory, a destination
 * directory and the build arguments, and subclasses write terms in generateTerm.
 */
package com.fenvovel.onboard.index.knowledge.geodic.index;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;

import java.io.File;

public abstract class DicTermGenerator
{
	protected Tag tag;
	protected File sourceDir;
	protected File destDir;
	protected BuilderArguments builderArguments;
	
	public DicTermGenerator(Tag tag, File sourceDir, File destDir, BuilderArguments builderArguments)
	{
		this.tag = tag;
		this.sourceDir = sourceDir;
		this.destDir = destDir;
		this.builderArguments = builderArguments;
	}
	
	public abstract void generateTerm();
}
