/*
 * Parses a textual boolean condition over address display properties into a list of expressions
 * and logic operators, and checks that list's grammar when the object is built. It evaluates the
 * condition on demand against a display, a rich address, a standardized input address and a
 * formatter type. Parsing splits on the characters & | ! ( ) found outside double quotes, and each
 * remaining piece becomes an Expression that must fit one of five fixed patterns. isApplicable
 * reduces the tokens with a stack in repeated passes, combining & and | strictly left to right
 * with no precedence between them. Each Expression resolves its operands only when a result is
 * needed, and malformed text fails with a RuntimeException quoting the condition.
 */
package com.fenvovel.query.knowledge.address.display;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The condition is constructed by expressions which is combined with logical operators(&amp;,|,!,(,)).
 * the expressions is assembled by 2 operands and 1 operator. Operand could be an word string which represent the display property, or static string, example:
 *  country=us
 *  isinunitedstates=true
 *  country="US"
 *  input_type~".*tw"
 *  lang oneof "EN|en|US"
 *  label~"du"
 *  lang=isocountrylang
 */
public class Condition {
  
  /**
   * Raw condition text, kept so that error messages can quote it or mark the offending character.
   */
  private String condition;
  
  /**
   * Tokens in source order, each an Expression or a LogicOperator; built once by the constructor
   * and never reassigned, so every evaluation re-reads the same list.
   */
  private List<ConditionElement> cond;
  
  /**
   * Parsing and verification run here, so a malformed condition throws from the constructor rather
   * than during evaluation.
   */
  public Condition(String condition) {
    this.condition = condition;
    this.cond = parseCondition(condition);
  }
  
  /**
   * One parsed token with its character offset in the condition text; the offset is used only to
   * point at the bad character in error messages.
   */
  class ConditionElement {
    Object element;
    /**
     * For an operator this is its own position; for an expression it is the character just before
     * the operator that ends it, or the final character of the text.
     */
    int idx;
    
    public ConditionElement(Object element, int idx) {
      this.element = element;
      this.idx = idx;
    }
    
  }

  /**
   * Scans one character at a time, and a double quote flips the in-quote state, so in a~"x|y" the
   * | stays inside the pattern. Example: a=b&!c=d yields Expr(a=b) at 2, AND at 3, NOT at 4 and
   * Expr(c=d) at 7.
   */
  private List<ConditionElement> parseCondition(String condition) {
    List<ConditionElement> conditionElements = new ArrayList<Condition.ConditionElement>();
    char[] cs = condition.toCharArray();
    StringBuilder sb = new StringBuilder();
    // true while outside a quoted string; logic operators only count there
    boolean isBlockStart = true;
    for (int i = 0; i < cs.length; i++) {
      char c = cs[i];
      if (c == '\"') {
        isBlockStart = !isBlockStart;
      }
      if ((c == LogicOperator.AND.getCharValue() || c == LogicOperator.OR.getCharValue() || c == LogicOperator.NOT
          .getCharValue() || c == LogicOperator.LEFT_BRAKET.getCharValue() || c == LogicOperator.RIGHT_BRAKET
          .getCharValue()) 
          &&  isBlockStart) {
        // Whitespace between two operators, as in "& (", produces no empty expression.
        if(sb.length() > 0 && StringUtils.isNotEmpty(sb.toString().trim())) {
          conditionElements.add(new ConditionElement(Expression.parse(sb.toString()), i-1));
        }
        conditionElements.add(new ConditionElement(LogicOperator.parse(c), i));
        sb = new StringBuilder();
      } else {
        // The final character is not an operator, so it closes the pending expression here; text
        // ending in an operator leaves nothing pending.
        if(i == cs.length - 1) {
          sb.append(c);
          if(StringUtils.isNotEmpty(sb.toString().trim())) {
            conditionElements.add(new ConditionElement(Expression.parse(sb.toString()), i));
          }
        } else {
          sb.append(c);
        }
        
      }
    }

    verify(conditionElements);
    return conditionElements;
  }

