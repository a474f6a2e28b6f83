/*
 * Parses a textual boolean condition over address fields into a flat list of operand and
 * logic-operator tokens, checks its grammar on construction, and evaluates it against a given
 * address on demand. The constructor runs parseCondition, which splits on unquoted operator
 * characters and hands each operand string to Expression.parse; verify then rejects misplaced
 * operators and unbalanced brackets. isApplicable reduces the token list pass by pass with a
 * stack, evaluating each Expression through getValue, which uses getValues to fetch strings from
 * the display elements, the rich or input address, or literals. AND and OR have equal rank and run
 * left to right, while brackets and NOT are folded in as soon as their operand is known. Instances
 * compare and hash by their raw text only.
 */
package com.fenvovel.query.knowledge.address.display;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.commons.utils.AddressMaskCode;
import com.fenvovel.onboard.commons.utils.AddressMaskCode.Code;
import com.fenvovel.onboard.commons.utils.AddressMaskCode.Field;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate.TemplateType;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Condition {

    /**
     * Raw condition text, kept for equality, toString and error messages.
     */
    private String condition;
    /**
     * Tokens in source order; isApplicable copies the elements into its own list before reducing,
     * so this list is reused on every call.
     */
    private List<ConditionElement> cond;

    /**
     * Parsing and validation run here, so a malformed condition throws a RuntimeException at
     * construction rather than at evaluation; an empty string yields no tokens.
     */
    public Condition(String cond) {
        this.condition = cond;
        this.cond = parseCondition(cond);
    }

    /**
     * Collects operand text until an unquoted |, &, !, ( or ) appears; each operand becomes an
     * Expression and each operator a LogicOperator, each tagged with a string position. For
     * city="A|B" & !(rt=x) the tokens are Expression, AND, NOT, LEFT_BRAKET, Expression,
     * RIGHT_BRAKET, because the | sits inside quotes.
     */
    private List<ConditionElement> parseCondition(String condition) {
        List<ConditionElement> result = new ArrayList();
        // operator characters inside double quotes are part of the expression
        boolean isLogicalOperator = true;
        StringBuilder exp = new StringBuilder();
        char[] chs = condition.toCharArray();
        for (int idx = 0; idx < chs.length; idx++) {
            char ch = chs[idx];
            // The quote character itself still falls through to the appending branches below, so
            // it stays in the operand text that Expression.parse inspects.
            if (ch == '"') {
                isLogicalOperator = !isLogicalOperator;
            }
            if ((ch == LogicOperator.AND.getCharValue() || ch == LogicOperator.OR.getCharValue()
                    || ch == LogicOperator.NOT.getCharValue() || ch == LogicOperator.LEFT_BRAKET.getCharValue()
                    || ch == LogicOperator.RIGHT_BRAKET.getCharValue()) && isLogicalOperator) {
                // Whitespace-only text between two operators is dropped rather than parsed. The
                // operand is tagged with idx - 1, the character just before the operator, which is
                // where an error message would point.
                if (exp.length() > 0 && StringUtils.isNotEmpty(exp.toString().trim())) {
                    Expression elmt = Expression.parse(exp.toString());
                    result.add(new ConditionElement(elmt, idx - 1));
                }
                LogicOperator elmt = LogicOperator.parse(ch);
                result.add(new ConditionElement(elmt, idx));
                exp = new StringBuilder();
            } else if (idx == chs.length - 1) {
                exp.append(ch);
                if (StringUtils.isNotEmpty(exp.toString().trim())) {
                    Expression elmt = Expression.parse(exp.toString());
                    result.add(new ConditionElement(elmt, idx));
                }
            } else {
                exp.append(ch);
            }
        }
        // Grammar is checked on the whole token list before it is stored, so isApplicable can rely
        // on operator placement and bracket counts.
        verify(result);

        return result;
    }

    /**
     * Equality uses only the raw text, matching hashCode, so conditions that differ only in
     * spacing are unequal even though they parse to the same tokens.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Condition condition1 = (Condition) o;
        return new EqualsBuilder()
                .append(condition, condition1.condition)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(condition)
                .toHashCode();
    }

    /**
     * Checks each token against the one before it: an operand may not follow an operand or ')';
     * '&', '|' and ')' need an operand or ')' before them; '!' and '(' may not follow an operand
     * or ')'. The null predecessor at the start therefore rejects a leading '&', '|' or ')'.
     */
    private void verify(List<ConditionElement> elmts) {
        int leftBrakets = 0;
        int rightBrakets = 0;
        for (int idx = 0; idx < elmts.size(); idx++) {
            Object op = elmts.get(idx).element;
            Object preOp = idx == 0 ? null : elmts.get(idx - 1).element;
            if (op instanceof Expression) {
                if (preOp instanceof Expression || preOp == LogicOperator.RIGHT_BRAKET) {
                    throwInvalidConditionException(elmts.get(idx));
                }
            } else if (op instanceof LogicOperator) {
                // A condition may end only with an operand or ')'; any other trailing operator is
                // rejected.
                if (idx == elmts.size() - 1
                        && !(op instanceof Expression)
                        && op != LogicOperator.RIGHT_BRAKET) {
                    throwInvalidConditionException(elmts.get(idx));
                }
                // The cases without break fall through: ')' is counted and then given the same
                // predecessor check as '&' and '|', and '(' is counted and then checked like '!'.
                switch ((LogicOperator) op) {
                    case RIGHT_BRAKET:
                        rightBrakets++;
                    case AND:
                    case OR:
                        if (!(preOp instanceof Expression) && preOp != LogicOperator.RIGHT_BRAKET) {
                            throwInvalidConditionException(elmts.get(idx));
                        }
                        break;
                    case LEFT_BRAKET:
                        leftBrakets++;
                    case NOT:
                        if (preOp instanceof Expression || preOp == LogicOperator.RIGHT_BRAKET) {
                            throwInvalidConditionException(elmts.get(idx));
                        }
                        break;
                }
            } else {
                throwInvalidConditionException(elmts.get(idx));
            }
        }

        // Only totals are compared here; for example x=1 & (y=2 passes the adjacency checks but
        // fails here with one '(' and no ')'.
        if (leftBrakets != rightBrakets) {
            throw new RuntimeException("invalid condition: unclosed bracket [" + this.condition + "]");
        }
    }

    /**
     * Wraps the offending character in [[ ]]; for x=1 && y=2 the second & is at index 5, giving
     * invalid condition x=1 &[[&]] y=2.
     */
    private void throwInvalidConditionException(ConditionElement condElement) {
        throw new RuntimeException("invalid condition " + StringUtils.substring(this.condition, 0, condElement.idx)
                + "[[" + this.condition.charAt(condElement.idx) + "]]" + StringUtils.substring(this.condition, condElement.idx + 1));
    }

    /**
     * A Boolean produced by an earlier reduction step is returned unchanged, an Expression is
     * evaluated against the address now, and an operator left in an operand position is an error.
     */
    private static Boolean getBooleanValue(Object obj, DisplayElements displayElements, GeoCodedAddress geoCodedAddress
            , StdAddress stdAddress, RegionStdCache regionStdCache, TemplateType templateType, List<String> lnls)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else if (obj instanceof Expression) {
            Expression exp = (Expression) obj;
            return exp.getValue(displayElements, geoCodedAddress, stdAddress, regionStdCache, templateType, lnls);
        }

        throw new RuntimeException("not boolean value or boolean expression " + obj);
    }

    /**
     * Returns false without evaluating when there are no display elements, and true for an empty
     * condition. Every failure, including grammar errors found during reduction and exceptions
     * from field lookups, is rethrown as one RuntimeException naming the condition.
     */
    public boolean isApplicable(DisplayElements displayElements, GeoCodedAddress geoCodedAddress, StdAddress inputAddress,
                                RegionStdCache regionStdCache, TemplateType templateType, List<String> lnls) {
        if (displayElements == null) {
            return false;
        }
        if (isEmptyCondition()) {
            return true;
        }
        try {
            // reduce the element list pass by pass with a stack until a single value remains
            int size = Integer.MAX_VALUE;
            List<Object> ops = new ArrayList<>();
            for (ConditionElement cond : cond) {
                ops.add(cond.element);
            }
            while (ops.size() > 1) {
                // A pass that removed nothing would repeat forever, so it is reported as an
                // invalid condition.
                if (size == ops.size()) {
                    throw new RuntimeException("invalid condition [" + this.condition + "]");
                } else {
                    size = ops.size();
                }
                Iterator<Object> op = ops.iterator();
                // newOps serves as a stack whose top is the first element: push, pop and getFirst
                // all work at the front, which is why the list is reversed after the pass.
                LinkedList<Object> newOps = new LinkedList<>();
                while (op.hasNext()) {
                    Object next = op.next();
                    if (next instanceof LogicOperator) {
                        // On ')' the top must be the bracket's single operand. With '(' under it
                        // the brackets are dropped and a '!' just before them is applied; for !(a
                        // & b) the inner AND is already reduced, so the stack holds value, '(',
                        // '!' and collapses to the negated value in one pass.
                        if (next == LogicOperator.RIGHT_BRAKET) {
                            Object rval = newOps.pop();
                            Object lbk = newOps.pop();
                            if (!(rval instanceof Boolean) && !(rval instanceof Expression)) {
                                throw new RuntimeException("invalid condition [" + this.condition + "]");
                            }
                            if (lbk == LogicOperator.LEFT_BRAKET) {
                                if (newOps.size() > 0) {
                                    Object preOp = newOps.pop();
                                    if (preOp == LogicOperator.NOT) {
                                        boolean val = !getBooleanValue(rval, displayElements, geoCodedAddress, inputAddress
                                                , regionStdCache, templateType, lnls);
                                        newOps.push(val);
                                    } else {
                                        newOps.push(preOp);
                                        newOps.push(rval);
                                    }
                                } else {
                                    newOps.push(rval);
                                }
                            } else if (lbk instanceof LogicOperator) {
                                newOps.push(lbk);
                                newOps.push(rval);
                                newOps.push(next);
                            } else {
                                throw new RuntimeException("invalid condition [" + this.condition + "]");
                            }
                        } else {
                            // Other operators wait on the stack until the operand after them
                            // arrives.
                            newOps.push(next);
                        }
                    } else {
                        // An operand with nothing before it, such as the first token, waits for a
                        // following operator.
                        if (newOps.isEmpty()) {
                            newOps.push(next);
                            continue;
                        }
                        // Otherwise the token under the operand decides what happens; two operands
                        // in a row are rejected below.
                        Object pre = newOps.pop();
                        if (pre instanceof LogicOperator) {
                            switch ((LogicOperator) pre) {
                                // NOT negates at once but leaves the result on top, so an operator
                                // beneath it is combined only in a later pass.
                                case NOT:
                                    boolean val = !getBooleanValue(next, displayElements, geoCodedAddress, inputAddress
                                            , regionStdCache, templateType, lnls);
                                    newOps.push(val);
                                    break;
                                // Inside an open bracket the operand waits for the matching ')'.
                                case LEFT_BRAKET:
                                    newOps.push(pre);
                                    newOps.push(next);
                                    break;
                                // With an operand below the '|', the two combine at once, so '&'
                                // and '|' have equal rank and run left to right: a | b & c is (a |
                                // b) & c. If an operator lies below instead, such as a ')' kept
                                // from a deferred bracket, there is no left value yet and both are
                                // pushed back. The || skips evaluating the right Expression once
                                // the left is true.
                                case OR:
                                    if (newOps.getFirst() instanceof LogicOperator) {
                                        newOps.push(pre);
                                        newOps.push(next);
                                    } else {
                                        boolean b1 = getBooleanValue(newOps.pop(), displayElements, geoCodedAddress
                                                , inputAddress, regionStdCache, templateType, lnls);
                                        newOps.push(b1 || getBooleanValue(next, displayElements, geoCodedAddress, inputAddress, regionStdCache, templateType, lnls));
                                    }
                                    break;
                                // Works like the OR case; && skips evaluating the right Expression
                                // when the left value is false.
                                case AND:
                                    if (newOps.getFirst() instanceof LogicOperator) {
                                        newOps.push(pre);
                                        newOps.push(next);
                                    } else {
                                        boolean b1 = getBooleanValue(newOps.pop(), displayElements, geoCodedAddress
                                                , inputAddress, regionStdCache, templateType, lnls);
                                        newOps.push(b1 && getBooleanValue(next, displayElements, geoCodedAddress, inputAddress,
                                                regionStdCache, templateType, lnls));
                                    }
                                    break;
                                // ')' is only kept on the stack by a deferred bracket, and verify
                                // allows no operand right after it.
                                case RIGHT_BRAKET:
                                    throw new RuntimeException("invalid condition [" + this.condition + "]");
                            }
                        } else {
                            // The popped token is an operand, so two operands sit side by side.
                            throw new RuntimeException("invalid condition [" + this.condition + "]");
                        }
                    }
                }
                // Reversing restores reading order for the next pass, since the stack top is the
                // last token seen.
                ops = newOps;
                Collections.reverse(ops);
            }
            // The remaining token is a Boolean or a lone Expression, as with a single comparison
            // that never enters the loop.
            return getBooleanValue(ops.get(0), displayElements, geoCodedAddress, inputAddress, regionStdCache, templateType, lnls);
        } catch (Exception e) {
            throw new RuntimeException("invalid condition [" + this.condition + "]", e);
        }
    }

    @Override
    public String toString() {
        return condition;
    }

    /**
     * Backs the shortcut in isApplicable that treats an empty condition as satisfied.
     */
    public boolean isEmptyCondition() {
        return StringUtils.isEmpty(condition);
    }

    /**
     * One comparison between two operands, such as city = county or street ~ "main.*", built by
     * parse and evaluated by getValue. Each side is resolved to strings by getValues; the result
     * is true when any left string matches any right string under the operator, or, for the
     * equality operators, when both sides are missing.
     */
    static class Expression {

        private String left;
        private String right;
        private String operator;
        /**
         * Lowercased literal values of a quoted right side without placeholders: one value, or for
         * oneof the values split on '|'. When set, equality tests look up left values here, and
         * getValues returns these values for the quoted side.
         */
        private HashSet<String> staticValues;

        /**
         * The seven shapes an operand expression may take; verify requires a full match of one.
         * Field names are word characters, and only the oneof shape allows a left side joined with
         * '+', such as city+county.
         */
        public static final String FIELDS_EQUAL_EXPRESSION_REGEX = "(\\w+)\\s*=\\s*(\\w+)";
        public static final String FIELD_EQUAL_STRING_EXPRESSION_REGEX = "(\\w+)\\s*=\\s*\"(.*)\"";
        public static final String FIELD_MATCH_STRING_EXPRESSION_REGEX = "(\\w+)\\s*~\\s*\"(.*)\"";
        public static final String FIELD_ONEOF_STRING_EXPRESSION_REGEX = "((\\w+\\+?)+)\\s*oneof\\s*\"(.*)\"";
        public static final String FIELDS_BODY_EQUAL_EXPRESSION_REGEX = "(\\w+)\\s+body_equals\\s+(\\w+)";
        public static final String FIELDS_START_WITH_EXPRESSION_REGEX = "(\\w+)\\s+start_with\\s+(\\w+)";
        public static final String FIELDS_START_WITH_STRING_EXPRESSION_REGEX = "(\\w+)\\s+start_with\\s+\"(.*)\"";

        /**
         * Equality variants compare case-insensitively, MATCH treats the right value as a regex
         * that must match the whole left value, and START_WITH tests a case-insensitive prefix.
         */
        public boolean getValue(DisplayElements displayElements, GeoCodedAddress geoCodedAddress, StdAddress stdAddress,
                                RegionStdCache regionStdCache, TemplateType templateType, List<String> lnls)
                throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
            boolean result = false;

            String[] leftVals = getValues(displayElements, geoCodedAddress, stdAddress, regionStdCache, templateType, lnls, left);
            String[] rightVals = getValues(displayElements, geoCodedAddress, stdAddress, regionStdCache, templateType, lnls, right);

            // body_equals compares like '=' here, because getValues has already reduced both sides
            // to their bodies.
            if (Operator.EQUALS.getStringValue().equals(operator) || Operator.ONEOF.getStringValue().equals(operator) || Operator.BODY_EQUALS.getStringValue().equals(operator)) {
                // Two missing values count as equal, so city = county holds when neither is set.
                if (leftVals == null && rightVals == null) {
                    return true;
                }
                // Left values are lowercased to meet the already lowercased literals; with oneof
                // "A|B", a left value "a" or "A" is found.
                if (leftVals != null && staticValues != null) {
                    for (String str1 : leftVals) {
                        if (staticValues.contains(str1.toLowerCase(Locale.ROOT))) {
                            return true;
                        }
                    }
                } else if (leftVals != null && rightVals != null) {
                    if (leftVals != null && rightVals != null) {
                        // Any pair equal ignoring case is enough; a null on either side never
                        // matches.
                        for (String str1 : leftVals) {
                            for (String str2 : rightVals) {
                                if (str1 != null && str2 != null & str1.equalsIgnoreCase(str2)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            } else if (Operator.MATCH.getStringValue().equals(operator)) {
                // Value and pattern are both lowercased before String.matches, which must cover
                // the whole value; a missing side yields false.
                if (leftVals != null && rightVals != null) {
                    for (String str1 : leftVals) {
                        for (String str2 : rightVals) {
                            if (str1 != null && str2 != null && str1.toLowerCase(Locale.ROOT).matches(str2.toLowerCase(Locale.ROOT))) {
                                return true;
                            }
                        }
                    }
                }
            } else if (Operator.START_WITH.getStringValue().equals(operator)) {
                // Case-insensitive prefix test over all pairs; a missing side yields false.
                if (leftVals != null && rightVals != null) {
                    for (String str1 : leftVals) {
                        for (String str2 : rightVals) {
                            if (str1 != null && str2 != null && str1.toLowerCase(Locale.ROOT).startsWith(str2.toLowerCase(Locale.ROOT))) {
                                return true;
                            }
                        }
                    }
                }
            } else {
                throw new RuntimeException("Operator [" + this.operator + "] is not supported!");
            }
            return result;
        }

        /**
         * Tests the operand text against its possible forms in a fixed order: CAPITAL_OF flags,
         * the literals true and false, rt, product, templateType, '+'-joined fields, quoted text,
         * input_ fields, underscore fields of the rich address, then plain display fields. A null
         * result means the value is missing.
         */
        private String[] getValues(DisplayElements displayElements, GeoCodedAddress geoCodedAddress, StdAddress stdAddress
                , RegionStdCache regionStdCache, TemplateType templateType, List<String> lnls, String region)
                throws IllegalAccessException, InvocationTargetException {
            String[] vals = null;
            // The rich address is optional; the branches that need it either fall through or
            // return null without it.
            RichAddress rnla = geoCodedAddress == null ? null : geoCodedAddress.getRichAddress();
            // Text before the first underscore names the Field and the rest the Code, so
            // CITY_CAPITAL_OF_COUNTY gives Field CITY and Code CAPITAL_OF_COUNTY; an unknown name
            // makes valueOf throw. Without a rich address this branch is skipped and the name ends
            // in the underscore branch below, which yields null.
            if (region.contains("CAPITAL_OF") && rnla != null) {
                int idx = region.indexOf("_");
                Field field = Field.valueOf(region.substring(0, idx));
                Code code = Code.valueOf(region.substring(idx + 1));
                AddressMaskCode addrMaskCode = rnla.getMaskCode();
                // A mask code, when present, answers directly with the text of isCode's result.
                if (addrMaskCode != null) {
                    vals = new String[]{String.valueOf(addrMaskCode.isCode(field, code))};
                } else {
                    // Without a mask code, fixed tables from AddressMaskCode are checked against
                    // the display elements; CAPITAL_OF_STATE never matches this way.
                    switch (code) {
                        case CAPITAL_OF_STATE:
                            break;
                        case CAPITAL_OF_CITY:
                            if (field.equals(Field.CITY)) {
                                String city = displayElements.getCity();
                                // The name must be in the first table and the name joined to its
                                // county with '+' in the paired table, which ties the match to a
                                // specific county.
                                if (!StringUtils.isEmpty(city)
                                        && AddressMaskCode.CAPITAL_OF_ORDER_8_CITY.contains(city)) {
                                    String county = displayElements.getCounty();
                                    if (ArrayUtils.contains(AddressMaskCode.CAPITAL_OF_ORDER_8_CITY_PLUS_COUNTY, city + "+" + county)) {
                                        vals = new String[]{"true"};
                                    }
                                }
                            } else if (field.equals(Field.LOCALITY)) {
                                String locality = displayElements.getLocality();
                                if (!StringUtils.isEmpty(locality)
                                        && AddressMaskCode.CAPITAL_OF_ORDER_8_LOCALITY.contains(locality)) {
                                    String city = displayElements.getCity();
                                    if (ArrayUtils.contains(AddressMaskCode.CAPITAL_OF_ORDER_8_LOCALITY_PLUS_CITY, locality + "+" + city)) {
                                        vals = new String[]{"true"};
                                    }
                                }
                            }
                            break;
                        case CAPITAL_OF_COUNTY:
                            if (field.equals(Field.CITY)) {
                                String city = displayElements.getCity();
                                if (!StringUtils.isEmpty(city)
                                        && AddressMaskCode.CAPITAL_OF_ORDER_2_CITY.contains(city)) {
                                    String county = displayElements.getCounty();
                                    if (ArrayUtils.contains(AddressMaskCode.CAPITAL_OF_ORDER_2_CITY_PLUS_COUNTY, city + "+" + county)) {
                                        vals = new String[]{"true"};
                                    }
                                }
                            }
                            break;
                        default:
                            vals = new String[]{"false"};
                            break;
                    }
                    // Cases that matched nothing above read as false rather than missing.
                    if (vals == null) {
                        vals = new String[]{"false"};
                    }
                }
            } else if (region.equalsIgnoreCase("true")) {
                // Bare true and false, in any case, are literal values rather than field names.
                vals = new String[]{"true"};
            } else if (region.equalsIgnoreCase("false")) {
                vals = new String[]{"false"};
            } else if (region.equalsIgnoreCase("rt")) {
                // rt comes from the rich address and is missing without one.
                vals = rnla == null ? null : new String[]{rnla.getRt()};
            } else if (region.equalsIgnoreCase("product")) {
                // A product label chosen by the QueryIdentifierHelper checks, falling back to
                // "other".
                String product = "other";
                if (QueryIdentifierHelper.isFord()) {
                    product = "ford";
                } else if (QueryIdentifierHelper.isDenali()) {
                    product = "denali";
                }
                vals = new String[]{product};
            } else if (region.equalsIgnoreCase("templateType")) {
                // Compared by the enum constant's name.
                vals = new String[]{templateType.name()};
            } else if (!region.startsWith("\"") && region.contains("+")) {

                // Unquoted text with '+' joins the listed display fields with '+', giving one
                // value such as X+Y for city+county; a field with no value contributes the text
                // null, as StringBuffer appends a null String that way.
                String[] fields = region.split("\\+");
                StringBuffer sb = new StringBuffer();
                for (String field : fields) {
                    sb.append("+").append(DisplayElementsHelper.getValue(displayElements, field));
                }
                vals = new String[]{sb.substring(1)};
            } else if (region.startsWith("\"") && region.endsWith("\"")) {
                // Quoted text is either a set of fixed literals parsed in advance or a template
                // whose {field} placeholders are filled in.
                if (staticValues != null) {
                    vals = staticValues.toArray(new String[staticValues.size()]);
                } else {
                    // replace each {field} placeholder with the field's value
                    StringBuffer sb = new StringBuffer();
                    // Quotes are stripped before matching; a template "{city}, {state}" with city
                    // X and state Y becomes "X, Y", and a field with no value becomes the text
                    // null.
                    Matcher fieldMatcher = Pattern.compile("\\{(\\w+)\\}").matcher(region.substring(1, region.length() - 1));
                    while (fieldMatcher.find()) {
                        String val = "null";
                        String field = fieldMatcher.group(1);
                        // Placeholders with an underscore read the rich address, trying each
                        // locale in lnls in order and keeping the first value found; vals is only
                        // scratch here and is replaced after the loop.
                        if (field.contains("_")) {
                            if (CollectionUtils.isNotEmpty(lnls)) {
                                for (String lnl : lnls) {
                                    vals = RichAddressHelper.getValue(field, rnla, lnl);
                                    if (vals != null && vals.length > 0) {
                                        val = vals[0];
                                        break;
                                    }
                                }
                            } else {
                                vals = RichAddressHelper.getValue(field, rnla);
                                if (vals != null && vals.length > 0) {
                                    val = vals[0];
                                }
                            }
                        } else {
                            val = DisplayElementsHelper.getValue(displayElements, field);
                            if (val == null) {
                                val = "null";
                            }
                        }

                        // quoteReplacement keeps '$' and '\' in field values from being read as
                        // group references.
                        fieldMatcher.appendReplacement(sb, Matcher.quoteReplacement(val));
                    }
                    fieldMatcher.appendTail(sb);
                    vals = new String[]{sb.toString()};
                }
            } else if (region.startsWith("input_") && stdAddress != null) {

                // input_ names read the address as entered; without an input address this branch
                // is skipped and the name is handled as an underscore field of the rich address.
                String val = null;
                // Street always comes from the input address; other fields come from the requested
                // admin when one is present, wrapped in a StdAddress with regionStdCache.
                if (region.contains("street") || geoCodedAddress == null || geoCodedAddress.getRequestedAdmin() == null) {
                    val = StdAddressHelper.getValue(stdAddress, region.substring("input_".length()));
                } else {
                    val = StdAddressHelper.getValue(new StdAddress(geoCodedAddress.getRequestedAdmin(), regionStdCache), region.substring("input_".length()));
                }
                // For body_equals the value is reduced to its body, with the name after input_
                // choosing the field kind.
                if (StringUtils.isNotEmpty(val) && Operator.BODY_EQUALS.getStringValue().equals(operator)) {
                    val = this.getBody(val, region.substring("input_".length()), regionStdCache);
                }
                vals = StringUtils.isEmpty(val) ? null : new String[]{val};
            } else if (region.contains("_")) {
                // Other underscore names are rich-address fields and stay null without a rich
                // address. With locales given, the first locale returning any values wins; if none
                // does, the last locale's result is kept.
                if (rnla != null) {
                    if (CollectionUtils.isNotEmpty(lnls)) {
                        for (String locale : lnls) {
                            vals = RichAddressHelper.getValue(region, rnla, locale);
                            if (vals != null && vals.length > 0) {
                                break;
                            }
                        }
                    } else {
                        vals = RichAddressHelper.getValue(region, rnla);
                    }
                    // Each value is reduced to its body, with the text before the first underscore
                    // as the field kind, so a name starting with street_ uses street rules.
                    if (vals != null && vals.length > 0 && Operator.BODY_EQUALS.getStringValue().equals(operator)) {
                        String fieldName = region.split("_")[0];
                        String[] _vals = new String[vals.length];
                        for (int i = 0; i < _vals.length; i++) {
                            String val = vals[i];
                            val = this.getBody(val, fieldName, regionStdCache);
                            _vals[i] = val;
                        }
                        vals = _vals;
                    }
                }
            } else {
                // Plain names are display element fields; an empty value counts as missing.
                String val = DisplayElementsHelper.getValue(displayElements, region);
                if (StringUtils.isNotEmpty(val) && Operator.BODY_EQUALS.getStringValue().equals(operator)) {
                    val = getBody(val, region, regionStdCache);
                }
                vals = StringUtils.isEmpty(val) ? null : new String[]{val};
            }

            return vals;
        }

        /**
         * Replaces a value with the body of its standardized form from regionStdCache for street,
         * locality, city, county and state; any other field, a missing cache or a null lookup
         * leaves the value unchanged.
         */
        private String getBody(String val, String fieldName, RegionStdCache regionStdCache) {
            if (regionStdCache != null) {
                if (fieldName.equalsIgnoreCase("street")) {
                    Street street = regionStdCache.getStdStreet(val);
                    if (street != null) {
                        val = street.getBody();
                    }
                } else if (fieldName.equalsIgnoreCase("locality") || fieldName.equalsIgnoreCase("city") || fieldName.equalsIgnoreCase("county")) {
                    Admin admin = regionStdCache.getStdAdmin(val);
                    if (admin != null) {
                        val = admin.getBody();
                    }
                } else if (fieldName.equalsIgnoreCase("state")) {
                    NormalizeName name = regionStdCache.getStdSate(val);
                    if (name != null) {
                        val = name.getBody();
                    }
                }
            }
            return val;
        }

        /**
         * Validates the whole shape first, then picks the operator by the first token found before
         * any quoted literal in the order =, ~, oneof, body_equals, start_with and splits on it.
         */
        public static Expression parse(String exp) {
            exp = exp.trim();
            Expression expression = new Expression();
            expression.verify(exp);
            // For street ~ "x=y" the head is street ~ , so MATCH is chosen even though the literal
            // contains '='.
            String head = exp.contains("\"") ? exp.substring(0, exp.indexOf('"')) : exp;
            if (head.contains(Operator.EQUALS.getStringValue())) {
                // The limit of 2 splits at the first occurrence only, leaving any later operator
                // text inside the right side.
                String[] d = exp.split(Operator.EQUALS.getStringValue(), 2);
                expression.left = d[0].trim();
                expression.right = d[1].trim();
                expression.operator = Operator.EQUALS.getStringValue();
            } else if (head.contains(Operator.MATCH.getStringValue())) {
                String[] d = exp.split(Operator.MATCH.getStringValue(), 2);
                expression.left = d[0].trim();
                expression.right = d[1].trim();
                expression.operator = Operator.MATCH.getStringValue();
            } else if (head.contains(Operator.ONEOF.getStringValue())) {
                String[] d = exp.split(Operator.ONEOF.getStringValue(), 2);
                expression.left = d[0].trim();
                expression.right = d[1].trim();
                expression.operator = Operator.ONEOF.getStringValue();
            } else if (head.contains(Operator.BODY_EQUALS.getStringValue())) {
                String[] d = exp.split(Operator.BODY_EQUALS.getStringValue(), 2);
                expression.left = d[0].trim();
                expression.right = d[1].trim();
                expression.operator = Operator.BODY_EQUALS.getStringValue();
            } else if (head.contains(Operator.START_WITH.getStringValue())) {
                String[] d = exp.split(Operator.START_WITH.getStringValue(), 2);
                expression.left = d[0].trim();
                expression.right = d[1].trim();
                expression.operator = Operator.START_WITH.getStringValue();
            }

            // A quoted right side without '{' is a fixed literal, lowercased once here so
            // evaluation needs no field lookup for it.
            if (expression.right.matches("\".*\"") && !expression.right.contains("{")) {
                expression.staticValues = new HashSet<>();

                if (expression.operator.equals(Operator.ONEOF.getStringValue())) {
                    // For oneof the literal is split on '|', so city oneof "A|B" gives {a, b};
                    // that '|' survived tokenizing because it was inside quotes.
                    expression.staticValues.addAll(Arrays.asList(expression.right.substring(1, expression.right.length() - 1).toLowerCase(Locale.ROOT).split("\\|")));
                } else {
                    expression.staticValues.add(expression.right.substring(1, expression.right.length() - 1).toLowerCase(Locale.ROOT));
                }
            }
            return expression;
        }

        /**
         * Rejects operand text that fully matches none of the shapes; city = "x" passes, while a
         * bare city or city == county does not.
         */
        private void verify(String exp) {
            if (exp.matches(FIELDS_EQUAL_EXPRESSION_REGEX)
                    || exp.matches(FIELD_EQUAL_STRING_EXPRESSION_REGEX)
                    || exp.matches(FIELD_MATCH_STRING_EXPRESSION_REGEX)
                    || exp.matches(FIELD_ONEOF_STRING_EXPRESSION_REGEX)
                    || exp.matches(FIELDS_BODY_EQUAL_EXPRESSION_REGEX)
                    || exp.matches(FIELDS_START_WITH_EXPRESSION_REGEX)
                    || exp.matches(FIELDS_START_WITH_STRING_EXPRESSION_REGEX)
            ) {
                return;
            } else {
                throw new RuntimeException("invalid boolean expression [" + exp + "]");
            }
        }


        @Override
        public String toString() {
            // Rebuilds the text with single spaces around the operator, so it can differ from the
            // original spacing.
            return left + " " + operator + " " + right;
        }
    }

    /**
     * A parsed token, either an Expression or a LogicOperator, with the position in the condition
     * string that error messages point at.
     */
    class ConditionElement {
        Object element;
        int idx;

        public ConditionElement(Object element, int idx) {
            this.element = element;
            this.idx = idx;
        }
    }

    /**
     * The text each comparison operator is written as, used both to find it in parse and to
     * dispatch in getValue.
     */
    enum Operator {
        EQUALS("="),
        MATCH("~"),
        ONEOF("oneof"),
        BODY_EQUALS("body_equals"),
        START_WITH("start_with");

        private String strValue;

        Operator(String op) {
            strValue = op;
        }

        public String getStringValue() {
            return strValue;
        }
    }

    /**
     * The single characters that split a condition into tokens; each counts as an operator only
     * outside double quotes.
     */
    enum LogicOperator {
        OR('|'),
        AND('&'),
        NOT('!'),
        LEFT_BRAKET('('),
        RIGHT_BRAKET(')');

        private char charValue;

        LogicOperator(char op) {
            charValue = op;
        }

        public char getCharValue() {
            return charValue;
        }

        /**
         * Returns null for a character that is no operator; parseCondition calls it only after
         * testing the character against these same values.
         */
        public static LogicOperator parse(char op) {
            for (LogicOperator logicOperator : values()) {
                if (logicOperator.getCharValue() == op) {
                    return logicOperator;
                }
            }
            return null;
        }
    }
}
