/*
 * Holds one shared builder instance for each address type. State, city, zip, locality and county
 * all point at the same NormalAddressBuilder, so a change to it affects all five. Because each
 * instance is shared, the builders must keep no state between calls.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

public class AddressBuilder {
    public static final NormalAddressBuilder normalBuilder = new NormalAddressBuilder();

    public static final NormalAddressBuilder stateBuilder = normalBuilder;

    public static final NormalAddressBuilder cityBuilder = normalBuilder;

    public static final StreetAddressBuilder streetBuilder = new StreetAddressBuilder();

    public static final XStreetAddressBuilder xstreetBuilder = new XStreetAddressBuilder();

    public static final NormalAddressBuilder zipBuilder = normalBuilder;

    public static final DoorRangeAddressBuilder doorRangeAddressBuilder = new DoorRangeAddressBuilder();

    public static final NormalAddressBuilder localityBuilder = normalBuilder;

    public static final NormalAddressBuilder countyBuilder = normalBuilder;

}
