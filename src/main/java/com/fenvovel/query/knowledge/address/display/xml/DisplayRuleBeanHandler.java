/*
 * Builds, from SAX events over the display rule XML, a map from country code to language to an
 * ordered list of condition policy beans. Start events for Country, Language and ConditionPolicy
 * open the current context. Leaf condition elements attach operators to the innermost open And or
 * Or, or become the policy's root. Rule elements add RuleBeans to the current policy. The policy
 * list reaches the per-language map only at a Language end, and that map reaches the result only
 * at a Country end, which also clears the per-country state; getCountryConditionPolicyBeanMap
 * reads the result after parsing.
 */
package com.fenvovel.query.knowledge.address.display.xml;

import com.fenvovel.query.knowledge.address.display.operator.And;
import com.fenvovel.query.knowledge.address.display.operator.BodyEquals;
import com.fenvovel.query.knowledge.address.display.operator.Equal;
import com.fenvovel.query.knowledge.address.display.operator.Match;
import com.fenvovel.query.knowledge.address.display.operator.Not;
import com.fenvovel.query.knowledge.address.display.operator.Oneof;
import com.fenvovel.query.knowledge.address.display.operator.Operator;
import com.fenvovel.query.knowledge.address.display.operator.Or;
import com.fenvovel.query.knowledge.address.display.operator.StartWith;
import com.fenvovel.query.knowledge.address.display.xml.bean.ConditionPolicyBean;
import com.fenvovel.query.knowledge.address.display.xml.bean.RuleBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds condition policy beans per country and language from the display rule XML.
 **/
public class DisplayRuleBeanHandler extends DefaultHandler {

  /**
   * Raw name attribute of the open Country element, which may hold several comma-separated codes;
   * cleared when the Country ends.
   */
  private String country;

  /**
   * The open Language element's val attribute, used as the key under which the current policy list
   * is filed.
   */
  private String language;

  /**
   * Result map from country code to language to policies; created on the first Country and never
   * cleared, so repeated codes merge into it.
   */
  private Map<String, Map<String, List<ConditionPolicyBean>>> countryConditionPolicyBeanMap;

  /**
   * Language to policy list for the Country element being parsed; dropped at each Country end
   * after being copied into the result.
   */
  private Map<String, List<ConditionPolicyBean>> languageConditionPolicyBeanMap;

  /**
   * Policy currently receiving operators and rules; null after a ConditionPolicy ends until
   * another starts or a rule element creates one.
   */
  private ConditionPolicyBean conditionPolicyBean;

  /**
   * Policies of the current Language in document order; reset at each Language and Country end.
   */
  private List<ConditionPolicyBean> conditionPolicyBeanList;

  /**
   * Innermost open composite when it is an And; the handlers keep at most one of currentAnd and
   * currentOr non-null.
   */
  private And currentAnd;

  private Or currentOr;

  /**
   * Top operator of the current policy's condition tree, set by the first And, Or or leaf after
   * the policy starts and cleared when it ends.
   */
  private Operator root;

  /**
   * Stack of open And and Or elements; push and getFirst both work on the head, so the head is
   * always the innermost open one.
   */
  private LinkedList<Operator> logicOperators = new LinkedList<>();

  /**
   * Pending negation set by a Not start and consumed by the next leaf condition, which it wraps.
   */
  private Boolean not = false;

  /**
   * Ordinal counter for policies within one Country; it is not reset per Language, so it runs on
   * across that country's languages.
   */
  private int i = 0;

  /**
   * Dispatches on the qualified name alone and ignores unknown names; Not has no end handling
   * because its flag is cleared by the next leaf instead.
   */
  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {
    if ("Country".equals(qName)) {
      startProcessCountry(attributes);
    } else if ("Language".equals(qName)) {
      startProcessLanguage(attributes);
    } else if ("ConditionPolicy".equals(qName)) {
      startProcessConditionPolicy(attributes);
    } else if ("ExculdeRule".equals(qName)) {
      startProcessExculdeRule(attributes);
    } else if ("And".equals(qName)) {
      startProcessAnd();
    } else if ("Or".equals(qName)) {
      startProcessOr();
    } else if ("Not".equals(qName)) {
      startProcessNot();
    } else if ("Equal".equals(qName)) {
      startProcessEqual(attributes);
    } else if ("Match".equals(qName)) {
      startProcessMatch(attributes);
    } else if ("Oneof".equals(qName)) {
      startProcessOneof(attributes);
    } else if ("BodyEquals".equals(qName)) {
      startProcessBodyEquals(attributes);
    } else if ("StartWith".equals(qName)) {
      startProcessStartWith(attributes);
    } else if ("ReplaceRule".equals(qName)) {
      startProcessReplaceRule(attributes);
    } else if ("ChangeRichNameRule".equals(qName)) {
      startProcessChangeRichNameRule(attributes);
    } else if ("PriorityRule".equals(qName)) {
      startProcessPriorityRule(attributes);
    } else if ("PreferredNameRule".equals(qName)) {
      startProcessPerferredNameRule(attributes);
    }

  }

