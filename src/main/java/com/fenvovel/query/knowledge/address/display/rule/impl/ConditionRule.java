/*
 * Groups display rules under an operator and a condition, and applying the group runs each child
 * rule in the order added against the same display elements and addresses. The operator and
 * condition are reached through getters and setters and count toward equality. Child rules are
 * collected through addRule or addRules before applyRule is called.
 */
package com.fenvovel.query.knowledge.address.display.rule.impl;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;
import com.fenvovel.query.knowledge.address.display.Condition;
import com.fenvovel.query.knowledge.address.display.operator.Operator;
import com.fenvovel.query.knowledge.address.display.rule.DisplayRule;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ConditionRule extends DisplayRule{
	private Operator operator;
	private Condition condition;
	/**
	 * Child rules in the order added. The list stays null until addRule or addRules first creates
	 * it, so getRules returns null for a group with no children.
	 */
	private List<DisplayRule> rules;
	
	public boolean equals(final Object o){
		if(this == o){
			return true;
		}
		if(o == null || getClass() != o.getClass()){
			return false;
		}
		final ConditionRule other = (ConditionRule) o;
		
		// Equality compares operator, condition and the child list, and List.equals on the
		// children makes their order matter.
		return new EqualsBuilder().append(operator, other.operator).append(condition, other.condition).append(rules, other.rules).isEquals();
	}
	
	public int hashCode(){
		return new HashCodeBuilder(17,37).append(operator).append(condition).append(rules).toHashCode();
	}
	
	public ConditionRule(Operator operator,Condition condition){
		this.operator = operator;
		this.condition = condition;
	}
	
	public ConditionRule(Operator operator){
		this.operator = operator;
	}
	
	public ConditionRule(Condition condition){
		this.condition = condition;
	}
	
	public void setOperator(Operator operator){
		this.operator = operator;
	}
	
	public void setCondition(Condition condition){
		this.condition =condition;
	}
	
	public Operator getOperator(){
		return operator;
	}
	
	public Condition getCondition(){
		return condition;
	}
	
	public List<DisplayRule> getRules(){
		return this.rules;
	}
    
    /**
     * Returns a boxed Boolean, true when no operator was given through a constructor or the
     * setter.
     */
    public Boolean isEmptyOperator(){
	   return operator == null;
    }
    
    public Boolean isEmptyCondition(){
	   return condition == null;
    }
	
	public void addRule(DisplayRule rule){
		if(rules == null){
			rules = new ArrayList<DisplayRule>();
		}
		rules.add(rule);
	}
	
	public void addRules(List<DisplayRule> rules){
		if(this.rules == null){
			this.rules = new ArrayList<DisplayRule>();
		}
		// Appends the given children after any already added, keeping their order.
		this.rules.addAll(rules);
	}
	
	public void applyRule(DisplayElements element, StdAddress stdAddress, RichAddress richAddress,
			List<String> preferredLanguages,DisplayFormatterTemplate.TemplateType type, StdAddress updatedAddress, RegionStdCache cache) throws Exception{
		// Each child runs its own applyRule, so each decides for itself whether to copy display
		// values back into updatedAddress. This override does not call the base template, so the
		// empty doApplyRule below is not on this path.
		for(DisplayRule dr: rules){
			dr.applyRule(element, stdAddress, richAddress, preferredLanguages, type, updatedAddress, cache);
		}
	}
	@Override
	protected void doApplyRule(DisplayElements element, StdAddress stdAddress, RichAddress richAddress, List<String> preferredLanguages,
			com.fenvovel.query.knowledge.address.DisplayFormatterTemplate.TemplateType type,StdAddress updatedAddress)
			throws Exception{
		
	}
	
}
