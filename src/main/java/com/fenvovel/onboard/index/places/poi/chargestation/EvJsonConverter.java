/*
 * Converts a parsed source charge station into the target model with an EV connectors facet, a
 * payment facet and an access facet. convert walks every connector of every electric block, builds
 * a target Connector whose charge point and power level come from region-specific fields, and
 * tallies connectors per numeric power level in a local map that setNAPowerFeedLevel,
 * setEUPowerFeedLevel and setOtherPowerFeedLevel fill through addConnectorCount. After the loop
 * that map becomes ConnectorCount entries, each present payment option becomes a PaymentMethod,
 * and access is derived from CSCF and the accessValue argument. The static lookup maps are filled
 * once in the static block and only read afterward.
 */
package com.fenvovel.onboard.index.places.poi.chargestation;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.entity.service.model.v4.Brand;
import com.fenvovel.entity.service.model.v4.ChargePoint;
import com.fenvovel.entity.service.model.v4.Connector;
import com.fenvovel.entity.service.model.v4.ConnectorCount;
import com.fenvovel.entity.service.model.v4.FacetAccess;
import com.fenvovel.entity.service.model.v4.FacetEvConnectors;
import com.fenvovel.entity.service.model.v4.FacetPayment;
import com.fenvovel.entity.service.model.v4.PaymentMethod;
import com.fenvovel.entity.service.model.v4.PowerFeedType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class EvJsonConverter {

    /**
     * NA level names, compared with equalsIgnoreCase, so "level 2" yields 2; a name not found here
     * becomes level 4.
     */
    private static Map<String, Integer> powerFeedLevelToIdetifier = new HashMap<>();
    /**
     * EU charge capacity prefixes, compared with startsWithIgnoreCase; no key is a prefix of
     * another, so at most one entry matches a value.
     */
    private static Map<String, Integer> chargeCapacityToIdetifier = new HashMap<>();

    static {
        powerFeedLevelToIdetifier.put("Level 1", 1);
        powerFeedLevelToIdetifier.put("Level 2", 2);
        powerFeedLevelToIdetifier.put("DC Fast Charge", 5);

        chargeCapacityToIdetifier.put("200-240VAC", 2);
        chargeCapacityToIdetifier.put("380-480VAC", 6);
        chargeCapacityToIdetifier.put("500VDC", 7);
    }

    /**
     * Returns null when there is no electric block; otherwise the target always has all three
     * facets set, possibly empty, unless a numeric parse throws.
     */
    public static TargetChargeStation convert(SourceChargeStation source, String accessValue) {
        if (source.getElectric() == null || source.getElectric().size() <= 0) {
            return null;
        }

        TargetChargeStation target = new TargetChargeStation();
        FacetEvConnectors connectorFacet = new FacetEvConnectors();

        // Level to connector total, filled only in the NA and EU branches when the level field is
        // non-blank; CN connectors add nothing here, so the counts can be empty while
        // totalConnectors is not.
        Map<Integer, AtomicInteger> powerFeedLevelCount = new HashMap<>();
        int totalConnectors = 0;
        List<Connector> connectors = new ArrayList<>();
        for (Electric electric : source.getElectric()) {
            // Null blocks and null or empty connector lists are skipped; if every block is
            // skipped, a target with no connectors and a total of 0 is still returned.
            if (electric == null || electric.getConnectorType() == null || electric.getConnectorType().size() <= 0) {
                continue;
            }
            for (ConnectorType sourceConnector : electric.getConnectorType()) {
                if (sourceConnector == null) {
                    continue;
                }
                Connector targetConnector = new Connector();
                // At most one region branch runs; if Region.is matches none of NA, EU and CN, the
                // connector gets only the common fields set below.
                if (Region.is(Region.NA)) {
                    if (StringUtils.isNotBlank(sourceConnector.getPowerFeedLevel())) {
                        PowerFeedType powerFeedLevel = new PowerFeedType();
                        // The level is counted only when the level name is non-blank; the name
                        // given to the level comes from powerFeedType and may be null.
                        setNAPowerFeedLevel(sourceConnector, powerFeedLevel, powerFeedLevelToIdetifier,
                            powerFeedLevelCount);
                        powerFeedLevel.setName(sourceConnector.getPowerFeedType());
                        targetConnector.setPowerFeedLevel(powerFeedLevel);
                    }
                    if (StringUtils.isNotBlank(sourceConnector.getPowerFeedType())) {
                        // Example: "208/240VAC @ 30A" gives volts "208/240VAC" and amps "30A"; the
                        // amps digits must touch the A, so "30 A" with a space does not match.
                        Pattern pattern = Pattern.compile("(\\d+?[/-]??\\d*?V[AD]C).*?@.*?(\\d+?A)");
                        Matcher matcher = pattern.matcher(sourceConnector.getPowerFeedType());
                        if (matcher.find()) {
                            ChargePoint chargePoint = new ChargePoint();
                            chargePoint.setVoltsRange(matcher.group(1));
                            chargePoint.setAmpsRange(matcher.group(2));
                            targetConnector.setChargePoint(chargePoint);
                        } else {
                            // Unparsed text leaves the connector without a charge point; the
                            // message goes to standard output, not the logger.
                            System.out.println("powerFeedType could not be parsed: " + sourceConnector.getPowerFeedType());
                        }
                    }

                } else if (Region.is(Region.EU)) {
                    if (StringUtils.isNotBlank(sourceConnector.getChargeCapacity())) {
                        PowerFeedType powerFeedLevel = new PowerFeedType();
                        // Example: "380-480VAC ..." gets level 6, while a capacity starting with
                        // "400VAC" matches no prefix and gets 4.
                        setEUPowerFeedLevel(sourceConnector, powerFeedLevel, chargeCapacityToIdetifier,
                            powerFeedLevelCount);
                        targetConnector.setPowerFeedLevel(powerFeedLevel);
                    }
                    if (StringUtils.isNotBlank(sourceConnector.getChargeCapacity())) {
                        Pattern pattern =
                            Pattern.compile("(\\d+?[/-]??\\d*?V[AD]C).*?(\\d??-phase at max|at max).*?(\\d+? A)");
                        Matcher matcher = pattern.matcher(sourceConnector.getChargeCapacity());
                        if (matcher.find()) {
                            ChargePoint chargePoint = new ChargePoint();
                            chargePoint.setVoltsRange(matcher.group(1));
                            String phases = matcher.group(2);
                            // Only a digit before "-phase" sets phases; the bare "at max" branch
                            // leaves them unset, as in "200-240VAC at max 16 A", which still
                            // yields volts "200-240VAC" and amps "16 A".
                            if (StringUtils.isNotBlank(phases)) {
                                char firstChar = phases.charAt(0);
                                if (Character.isDigit(firstChar)) {
                                    // Subtracting '0' turns the digit character into its value,
                                    // '3' into 3; only one digit is read.
                                    chargePoint.setPhases(firstChar - '0');
                                }
                            }
                            chargePoint.setAmpsRange(matcher.group(3));
                            targetConnector.setChargePoint(chargePoint);
                        } else {
                            System.out
                                .println("chargeCapacity could not be parsed: " + sourceConnector.getChargeCapacity());
                        }
                    }

                } else if (Region.is(Region.CN)) {
                    // CN values are copied as given; a non-numeric ACDC makes Integer.parseInt
                    // throw NumberFormatException out of convert.
                    ChargePoint chargePoint = new ChargePoint();

                    chargePoint.setPower(sourceConnector.getPower());
                    chargePoint.setVoltsRange(sourceConnector.getVoltage());
                    chargePoint.setAmpsRange(sourceConnector.getCurrent());
                    if (sourceConnector.getACDC() != null) {
                        chargePoint.setPhases(Integer.parseInt(sourceConnector.getACDC()));
                    }
                    targetConnector.setChargePoint(chargePoint);
                    // This brand holds an id; a non-blank chargerManufacturer further down
                    // replaces it with a brand holding a name.
                    if (StringUtils.isNotBlank(sourceConnector.getBrand())) {
                        Brand brand = new Brand();
                        brand.setBrandId(sourceConnector.getBrand());
                        targetConnector.setChargerBrand(brand);
                    }
                }
                // Counted in every region, so with two kept connectors of 2 and 3 the facet total
                // is 5.
                if (sourceConnector.getNumberOfConnectors() != null) {
                    totalConnectors += sourceConnector.getNumberOfConnectors();
                }

                // Fully qualified because this package has its own ConnectorType source class.
                com.fenvovel.entity.service.model.v4.ConnectorType connectorType =
                    new com.fenvovel.entity.service.model.v4.ConnectorType();
                connectorType.setName(sourceConnector.getContent());
                targetConnector.setConnectorType(connectorType);
                targetConnector.setConnectorNumber(sourceConnector.getNumberOfConnectors());

                targetConnector.setChargeMode(sourceConnector.getChargeMode());
                targetConnector.setChargeCapacity(sourceConnector.getChargeCapacity());
                targetConnector.setChargerManufacturer(sourceConnector.getChargerManufacturer());
                // Runs after the region branch, so in CN it overwrites the brand set from the
                // brand id.
                if (StringUtils.isNotBlank(sourceConnector.getChargerManufacturer())) {
                    Brand brand = new Brand();
                    brand.setBrandName(sourceConnector.getChargerManufacturer());
                    targetConnector.setChargerBrand(brand);
                }

                targetConnector.setCustomerConnectorName(sourceConnector.getCustomerConnectorName());
                targetConnector.setCustomerChargeLevel(sourceConnector.getCustomerChargeLevel());
                connectors.add(targetConnector);
            }
        }

        connectorFacet.setTotalNumber(totalConnectors);
        connectorFacet.setConnectors(connectors);

        List<ConnectorCount> connectorCounts = new ArrayList<>();
        // HashMap iteration gives the counts in no set order; in NA, two "Level 2" entries of 2
        // and 1 connectors and one "Level 1" entry of 1 give level 2 with total 3 and level 1 with
        // total 1.
        for (Entry<Integer, AtomicInteger> entry : powerFeedLevelCount.entrySet()) {
            ConnectorCount connectorCount = new ConnectorCount();
            connectorCount.setLevel(entry.getKey());
            connectorCount.setTotal(entry.getValue().intValue());
            connectorCounts.add(connectorCount);
        }
        connectorFacet.setConnectorCounts(connectorCounts);

        target.setEvConnectors(connectorFacet);
        // The payment facet is set on the target even when the source has no payment method, and
        // then its method list is left unset.
        FacetPayment facetPayment = new FacetPayment();

        if (source.getPaymentMethod() != null) {
            List<PaymentMethod> paymentMethods = new ArrayList<>();

            // Entries keep this order: Subscription, CreditCard, Cash, MobilePayment,
            // ElectronicToll, ElectronicPurse, then one per token of other.
            if (source.getPaymentMethod().getSubscription() != null) {
                PaymentMethod paymentMethod = new PaymentMethod();
                paymentMethod.setAccept(source.getPaymentMethod().getSubscription().getContent());
                paymentMethod.setMethod("Subscription");

                List<String> supportedVendor = new ArrayList<>();
                // The provider is added even when null, giving a one-element list.
                supportedVendor.add(source.getPaymentMethod().getSubscription().getProvider());
                paymentMethod.setSupportedVendors(supportedVendor);
                paymentMethods.add(paymentMethod);
            }
            if (source.getPaymentMethod().getCreditCard() != null) {
                PaymentMethod paymentMethod = new PaymentMethod();
                // A present credit card block counts as accepted; its vendors are whatever
                // creditType holds, one entry when the JSON gave a single string.
                paymentMethod.setAccept(true);
                paymentMethod.setMethod("CreditCard");
                paymentMethod.setSupportedVendors(source.getPaymentMethod().getCreditCard().getCreditType());
                paymentMethods.add(paymentMethod);
            }

            if (source.getPaymentMethod().getCash() != null) {
                PaymentMethod paymentMethod = new PaymentMethod();
                paymentMethod.setAccept(source.getPaymentMethod().getCash());
                paymentMethod.setMethod("Cash");
                paymentMethods.add(paymentMethod);
            }
            if (source.getPaymentMethod().getMobilePayment() != null) {
                PaymentMethod paymentMethod = new PaymentMethod();
                paymentMethod.setAccept(source.getPaymentMethod().getMobilePayment());
                paymentMethod.setMethod("MobilePayment");
                paymentMethods.add(paymentMethod);
            }
            if (source.getPaymentMethod().getElectronicToll() != null) {
                PaymentMethod paymentMethod = new PaymentMethod();
                paymentMethod.setAccept(source.getPaymentMethod().getElectronicToll());
                paymentMethod.setMethod("ElectronicToll");
                paymentMethods.add(paymentMethod);
            }
            if (source.getPaymentMethod().getElectronicPurse() != null) {
                PaymentMethod paymentMethod = new PaymentMethod();
                paymentMethod.setAccept(source.getPaymentMethod().getElectronicPurse());
                paymentMethod.setMethod("ElectronicPurse");
                paymentMethods.add(paymentMethod);
            }
            if (source.getPaymentMethod().getOther() != null) {
                // StringUtils.split treats adjacent commas as one, so "Coins,, Tokens" yields the
                // accepted methods "Coins" and "Tokens" after trimming.
                String temp[] = StringUtils.split(source.getPaymentMethod().getOther(), ',');
                for (String str : temp) {
                    PaymentMethod paymentMethod = new PaymentMethod();
                    paymentMethod.setAccept(true);
                    paymentMethod.setMethod(str.trim());
                    paymentMethods.add(paymentMethod);
                }
            }
            facetPayment.setPaymentMethods(paymentMethods);
        }

        target.setPayment(facetPayment);
        FacetAccess facetAccess = new FacetAccess();

        // For CN, CSCF comes first and accessValue is used only when CSCF left the type unset; a
        // non-numeric value in either throws NumberFormatException.
        if (Region.is(Region.CN) && StringUtils.isNotBlank(source.getCSCF())) {
            facetAccess.setAccessType(Integer.parseInt(source.getCSCF()));
        }

        if (StringUtils.isNotBlank(accessValue)) {
            if (Region.is(Region.CN)) {
                if (facetAccess.getAccessType() == null) {
                    facetAccess.setAccessType(Integer.valueOf(accessValue));
                }
            } else {
                // BooleanUtils.toBooleanObject maps text such as "true" or "yes" to true and
                // "false" or "no" to false; unrecognized text gives null.
                facetAccess.setPrivateAccess(BooleanUtils.toBooleanObject(accessValue));
            }
        } else {
            // A blank accessValue sets privateAccess to false in every region, CN included, where
            // the access type may still come from CSCF.
            facetAccess.setPrivateAccess(false);
        }

        target.setAccess(facetAccess);

        return target;
    }

    private static void setNAPowerFeedLevel(ConnectorType sourceConnector, PowerFeedType powerFeedLevel,
        Map<String, Integer> powerFeedLevelToIdetifier, Map<Integer, AtomicInteger> powerFeedLevelCount) {
        // The keys differ even ignoring case, so at most one entry matches and the connector is
        // counted once.
        boolean other = true;
        for (Entry<String, Integer> entry : powerFeedLevelToIdetifier.entrySet()) {
            if (StringUtils.equalsIgnoreCase(sourceConnector.getPowerFeedLevel(), entry.getKey())) {
                other = false;
                powerFeedLevel.setLevel(entry.getValue());
                addConnectorCount(sourceConnector, entry.getValue(), powerFeedLevelCount);
            }
        }
        if (other) {
            setOtherPowerFeedLevel(sourceConnector, powerFeedLevel, powerFeedLevelCount);
        }
    }

    private static void setEUPowerFeedLevel(ConnectorType sourceConnector, PowerFeedType powerFeedLevel,
        Map<String, Integer> chargeCapacityToIdetifier, Map<Integer, AtomicInteger> powerFeedLevelCount) {
        boolean isOther = true;
        for (Entry<String, Integer> entry : chargeCapacityToIdetifier.entrySet()) {
            // A prefix match lets phase and amps text follow the voltage.
            if (StringUtils.startsWithIgnoreCase(sourceConnector.getChargeCapacity(), entry.getKey())) {
                isOther = false;
                powerFeedLevel.setLevel(entry.getValue());
                addConnectorCount(sourceConnector, entry.getValue(), powerFeedLevelCount);
            }
        }
        if (isOther) {
            setOtherPowerFeedLevel(sourceConnector, powerFeedLevel, powerFeedLevelCount);
        }
    }

    private static void setOtherPowerFeedLevel(ConnectorType sourceConnector, PowerFeedType powerFeedLevel,
        Map<Integer, AtomicInteger> powerFeedLevelCount) {
        // 4 is the level for any value not in a lookup map, and it is counted like the mapped
        // levels.
        powerFeedLevel.setLevel(4);
        addConnectorCount(sourceConnector, 4, powerFeedLevelCount);
    }

    /**
     * Adds this connector's numberOfConnectors to the count of the level; a null number counts as 0.
     */
    private static void addConnectorCount(ConnectorType sourceConnector, Integer level,
        Map<Integer, AtomicInteger> powerFeedLevelCount) {
        int numberOfConnectors = sourceConnector.getNumberOfConnectors() == null ? 0 : sourceConnector.getNumberOfConnectors();
        // The first connector of a level creates its counter, so a level whose connectors all have
        // null numbers appears with total 0.
        if (powerFeedLevelCount.containsKey(level)) {
            powerFeedLevelCount.get(level).addAndGet(numberOfConnectors);
        } else {
            powerFeedLevelCount.put(level, new AtomicInteger(numberOfConnectors));
        }
    }
}
