/*
 * Clears one display field by writing an empty string into it, ignoring both addresses and the
 * language list, so no country or skip check applies.
 */
package com.fenvovel.query.knowledge.address.display.rule.impl;

import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.display.DisplayElementsHelper;
import com.fenvovel.query.knowledge.address.display.rule.DisplayRule;

import java.util.List;

public class ExculdeRule implements DisplayRule {
	/**
	 * Name of the display field to clear, also returned by getExculdeField.
	 */
	private String exculdeField;

	public ExculdeRule(String exculdeField) {
		this.exculdeField = exculdeField;
	}

	public String getExculdeField() {
		return exculdeField;
	}
	
	@Override
	public void applyRule(DisplayElements elements,
                          StdAddress unReducibleSAddress, RichAddress rAddress,
                          List<String> languageList) throws Exception {
		DisplayElementsHelper.setValue(elements, exculdeField, "");
	}
}
