/*
 * Plain data holder for a charge station as read from the source side: a list of Electric entries,
 * a PaymentMethod and a CSCF string.
 */
package com.fenvovel.onboard.index.places.poi.chargestation;

import java.util.ArrayList;
import java.util.List;

public class SourceChargeStation {

    private List<Electric> electric;
    private PaymentMethod paymentMethod;
    private String CSCF;

    /**
     * Starts the list empty, so getElectric returns a non-null list unless setElectric is later
     * given null.
     */
    public SourceChargeStation() {
        electric = new ArrayList<Electric>();
    }

    public List<Electric> getElectric() {
        return electric;
    }

    /**
     * Keeps the caller's list itself, so changes the caller later makes to that list show through
     * getElectric.
     */
    public void setElectric(List<Electric> electric) {
        this.electric = electric;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getCSCF() {
        return CSCF;
    }

    public void setCSCF(String cscf) {
        this.CSCF = cscf;
    }

}