  protected void startProcessCountry(Attributes attributes) {
    if (countryConditionPolicyBeanMap == null) {
      countryConditionPolicyBeanMap = new HashMap<String, Map<String, List<ConditionPolicyBean>>>();
    }
    // reset i @ this time
    i = 0;
    country = attributes.getValue("name");
    // The default country starts its ordinals at 1000 instead of 0, so it sorts after a country
    // that has fewer than 1000 policies.
    if (country.equalsIgnoreCase("default")) {
      // the largest value
      i = 1000;
    }
  }

  protected void startProcessLanguage(Attributes attributes) {
    if (languageConditionPolicyBeanMap == null) {
      languageConditionPolicyBeanMap = new HashMap<String, List<ConditionPolicyBean>>();
    }
    language = attributes.getValue("val");
  }

  protected void startProcessConditionPolicy(Attributes attributes) {
    conditionPolicyBean = new ConditionPolicyBean();
    // isEmpty is also true for null, so a fresh list starts on the first policy after a Language
    // or Country end has cleared it.
    if (CollectionUtils.isEmpty(conditionPolicyBeanList)) {
      conditionPolicyBeanList = new ArrayList<>();
    }
    conditionPolicyBeanList.add(conditionPolicyBean);
    String condition = attributes.getValue("condition");
    conditionPolicyBean.setCondition(condition);
    // The ordinal is taken before incrementing: the first policy of a country gets 0 (1000 for
    // default), the next 1, and so on.
    conditionPolicyBean.setOrdinal(i++);
  }

  protected void startProcessAnd() {
    currentAnd = new And();
    // Only the outermost composite becomes root; nested ones are attached to their parent when
    // they end, in endProcessAnd or endProcessOr.
    if (root == null) {
      root = currentAnd;
      conditionPolicyBean.setOperator(root);
    }
    logicOperators.push(currentAnd);
    // Clearing the Or routes the following leaves into this And until it closes.
    currentOr = null;
  }

  protected void startProcessOr() {
    currentOr = new Or();
    if (root == null) {
      root = currentOr;
      conditionPolicyBean.setOperator(root);
    }
    logicOperators.push(currentOr);
    currentAnd = null;
  }

  protected void startProcessNot() {
    // Only the next leaf is negated; a Not wrapped around an And or Or keeps the flag set until
    // the first leaf inside it consumes it.
    not = true;
  }

  protected void startProcessEqual(Attributes attributes) {
    String values = attributes.getValue("values");
    // Splits on commas not preceded by a backslash and keeps the backslash, so a,b\,c yields a and
    // b\,c.
    String[] valueArray = values.split("(?<!\\\\),");
    addCondition(new Equal(valueArray));
  }

  protected void startProcessMatch(Attributes attributes) {
    String field = attributes.getValue("field");
    String regex = attributes.getValue("regex");
    addCondition(new Match(field, regex));
  }

  protected void startProcessOneof(Attributes attributes) {
    String type = attributes.getValue("key");
    String values = attributes.getValue("values");
    addCondition(new Oneof(type, values));
  }

  protected void startProcessBodyEquals(Attributes attributes) {
    String values = attributes.getValue("values");
    addCondition(new BodyEquals(values));
  }

  protected void startProcessStartWith(Attributes attributes) {
    String values = attributes.getValue("values");
    addCondition(new StartWith(values));
  }

  // excluderule bean
  protected void startProcessExculdeRule(Attributes attributes) {
    // A rule element outside any ConditionPolicy gets a policy created on demand, with no
    // condition or ordinal set here.
    createInstance();
    RuleBean ruleBean = new RuleBean();
    ruleBean.setRuleName("ExculdeRule");
    // Reads the attribute named exculde.
    String exclude = attributes.getValue("exculde");
    String clear = attributes.getValue("clear");
    ruleBean.setExclude(exclude);
    ruleBean.setClear(clear);
    setUpdateAddress(attributes, ruleBean);
    conditionPolicyBean.addRule(ruleBean);
  }

