/*
 * Pairs a terminal name with a terminal number, both set only by the constructor. Three shared
 * constants stand for a default "terminal" token, a lower-confidence "t" token and an all-empty
 * token that marks a non-terminal.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

public class TerminalToken {
    private String terminalName;
    private String terminalNo;
    
    
    public static final TerminalToken DEFAULT_TERMINAL_TOKEN = new TerminalToken("terminal","");
    public static final TerminalToken DEFAULT_LOW_CONF_TERMINAL_TOKEN = new TerminalToken("t","");
    public static final TerminalToken NOT_TERMINAL_TOKEN = new TerminalToken("","");
    
    public TerminalToken(String name, String no){
        terminalName = name;
        terminalNo = no;
    }

    public String getTerminalName()
    {
        return terminalName;
    }

    public String getTerminalNo()
    {
        return terminalNo;
    }
    
    

}
