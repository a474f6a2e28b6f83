/*
 * One amount as a boxed Double, so an absent amount stays null rather than 0.
 */
package com.fenvovel.entity.service.model.common;

public class Price {
    private Double amount;

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }
}
