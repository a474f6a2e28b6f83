// Stand-in for com.fenvovel.commons.setting.SettingFactory, part of the maker's shared settings
// library that no registry serves: it hands the search services their onebox, autosuggest and
// place filter settings.
package com.fenvovel.commons.setting;

import com.fenvovel.onboard.search.places.config.PlaceFilterSetting;
import com.fenvovel.onboard.search.unifiedautosuggest.config.AutosuggestSetting;
import com.fenvovel.onebox.parser.config.OneboxSetting;

/** Source of the settings of the search services. */
public interface SettingFactory {

    OneboxSetting getOneboxSetting();

    AutosuggestSetting getAutosuggestSetting();

    PlaceFilterSetting getPlaceFilterSetting();
}
