/*
 * Pairs each Michelin rich attribute name with a short code string and resolves a code back to its
 * constant through parse.
 */
package com.fenvovel.onboard.commons.datatypes.richattributes;

public enum MichelinRichAttributeKey {
    GROUPTYPE("%AA"),
    STRIKING("%AE"),
    FORCHILDREN("%AF"),
    CATEGORIES("%AG"),
    PRICECLASSIFICATION("%AL"),
    SPORT("%AM"),
    DISABLEDROOMS("%AN"),
    CONFERENCEHALL("%AO"),
    PLEASANT("%AP"),
    AIRCONDITIONING("%AQ"),
    GARDEN("%AR"),
    NODOG("%AS"),
    NOSMOKE("%AT"),
    HYDROTHERAPY("%AV"),
    AQUATIC("%AU"),
    BIBHOTEL("%AW"),
    BIBGOURMAND("%AX"),
    QUIET("%AY"),
    BREAKFASTPRICE("%BA"),
    NBROOMS("%BB"),
    MICHELINSTARS("%BK"),
    GOODVALUEMENU("%BL"),
    CARPARK("%BM"),
    BRUNCH("%BN"),
    EATLATE("%BO"),
    SAKE("%BP"),
    COCKTAIL("%BQ"),
    CHEF("%BR"),
    COOKINGID("%BS"),
    /**
     * "%CU" here is the same code as WCityRichAttributeKey.RATING, and "%AI" and "%BG" also appear
     * there, so a code alone does not tell which source it belongs to.
     */
    RATING("%CU"),
    NBSUITES("%EN"),
    CASHONLY("%EY"),
    VALET("%EZ"),
    MEALSINGARDEN("%FB"),
    SMALLPLATES("%FD"),
    INTERESTINGWINELIST("%FE"),
    OPENFORBREAKFAST("%FF"),
    TEXTOFHANGS("%AH"),
    OPENINGTIMES("%AI"),
    PRICES("%AJ"),
    COMMENTS("%AK"),
    BREAKFASTPRICEINCLUDED("%AZ"),
    MEALPRICE("%BC"),
    PLATINE("%BD"),
    FACILITIES("%BE"),
    NOTABENE("%BF"),
    CREDITCARDS("%BG"),
    SUBWAY("%BH"),
    ROOMPRICE("%BJ"),
    SPECIALITE("%BV"),
    WINE("%BW"),
    MEDIARELATIONSHIP("%BX");

    /**
     * setValue changes this code for every user of the constant, and parse matches whatever codes
     * are current.
     */
    private String value;

    MichelinRichAttributeKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Exact, case-sensitive comparison in declaration order; returns null when nothing matches,
     * including for a null argument.
     */
    public static MichelinRichAttributeKey parse(String strValue) {
        for (MichelinRichAttributeKey michelinRichAttributeKey : MichelinRichAttributeKey.values()) {
            if (michelinRichAttributeKey.value.equals(strValue))
                return michelinRichAttributeKey;
        }
        return null;
    }
}
