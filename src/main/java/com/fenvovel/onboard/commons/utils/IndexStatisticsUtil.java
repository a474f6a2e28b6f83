/*
 * Prints a comma-separated field report for Lucene indexes under a root path. One report covers
 * the admin index at <root>/admin, and one covers each subfolder of <root>/<lower-case
 * ISO2>/street for every listed country. For each index directory it builds two maps: stored-value
 * figures from reading every document, and term figures from walking the terms dictionary.
 * generateReport then merges them into one line per field. The header's record count and size come
 * from static fields set while these maps are built, so the maps must be built before the report
 * for the same directory, and calls from several threads would share them.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * util class for build index statistics, in order to generate the address or admin index creating report.it is not a generic tool.
 */
public class IndexStatisticsUtil
{

	/**
	 * This and the next three fields hold the header values for the admin index and for the street
	 * index being reported. The street pair is overwritten for each city directory.
	 */
	private static long indexMaxDocOfStreet;

	private static long indexSizeOfStreet;

	private static long indexMaxDocOfAdmin;

	private static long indexSizeOfAdmin;

	/**
	 * print report details
	 * @param indexPath
	 * @param countries
	 */
	public static void printStatisticsInfo(String indexPath, String countries)
	{
		Map<String,List<Long>> storeFieldsMap=null;
		Map<String,List<Long>> termFieldMap=null;
		File[] cityFiles;
		try
		{
			// getStoreFieldsMap sets indexMaxDocOfAdmin itself, and the size is set just after it.
			// Both must be in place before generateReport reads them.
			String adminDir = indexPath+"/admin";
			storeFieldsMap = getStoreFieldsMap(adminDir, ReportType.ADMIN);
			indexSizeOfAdmin = getIndexSize(storeFieldsMap);
			termFieldMap =  getTermFieldMap(adminDir, ReportType.ADMIN);
			generateReport(storeFieldsMap, termFieldMap, ReportType.ADMIN, adminDir);
			// A list such as "USA,CAN" gives two names. Each is parsed into an ACCountry to find
			// its ISO2 folder.
			String[] countryNames=StringUtils.split(countries, ",");
			for (String countryName : countryNames)
			{
				ACCountry	country=KnowledgeUtil.getInstance().parseACCountry(countryName);
				String  streetIndexRoot=indexPath+"/"+country.getIso2Name().toLowerCase(Locale.ROOT)+"/"+"street";
				File parentFile = new File(streetIndexRoot);
				// Every entry in the street folder is treated as one city index directory. A
				// missing street folder gives a null array, which throws and ends the run through
				// the catch below.
				cityFiles = parentFile.listFiles();
				for (File cityFile : cityFiles)
				{
					String cityDir = streetIndexRoot +"/"+ cityFile.getName();
					storeFieldsMap=getStoreFieldsMap(cityDir, ReportType.STREET);
					termFieldMap=getTermFieldMap(cityDir, ReportType.STREET);
					// Set after both maps are built and before the report, which prints it in the
					// header.
					indexSizeOfStreet= getIndexSize(storeFieldsMap);
					generateReport(storeFieldsMap,termFieldMap,ReportType.STREET,cityDir);
				}

			}
		}
		catch (Exception e)
		{
			// Any failure, such as an unparseable country or a missing folder, ends the whole run
			// here. Directories not yet reached are skipped, and only this line is printed.
			System.out.println("index fields report print error");
		}
	}

	/**
	 * get the sum size of stored fields in in the index
	 * @param fieldsMap, size info of all stored fields in the index
	 * @return
	 */
	private static long getIndexSize(Map<String, List<Long>> fieldsMap)
	{
		// Adds slot 2, the stored byte size, of every field. For example, fields of 120 and 30
		// bytes give 150.
		long indexSize = 0;
		Set<String> fieldNames = fieldsMap.keySet();
		for (String fieldName : fieldNames)
		{
			indexSize+=fieldsMap.get(fieldName).get(2);
		}
		return indexSize;
	}