  /**
   * Enforces adjacency rules: an expression may not follow an expression or ')'; '&', '|' and ')'
   * must follow an expression or ')'; '(' and '!' may not follow an expression or ')'; and only
   * ')' may end the text. A leading '&', '|' or ')' fails because its predecessor is null.
   */
  private void verify(List<ConditionElement> conditionElements) {
    int rb_count = 0;
    int lb_count = 0;
    for (int i = 0; i < conditionElements.size(); i++) {
      Object cur = conditionElements.get(i).element;
      Object pre = i == 0 ? null : conditionElements.get(i - 1).element;
      if (cur instanceof Expression) {
        if ((pre instanceof Expression) || pre == LogicOperator.RIGHT_BRAKET) {
          throwInvalidConditionException(conditionElements.get(i));
        }
      } else if (cur instanceof LogicOperator) {
        if (i == conditionElements.size() - 1 && !(cur instanceof Expression) && cur != LogicOperator.RIGHT_BRAKET) {
          throwInvalidConditionException(conditionElements.get(i));
        }
        switch ((LogicOperator) cur) {
          case RIGHT_BRAKET:
            rb_count++;
            if (!(pre instanceof Expression) && pre != LogicOperator.RIGHT_BRAKET) {
              throwInvalidConditionException(conditionElements.get(i));
            }
            break;
          case AND:
          case OR:
            if (!(pre instanceof Expression) && pre != LogicOperator.RIGHT_BRAKET) {
              throwInvalidConditionException(conditionElements.get(i));
            }
            break;
          // There is no break: '(' is counted and then falls through to the same predecessor check
          // as '!'.
          case LEFT_BRAKET:
            lb_count++;
          case NOT:
            if ((pre instanceof Expression) || pre == LogicOperator.RIGHT_BRAKET) {
              throwInvalidConditionException(conditionElements.get(i));
            }
            break;
        }
      } else {
        throwInvalidConditionException(conditionElements.get(i));
      }
    }

    // Only the totals of '(' and ')' are compared here.
    if (lb_count != rb_count) {
      throw new RuntimeException("invalid condition: unclosed bracket [" + this.condition + "]");
    }
  }

  /**
   * Wraps the offending character in [[ ]]; for a=b&&c=d the second '&' at offset 4 gives "invalid
   * condition a=b&[[&]]c=d".
   */
  private void throwInvalidConditionException(ConditionElement sa) {
    throw new RuntimeException("invalid condition "
        + StringUtils.substring(this.condition, 0, sa.idx)
        + "[[" + this.condition.charAt(sa.idx) + "]]"
        + StringUtils.substring(this.condition, sa.idx + 1));
  }

