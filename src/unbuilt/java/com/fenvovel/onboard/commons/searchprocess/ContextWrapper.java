/*
 * Holds the per-search context value plus a debug log that commands append to. Text is recorded
 * only when the debug flag is on. copyContext starts a new wrapper of any type that keeps just
 * that flag.
 */
package com.fenvovel.onboard.commons.searchprocess;

public class ContextWrapper<CTX>
{
    private boolean isDebug = false;
    private StringBuffer debugInfo = new StringBuffer();
    private CTX context;
    
    public String getDebugInfo()
    {
        return debugInfo.toString();
    }

    public void setDebug(boolean isDebug)
    {
        this.isDebug = isDebug;
    }
    
    public boolean getDebug()
    {
        return this.isDebug;
    }
    
    public void appendDebugInfo(String text)
    {
        // Each entry ends with "; ", giving for example "A=3; B=4; ".
        appendDebugInfo(text, "; ");
    }
    
    public void appendDebugInfo(String text, String separator)
    {
        if (isDebug)
            debugInfo.append(text + separator);
    }


    public CTX getContext()
    {
        return context;
    }

    public void setContext(CTX context)
    {
        this.context = context;
    }

    /**
     * only copy the debug related info
     */
    public <T> ContextWrapper<T> copyContext()
    {
        ContextWrapper<T> wrapper = new ContextWrapper<T>();
        wrapper.setDebug(isDebug);
        return wrapper;
    }
}
