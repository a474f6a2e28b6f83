package com.fenvovel.onboard.index.places.poi.chargestation;

/**
 * Subscription payment of a charge station: whether a subscription is accepted (content) and the
 * provider it is taken out with. The flag is a Boolean object, so it may be null.
 */
public class Subscription {
    private Boolean content;
    private String provider;

    public Boolean getContent() {
        return content;
    }

    public void setContent(Boolean content) {
        this.content = content;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
