/*
 * Pairs a Lucene IndexSearcher with a document number so the stored document can be fetched later
 * through doc(). Since a document number only has meaning for the searcher it came from, equality
 * and hashing use both values.
 */
package com.fenvovel.onboard.commons.datatypes;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;

/**
 * A document identifier class whose purpose is to hold the docId and the 
 * IndexSearcher which can be used to access the document. 
 */
public class UniqueDocId
{
    private IndexSearcher searcher;
    private Integer docId;
    
    public UniqueDocId()
    {
        
    }
    
    public UniqueDocId(IndexSearcher searcher, Integer docId)
    {
        setSearcher(searcher);
        setDocId(docId);
    }
    
    /**
     * Returns null when no searcher is set or when reading throws IOException; with a searcher
     * set, a null docId throws NullPointerException at intValue().
     */
    public Document doc()
    {
        Document doc = null;
        if(searcher!=null){
            try
            {
                doc = searcher.doc(docId.intValue());
            }
            catch (IOException e)
            {
                
            }
        }
        return doc;
    }
    
    public IndexSearcher getSearcher()
    {
        return searcher;
    }

    public void setSearcher(IndexSearcher searcher)
    {
        this.searcher = searcher;
    }

    public Integer getDocId()
    {
        return docId;
    }

    public void setDocId(Integer docId)
    {
        this.docId = docId;
    }

    @Override
    public String toString()
    {
        return "PoiDocId [searcher=" + searcher + ", docId=" + docId + "]";
    }

    @Override
    public int hashCode()
    {
        // Combines docId and searcher with the usual 31 multiplier, matching the two fields equals
        // checks; a null field contributes 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((docId == null) ? 0 : docId.hashCode());
        result = prime * result
                + ((searcher == null) ? 0 : searcher.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        // Searchers are compared with their own equals, so the same number under two different
        // searchers counts as a different document.
        UniqueDocId other = (UniqueDocId) obj;
        if (docId == null)
        {
            if (other.docId != null)
            {
                return false;
            }
        }
        else if (!docId.equals(other.docId))
        {
            return false;
        }
        if (searcher == null)
        {
            if (other.searcher != null)
            {
                return false;
            }
        }
        else if (!searcher.equals(other.searcher))
        {
            return false;
        }
        return true;
    }

}
