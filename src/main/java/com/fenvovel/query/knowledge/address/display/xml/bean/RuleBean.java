package com.fenvovel.query.knowledge.address.display.xml.bean;

/**
 * One display rule as read from the rules XML: the rule's name (ExculdeRule, ReplaceRule,
 * ChangeRichNameRule, PriorityRule, PreferredNameRule) and its attributes, each null when absent.
 * updateAddress says whether the standard address is refreshed after the rule ran; it defaults to
 * true.
 */
public class RuleBean {

	private String ruleName;
	private String exclude;
	private String clear;
	private String regex;
	private String replacement;
	private String field;
	private String richNameKey;
	private String priority;
	private String priorityPatterns;
	private String prefer;
	private boolean updateAddress = true;

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getExclude() {
		return exclude;
	}

	public void setExclude(String exclude) {
		this.exclude = exclude;
	}

	public String getClear() {
		return clear;
	}

	public void setClear(String clear) {
		this.clear = clear;
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	public String getReplacement() {
		return replacement;
	}

	public void setReplacement(String replacement) {
		this.replacement = replacement;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getRichNameKey() {
		return richNameKey;
	}

	public void setRichNameKey(String richNameKey) {
		this.richNameKey = richNameKey;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getPriorityPatterns() {
		return priorityPatterns;
	}

	public void setPriorityPatterns(String priorityPatterns) {
		this.priorityPatterns = priorityPatterns;
	}

	public String getPrefer() {
		return prefer;
	}

	public void setPrefer(String prefer) {
		this.prefer = prefer;
	}

	public boolean isUpdateAddress() {
		return updateAddress;
	}

	public void setUpdateAddress(boolean updateAddress) {
		this.updateAddress = updateAddress;
	}
}
