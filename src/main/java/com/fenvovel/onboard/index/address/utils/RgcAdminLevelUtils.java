/*
 * Looks up the admin levels configured for a country's ISO3 name in a map held by the
 * constantsUtils bean, falls back to the "default" entry, and parses each string into an
 * AdminLevel.
 */
package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.ioc.container.factory.BeanFactory;
import com.fenvovel.onboard.search.address.datatype.AdminLevel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class RgcAdminLevelUtils {
    /**
     * This lookup runs once, when the class loads, so the bean must already be registered before
     * any method here is first called.
     */
    private static ConstantsUtils constantsUtils = (ConstantsUtils) BeanFactory.getInstance().getBean("constantsUtils");

    public static List<AdminLevel> getRgcAdminLevels(ACCountry ac4Country) {
        List<String> adminlevelStrs = constantsUtils.getRgcAdminLevelMap().get(ac4Country.getIso3Name());
        if (CollectionUtils.isEmpty(adminlevelStrs)) {
            // A country whose entry is missing and a country whose entry is an empty list both
            // fall through to the default.
            adminlevelStrs = constantsUtils.getRgcAdminLevelMap().get("default");
        }
        if (CollectionUtils.isEmpty(adminlevelStrs)) {
            return new ArrayList<>();
        }
        List<AdminLevel> adminLevels = new ArrayList<>();
        for (String adminLevel : adminlevelStrs) {
            adminLevels.add(AdminLevel.parse(adminLevel));
        }
        return adminLevels;
    }

    public static boolean isRgcAdminLevel(ACCountry ac4Country, AdminLevel adminLevel) {

        // The list is rebuilt and reparsed on every call, and the match uses AdminLevel's equals.
        return getRgcAdminLevels(ac4Country).contains(adminLevel);
    }


    public static void main(String[] args) {
        List<AdminLevel> result = getRgcAdminLevels(ACCountry.CHINA);
        System.out.println(result);
    }
}
