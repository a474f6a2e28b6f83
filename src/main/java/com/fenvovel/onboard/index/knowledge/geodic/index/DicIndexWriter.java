/*
 * Shared base for the dictionary index writers: it keeps a main and a preferred Lucene index,
 * whose directories subclasses supply, and turns tab-separated term files into documents. A
 * subclass's index() must call prepareFieldType and prepareWriter before writeIndexData, and
 * mergeIndex once at the end to merge and close both indexes. Each kept line becomes one document
 * with the first column indexed as a single term and the other columns stored.
 */
package com.fenvovel.onboard.index.knowledge.geodic.index;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineReader;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicSchema;
import com.fenvovel.unifiedsearch.common.Constants;
import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

public abstract class DicIndexWriter
{
	
	protected BuilderArguments builderArguments;
	protected DicDirectoryHelper dicDirHelper;
	
	protected UnifiedIndexWriter writer;
	protected UnifiedIndexWriter preferredWriter;
	
	/**
	 * Indexed and unstored, documents only without frequencies or positions; null until
	 * prepareFieldType runs.
	 */
	protected FieldType INDEX_WITHOUT_POSITION_NOT_STORE;

	/**
	 * Stored but not indexed; used for the store name, score and additional data fields.
	 */
	protected FieldType STORE_WITHOUT_INDEX;

	public DicIndexWriter(BuilderArguments builderArguments)
	{
		this.builderArguments = builderArguments;
		this.dicDirHelper = new DicDirectoryHelper(builderArguments.getIndexDir());
	}
	
	public abstract void index();
	
	/**
	 * Merges each index to one segment and closes it. preferredWriter is merged and closed even
	 * if writer throws an IOException.
	 */
	protected void mergeIndex()
	{
		try
		{
			try
			{
				writer.forceMerge(1);
				writer.close();
			}
			finally
			{
				preferredWriter.forceMerge(1);
				preferredWriter.close();
			}
		}
		catch (IOException e)
		{
			// IOExceptions from merging or closing are printed and not rethrown, so the caller
			// carries on.
			e.printStackTrace();
		}
	}
	
	protected abstract String getDicIndexDirPath();
	
	protected abstract String getPreferredDicIndexDirPath();
	
	protected void prepareWriter()
	{

		// ensureOpen deletes an existing index directory, so each run starts both indexes empty.
		writer = ensureOpen(getDicIndexDirPath());
		preferredWriter = ensureOpen(getPreferredDicIndexDirPath());
	}

	/**
	 * Scored data keeps the column as is; otherwise the column is split on spaces, adjacent spaces
	 * counting as one, and the first two words are dropped, so 12 34 Main Street gives Main Street
	 * and two or fewer words give an empty string.
	 */
	protected String getStoreName(String line, boolean isScoredData){
		
		if (isScoredData)
		{
			return line;
		}
		else
		{
			String[] tokens = StringUtils.split(line, " ");
			return StringUtils.join(tokens, " ", 2, tokens.length);
		}
	}

