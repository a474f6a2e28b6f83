/*
 * Holds the per-search context object and a debug log shared by the commands of one flow. Text is
 * only appended while debug is on, so with debug off getDebugInfo returns an empty string.
 */
package com.fenvovel.onboard.commons.searchprocess;

public class ContextWrapper<CTX> {
    private boolean isDebug = false;

    public String getDebugInfo() {
        return debugInfo.toString();
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public boolean getDebug() {
        return this.isDebug;
    }

    /**
     * Uses "; " as the delimiter, so appending "A=3" and then "B=5" yields "A=3; B=5; ".
     */
    public void appendDebugInfo(String debugInfo) {
        appendDebugInfo(debugInfo, "; ");

    }

    public void appendDebugInfo(String debugInfo, String delimeter) {
        // Text appended while debug is off is dropped, not buffered, so setDebug must come before
        // any append.
        if (isDebug) {
            this.debugInfo.append(debugInfo + delimeter);
        }
    }

    private StringBuffer debugInfo = new StringBuffer();

    private CTX context;

    public CTX getContext() {
        return context;
    }

    public void setContext(CTX context) {
        this.context = context;
    }

    /**
     * Returns a new wrapper of any context type that carries only the debug flag; its context is
     * null and its log starts empty.
     */
    public <T> ContextWrapper<T> copyContext() {
        ContextWrapper<T> newContext = new ContextWrapper<>();
        newContext.setDebug(isDebug);
        return newContext;
    }
}
