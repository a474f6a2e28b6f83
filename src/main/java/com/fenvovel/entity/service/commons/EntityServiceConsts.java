package com.fenvovel.entity.service.commons;

public class EntityServiceConsts {
    /**
     * Prefix of entity ids built from a reverse-geocoded location ("LL-" plus the encoded point).
     */
    public static final String RGC_ENTITY_PREFIX = "LL-";
}
