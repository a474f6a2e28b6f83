/*
 * Pairs one Condition with the display rules attached to it. The rule list is created on the first
 * addRule, so getRules returns null until a rule is added and keeps insertion order after that.
 */
package com.fenvovel.query.knowledge.address.display;

import com.fenvovel.query.knowledge.address.display.rule.DisplayRule;

import java.util.ArrayList;
import java.util.List;

public class ConditionPolicy {
  private Condition condition;
  private List<DisplayRule> rules;
  
  public ConditionPolicy(Condition condition) {
    this.condition  = condition;
  }
  
  public Condition getCondition() {
    return this.condition;
  }
  
  public List<DisplayRule> getRules(){
    return this.rules;
  }

  public void addRule(DisplayRule rule) {
    if(this.rules == null) {
      this.rules = new ArrayList<DisplayRule>();
    }
    this.rules.add(rule);
  } 

}
