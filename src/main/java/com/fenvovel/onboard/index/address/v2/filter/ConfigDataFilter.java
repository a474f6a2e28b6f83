/*
 * Trims a hierarchical address model in place, following the current area's index settings. Name
 * lists on the state and on every city, county and locality are replaced by filtered copies. A
 * name is dropped if it is an excluded alias or is in an excluded non-official language. The
 * postal code is cleared when the area excludes postcodes, and subclasses add further trimming
 * after this pass.
 */
package com.fenvovel.onboard.index.address.v2.filter;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexPropertiesUtil;
import com.fenvovel.onboard.db.model.TgAdmin;
import com.fenvovel.onboard.db.model.TgHierarchialModel;
import com.fenvovel.onboard.db.model.TgName;
import com.fenvovel.onboard.db.model.TgNameType;
import com.fenvovel.onboard.index.address.helper.OfficialLanguageHelper;
import com.fenvovel.onboard.index.address.v2.IndexingContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class ConfigDataFilter<T extends TgHierarchialModel> implements DataFilter<T> {

    @Override
    public void updateInputValue(T model, IndexingContext context) {
        // The state is a single admin, so it uses the single-object overload; the other three are
        // lists.
        updateTgAdmin(model.getState(), context, model.getAcCountry());
        updateTgAdmin(model.getCityList(), context, model.getAcCountry());
        updateTgAdmin(model.getCountyList(), context, model.getAcCountry());
        updateTgAdmin(model.getLocalityList(), context, model.getAcCountry());

        if (!IndexPropertiesUtil.isIncludePostcode(context.getArea())) {
            model.setPostalCode(null);
        }
    }

    protected void updateTgAdmin(TgAdmin admin, IndexingContext context, ACCountry acCountry) {
        // A missing admin level is skipped.
        if (admin == null) {
            return;
        }
        admin.setNameList(updateTgName(admin.getNameList(), context, acCountry));
    }

    protected void updateTgAdmin(List<TgAdmin> adminList, IndexingContext context, ACCountry acCountry) {
        if (CollectionUtils.isEmpty(adminList)) {
            return;
        }
        TgAdmin admin = null;
        // Each admin keeps its identity; only its name list reference is replaced.
        for (int i = 0; i < adminList.size(); i++) {
            admin = adminList.get(i);
            admin.setNameList(updateTgName(admin.getNameList(), context, acCountry));
        }
    }

    protected List<TgName> updateTgName(List<TgName> tgNameList, IndexingContext context, ACCountry acCountry) {
        if (CollectionUtils.isEmpty(tgNameList)) {
            // A null or empty name list becomes null, not an empty list.
            return null;
        }
        // A new list is built and the input is not modified; order is kept. If every name is
        // rejected, the result is an empty list.
        List<TgName> newNameList = new ArrayList<>();
        for (TgName tgName : tgNameList) {
            // alias
            if (!isIncludeAlias(tgName, context)) {
                // A name must pass both the alias check and the language check to be kept.
                continue;
            }
            String language = tgName.getLanguage();
            // non-official language
            if (!isIncludeNonOfficialName(language, context, acCountry)) {
                continue;
            }
            newNameList.add(tgName);
        }
        return newNameList;
    }

    protected boolean isIncludeAlias(TgName tgName, IndexingContext context) {
        // Only names of type AN are subject to the alias setting; every other type passes. For
        // example, an AN name in an area that excludes aliases returns false.
        if (TgNameType.AN.equals(tgName.getNameType()) && !IndexPropertiesUtil.isIncludeAlias(context.getArea())) {
            return false;
        }
        return true;
    }

    protected boolean isIncludeNonOfficialName(String language, IndexingContext context, ACCountry acCountry) {
        return isIncludeNonOfficialName(ACLanguage.parse(language), context, acCountry);
    }

    protected boolean isIncludeNonOfficialName(ACLanguage acLanguage, IndexingContext context, ACCountry acCountry) {
        Collection<ACLanguage> officialLanguages = OfficialLanguageHelper.getOfficialLanguages(acCountry);
        // A name is kept when the country has no official-language collection, or its language is
        // official, or the area allows non-official names. With official languages {A}, a name in
        // language B is dropped only when the setting is off.
        if (officialLanguages != null && !officialLanguages.contains(acLanguage) && !IndexPropertiesUtil.isIncludeNonOfficialLanguage(context.getArea())) {
            return false;
        }
        return true;
    }
}