	/**
	 * get the index tokenized size information
	 * @param docDir
	 * @param type, address(for address and street) or admin index
	 * @return
	 * @throws IOException 
	 */
	private static Map<String, List<Long>>  getTermFieldMap(String docDir, ReportType type) throws IOException
	{
		// Maps each indexed field to four counts: postings, distinct terms, distinct live docs
		// with the field, and maxDoc minus those docs. For example, terms "a" in docs 0 and 1 and
		// "b" in doc 1, with maxDoc 5, give [3, 2, 2, 3].
		FSDirectory directory = FSDirectory.open(new File(docDir));
		IndexReader reader = null;
		Map<String,List<Long>> termFieldMap = new HashMap<String, List<Long>>();
		try
		{
		reader = DirectoryReader.open(directory);
		long maxDoc=reader.maxDoc();
		// liveDocs is null when the index has no deletions, and then every doc is enumerated.
		// maxDoc still counts deleted docs, so the last count includes them.
		Bits liveDocs = MultiFields.getLiveDocs(reader);
		Fields fields = MultiFields.getFields(reader);
		// An index with no postings yields an empty map, and the finally still closes the reader.
		if (fields == null)
		{
			return termFieldMap;
		}
		for (String fieldName : fields)
		{
			Set<Long> docSet = new HashSet<Long>();
			List<Long> docList= new ArrayList<Long>();
			Terms terms = MultiFields.getTerms(reader, fieldName);
			TermsEnum iterator = terms.iterator(null);
			BytesRef byteRef = null;

			Set<String> termSet = new HashSet<String>();
			while ((byteRef = iterator.next()) != null)
			{
				if (iterator.seekExact(byteRef))
				{
					DocsEnum docs = iterator.docs(liveDocs, null);
					if (docs != null)
					{
						long doc;
						while ((doc = docs.nextDoc()) != DocsEnum.NO_MORE_DOCS)
						{
							docSet.add(doc);
							docList.add(doc);
							// A term counts only if it has at least one live doc, so terms left
							// only on deleted docs are not included.
							termSet.add(byteRef.utf8ToString());
						}
					}
				}
			}
			// The report reads these slots by position, so their order must stay as it is.
			List<Long> countList= new ArrayList<Long>();
			countList.add((long)docList.size());
			countList.add((long)termSet.size());
			countList.add((long)docSet.size());
			countList.add(maxDoc-(long)docSet.size());
			termFieldMap.put(fieldName, countList);
		}
		}
		finally
		{
			if (reader !=null)
			{
				reader.close();
			}
			directory.close();
		}
		return termFieldMap;
	}

