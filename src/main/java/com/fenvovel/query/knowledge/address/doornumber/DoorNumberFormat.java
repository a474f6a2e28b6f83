/*
 * Classifies a door-number string by testing it against each constant's compiled pattern in
 * declaration order and returning the first constant whose pattern matches the whole string, or
 * null when none does. Each constant also carries a short code, a readable format sketch and a
 * sample value, exposed through getters and a multi-line toString.
 */
package com.fenvovel.query.knowledge.address.doornumber;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum DoorNumberFormat
{
    /**
     * Declaration order is match priority: "12N123" also fits Alphanumeric1 as 12, N, 123, but
     * parse returns AlphanumericN because it is listed first. Patterns compile without flags, so
     * most letter classes accept only uppercase.
     */
    AlphanumericN("A", "^([0-9]{0,2})(N)([0-9]{3})", "[nn](N)nnn", "12N123"),
    AlphanumericE("E", "^([0-9]{0,2})(E)([0-9]{3})", "[nn](E)nnn", "12E123"),
    AlphanumericS("S", "^([0-9]{0,2})(S)([0-9]{3})", "[nn](S)nnn", "12S123"),
    AlphanumericW("W", "^([0-9]{0,2})(W)([0-9]{3})", "[nn](W)nnn", "12W123"),
    Block("B", "^([A-Z]{1})([0-9]{1,5})", "An[nnnn]", "C13544"),
    Alphanumeric1("C", "^([0-9]{1,3})([A-Z]{1,3})([0-9]{1,3})", "n[nn]A[AA]n[nn]", "2M89"),
    Slash("D", "^([0-9]{1,6})(/)([0-9]{1,6})", "n[nnnnn]/n[nnnnn]", "123456/123456"),
    Hyphenated("H", "^([0-9]{1,3})(-)([0-9]{1,4})", "n[nn]-n[nnn]", "123-1234"),
    AlphanumericNW("I", "^(N)([0-9]{1,3})(W)([0-9]{1,3})([0-9]{2})", "(N)n[nn](W)n[nn][nn]", "N123W12312"),
    AlphanumericNE("J","^(N)([0-9]{1,3})(E)([0-9]{1,3})([0-9]{2})","(N)n[nn](E)n[nn][nn]","N123E12312"),
    AlphanumericSW("K", "^(S)([0-9]{1,3})(W)([0-9]{1,3})([0-9]{2})", "(S)n[nn](W)n[nn][nn]", "S123W12312"),
    AlphanumericSE("L", "^(S)([0-9]{1,3})(E)([0-9]{1,3})([0-9]{2})", "(S)n[nn](E)n[nn][nn]", "S123E12312"),
    Numeric("N", "^([1-9]{1}[0-9]{0,5})", "n[nnnnn]", "123456"),
    AlphanumericES("O", "^(E)([0-9]{1,3})(S)([0-9]{1,3})([0-9]{2})", "(E)n[nn](S)n[nn][nn]", "E123S12312"),
    AlphanumericEN("P", "^(E)([0-9]{1,3})(N)([0-9]{1,3})([0-9]{2})", "(E)n[nn](N)n[nn][nn]", "E123N12312"),
    AlphanumericWS("Q", "^(W)([0-9]{1,3})(S)([0-9]{1,3})([0-9]{2})", "(W)n[nn](S)n[nn][nn]", "W123S12312"),
    AlphanumericWN("R", "^(W)([0-9]{1,3})(N)([0-9]{1,3})([0-9]{2})", "(W)n[nn](N)n[nn][nn]", "W123N12312"),
    AlphanumericSlash("X", "^([A-Z]{1,3})([0-9]{0,3})(/)([0-9]{1,3})", "A[AA][nnn]/n[nn]", "ABC123/123"),
    LeadingZero("Z", "^(0{1})([0-9]{1,5})", "n[nnnnn]", "023456"),
    Alphahyphenated5("1", "^([A-Z]{2,3})(-)([0-9]{1,3})", "AA[A]-n[nn]", "AB-1234"),
    Alphanumeric3("3", "^([A-Z]{2,3})([0-9]{1,4})", "AA[A]n[nnn]", "AH1234"),
    NumericAlpha("4", "^([0-9]{1,4})([A-Z]{1,4})", "n[nnn]A[AAA]", "1234ABCD"),
    DoubleSlash("5", "^([0-9]{1,3})(/)([0-9]{1,3})(/)([0-9]{1,3})", "n[nn]/n[nn]/n[nn]", "101/101/199"),
    TripleSlash("6", "^([0-9]{1,3})(/)([0-9]{1,3})(/)([0-9]{1,3})(/)([0-9]{1,3})", "n[nn]/n[nn]/n[nn]/n[nn]", "101/234/567/123"),
    KilometerMarker("7", "^([K|k][M|m]\\s)((?:[1-9][0-9]?)?[0-9])(.)([0-9][1-9]?)","Km NNN.nn","Km 183.25"),
    NumericSlashAlpha("8", "^([1-9]{1}[0-9]{0,4})(/)([a-zA-Z]{1,3})", "n[nnnn]/A[AA]", "12345/ABC"),
    SlashNumericAlpha("9", "^([1-9]{1}[0-9]{0,4})(/)([1-9]{1}[0-9]{0,4})([a-zA-Z]{1,3})", "n[nnnn]/n[nnnn]A[AA]", "12345/67890ABC"),
    NumericSlashAlphaNumeric("AA", "^([1-9]{1}[0-9]{0,4})(/)([1-9]{1}[0-9]{0,4})([a-zA-Z]{1,3})([1-9]{1}[0-9]{0,4})", "n[nnnn]/n[nnnn]A[AA]n[nnnn]", "12345/67890ABC12345"),
    AlphanumericDoubleSlash("AB", "^([1-9]{1}[0-9]{0,4})(/)([a-zA-Z]{1,3})(/)([1-9]{1}[0-9]{0,4})", "n[nnnn]/A[AA]/n[nnnn]", "12345/ABC/12345"),
    /**
     * Listed last, so this broad pattern is tried only after every stricter format has failed.
     */
    DoorNumberWithIndicator("DM","^(.*)(no\\.|no|num\\.|num)(\\s*)(\\d+)(.*)","(no.) n[nnn]","no 123");
    
    /**
     * Group numbers in the DoorNumberWithIndicator pattern: for "no 123", group 1 is empty, group
     * 2 is "no" and group 4 is "123".
     */
    public final static int GROUP_INDICATOR=2;
    public final static int GROUP_DOOR =4;
    
    private final String code;
    private final Pattern regExpression;
    private final String format;
    private final String example;
    
    private DoorNumberFormat(String code, String regEx, String format, String example)
    {
        this.code = code;
        // Compiled once during enum initialization and reused by every parse call.
        this.regExpression = Pattern.compile(regEx);        
        this.format = format;
        this.example = example;
    }
    
    /**
     * Scans the constants linearly on each call; the first match wins and later patterns are not
     * tried.
     */
    public static DoorNumberFormat parse(String doorNumber)
    {    	
    	DoorNumberFormat matched = null;
    	for(DoorNumberFormat format : values()) 
        {
            Pattern pattern = format.getRegEx();
            Matcher matcher = pattern.matcher(doorNumber);
            // matches() needs the whole input to fit, so "12n123", or "123 " with a trailing
            // space, fits no constant and parse returns null.
            if (matcher.matches())
            {
            	matched = format;
            	break;
            }                    
        }
    	
    	return matched;     
    }
    
    public String getCode()
    {
        return code;
    }
    
    public String getName()
    {
        // Returns the constant identifier such as AlphanumericN, not the short code.
        return this.name();
    }
    
    public Pattern getRegEx()
    {
        return regExpression;
    }
        
    public String getFormat()
    {
        return format;
    }
    
    public String getExample()
    {
        return example;
    }
        
    /**
     * Builds five labelled lines, each ending in a newline, for code, name, pattern text, format
     * and example.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Code : ").append(code).append('\n');
        sb.append("Name : ").append(getName()).append('\n');
        sb.append("RegEx : ").append(regExpression).append('\n');
        sb.append("Format : ").append(format).append('\n');
        sb.append("Example : ").append(example).append('\n');
        return sb.toString();
    }
}
