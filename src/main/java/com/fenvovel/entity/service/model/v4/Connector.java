/*
 * Describes one charging connector: its type, number, charge mode and capacity, the charger's
 * manufacturer and brand, a nested ChargePoint, a PowerFeedType level, and a customer-facing level
 * and name. Gson binds each field to the snake_case key in its SerializedName and nests
 * ConnectorType, Brand and ChargePoint as JSON objects. Every numeric field is a boxed Integer, so
 * an absent key stays null instead of becoming 0.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;

public class Connector {
    /**
     * An object holding a name, not an enum, so any connector name string from the input is
     * accepted as it is.
     */
    @SerializedName("connector_type")
    private ConnectorType connectorType;

    @SerializedName("connector_number")
    private Integer connectorNumber;

    /**
     * A bare Integer with no range check; this class does not interpret its values.
     */
    @SerializedName("charge_mode")
    private Integer chargeMode;

    /**
     * Kept as text, so units and formatting pass through unparsed.
     */
    @SerializedName("charge_capacity")
    private String chargeCapacity;

    @SerializedName("charger_manufacturer")
    private String chargerManufacturer;

    /**
     * Carries both an id and a name. chargerManufacturer above is a separate free string, and
     * nothing checks it against this brand.
     */
    @SerializedName("charger_brand")
    private Brand chargerBrand;

    @SerializedName("charge_point")
    private ChargePoint chargePoint;

    /**
     * Typed PowerFeedType, while customerChargeLevel below is a plain Integer; the two are stored
     * independently, and nothing keeps them consistent.
     */
    @SerializedName("power_feed_level")
    private PowerFeedType powerFeedLevel;

    @SerializedName("customer_charge_level")
    private Integer customerChargeLevel;

    @SerializedName("customer_connector_name")
    private String customerConnectorName;

    public ConnectorType getConnectorType() {
        return connectorType;
    }

    public void setConnectorType(ConnectorType connectorType) {
        this.connectorType = connectorType;
    }

    public Integer getConnectorNumber() {
        return connectorNumber;
    }

    public void setConnectorNumber(Integer connectorNumber) {
        this.connectorNumber = connectorNumber;
    }

    public Integer getChargeMode() {
        return chargeMode;
    }

    public void setChargeMode(Integer chargeMode) {
        this.chargeMode = chargeMode;
    }

    public String getChargeCapacity() {
        return chargeCapacity;
    }

    public void setChargeCapacity(String chargeCapacity) {
        this.chargeCapacity = chargeCapacity;
    }

    public String getChargerManufacturer() {
        return chargerManufacturer;
    }

    public void setChargerManufacturer(String chargerManufacturer) {
        this.chargerManufacturer = chargerManufacturer;
    }

    public Brand getChargerBrand() {
        return chargerBrand;
    }

    public void setChargerBrand(Brand chargerBrand) {
        this.chargerBrand = chargerBrand;
    }

    /**
     * Returns the nested object itself, or null when the input had no charge_point.
     */
    public ChargePoint getChargePoint() {
        return chargePoint;
    }

    public void setChargePoint(ChargePoint chargePoint) {
        this.chargePoint = chargePoint;
    }

    public PowerFeedType getPowerFeedLevel() {
        return powerFeedLevel;
    }

    public void setPowerFeedLevel(PowerFeedType powerFeedLevel) {
        this.powerFeedLevel = powerFeedLevel;
    }

    public Integer getCustomerChargeLevel() {
        return customerChargeLevel;
    }

    public void setCustomerChargeLevel(Integer customerChargeLevel) {
        this.customerChargeLevel = customerChargeLevel;
    }

    public String getCustomerConnectorName() {
        return customerConnectorName;
    }

    public void setCustomerConnectorName(String customerConnectorName) {
        this.customerConnectorName = customerConnectorName;
    }
}
