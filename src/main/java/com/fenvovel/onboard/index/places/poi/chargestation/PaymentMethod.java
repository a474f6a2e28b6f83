/*
 * Plain data holder for the payment options a charge station accepts: a Subscription, a
 * CreditCard, free text for any other method, and four flags for cash, mobile payment, electronic
 * toll and electronic purse. The flags are Boolean objects rather than primitives, so each can be
 * null as well as true or false. Every field starts as null until its setter is called, and the
 * accessors only read and write the field, with no checks.
 */
package com.fenvovel.onboard.index.places.poi.chargestation;

public class PaymentMethod {
    private Subscription subscription;
    /**
     * Read and written through getCreditCard and setCreditCard; the accessor names drop the
     * underscore that the field name has.
     */
    private CreditCard credit_Card;
    private String other;
    private Boolean cash;
    private Boolean mobilePayment;
    private Boolean electronicToll;
    private Boolean electronicPurse;

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public CreditCard getCreditCard() {
        return credit_Card;
    }

    public void setCreditCard(CreditCard credit_Card) {
        this.credit_Card = credit_Card;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public Boolean getCash() {
        return cash;
    }

    public void setCash(Boolean cash) {
        this.cash = cash;
    }

    public Boolean getMobilePayment() {
        return mobilePayment;
    }

    public void setMobilePayment(Boolean mobilePayment) {
        this.mobilePayment = mobilePayment;
    }

    public Boolean getElectronicToll() {
        return electronicToll;
    }

    public void setElectronicToll(Boolean electronicToll) {
        this.electronicToll = electronicToll;
    }

    public Boolean getElectronicPurse() {
        return electronicPurse;
    }

    public void setElectronicPurse(Boolean electronicPurse) {
        this.electronicPurse = electronicPurse;
    }
}
