package com.fenvovel.onboard.commons.datatypes;

/**
 * Constant order fixes ordinal(), so reordering changes any ordinals that are stored or compared.
 */
public enum Intent
{
    ADDRESS,
    STREET,
    INTERSECTION,
    PLACE,
    ADDRESS_PLACE,
    ADMIN,
    CITY,
    ONEBOX_AROUND,
    ONEBOX_ADDRESS,
    ONEBOX_PLACE,
    DOORRANGE, // 4號～8號 with 号, 4-8号
    LOWERLEVEL, //降灵, 亦庄
    VOICE_CITY_STATE,
    WS_DEFAULT,
    STREET_DETECT,
    STREET_INTERCHANGE, // query contains "interchange", "交流道"
    DETAIL // no specific query intent, search in WS is forced to be detail search
}