	/**
	 * get store field information in the index
	 * @param docDir
	 * @param type, address(for address and street) or admin index
	 * @return
	 * @throws IOException
	 */
	private static Map<String, List<Long>>  getStoreFieldsMap(String docDir, ReportType type) throws IOException
	{
		// Each stored field gets five counts: [0] non-empty values, [1] all values, [2] stored
		// bytes, [3] docs storing the field, and [4] maxDoc minus [3].
		Map<String,List<Long>> fieldsMap = new HashMap<String, List<Long>>();
		FSDirectory directory = FSDirectory.open(new File(docDir));
		IndexReader reader = null;
		try
		{
		reader = DirectoryReader.open(directory);

		// Sets the header record count for this kind of index, which generateReport prints.
		if (type.equals(ReportType.ADMIN))
		{
			System.out.println("admin max document : "+reader.maxDoc());
			indexMaxDocOfAdmin=reader.maxDoc();
		}
		else
		{
			System.out.println("street max document : "+reader.maxDoc());
			indexMaxDocOfStreet=reader.maxDoc();
		}
		long maxDoc=reader.maxDoc();
		// Reads the stored fields of every doc id from 0 up to maxDoc minus one.
		for (int index = 0; index < reader.maxDoc(); index++)
		{
			Document doc = reader.document(index);
			// get all fields in the doc
			List<IndexableField> indexFields = doc.getFields();
			if (CollectionUtils.isNotEmpty(indexFields))
			{
				for (IndexableField field : indexFields)
				{
					String fieldName = field.name();
					List<Long> fieldInfo= new ArrayList<Long>();
					// The first time a field name is seen it gets five zero slots. Later sightings
					// reuse the map's existing list.
					if (fieldsMap.get(fieldName) ==null)
					{
						fieldInfo.add(0L);
						fieldInfo.add(0L);
						fieldInfo.add(0L);
						fieldInfo.add(0L);
						fieldInfo.add(0L);
						fieldsMap.put(fieldName, fieldInfo);
					}
					long fieldNumber=0l;
					long fieldSize=0l;
					if (field.binaryValue() != null)
					{
						fieldSize=field.binaryValue().length;
					}

					else
					{
						// Size is the UTF-8 byte length after trimming. For example, " Main St "
						// counts 7 bytes, and a null string counts 0.
						fieldSize=StringUtils.trimToEmpty(field.stringValue()).getBytes("utf-8").length;
					}
					fieldNumber = fieldSize==0? 0l:1l; // empty values are not counted
					long fieldNumberof = fieldsMap.get(fieldName).get(0);
					long fieldSizeof = fieldsMap.get(fieldName).get(2);
					fieldsMap.get(fieldName).set(0, fieldNumberof+fieldNumber);
					fieldsMap.get(fieldName).set(2, fieldSizeof+fieldSize);
				}

				// Counts are keyed by field name, so a multi-valued field adds its value count
				// once to [1] and one doc to [3]. For example, a doc with two "name" values adds 2
				// and 1.
				Map<String, Long> storeFieldCountMap =getStoreFieldCount(doc);
				Set<String> storeFieldKeySet = storeFieldCountMap.keySet();
				for (String keyStoreField : storeFieldKeySet)
				{
					long fieldValueCount = fieldsMap.get(keyStoreField).get(1);
					long fieldNonDocCount = fieldsMap.get(keyStoreField).get(3)+1l;
					fieldsMap.get(keyStoreField).set(1, fieldValueCount+storeFieldCountMap.get(keyStoreField));
					fieldsMap.get(keyStoreField).set(3, fieldNonDocCount);
				}
			}
		}
		// After all docs are read, [4] holds the docs without the field. For example, maxDoc 10
		// with 7 docs storing it gives 3.
		Set<String> docKeySet = fieldsMap.keySet();
		for (String key : docKeySet )
		{
			long storeDocNoneCount=fieldsMap.get(key).get(3);
			fieldsMap.get(key).set(4,maxDoc-storeDocNoneCount);
		}
		}
		finally
		{
			if (reader != null)
			{
				reader.close();
			}
			directory.close();
		}
		return fieldsMap;
	}

	/**
	 * get all fields count of a document, understand a multified one as one field
	 * @param doc
	 * @return
	 * @throws IOException 
	 */
	private static Map<String, Long> getStoreFieldCount(Document doc) throws IOException
	{
		// A repeated field name overwrites its entry with the same total. The total counts binary
		// values if this occurrence is binary, and string values otherwise.
		Map<String, Long> countMap = new HashMap<String, Long>();
		List<IndexableField> indexFields = doc.getFields();
		for (IndexableField field : indexFields)
		{
			String fieldName = field.name();
			long fieldNumber = 0L;
			if (field.binaryValue() == null)
			{
				fieldNumber=doc.getValues(fieldName).length;
			}
			else
			{
				fieldNumber=doc.getBinaryValues(fieldName).length;
			}
			countMap.put(fieldName, fieldNumber);
		}
		return countMap;
	}

