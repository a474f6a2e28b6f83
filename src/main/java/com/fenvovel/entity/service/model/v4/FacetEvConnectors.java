/*
 * Describes connectors in three forms: a total number, a list of Connector entries and a list of
 * ConnectorCount entries.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class FacetEvConnectors {
    /**
     * A primitive int stored on its own. Nothing here derives it from the two lists, so a writer
     * that changes either list must keep this number in step.
     */
    @SerializedName("total_number")
    private int totalNumber;

    private List<Connector> connectors;

    @SerializedName("connector_counts")
    private List<ConnectorCount> connectorCounts;

    public int getTotalNumber() {
        return totalNumber;
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    public List<Connector> getConnectors() {
        return connectors;
    }

    public void setConnectors(List<Connector> connectors) {
        this.connectors = connectors;
    }

    public List<ConnectorCount> getConnectorCounts() {
        return connectorCounts;
    }

    public void setConnectorCounts(List<ConnectorCount> connectorCounts) {
        this.connectorCounts = connectorCounts;
    }
}
