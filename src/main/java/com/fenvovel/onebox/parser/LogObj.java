package com.fenvovel.onebox.parser;

/**
 * One entry of a LogMap: the command that wrote it, the value, and the LogKey when the entry was
 * put under one (else null).
 */
public class LogObj
{
    private String command;
    private ParserContext.LogKey key;
    private String value;

    public String getCommand()
    {
        return command;
    }

    public void setCommand(String command)
    {
        this.command = command;
    }

    public ParserContext.LogKey getKey()
    {
        return key;
    }

    public void setKey(ParserContext.LogKey key)
    {
        this.key = key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
