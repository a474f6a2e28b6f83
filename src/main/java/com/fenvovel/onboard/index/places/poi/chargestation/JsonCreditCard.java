package com.fenvovel.onboard.index.places.poi.chargestation;

/**
 * Subtype used by CreditCardJsonDeserializer to deserialize the array form with the default mapping
 */
public class JsonCreditCard extends CreditCard {

}
