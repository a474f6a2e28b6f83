/*
 * Holds one condition policy: a condition string, an operator, an ordered list of rules and an
 * ordinal.
 */
package com.fenvovel.query.knowledge.address.display.xml.bean;

import com.fenvovel.query.knowledge.address.display.operator.Operator;

import java.util.ArrayList;
import java.util.List;

public class ConditionPolicyBean {
	
	private String condition;
	private Operator operator;
	private List<RuleBean> ruleList;
	private int ordinal;
	
	/**
	 * Creates the list on first use, so getRuleList returns null until a rule is added or a list
	 * is set. After setRuleList, rules are appended to the list passed in.
	 */
	public void addRule(RuleBean ruleBean){
		
		if(ruleList==null){
			ruleList = new ArrayList<RuleBean>();
		}
		ruleList.add(ruleBean);
	}
	
	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public List<RuleBean> getRuleList() {
		return ruleList;
	}

	public void setRuleList(List<RuleBean> ruleList) {
		this.ruleList = ruleList;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}
	
	/**
	 * True only for a null condition, so an empty string counts as present.
	 */
	public Boolean isEmptyCondition(){
		return this.condition==null ?true :false;
	}
	
	public Boolean isEmptyOperator(){
		return this.operator==null ?true :false;
	}
	

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

}
