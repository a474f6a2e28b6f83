/*
 * A city name container that adds four more lists to RichField's grouping, one each for the PA,
 * KA, KD and VK_9 attribute tags. addName runs the base grouping first, then checks each tag on
 * its own. A single name can therefore appear in several of these lists as well as in the base
 * lists. Every list is handed out by reference, so a caller's edits change the city's contents.
 */
package com.fenvovel.onboard.search.address.datatype.rich;

import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.index.address.street.RichName;

import java.util.ArrayList;
import java.util.List;

public class RichCity extends RichField {
    private List<RichName> paNames = new ArrayList<RichName>();
    private List<RichName> kaNames = new ArrayList<RichName>();
    private List<RichName> kdNames = new ArrayList<RichName>();
    private List<RichName> vk9Names = new ArrayList<RichName>();

    /**
     * @return the kaNames
     */
    public List<RichName> getKaNames() {
        return kaNames;
    }

    /**
     * @return the kdNames
     */
    public List<RichName> getKdNames() {
        return kdNames;
    }

    /**
     * @return the paNames
     */
    public List<RichName> getPaNames() {
        return paNames;
    }

    /**
     * @return the vk9Names
     */
    public List<RichName> get9Names() {
        return this.vk9Names;
    }

    /**
     * @param paNames
     *            the paNames to set
     */
    public void setPaNames(List<RichName> paNames) {
        // Replaces the list outright, so later addName calls append to the caller's list object.
        this.paNames = paNames;
    }

    @Override
    public void addName(RichName name) {
        super.addName(name);
        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.PA)) {
            this.paNames.add(name);
        }
        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.KA)) {
            this.kaNames.add(name);
        }
        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.KD)) {
            this.kdNames.add(name);
        }
        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.VK_9)) {
            this.vk9Names.add(name);
        }
    }
}
