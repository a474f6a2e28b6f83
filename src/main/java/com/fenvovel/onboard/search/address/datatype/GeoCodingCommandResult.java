package com.fenvovel.onboard.search.address.datatype;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.Query;

/**
 * Debug record of one geocoding command: its name, the index it searched, the Lucene query it
 * ran and the ids of the documents it recalled. GeoCodingDebugData fills it while debug is on.
 */
public class GeoCodingCommandResult {
    private String commandName;
    private String indexName;
    private Query luceneQuery;
    private List<String> documentIds = new ArrayList<String>();

    public GeoCodingCommandResult(String commandName) {
        this.commandName = commandName;
    }

    public String getCommandName() {
        return commandName;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public Query getLuceneQuery() {
        return luceneQuery;
    }

    public void setLuceneQuery(Query luceneQuery) {
        this.luceneQuery = luceneQuery;
    }

    public List<String> getDocumentIds() {
        return documentIds;
    }

    public void setDocumentIds(List<String> documentIds) {
        this.documentIds = documentIds;
    }
}