  /**
   * Turns a reduced operand into a boolean: a Boolean is already a result and an Expression is
   * evaluated now. Anything else, such as a leftover operator, is an error.
   */
  private static Boolean getBooleanValue(Object op, DisplayElements display,
      RichAddress rich, 
      StdAddress desc, 
      RegionStdCache stdCache, 
      DisplayFormatterTemplate.TemplateType formatterType)
      throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    if (op instanceof Boolean) {
      return (Boolean) op;
    } else if (op instanceof Expression) {
      return ((Expression) op).getValue(display, rich, desc, stdCache, formatterType);
    }
    throw new RuntimeException("not boolean value or boolean expression " + op);
  }

  /**
   * Pushes a resolved operand, optionally negated. If an '&' or '|' with an operand before it is on
   * top, the two are combined at once so that evaluation stays left to right.
   */
  private static void pushOperand(LinkedList<Object> rt, Object op, boolean negate, DisplayElements display,
      RichAddress rich, StdAddress desc, RegionStdCache stdCache, DisplayFormatterTemplate.TemplateType formatterType)
      throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    // Combines only when the top is '&' or '|' and the item below it is an operand, that is, when
    // a complete "left op" pair is waiting for this right operand.
    if (rt.size() > 1 && (rt.getFirst() == LogicOperator.AND || rt.getFirst() == LogicOperator.OR)
        && !(rt.get(1) instanceof LogicOperator)) {
      boolean isAnd = rt.pop() == LogicOperator.AND;
      boolean left = getBooleanValue(rt.pop(), display, rich, desc, stdCache, formatterType);
      // Short-circuit: a false left side of '&' or a true left side of '|' decides the result, so
      // op is never evaluated.
      if (isAnd ? !left : left) {
        rt.push(left);
      } else {
        // Comparing with != negate flips the right operand's value when negate is true.
        rt.push(getBooleanValue(op, display, rich, desc, stdCache, formatterType) != negate);
      }
    } else {
      // An operand that is not negated is pushed as it is, so an Expression stays unevaluated
      // until something combines it or returns it.
      rt.push(negate ? (Object) !getBooleanValue(op, display, rich, desc, stdCache, formatterType) : op);
    }
  }

  /**
   * Returns false for a null display without evaluating anything. Every failure inside, including
   * reflection errors from evaluating expressions, is rethrown as a RuntimeException naming the
   * condition.
   */
  public boolean isApplicable(DisplayElements display, RichAddress rich, StdAddress desc, RegionStdCache stdCache,
      DisplayFormatterTemplate.TemplateType formatterType) {
    if (display == null) {
      return false;
    }
    try {
      // Holds the list size after the previous pass; a pass that leaves the size unchanged made no
      // progress, so evaluation stops with an error instead of looping forever.
      int f_count = Integer.MAX_VALUE;
      List<Object> rtList = new ArrayList<Object>();
      for (ConditionElement c : this.cond) {
        rtList.add(c.element);
      }
      while (rtList.size() > 1) {
        if (f_count == rtList.size()) {
          throw new RuntimeException("invalid condition [" + this.condition + "]");
        }
        f_count = rtList.size();
        Iterator<Object> iter = rtList.iterator();
        // Stack whose top is the list head (push and pop work on the front); each pass streams
        // every token through it once.
        LinkedList<Object> rt = new LinkedList<Object>();
        while (iter.hasNext()) {
          Object obj = iter.next();
          if (obj instanceof LogicOperator) {
            // Closing bracket: the operand just inside and the item below it are popped to decide
            // whether the group has collapsed to a single value.
            if (obj == LogicOperator.RIGHT_BRAKET) {
              Object op = rt.pop();
              Object top = rt.pop();
              if (!(op instanceof Boolean) && !(op instanceof Expression)) {
                throw new RuntimeException("invalid condition [" + this.condition + "]");
              }
              // For (a=b|c=d) the operand is the already combined Boolean and the '(' is dropped.
              // The value then goes back through pushOperand, so a pending '!', '&' or '|' before
              // the group applies at once.
              if (top == LogicOperator.LEFT_BRAKET) {
                if (rt.size() > 0) {
                  Object op_twp = rt.pop();
                  // A '!' directly before the group negates the group's value.
                  if (op_twp == LogicOperator.NOT) {
                    pushOperand(rt, op, true, display, rich, desc, stdCache, formatterType);
                  } else {
                    rt.push(op_twp);
                    pushOperand(rt, op, false, display, rich, desc, stdCache, formatterType);
                  }
                } else {
                  rt.push(op);
                }
              } else if (top instanceof LogicOperator) {
                // Something other than '(' sits below the operand, so the group is not reduced
                // yet; the three items go back unchanged for a later pass.
                rt.push(top);
                rt.push(op);
                rt.push(obj);
              } else {
                throw new RuntimeException("invalid condition [" + this.condition + "]");
              }
            } else {
              rt.push(obj);
            }
          } else {
            // Operand arm: an operand never directly follows another operand, so the top must be
            // an operator.
            if (rt.isEmpty()) {
              rt.push(obj);
            } else {
              Object pop = rt.pop();
              if (!(pop instanceof LogicOperator)) {
                throw new RuntimeException("invalid condition [" + this.condition + "]");
              }
              switch ((LogicOperator) pop) {
                case LEFT_BRAKET:
                  // Opening bracket: it is kept and the operand is placed inside it.
                  rt.push(pop);
                  rt.push(obj);
                  break;
                case NOT:
                  pushOperand(rt, obj, true, display, rich, desc, stdCache, formatterType);

                  break;
                case AND:
                  // With an operand under '&', the pair is combined now, and Java's && skips
                  // evaluating obj when the left side is false. Because each pair is combined as
                  // soon as its right operand arrives, a|b&c is computed as (a|b)&c.
                  if (!(rt.getFirst() instanceof LogicOperator)) {
                    rt.push(getBooleanValue(rt.pop(), display, rich, desc, stdCache, formatterType)
                        && getBooleanValue(obj, display, rich, desc, stdCache, formatterType));
                  } else {
                    // Otherwise the operator and the operand are put back for a later pass.
                    rt.push(pop);
                    rt.push(obj);
                  }
                  break;
                case OR:
                  if (!(rt.getFirst() instanceof LogicOperator)) {
                    rt.push(getBooleanValue(rt.pop(), display, rich, desc, stdCache, formatterType)
                        || getBooleanValue(obj, display, rich, desc, stdCache, formatterType));
                  } else {
                    rt.push(pop);
                    rt.push(obj);
                  }
                  break;
                case RIGHT_BRAKET:
                default:
                  throw new RuntimeException("invalid condition [" + this.condition + "]");
              }
            }
          }
        }
        // The stack holds its top first, so reversing it restores source order for the next pass.
        rtList = rt;
        Collections.reverse(rtList);

      }
      // At most one token remains; an empty condition makes get(0) throw, which the catch below
      // reports.
      return getBooleanValue(rtList.get(0), display, rich, desc, stdCache, formatterType);
    } catch (Exception e) {
      throw new RuntimeException("invalid condition [" + this.condition + "]", e);
    }
  }

  /**
   * One comparison of the form left operator right. Both sides are resolved on every call from the
   * given addresses, unless the right side is a quoted literal fixed at parse time.
   */
  static class Expression {
    /**
     * Trimmed source text, used by verify and returned by toString.
     */
    private String stringValue;
    private String left;
    private String right;
    private String operator;
    
    /**
     * The five accepted shapes. \w+ allows underscores, so names such as input_country fit, and
     * only the oneof shape allows several names joined by '+'.
     */
    public static final String FIELDS_EQUAL_EXPRESSION_REGEX = "(\\w+)\\s*=\\s*(\\w+)";
    public static final String FIELD_EQUAL_STRING_EXPRESSION_REGEX = "(\\w+)\\s*=\\s*\"(.*)\"";
    public static final String FIELD_MATCH_STRING_EXPRESSION_REGEX = "(\\w+)\\s*~\\s*\"(.*)\"";
    public static final String FIELD_ONEOF_STRING_EXPRESSION_REGEX = "((\\w+\\+?)+)\\s*oneof\\s*\"(.*)\"";
    public static final String FIELDS_BODY_EQUAL_EXPRESSION_REGEX = "(\\w+)\\s+body_equals\\s+(\\w+)";
    
    /**
     * Quote-stripped literal values, lowercased except for ~ patterns. Set only when the right side is quoted.
     */
    private HashSet<String> staticRightValues;

    /**
     * Resolves the left side to zero or more strings (null when absent or blank), resolves the
     * right side the same way, then compares. =, oneof and body_equals hold when any left value
     * equals any right value ignoring case, and ~ holds when any lowercased left value fully
     * matches any right pattern.
     */
    public boolean getValue(DisplayElements display, RichAddress rich, StdAddress desc, RegionStdCache stdCache, DisplayFormatterTemplate.TemplateType formatterType)
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      String leftv[] = null;
      // templateType is compared against the formatter type's enum constant name.
      if (this.left.equalsIgnoreCase("templateType")) {
    	  leftv = new String[] { formatterType.name()};
      } else if(!this.left.startsWith("\"") && this.left.contains("+")) {
          // For a+b the display values of a and b are joined with '+', so values US and CA give
          // "US+CA"; a missing property contributes the text "null".
          String[] elements = this.left.split("\\+");
          StringBuffer sb = new StringBuffer();
          for(String ele : elements) {
              sb.append("+");
              sb.append(DisplayElementsHelper.getValue(display, ele));
          }
          leftv = new String[] {sb.substring(1).toString()};
      } else if (this.left.startsWith("input_") && desc != null) {
        // input_ names are read from the standardized input address using the part after the
        // prefix, so input_country reads country.
        String value = StdAddressHelper.getValue(desc, this.left.substring("input_".length()));
        if(StringUtils.isNotBlank(value) && Operator.BODY_EQUALS.getStringValue().equals(this.operator)) {
          value = getBody(value, this.left.substring("input_".length()), stdCache);
        }
        leftv = StringUtils.isBlank(value) ? null : new String[] {value};
      } else if (!this.left.contains("_")) {
        // A name without '_' is a display property read by reflection.
        String value = DisplayElementsHelper.getValue(display, this.left);
        if(StringUtils.isNotBlank(value) && Operator.BODY_EQUALS.getStringValue().equals(this.operator)) {
          value = getBody(value, this.left, stdCache);
        }
        leftv = StringUtils.isBlank(value) ? null : new String[] {value};
      } else {
        // Any other name is looked up on the rich address and may yield several values; with no
        // rich address, leftv stays null.
        if (rich != null) {
          leftv = RichAddressHelper.getValue(this.left, rich);
          if (leftv != null && leftv.length > 0 && Operator.BODY_EQUALS.getStringValue().equals(this.operator)) {
            // The text before the first '_' names the field whose standardization getBody applies.
            String prefix = this.left.split("_")[0];
            String[] newLeftv = new String[leftv.length];
            for(int i = 0; i < newLeftv.length; i++) {
              newLeftv[i] = getBody(leftv[i], prefix, stdCache);
            }
            leftv = newLeftv;
          }
        }
      }
      // Right side: a quoted literal uses the values prepared by parse, an unquoted word is a
      // field name resolved like the left side, and the word null tests whether the left side
      // resolved to nothing.
      String rightv[] = null;
      if(!this.right.startsWith("\"") && this.right.contains("+")) {
          String[] elements = this.right.split("\\+");
          StringBuffer sb = new StringBuffer();
          for(String ele : elements) {
              sb.append("+");
              sb.append(DisplayElementsHelper.getValue(display, ele));
          }
          leftv = new String[] {sb.substring(1).toString()};
      } else if (this.right.startsWith("input_") && desc != null) {
    	  String value = StdAddressHelper.getValue(desc, this.right.substring("input_".length()));
    	  if(StringUtils.isNotBlank(value) && Operator.BODY_EQUALS.getStringValue().equals(this.operator)) {
              value = getBody(value, this.right.substring("input_".length()), stdCache);
          }
          rightv = StringUtils.isBlank(value) ? null : new String[] {value};
      } else if (this.right.matches("\".*\"")) {
        if (this.staticRightValues != null) {
          rightv = staticRightValues.toArray(new String[staticRightValues.size()]);
        }
      } else {
        // For example, country=null is true when the country property is absent or blank.
        if("null".equalsIgnoreCase(this.right)) {
          return leftv == null;
        }
        if (!this.right.contains("_")) {
          String value = DisplayElementsHelper.getValue(display, this.right);
          if(StringUtils.isNotBlank(value) && Operator.BODY_EQUALS.getStringValue().equals(this.operator)) {
            value = getBody(value, this.right, stdCache);
          }
          rightv = StringUtils.isEmpty(value) ? null : new String[] {value};
        } else {
        	  if (rich != null) {
        		  rightv = RichAddressHelper.getValue(this.right, rich);
        		  if (rightv != null && rightv.length > 0 && Operator.BODY_EQUALS.getStringValue().equals(this.operator)) {
        			  String prefix = this.right.split("_")[0];
        			  String[] newRightv = new String[rightv.length];
        			  for(int i = 0; i < newRightv.length; i++) {
        				  newRightv[i] = getBody(rightv[i], prefix, stdCache);
        			  }
        			  rightv = newRightv;
        		  }
        	  } 
          }
      }
      if (Operator.EQUALS.getStringValue().equals(this.operator) || Operator.ONEOF.getStringValue().equals(this.operator) || Operator.BODY_EQUALS.getStringValue().equals(this.operator) ) {
        // A side that resolved to nothing never equals anything.
        if (leftv == null) {
          return false;
        } else if (this.staticRightValues != null) {
          for (String value : leftv) {
            if (this.staticRightValues.contains(value.toLowerCase())) {
              return true;
            }
          }
        } else if (leftv != null && rightv != null) {
          if(leftv != null && rightv != null) {
            // Every left value is tried against every right value.
            for (String l : leftv) {
              for (String r : rightv) {
                if (l != null && r != null & l.equalsIgnoreCase(r)) {
                  return true;
                }
              }
            }
          }
        }
        return false;
      } else if (Operator.MATCH.getStringValue().equals(this.operator)) {
        // Missing values on either side make ~ false rather than raising an error.
        if (leftv == null || rightv == null) {
          return false;
        }
        // String.matches requires the whole value to match. The value is lowercased and any quoted
        // pattern matches case-insensitively.
        for (String l : leftv) {
          for (String r : rightv) {
            if (l != null && r != null & l.toLowerCase().matches(r)) {
              return true;
            }
          }
        }
        return false;
      }
      // Reached only for an operator string that none of the branches above recognize.
      throw new RuntimeException("Operator [" + this.operator + "] is not supported!");
    }

    /**
     * Replaces a value with the body of its standardized form when a cache is given and the field
     * is street, locality, city, county or state, compared ignoring case. Otherwise, or when the
     * cache has no match, the value is returned unchanged.
     */
    private String getBody(String value, String field, RegionStdCache stdCache) {
      if (stdCache != null) {
        if (field.equalsIgnoreCase("street")) {
          Street street = stdCache.getStdStreet(value);
          if (street != null) {
            return street.getBody();
          }
        } else if (field.equalsIgnoreCase("locality") || field.equalsIgnoreCase("city") || field.equalsIgnoreCase("county")) {
          Admin admin = stdCache.getStdAdmin(value);
          if (admin != null) {
            return admin.getBody();
          }
        } else if (field.equalsIgnoreCase("state")) {
          NormalizeName state = stdCache.getStdSate(value);
          if (state != null) {
            return state.getBody();
          }
        }
      }
      return value;
    }

    /**
     * After verify accepts the whole text, the operator is found by plain substring search in the
     * order = (before any quote), ~, oneof, body_equals, and the text is split around it.
     */
    public static Expression parse(String string) {
      // Drops the surrounding whitespace left from the text between logic operators before
      // matching.
      string = string.trim();
      Expression e = new Expression();
      e.stringValue = string;
      e.verify();
      // Only the text before the first quote is searched for '=', so an '=' inside a quoted ~ or
      // oneof literal does not select the wrong operator.
      String head = StringUtils.substringBefore(string, "\"");
      if (head.contains(Operator.EQUALS.getStringValue())) {
        // The limit of 2 splits at the first '=' only, keeping any later '=' inside a quoted
        // literal.
        String arr[] = string.split(Operator.EQUALS.getStringValue(), 2);
        e.left = arr[0].trim();
        e.right = arr[1].trim();
        e.operator = Operator.EQUALS.getStringValue();
      } else if (string.contains(Operator.MATCH.getStringValue())) {
        String arr[] = string.split(Operator.MATCH.getStringValue());
        e.left = arr[0].trim();
        e.right = arr[1].trim();
        e.operator = Operator.MATCH.getStringValue();
      } else if (string.contains(Operator.ONEOF.getStringValue())) {
        String arr[] = string.split(Operator.ONEOF.getStringValue());
        e.left = arr[0].trim();
        e.right = arr[1].trim();
        e.operator = Operator.ONEOF.getStringValue();
      } else if (string.contains(Operator.BODY_EQUALS.getStringValue())) {
        String arr[] = string.split(Operator.BODY_EQUALS.getStringValue());
        e.left = arr[0].trim();
        e.right = arr[1].trim();
        e.operator = Operator.BODY_EQUALS.getStringValue();
      }
      // A quoted right side is stripped and, unless it is a ~ pattern, lowercased once, here. For oneof it is also split on
      // '|', e.g. "EN|en|US" gives {en, us}.
      if (e.right.matches("\".*\"")) {
        // The set exists only for quoted right sides, which is how getValue tells literals apart
        // from field names.
        e.staticRightValues = new HashSet<String>();
        if (e.operator.equals(Operator.ONEOF.getStringValue())) {
          e.staticRightValues.addAll(Arrays.asList(e.right.substring(1, e.right.length() - 1).toLowerCase().split("\\|")));
        } else if (e.operator.equals(Operator.MATCH.getStringValue())) {
          // The (?iu) prefix makes the whole pattern match case-insensitively and Unicode-aware.
          e.staticRightValues.add("(?iu)" + e.right.substring(1, e.right.length() - 1));
        } else {
          e.staticRightValues.add(e.right.substring(1, e.right.length() - 1).toLowerCase());
        }
      }

      return e;
    }

    /**
     * The whole trimmed text must match one of the five shapes: lang oneof "EN|en|US" fits the
     * oneof shape, while a bare word such as abc throws.
     */
    private void verify() {
      if (!(this.stringValue.matches(FIELDS_EQUAL_EXPRESSION_REGEX) ||
                this.stringValue.matches(FIELD_EQUAL_STRING_EXPRESSION_REGEX) ||
                this.stringValue.matches(FIELD_MATCH_STRING_EXPRESSION_REGEX) ||
                this.stringValue.matches(FIELD_ONEOF_STRING_EXPRESSION_REGEX) ||
                this.stringValue.matches(FIELDS_BODY_EQUAL_EXPRESSION_REGEX))) {
        throw new RuntimeException("invalid boolean expression [" + this.stringValue + "]");
      }
    }

    @Override
    public String toString() {
      return this.stringValue;
    }
  }

  /**
   * The spelling of each comparison operator, used both to find and split it in parse and to
   * choose the comparison in getValue.
   */
  enum Operator {
    EQUALS("="), MATCH("~"), ONEOF("oneof"), BODY_EQUALS("body_equals");
    
    private String strValue;

    Operator(String strValue) {
      this.strValue = strValue;
    }

    public String getStringValue() {
      return this.strValue;
    }
  }

  /**
   * The characters that split a condition into tokens.
   */
  enum LogicOperator {
    OR('|'), AND('&'), NOT('!'), LEFT_BRAKET('('), RIGHT_BRAKET(')');
    
    private char charValue;

    LogicOperator(char value) {
      this.charValue = value;
    }

    public char getCharValue() {
      return this.charValue;
    }

    /**
     * Returns null for any other character; parseCondition calls it only with one of these five.
     */
    public static LogicOperator parse(char v) {
      for (LogicOperator lo : LogicOperator.values()) {
        if (lo.getCharValue() == v) {
          return lo;
        }
      }
      return null;
    }
  }

}