  // replacedrule bean
  protected void startProcessReplaceRule(Attributes attributes) {
    createInstance();
    RuleBean ruleBean = new RuleBean();
    ruleBean.setRuleName("ReplaceRule");
    String reg = attributes.getValue("regex");
    String replacement = attributes.getValue("replacement");
    String field = attributes.getValue("field");
    ruleBean.setRegex(reg);
    ruleBean.setReplacement(replacement);
    ruleBean.setField(field);
    setUpdateAddress(attributes, ruleBean);
    conditionPolicyBean.addRule(ruleBean);
  }

  // changerichrule
  protected void startProcessChangeRichNameRule(Attributes attributes) {
    createInstance();
    RuleBean instance = new RuleBean();
    instance.setRuleName("ChangeRichNameRule");
    String field = attributes.getValue("field");
    String richNameKey = attributes.getValue("richNameKey");
    instance.setField(field);
    instance.setRichNameKey(richNameKey);
    setUpdateAddress(attributes, instance);
    conditionPolicyBean.addRule(instance);
  }

  // priorityrule
  protected void startProcessPriorityRule(Attributes attributes) {
    createInstance();
    RuleBean instance = new RuleBean();
    instance.setRuleName("PriorityRule");
    String priority = attributes.getValue("priority");
    String priorityPatterns = attributes.getValue("priorityPatterns");
    String field = attributes.getValue("field");
    instance.setPriority(priority);
    instance.setPriorityPatterns(priorityPatterns);
    instance.setField(field);
    setUpdateAddress(attributes, instance);
    conditionPolicyBean.addRule(instance);
  }

  // preferredname rule
  protected void startProcessPerferredNameRule(Attributes attributes) {
    createInstance();
    RuleBean instance = new RuleBean();
    instance.setRuleName("PreferredNameRule");
    String fields = attributes.getValue("field");
    String prefers = attributes.getValue("prefer");
    instance.setField(fields);
    instance.setPrefer(prefers);
    setUpdateAddress(attributes, instance);
    conditionPolicyBean.addRule(instance);
  }

  /**
   * updateAddress is set only for a case-insensitive true or false; a missing or other value
   * leaves the RuleBean's own default.
   */
  private void setUpdateAddress(Attributes attributes, RuleBean instance) {
    String updateAddress = attributes.getValue("updateAddress");
    if ("true".equalsIgnoreCase(updateAddress)
        || "false".equalsIgnoreCase(updateAddress)) {
      instance.setUpdateAddress(Boolean.parseBoolean(updateAddress));
    }
  }

  /**
   * Reuses the open policy if there is one; otherwise the new policy stays current for later rules
   * until a ConditionPolicy, Language or Country end clears it.
   */
  private void createInstance() {
    if (conditionPolicyBean == null) {
      conditionPolicyBean = new ConditionPolicyBean();
      if (CollectionUtils.isEmpty(conditionPolicyBeanList)) {
        conditionPolicyBeanList = new ArrayList<>();
      }
      conditionPolicyBeanList.add(conditionPolicyBean);
    }
  }

  /**
   * Attaches a leaf to the innermost open And, else Or; with neither open it replaces the root, so
   * of two top-level leaves in one policy only the second remains.
   */
  private void addCondition(Operator operator) {
    if (not) {
      Not not = new Not(operator);
      // Flipping resets the flag to false, since this branch runs only while it is true.
      this.not = !this.not;
      if (currentAnd != null) {
        currentAnd.addOperator(not);
      } else if (currentOr != null) {
        currentOr.addOperator(not);
      } else {
        root = not;
        conditionPolicyBean.setOperator(root);
      }
    } else {
      if (currentAnd != null) {
        currentAnd.addOperator(operator);
      } else if (currentOr != null) {
        currentOr.addOperator(operator);
      } else {
        root = operator;
        conditionPolicyBean.setOperator(root);
      }
    }
  }

