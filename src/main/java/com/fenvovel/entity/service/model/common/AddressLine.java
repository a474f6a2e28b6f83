package com.fenvovel.entity.service.model.common;

/**
 * How many lines a formatted address takes.
 */
public enum AddressLine {
    one(1), two(2);

    private final int lineNumber;

    AddressLine(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
