// Stand-in for com.fenvovel.commons.setting.DefaultSettingFactory, part of the maker's shared
// settings library that no registry serves: the on-device settings, read from the bundled
// resources (onebox tags), with no entity filter and no place filter configured.
package com.fenvovel.commons.setting;

import com.fenvovel.onboard.search.places.config.PlaceFilterLocalSetting;
import com.fenvovel.onboard.search.places.config.PlaceFilterSetting;
import com.fenvovel.onboard.search.unifiedautosuggest.config.AutosuggestSetting;
import com.fenvovel.onboard.search.unifiedautosuggest.config.DummyAutoSuggestSetting;
import com.fenvovel.onebox.parser.config.OnboardOneboxSetting;
import com.fenvovel.onebox.parser.config.OneboxSetting;

/** The settings of the embedded (on-device) service. */
public class DefaultSettingFactory implements SettingFactory {

    private final OneboxSetting oneboxSetting = new OnboardOneboxSetting();

    private final PlaceFilterSetting placeFilterSetting = new PlaceFilterLocalSetting();

    @Override
    public OneboxSetting getOneboxSetting() {
        return oneboxSetting;
    }

    @Override
    public AutosuggestSetting getAutosuggestSetting() {
        return DummyAutoSuggestSetting.getDummyInstance();
    }

    @Override
    public PlaceFilterSetting getPlaceFilterSetting() {
        return placeFilterSetting;
    }
}
