/*
 * Gson deserializer for CreditCard that wraps a lone JSON primitive creditType into a one-element
 * list and hands any other shape to Gson's default mapping through the JsonCreditCard subtype.
 */
package com.fenvovel.onboard.index.places.poi.chargestation;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class CreditCardJsonDeserializer implements JsonDeserializer<CreditCard> {

    /**
     * The credit type can be either a single string or an array of strings
     */
    @Override
    public CreditCard deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {

        // getAsJsonObject throws IllegalStateException if the element is not an object; a missing
        // or JSON null creditType falls to the default mapping.
        if (json.getAsJsonObject().has("creditType") && json.getAsJsonObject().get("creditType").isJsonPrimitive()) {
            CreditCard creditCard = new CreditCard();
            creditCard.getCreditType().add(json.getAsJsonObject().get("creditType").getAsString());
            return creditCard;
        } else {
            // Asking for the subtype does not match a deserializer registered for exactly
            // CreditCard, so Gson maps fields by reflection instead of calling back here.
            return context.deserialize(json, JsonCreditCard.class);
        }
    }

}
