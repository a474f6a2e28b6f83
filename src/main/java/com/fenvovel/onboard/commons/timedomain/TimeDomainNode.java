/*
 * Parses a time-domain expression into a binary tree and evaluates it for a day. parseTimeDomain
 * scans the text with an operator stack and an operand stack: a pair like (h8){h4} becomes a leaf
 * holding a time point and a duration, and +, * and - become inner OR, AND and BUT nodes. apply
 * yields at most one interval per leaf and merges the children's lists at inner nodes; match then
 * sorts and unites the result.
 */
package com.fenvovel.onboard.commons.timedomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public class TimeDomainNode {
    private TimeDomainNode left;
    private TimeDomainNode right;

    /**
     * One operator item for an inner node, or a time point then a duration for a leaf; apply
     * returns nothing while it is null.
     */
    private TimeDomainItem[] items;

    public static TimeDomainNode parseTimeDomain(CharSequence value) {
        Deque<Character> operators = new LinkedList<Character>();
        Deque<TimeDomainNode> operands = new LinkedList<TimeDomainNode>();

        char last, c = 0;
        // index is where operand text begins, just after the last operator; its start at -1 means
        // text before the first operator is never read.
        int i = 0, index = -1;

        CharSequence refined = refine(value);
        while (i < refined.length()) {
            last = c;
            c = refined.charAt(i++);

            if (!isOperator(c, last)) {
                continue;
            }

            // Only non-empty text between two operators is parsed, so a final operand must be
            // closed by ']' to be read.
            if (index > 0 && index < i - 1) {
                TimeDomainNode node = new TimeDomainNode();
                if (!node.parseDuration(refined.subSequence(index, i - 1))) {
                    return null;
                }

                operands.push(node);
            }

            index = i;

            if (operators.isEmpty()) {
                operators.push(c);
                continue;
            }

            // +, * and - share one precedence and associate left: one on top is reduced before any
            // operator except '['; a '[' waits for its ']', and case 0 drops the matched pair.
            switch (compare(operators.peek(), c)) {
            case 1:
                TimeDomainNode result = new TimeDomainNode();
                if (!result.parseOperator(operators.pop())) {
                    return null;
                }

                // The right child is popped first as it was pushed last, which matters for BUT.
                result.right = operands.pop();
                result.left = operands.pop();
                operands.push(result);

                // Re-read the current operator against the new top of the stack.
                i -= 1;
                // c becomes the character before the operator so the re-read sees the same last
                // character for '-'; index now equals the next i, so no operand is parsed twice.
                c = refined.charAt(i - 1);
                break;
            case -1:
                operators.push(c);
                break;
            case 0:
                operators.pop();
                break;
            }
        }

        assert operators.isEmpty();
        assert operands.size() <= 1;

        return operands.poll();
    }

    /**
     * Removes every space; text containing 'z' is emptied instead, so parseTimeDomain returns null
     * for it.
     */
    private static CharSequence refine(CharSequence value) {
        StringBuilder sb = new StringBuilder(value);
        String enable = Character.toString('z');
        if (sb.indexOf(enable) < 0) {
            String blank = Character.toString(' ');
            for (int index = sb.indexOf(blank); index >= 0; index = sb.indexOf(blank, index)) {
                sb.deleteCharAt(index);
            }
        } else {
            sb.setLength(0);
        }

        return sb;
    }

    /**
     * '-' counts as an operator only right after ']'; elsewhere it stays in operand text.
     */
    private static boolean isOperator(char c, char last) {
        boolean result = false;
        switch (c) {
        case '+':
        case '*':
        case '[':
        case ']':
            result = true;
            break;
        case '-':
            result = last == ']';
            break;
        }
        return result;
    }

    private static int compare(char c1, char c2) {
        int result = 0;
        switch (c1) {
        case '[':
            result = c2 == ']' ? 0 : -1;
            break;
        case ']':
            result = 1;
            break;
        case '+':
        case '-':
        case '*':
            result = c2 == '[' ? -1 : 1;
            break;
        }

        return result;
    }

    public List<TimeDomainInterval> match(Calendar time, boolean includeAllDay) {
        // Moving to 23:59:59 makes leaf patterns such as h8, which step back while after the time,
        // land on this day instead of the one before.
        if (includeAllDay) {
            time = (Calendar) time.clone();
            time.set(Calendar.HOUR_OF_DAY, 23);
            time.set(Calendar.MINUTE, 59);
            time.set(Calendar.SECOND, 59);
        }

        List<TimeDomainInterval> result = apply(time);
        // Sorted by start, longest first, the list is swept once: each span is united into the
        // running one, and on no overlap the running span is kept and the next takes over.
        if (result.size() > 1) {
            Collections.sort(result);

            List<TimeDomainInterval> all = new LinkedList<TimeDomainInterval>();

            int i = 0;

            TimeDomainInterval tdi = result.get(i++);
            while (i < result.size()) {
                TimeDomainInterval other = result.get(i++);
                if (!tdi.merge(other, TimeDomainItem.Operand.OR)) {
                    all.add(tdi);
                    tdi = other;
                }
            }
            all.add(tdi);

            result = all;
        }
        return result;
    }

    private List<TimeDomainInterval> apply(Calendar now) {
        List<TimeDomainInterval> result = Collections.emptyList();
        if (items == null || now == null) {
            return result;
        }

        if (items.length == 1) {
            result = left.apply(now);
            if (result.isEmpty()) {
                if (items[0].getType() == TimeDomainItem.Operand.OR) {
                    return right.apply(now);
                } else {
                    return Collections.emptyList();
                }
            }

            List<TimeDomainInterval> resultOfOther = right.apply(now);
            if (resultOfOther.isEmpty()) {
                // An empty right side empties AND and leaves OR and BUT with the left result.
                return items[0].getType() == TimeDomainItem.Operand.AND ? Collections.<TimeDomainInterval>emptyList() : result;
            }

            List<TimeDomainInterval> all = new ArrayList<TimeDomainInterval>();
            // Each left interval is changed in place by every right interval in turn; a split adds
            // its second segment, and the first is added while valid.
            for (TimeDomainInterval tdi1 : result) {
                for (TimeDomainInterval tdi2 : resultOfOther) {
                    if (!tdi1.merge(tdi2, items[0].getType())) {
                        all.add(tdi1.getAddition());
                    }

                    if (tdi1.isValid()) {
                        all.add(tdi1);
                    }
                }
            }

            return all;
        } else {
            // E.g. h8 with duration h4 and now at 10:00 gives 08:00–12:00; at 07:00 the point
            // steps back a day, the clipped span is invalid and the list stays empty.
            TimeDomainInterval tdi = new TimeDomainInterval(now);

            Calendar timePoint = items[0].forward(now);
            assert items[0].isTimePoint();

            tdi.apply(timePoint, items[1].move(timePoint));

            if (tdi.isValid()) {
                result = Arrays.asList(tdi);
            }

            return result;
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            sb.append('[');
            if (items.length == 2) {
                for (TimeDomainItem item : items) {
                    sb.append(item.isTimePoint() ? '(' : '{').append(item).append(item.isTimePoint() ? ')' : '}');
                }
            } else {
                sb.append(left).append(items[0]).append(right);
            }
            sb.append(']');
        }

        return sb.toString();
    }

    /**
     * E.g. (h8){h4} gives a time-point item h8 and a duration item h4; text outside brackets is
     * skipped.
     */
    private boolean parseDuration(CharSequence value) {
        items = new TimeDomainItem[2];
        items[0] = new TimeDomainItem();
        items[1] = new TimeDomainItem();

        int i = 0, index = 0, st = 0;
        while (i < value.length()) {
            switch (value.charAt(i++)) {
            case '(':
                // Falls through so a time point also gets the BASE type and start position.
                items[index].setTimePoint(true);
            case '{':
                items[index].setType(TimeDomainItem.Operand.BASE);

                st = i;
                break;
            case ')':
            case '}':
                items[index++].setValue(value.subSequence(st, i - 1));
            }
        }

        return index == 2 && items[0].isValid() && items[1].isValid();
    }

    private boolean parseOperator(char c) {
        items = new TimeDomainItem[1];
        items[0] = new TimeDomainItem();

        boolean ret = true;
        switch (c) {
        case '*':
            items[0].setType(TimeDomainItem.Operand.AND);
            break;
        case '+':
            items[0].setType(TimeDomainItem.Operand.OR);
            break;
        case '-':
            items[0].setType(TimeDomainItem.Operand.BUT);
            break;
        default:
            ret = false;
        }

        return ret;
    }
}
