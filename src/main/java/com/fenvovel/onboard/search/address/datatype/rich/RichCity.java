/*
 * Groups a city's names as RichField does and also files them into four extra lists by the PA, KA,
 * KD and VK_9 tags. getAllNames folds those lists into the full name set.
 */
package com.fenvovel.onboard.search.address.datatype.rich;

import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.index.address.street.RichName;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RichCity extends RichField {
    private List<RichName> paNames = new ArrayList<RichName>();
    private List<RichName> kaNames = new ArrayList<RichName>();
    private List<RichName> kdNames = new ArrayList<RichName>();
    private List<RichName> vk9Names = new ArrayList<RichName>();
    
    public List<RichName> getKaNames() {
		return kaNames;
	}

	public List<RichName> getKdNames() {
		return kdNames;
	}

    public List<RichName> getPaNames() {
        return paNames;
    }

    public List<RichName> get9Names() {
        return vk9Names;
    }

    public void setPaNames(List<RichName> paNames) {
        this.paNames = paNames;
    }

    @Override
    public void addName(RichName name) {
        // The base step runs first, so the name still lands in the official, alternative, TN,
        // alias and language lists. The four tag checks after it are independent, so one name can
        // join several lists. ALIAS names, which the base keeps out of the language map, are filed
        // here too.
        super.addName(name);

        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.PA)) {
            paNames.add(name);
        }
        
        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.KA)) {
            kaNames.add(name);
        }
        
        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.KD)) {
            kdNames.add(name);
        }

        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.VK_9)) {
            vk9Names.add(name);
        }
    }

    @Override
    public Set<String> getAllNames() {
        // These loops add only plain names, not translated names. They also reach ALIAS-tagged
        // names that the base set leaves out.
        Set<String> all = super.getAllNames();
        for (RichName name : paNames) {
            all.add(name.getName());
        }

        for (RichName name : kaNames) {
            all.add(name.getName());
        }

        for (RichName name : kdNames) {
            all.add(name.getName());
        }

        for (RichName name : vk9Names) {
            all.add(name.getName());
        }
        return all;
    }
}