	protected void writeIndexData(UnifiedIndexWriter writer, String fieldName, File f, boolean isScoredData)
	{
		LineReader lineReader = new LineReader(f);
		while (lineReader.hasNext())
		{
			String line = lineReader.next();
			if (line.isEmpty())
				continue;
			// StringUtils.split drops empty tokens, so consecutive tabs merge and a line needs two
			// non-empty columns to be kept.
			String[] terms = StringUtils.split(line, "\t");
			if (terms.length < 2)
                continue;
            String key = terms[0];
            Document doc = new Document();
            Field field = new Field(fieldName, key, INDEX_WITHOUT_POSITION_NOT_STORE);
            doc.add(field);
            String storeName = getStoreName(terms[1], isScoredData);

            Field storeField = new Field(DicSchema.getStoreField(), storeName, STORE_WITHOUT_INDEX);
            doc.add(storeField);

            // For scored data only the third column is kept, as score; any columns after it are
            // ignored.
            if (terms.length > 2 && isScoredData)
            {
                String val = terms[2];
                Field valfield = new Field("score", val, STORE_WITHOUT_INDEX);
                doc.add(valfield);
            }

            // Unscored data stores every column after the key as additional data
            if (!isScoredData)
			{
				// Starts at the second column, so that column is stored twice: trimmed as the
				// store name and whole as additional data. For key, A B C, X the store name is C
				// and the additional values are A B C and X.
				for(int i = 1; i<terms.length; i++)
				{
					String val = terms[i];
					if(val.isEmpty())
						continue;

					Field valField = new Field(DicSchema.getAdditionalDataField(), val, STORE_WITHOUT_INDEX);
					doc.add(valField);
				}
			}

			// A document that fails to add stops the build.
			try
			{
				writer.addDocument(doc);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	protected UnifiedIndexWriter ensureOpen(String indexPath)
	{
		File f = new File(indexPath);
		// An existing directory is deleted and a missing one is created; errors are printed rather
		// than thrown, and if creating the writer throws IOException null is returned, which fails
		// on the writer's first use.
		if (f.exists())
			try
			{
				FileUtils.deleteDirectory(f);
			}
			catch (IOException e)
			{
				System.out.println(e.getMessage());
			}
		else
			f.mkdirs();
		FSDirectory dir = null;
		try
		{
			dir = FSDirectory.open(f);
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage());
		}
		try
		{
			// KeywordAnalyzer keeps each field value as one token, so keys match only as whole
			// strings.
			IndexWriterConfig iwc = new IndexWriterConfig(Constants.LUCENE_VERSION, new KeywordAnalyzer());
			return new UnifiedIndexWriter(dir, iwc);
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage());
		}
		return null;
	}
	
	protected void prepareFieldType()
	{
		// Both types are frozen, so later changes throw; each starts from a TextField preset and
		// switches off norms and term vectors.
		INDEX_WITHOUT_POSITION_NOT_STORE = new FieldType(TextField.TYPE_NOT_STORED);
        INDEX_WITHOUT_POSITION_NOT_STORE.setOmitNorms(true);
        INDEX_WITHOUT_POSITION_NOT_STORE.setIndexed(true);
        INDEX_WITHOUT_POSITION_NOT_STORE.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
        INDEX_WITHOUT_POSITION_NOT_STORE.setStored(false);
        INDEX_WITHOUT_POSITION_NOT_STORE.setStoreTermVectorPositions(false);
        INDEX_WITHOUT_POSITION_NOT_STORE.setStoreTermVectors(false);
        INDEX_WITHOUT_POSITION_NOT_STORE.setStoreTermVectorOffsets(false);
        INDEX_WITHOUT_POSITION_NOT_STORE.freeze();
        
       
        STORE_WITHOUT_INDEX = new FieldType(TextField.TYPE_STORED);
        STORE_WITHOUT_INDEX.setOmitNorms(true);
        STORE_WITHOUT_INDEX.setIndexed(false);
        STORE_WITHOUT_INDEX.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
        STORE_WITHOUT_INDEX.setStoreTermVectorPositions(false);
        STORE_WITHOUT_INDEX.setStoreTermVectors(false);
        STORE_WITHOUT_INDEX.setStoreTermVectorOffsets(false);
        STORE_WITHOUT_INDEX.freeze();
	}

	
	public static void main(String[] args)
	{
		BuilderArguments arguments = new BuilderArguments();
		arguments.setRegion("EU");
		arguments.setIndexDir("/Users/devuser/search/index/dev/denali/eu/index-eu");
		List<Tag> list = new ArrayList<Tag>();
		list.add(Tag.COUNTY);
		list.add(Tag.CITY);
		list.add(Tag.LOCALITY);
		AdminWriter writer = new AdminWriter(arguments);
		writer.setTagList(list);
		writer.index();
		
	}
	
}
