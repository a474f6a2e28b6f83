/*
 * Holds shared builder instances as static constants. The state, city, zip, locality, county and
 * neighbourhood builders all alias the same normalBuilder object. The street, xstreet, door-range
 * and VDE builders each get their own instance.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

public class AddressBuilder
{
    public static final NormalAddressBuilder normalBuilder = new NormalAddressBuilder();
    /**
     * Alias of normalBuilder, not a separate object, so any change to one affects every aliased
     * constant.
     */
    public static final NormalAddressBuilder stateBuilder = normalBuilder;
    public static final NormalAddressBuilder cityBuilder = normalBuilder;
    public static final StreetAddressBuilder streetBuilder = new StreetAddressBuilder();
    public static final XStreetAddressBuilder xstreetBuilder = new XStreetAddressBuilder();
    public static final NormalAddressBuilder zipBuilder = normalBuilder;
    public static final DoorRangeAddressBuilder doorRangeAddressBuilder = new DoorRangeAddressBuilder();
    public static final NormalAddressBuilder localityBuilder = normalBuilder;
    public static final NormalAddressBuilder countyBuilder = normalBuilder;
    public static final NormalAddressBuilder neighbourhoodBuilder = normalBuilder;
    public static final VdeAddressBuilder vdeAddressBuilder = new VdeAddressBuilder();
}
