/*
 * Holds one electric block of a charge station source record: its connector entries, whether
 * paying is needed, a stated connector total and whether it can be reserved. The wrapper fields
 * stay null when absent; EvJsonConverter walks connectorType, skipping null entries, and sums
 * connector numbers itself.
 */
package com.fenvovel.onboard.index.places.poi.chargestation;

import java.util.ArrayList;
import java.util.List;

public class Electric {
    private List<ConnectorType> connectorType = new ArrayList<>();
    private Boolean pay;
    private Integer totalNumberOfConnectors;
    private Boolean reservable;

    public List<ConnectorType> getConnectorType() {
        return connectorType;
    }

    public void setConnectorType(List<ConnectorType> connectorType) {
        this.connectorType = connectorType;
    }

    public Boolean getPay() {
        return pay;
    }

    public void setPay(Boolean pay) {
        this.pay = pay;
    }

    public Integer getTotalNumberOfConnectors() {
        return totalNumberOfConnectors;
    }

    public void setTotalNumberOfConnectors(Integer totalNumberOfConnectors) {
        this.totalNumberOfConnectors = totalNumberOfConnectors;
    }

    public Boolean getReservable() {
        return reservable;
    }

    public void setReservable(Boolean reservable) {
        this.reservable = reservable;
    }
}
