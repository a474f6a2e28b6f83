/*
 * Collects debug information for one geocoding pass: a list of per-command entries, the address
 * received, a standardized address and free-text diagnostic messages. Per-command data is kept
 * only when debug is on. createNewCommandObject must run first, and setIndex, setQuery and
 * setDocumentsRecalledIds then write into the newest entry. Calls made before any command exists,
 * or while debug is off, are silently dropped. The received address and the diagnostic messages
 * are stored whatever the debug setting.
 */
package com.fenvovel.onboard.search.address.datatype;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.commons.datatypes.Address;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.Query;

public class GeoCodingDebugData {
    private List<GeoCodingCommandResult> results = new ArrayList<GeoCodingCommandResult>();

    /**
     * Index of the newest entry in results, with -1 meaning none yet; only createNewCommandObject
     * changes it, keeping it equal to results.size() - 1. If a caller adds to or removes from the
     * list returned by getGeoCodingCommandResult, the two drift apart and hasCurrentResult turns
     * false, so every later per-command setter is ignored.
     */
    private int resultCount = -1;
    private StdAddress stdAddress = new StdAddress();
    private Address addressReceived = new Address();
    private boolean isDebug = false;
    /**
     * Stays null until the first append, and getDiagnosticMessage then returns null rather than an
     * empty string.
     */
    private StringBuffer diagnosticMessages;

    /**
     * True when debug is on and the most recent command entry exists; resultCount starts at -1, so
     * this is false until a command has been created.
     */
    private boolean hasCurrentResult(){
        return isDebug && resultCount >= 0 && (results.size() == resultCount + 1);
    }

    public void setIndex(String index){
        // Writes only to the most recent command entry.
        if(hasCurrentResult()){
            results.get(resultCount).setIndexName(index);
        }
    }

    public void setQuery(Query query){
        if(hasCurrentResult()){
            results.get(resultCount).setLuceneQuery(query);
        }
    }

    public void createNewCommandObject(String command) {
        // With debug off no entry is added and resultCount stays -1, so the per-command setters
        // that follow do nothing.
        if(!isDebug) {
            return;
        }
        results.add(new GeoCodingCommandResult(command));
        resultCount++;
    }

    public List<GeoCodingCommandResult> getGeoCodingCommandResult() {
        return results;
    }

    public void setStandardizedAddress(Address input, RegionStdCache stdCache) {
        if(isDebug) {
            // With debug off the default empty StdAddress from field initialization is kept.
            this.stdAddress = new StdAddress(input, stdCache);
        }
    }

    public void setAddressReceived(Address input) {
        this.addressReceived = input;
    }

    public StdAddress getStandardizedAddress() {
        return stdAddress;
    }

    public Address getAddressReceived() {
        return addressReceived;
    }

    public void setDocumentsRecalledIds(List<String> recalledDocumentIds) {
        if(hasCurrentResult()){
            results.get(resultCount).setDocumentIds(recalledDocumentIds);
        }
    }

    public void setDebug(boolean debug) {
        this.isDebug = debug;
    }

    public void appendToDiagnosticMessages(String message) {
        // The first message seeds the buffer and later ones are appended with no separator, so "a"
        // then "b" reads back as "ab".
        if(diagnosticMessages == null) {
            diagnosticMessages = new StringBuffer(message);
        }
        else {
            diagnosticMessages.append(message);
        }
    }

    public String getDiagnosticMessage() {
        return diagnosticMessages == null ? null : diagnosticMessages.toString();
    }
}
