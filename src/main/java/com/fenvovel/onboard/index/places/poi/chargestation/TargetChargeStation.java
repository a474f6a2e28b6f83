/*
 * Plain data holder for the target form of a charge station, made of three facets from the v4
 * entity service model: EV connectors, access and payment. All three start as null and change only
 * through their setters, which do no checks.
 */
package com.fenvovel.onboard.index.places.poi.chargestation;

import com.fenvovel.entity.service.model.v4.FacetAccess;
import com.fenvovel.entity.service.model.v4.FacetEvConnectors;
import com.fenvovel.entity.service.model.v4.FacetPayment;

public class TargetChargeStation {
    private FacetEvConnectors evConnectors;
    private FacetAccess access;
    private FacetPayment payment;

    public FacetEvConnectors getEvConnectors() {
        return evConnectors;
    }

    public void setEvConnectors(FacetEvConnectors evConnectors) {
        this.evConnectors = evConnectors;
    }

    public FacetAccess getAccess() {
        return access;
    }

    public void setAccess(FacetAccess access) {
        this.access = access;
    }

    public FacetPayment getPayment() {
        return payment;
    }

    public void setPayment(FacetPayment payment) {
        this.payment = payment;
    }
}
