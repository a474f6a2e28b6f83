/*
 * Sets the target display field from tagged rich-address names, going through each preferred tag
 * and, within it, each language in order. Names are looked up under a key built from the field and
 * the tag, with a retry that has no language.
 */
package com.fenvovel.query.knowledge.address.display.rule.impl;

import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.display.DisplayElementsHelper;
import com.fenvovel.query.knowledge.address.display.RichAddressHelper;
import com.fenvovel.query.knowledge.address.display.rule.RichAddressRelatedRule;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class PreferedDisplayNameRule extends RichAddressRelatedRule {
    private AddressNameAttribute.Tag[] preferredNameTags;

    public PreferedDisplayNameRule(String targetFiled, AddressNameAttribute.Tag[] preferredNameTags) {
        super(targetFiled);
        this.preferredNameTags = preferredNameTags;
    }

    @Override
    public void doApplyRule(DisplayElements elements, StdAddress unReducibleSAddress, RichAddress rAddress,
                            List<String> languageList) throws Exception {
        // The outer loop has no break, so every tag is tried and a later tag that yields a name
        // overwrites an earlier one; the last matching tag in the array decides the value.
        for (int i = 0; i < preferredNameTags.length; i++) {
            AddressNameAttribute.Tag preferredNameTag = preferredNameTags[i];

            for (String language : languageList) {
                String preferredName = getPreferredName(rAddress, preferredNameTag, language);
                if (StringUtils.isNotBlank(preferredName)) {
                    DisplayElementsHelper.setValue(elements, this.field, preferredName);
                    break;
                }
            }
        }
    }

    private String getPreferredName(RichAddress rAddress, AddressNameAttribute.Tag preferredNameTag, String language) {
        // For field "city" the key is "city_" followed by the tag's enum constant name.
        String fieldName = this.field + "_" + preferredNameTag.name();
        String[] targets = null;
        try {
            targets = RichAddressHelper.getValue(fieldName, rAddress, language);

            // When the language-specific lookup finds nothing, the same key is retried with a null
            // language, unless the language was already blank.
            if (ArrayUtils.isEmpty(targets) && StringUtils.isNotBlank(language)) {
                targets = RichAddressHelper.getValue(fieldName, rAddress, null);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Reflection failures are only printed and leave targets null, so they count as no name
        // and the next language or tag is tried.
        if (ArrayUtils.isNotEmpty(targets)) {
            return targets[0];
        }
        return null;
    }

}
