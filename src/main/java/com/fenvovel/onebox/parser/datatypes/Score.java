/*
 * Records one score adjustment as an operator, a source label and a value. The fields are set only
 * by the constructor and have no setters, so an entry does not change after it is created.
 */
package com.fenvovel.onebox.parser.datatypes;

/**
 * Score entry for score adjustment
 */

public class Score {
    public enum Operator {
        Subtract, Add, Multiply, Divide, Assign
    }

    private Operator operator;
    private String source;
    private double value;

    public Score(Operator operator, String source, double value) {
        this.operator = operator;
        this.source = source;
        this.value = value;
    }

    public String getSource() {
        return source;
    }

    public double getValue() {
        return value;
    }

    public Operator getOperator() {
        return operator;
    }

    @Override
    public String toString() {
        return "(op:" + getReadableOp(operator) + ", src:" + source + ", val:" + value + ")";
    }

    /**
     * Maps each operator to a symbol for toString. The value "unknown" remains only if no case
     * matches, while a null operator makes the switch throw a NullPointerException.
     */
    private String getReadableOp(Operator operator) {
        String op = "unknown";
        switch (operator) {
        case Add:
            op = "+";
            break;
        case Subtract:
            op = "-";
            break;
        case Multiply:
            op = "*";
            break;
        case Divide:
            op = "/";
            break;
        case Assign:
            op = ":=";
            break;
        }
        return op;
    }
}
