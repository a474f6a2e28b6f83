package com.fenvovel.onboard.commons.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.search.IndexSearcher;

/**
 * <p>Class Name: FieldInfosHelper</p>
 * <p>Description: a helper to point which documents contain it's field</p>
 */
public abstract class FieldInfosHelper
{
   
   /**
    * get all fields existed in the index
    * @return <code>Set<String></code> which contains all fields' name
    * 
    */
   public static final Set<String> getAllFieldNames(
         IndexSearcher indexSearcher)
   {
      @SuppressWarnings("unchecked")
      List<AtomicReaderContext> atomicReaderList = indexSearcher
            .getIndexReader().leaves();
      Set<String> names = new HashSet<String>();
      // Names are gathered from every segment leaf, so a field counts as present if any one
      // segment has it, however few documents use it.
      for (AtomicReaderContext atomicReaderContext : atomicReaderList)
      {
         for (FieldInfo fi : atomicReaderContext.reader().getFieldInfos())
         {
            names.add(fi.name);
         }
      }
      return names;
   }

   /**
    * 
    * @param indexSearcher
    * @param fieldName
    * @return true, contains and false, not existed
    */
   public static final boolean docContainsFieldName(
         IndexSearcher indexSearcher, String fieldName)
   {
      // The full name set is rebuilt by walking all segments on every call.
      if (getAllFieldNames(indexSearcher).contains(fieldName))
      {
         return true;
      }
      return false;
   }
}