  /**
   * Only Country, Language, ConditionPolicy, And and Or have end handling; leaf and rule elements
   * are complete at their start.
   */
  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    if ("Country".equals(qName)) {
      endProcessCountry();
    } else if ("Language".equals(qName)) {
      endProcessLanguage();
    } else if ("ConditionPolicy".equals(qName)) {
      endProcessConditionPolicy();
    } else if ("And".equals(qName)) {
      endProcessAnd();
    } else if ("Or".equals(qName)) {
      endProcessOr();
    }

  }

  protected void endProcessCountry() {
    if (StringUtils.isNotBlank(country)) {
      // Each comma-separated code receives the same policy objects, so a name of US,CA files every
      // policy under both US and CA.
      for (String subString : country.split(",")) {
        // A Country with no filed languages adds nothing, not even an empty entry for its codes.
        if (languageConditionPolicyBeanMap != null && !languageConditionPolicyBeanMap.isEmpty()) {
          Map<String, List<ConditionPolicyBean>> subCountryConditionPolicyBeanMap = countryConditionPolicyBeanMap
              .get(subString);
          if (null == subCountryConditionPolicyBeanMap) {
            subCountryConditionPolicyBeanMap = new HashMap<String, List<ConditionPolicyBean>>();
            countryConditionPolicyBeanMap.put(subString,
                subCountryConditionPolicyBeanMap);
          }
          for (Map.Entry<String, List<ConditionPolicyBean>> entry : languageConditionPolicyBeanMap
              .entrySet()) {
            // Lists are appended to rather than replaced, so a code seen in several Country
            // elements accumulates policies per language.
            if (!subCountryConditionPolicyBeanMap.containsKey(entry.getKey())) {
              subCountryConditionPolicyBeanMap.put(entry.getKey(),
                  new ArrayList<ConditionPolicyBean>());
            }
            subCountryConditionPolicyBeanMap.get(entry.getKey()).addAll(
                entry.getValue());
          }
        }
      }
    }
    // Clears the per-country state; the operator stack and currentAnd/currentOr are not touched
    // here and are left empty by balanced And and Or elements.
    country = null;
    language = null;
    root = null;
    conditionPolicyBean = null;
    conditionPolicyBeanList = null;
    languageConditionPolicyBeanMap = null;
  }

  protected void endProcessLanguage() {
    if (StringUtils.isNotBlank(language)
        && CollectionUtils.isNotEmpty(conditionPolicyBeanList)) {
      // A second Language with the same val inside one Country replaces the list filed for the
      // first.
      languageConditionPolicyBeanMap.put(language, conditionPolicyBeanList);
    }
    language = null;
    conditionPolicyBean = null;
    conditionPolicyBeanList = null;
  }

  protected void endProcessConditionPolicy() {
    // Clearing root lets the next policy's first composite or leaf become its root.
    root = null;
    conditionPolicyBean = null;
  }

  protected void endProcessAnd() {
    // The local copy keeps the finished And, because the fields are overwritten below.
    And currentAnd = this.currentAnd;
    logicOperators.pop();
    if (logicOperators.size() > 0) {
      // After the pop the head is the parent composite; the finished And is added to it and the
      // parent becomes current, so an And inside an Or leaves currentOr set to that Or.
      Operator operator = logicOperators.getFirst();
      if (And.class.isInstance(operator)) {
        this.currentAnd = (And) operator;
        this.currentAnd.addOperator(currentAnd);
        currentOr = null;
      } else {
        currentOr = (Or) operator;
        currentOr.addOperator(currentAnd);
        this.currentAnd = null;
      }
    } else {
      // A top-level And was already made root at its start, so it is not attached anywhere here.
      this.currentAnd = null;
      currentOr = null;
    }
  }

  protected void endProcessOr() {
    // Mirrors endProcessAnd for a finished Or: the finished Or is added to its parent, which
    // becomes current again.
    Or currentOr = this.currentOr;
    logicOperators.pop();
    this.currentOr = null;
    if (logicOperators.size() > 0) {
      Operator operator = logicOperators.getFirst();
      if (And.class.isInstance(operator)) {
        currentAnd = (And) operator;
        currentAnd.addOperator(currentOr);
        this.currentOr = null;
      } else {
        this.currentOr = (Or) operator;
        this.currentOr.addOperator(currentOr);
        currentAnd = null;
      }
    } else {
      currentAnd = null;
      this.currentOr = null;
    }
  }

  /**
   * Null until the first Country element starts.
   */
  public Map<String, Map<String, List<ConditionPolicyBean>>> getCountryConditionPolicyBeanMap() {
    return countryConditionPolicyBeanMap;
  }

}
