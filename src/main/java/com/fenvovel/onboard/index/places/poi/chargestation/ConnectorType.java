/*
 * Carries one connector entry of a charge station source record as plain mutable fields with
 * getters and setters, read by EvJsonConverter. Every field is a String or a wrapper type, so an
 * absent value stays null rather than becoming zero or false. The converter reads different fields
 * per region: NA uses the power feed level and type, EU the charge capacity, CN the five fields
 * from brand to ACDC, and every region copies the common ones such as content, counts, charge mode
 * and names.
 */
package com.fenvovel.onboard.index.places.poi.chargestation;

public class ConnectorType {
    /**
     * Becomes the name of the target connector's type.
     */
    private String content;
    /**
     * Free text such as "380-480VAC 3-phase at max 32 A"; in EU its prefix picks the power level
     * and a regex pulls volts, phases and amps from it, and in every region it is also copied as
     * is.
     */
    private String chargeCapacity;
    /**
     * NA level name, matched ignoring case against "Level 1", "Level 2" and "DC Fast Charge"; any
     * other non-blank value counts as level 4.
     */
    private String powerFeedLevel;
    private String customerConnectorName;
    private Boolean fixedCable;
    private Integer customerChargeLevel;
    private Double maxPowerLevel;
    /**
     * NA text like "208/240VAC @ 30A", parsed into volts and amps and also used as the power feed
     * level's name.
     */
    private String powerFeedType;
    private Integer chargeMode;
    private String chargerManufacturer;
    /**
     * Summed into the station total and into the per-level counts; null adds nothing to either.
     */
    private Integer numberOfConnectors;

    // CHINA FIELDS
    private String brand;
    /**
     * In CN, voltage, power and current are copied as text into the charge point, voltage as the
     * volts range and current as the amps range.
     */
    private String voltage;
    private String power;
    private String current;
    /**
     * Parsed with Integer.parseInt into the charge point's phases in CN, so a non-null value must
     * be numeric.
     */
    private String ACDC;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPowerFeedLevel() {
        return powerFeedLevel;
    }

    public void setPowerFeedLevel(String powerFeedLevel) {
        this.powerFeedLevel = powerFeedLevel;
    }

    public String getCustomerConnectorName() {
        return customerConnectorName;
    }

    public void setCustomerConnectorName(String customerConnectorName) {
        this.customerConnectorName = customerConnectorName;
    }

    public String getPowerFeedType() {
        return powerFeedType;
    }

    public void setPowerFeedType(String powerFeedType) {
        this.powerFeedType = powerFeedType;
    }

    public String getChargerManufacturer() {
        return chargerManufacturer;
    }

    public void setChargerManufacturer(String chargerManufacturer) {
        this.chargerManufacturer = chargerManufacturer;
    }

    public Integer getNumberOfConnectors() {
        return numberOfConnectors;
    }

    public void setNumberOfConnectors(Integer numberOfConnectors) {
        this.numberOfConnectors = numberOfConnectors;
    }

    public String getChargeCapacity() {
        return chargeCapacity;
    }

    public void setChargeCapacity(String chargeCapacity) {
        this.chargeCapacity = chargeCapacity;
    }

    public Boolean getFixedCable() {
        return fixedCable;
    }

    public void setFixedCable(Boolean fixedCable) {
        this.fixedCable = fixedCable;
    }

    public Integer getCustomerChargeLevel() {
        return customerChargeLevel;
    }

    public void setCustomerChargeLevel(Integer customerChargeLevel) {
        this.customerChargeLevel = customerChargeLevel;
    }

    public Double getMaxPowerLevel() {
        return maxPowerLevel;
    }

    public void setMaxPowerLevel(Double maxPowerLevel) {
        this.maxPowerLevel = maxPowerLevel;
    }

    public Integer getChargeMode() {
        return chargeMode;
    }

    public void setChargeMode(Integer chargeMode) {
        this.chargeMode = chargeMode;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getVoltage() {
        return voltage;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public String getACDC() {
        return ACDC;
    }

    public void setACDC(String ACDC) {
        this.ACDC = ACDC;
    }
}