	/**
	 * generate index creating report based on the index fields information
	 * @param fieldsMap
	 * @param termFieldMap
	 * @param type
	 * @param docDir
	 * @throws IOException
	 */
	private static void generateReport(Map<String,List<Long>> fieldsMap,
	                                   Map<String, List<Long>>  termFieldMap,
	                                   ReportType type,
	                                   String docDir) throws IOException
	{
		// Prints three header lines and a column line, then one row per stored field, then one row
		// per field that is indexed but not stored. Every row has the nine columns of the column
		// line.
		StringBuffer reportContext = new StringBuffer();
		if (type.equals(ReportType.ADMIN))
		{
			reportContext.append("Admin of index: " + docDir + "\n");
			reportContext.append("Record Count"+ ","+indexMaxDocOfAdmin+"\n");
			reportContext.append("Index Size"+ ","+indexSizeOfAdmin+"\n");
		}
		else
		{
			reportContext.append("Street of index: " + docDir + "\n");
			reportContext.append("Record Count"+ ","+indexMaxDocOfStreet+"\n");
			reportContext.append("Index Size"+ ","+indexSizeOfStreet+"\n");
		}
		reportContext.append("Detail"+ ","+ "\n");
		reportContext.append("field"+ ","+"index"+","+"storage"+","+"flag"+
                 ","+"store count"+","+"size(B)"+","+"term count"+
               	 ","+"record Count"+","+"Missing Count");
		System.out.println(reportContext.toString());

		for (String fieldName : fieldsMap.keySet())
		{
			reportContext = new StringBuffer();
			reportContext.append(fieldName).append(",");
			// Index shows O when the field has terms and X otherwise. Storage is always O, because
			// every key in fieldsMap came from stored values.
			if (termFieldMap.containsKey(fieldName))
			{
				reportContext.append("O");
			}
			else
			{
				reportContext.append("X");
			}
			reportContext.append(",");
			reportContext.append("O"); // store
			reportContext.append(",");
			// The flag, store count and size columns take slots 0, 1 and 2. For example, [7, 9,
			// 150, 8, 2] prints "7,9,150," here.
			reportContext.append(fieldsMap.get(fieldName).get(0)).append(",");
			reportContext.append(fieldsMap.get(fieldName).get(1)).append(",");
			reportContext.append(fieldsMap.get(fieldName).get(2)).append(",");
			if (termFieldMap.containsKey(fieldName))
			{
				// The term count is the distinct-term figure. It is 0 when the field has no
				// postings.
				reportContext.append(termFieldMap.get(fieldName).get(1));
			}
			else
			{
				reportContext.append("0");
			}
			reportContext.append(",").append(fieldsMap.get(fieldName).get(3)).append(",");
			reportContext.append(fieldsMap.get(fieldName).get(4));

			System.out.println(reportContext.toString());
		}
		// Fields already printed above are skipped, so only fields that are indexed but not stored
		// reach the code below.
		for (String fieldName : termFieldMap.keySet())
		{
			if (fieldsMap.containsKey(fieldName))
			{
				continue;
			}
			reportContext = new StringBuffer();
			reportContext.append(fieldName).append(",");
			reportContext.append("O").append(",");
			if (fieldsMap.containsKey(fieldName))
			{
				reportContext.append("O").append(",");
			}
			else
			{
				reportContext.append("X").append(",");
			}
			// For these fields, the flag column shows the postings count, and store count and size
			// are printed as 0. Record and missing counts come from the term map's slots 2 and 3.
			reportContext.append(termFieldMap.get(fieldName).get(0)).append(",");
			if (fieldsMap.containsKey(fieldName))
			{
				reportContext.append(fieldsMap.get(fieldName).get(0));
			}
			else
			{
				reportContext.append("0").append(",");
			}
			reportContext.append("0").append(","); // size of index can not be calculated
			reportContext.append(termFieldMap.get(fieldName).get(1)).append(",");
			reportContext.append(termFieldMap.get(fieldName).get(2)).append(",");
			reportContext.append(termFieldMap.get(fieldName).get(3));

			System.out.println(reportContext.toString());
		}
	}
	/**
	 * Chooses which static counters and header label are used for a directory.
	 */
	private enum ReportType
	{
		ADMIN, STREET
	};
}
