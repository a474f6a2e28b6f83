/*
 * A serializable holder of field values that wraps a SolrInputDocument. The index writer in the
 * same package reads the wrapped document through the protected accessor and converts it using a
 * schema.
 */
package com.fenvovel.unifiedsearch.index;

import java.io.Serializable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.solr.common.SolrInputDocument;

public class UnifiedInputDocument implements Serializable
{

    SolrInputDocument doc = new SolrInputDocument();

    public void addField(String name, Object value, float boost)
    {
        // Adding a name that already has a value appends another value, making the field
        // multi-valued.
        doc.addField(name, value, boost);
    }

    public void addField(String name, Object value)
    {
        doc.addField(name, value);
    }

    public Object[] getValues(String field)
    {

        // Returns null, not an empty array, when the field is absent or has no values.
        if (CollectionUtils.isEmpty(doc.getFieldValues(field)))
            return null;

        return doc.getFieldValues(field).toArray();
    }

    public void setDocumentBoost(float documentBoost)
    {
        doc.setDocumentBoost(documentBoost);
    }

    protected SolrInputDocument getDocument()
    {
        return doc;
    }

}
