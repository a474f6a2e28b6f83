/*
 * Each constant pairs a short code, a regular expression, a notation string and an example for one
 * house number shape, and compiles its expression once when the enum is loaded. matched tests a
 * whole string against that precompiled pattern, and the getters and toString expose the stored
 * parts. UNDEFINED is a catch-all whose expression accepts any non-empty single-line string.
 */
package com.fenvovel.onebox.parser.door;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * This class is used to define the formats of house number for a country.
 * <p>
 * Notes on the format notation:
 * n - digit
 * A - letter
 * characters in brackets are optional
 */
@Deprecated
public enum Format {
    AlphanumericN("A", "^([0-9]{0,2})(N)([0-9]{3})", "[nn](N)nnn", "12N123"),
    Block("B", "^([A-Z]{1})([0-9]{1,5})", "An[nnnn]", "C13544"),
    Alphanumeric1("C", "^([0-9]{1,3})([A-Z]{1,3})([0-9]{1,3})", "n[nn]A[AA]n[nn]", "2M89"),
    Slash("D", "^([0-9]{1,6})(/)([0-9]{1,6})", "n[nnnnn]/n[nnnnn]", "123456/123456"),
    AlphanumericE("E", "^([0-9]{0,2})(E)([0-9]{3})", "[nn](E)nnn", "12E123"),
    Hyphenated("H", "^([0-9]{1,3})(-)([0-9]{1,4})", "n[nn]-n[nnn]", "123-1234"),
    /**
     * The last two digits form their own group after the second run, so "N123W12312" splits into
     * N, 123, W, 123 and 12.
     */
    AlphanumericNW("I", "^(N)([0-9]{1,3})(W)([0-9]{1,3})([0-9]{2})", "(N)n[nn](W)n[nn][nn]", "N123W12312"),
    AlphanumericNE("J", "^(N)([0-9]{1,3})(E)([0-9]{1,3})([0-9]{2})", "(N)n[nn](E)n[nn][nn]", "N123E12312"),
    AlphanumericSW("K", "^(S)([0-9]{1,3})(W)([0-9]{1,3})([0-9]{2})", "(S)n[nn](W)n[nn][nn]", "S123W12312"),
    AlphanumericSE("L", "^(S)([0-9]{1,3})(E)([0-9]{1,3})([0-9]{2})", "(S)n[nn](E)n[nn][nn]", "S123E12312"),
    /**
     * The first digit must be 1 to 9, so "023456" fails here and is matched by LeadingZero
     * instead; at most six digits are allowed.
     */
    Numeric("N", "^([1-9]{1}[0-9]{0,5})", "n[nnnnn]", "123456"),
    AlphanumericES("O", "^(E)([0-9]{1,3})(S)([0-9]{1,3})([0-9]{2})", "(E)n[nn](S)n[nn][nn]", "E123S12312"),
    AlphanumericEN("P", "^(E)([0-9]{1,3})(N)([0-9]{1,3})([0-9]{2})", "(E)n[nn](N)n[nn][nn]", "E123N12312"),
    AlphanumericWS("Q", "^(W)([0-9]{1,3})(S)([0-9]{1,3})([0-9]{2})", "(W)n[nn](S)n[nn][nn]", "W123S12312"),
    AlphanumericWN("R", "^(W)([0-9]{1,3})(N)([0-9]{1,3})([0-9]{2})", "(W)n[nn](N)n[nn][nn]", "W123N12312"),
    AlphanumericS("S", "^([0-9]{0,2})(S)([0-9]{3})", "[nn](S)nnn", "12S123"),
    AlphanumericW("W", "^([0-9]{0,2})(W)([0-9]{3})", "[nn](W)nnn", "12W123"),
    AlphanumericSlash("X", "^([A-Z]{1,3})([0-9]{0,3})(/)([0-9]{1,3})", "A[AA][nnn]/n[nn]", "ABC123/123"),
    LeadingZero("Z", "^(0{1})([0-9]{1,5})", "n[nnnnn]", "023456"),
    // more format
    Alphahyphenated5("1", "^([A-Z]{2,3})(-)([0-9]{1,3})", "AA[A]-n[nn]", "AB-1234"),
    Alphanumeric3("3", "^([A-Z]{2,3})([0-9]{1,4})", "AA[A]n[nnn]", "AH1234"),
    /**
     * Letters must be uppercase, so "12A" matches while "12a" does not; matched does not change
     * case.
     */
    NumericAlpha("4", "^([0-9]{1,4})([A-Z]{1,4})", "n[nnn]A[AAA]", "1234ABCD"),
    DoubleSlash("5", "^([0-9]{1,3})(/)([0-9]{1,3})(/)([0-9]{1,3})", "n[nn]/n[nn]/n[nn]", "101/101/199"),
    TripleSlash("6", "^([0-9]{1,3})(/)([0-9]{1,3})(/)([0-9]{1,3})(/)([0-9]{1,3})", "n[nn]/n[nn]/n[nn]/n[nn]", "101/234/567/123"),
    /**
     * Only the K and M accept either case; "Km 183.25" splits into "Km ", "183", "." and "25".
     */
    KilometerMarker("7", "^([K|k][M|m]\\s)((?:[1-9][0-9]?)?[0-9])(\\.)([0-9][0-9]?)", "Km NNN.nn", "Km 183.25"),
    NumericSlashAlpha("8", "^([1-9]{1}[0-9]{0,4})(/)([a-zA-Z]{1,3})", "n[nnnn]/A[AA]", "12345/ABC"),
    SlashNumericAlpha("9", "^([1-9]{1}[0-9]{0,4})(/)([1-9]{1}[0-9]{0,4})([a-zA-Z]{1,3})", "n[nnnn]/n[nnnn]A[AA]", "12345/67890ABC"),
    NumericSlashAlphaNumeric("AA", "^([1-9]{1}[0-9]{0,4})(/)([1-9]{1}[0-9]{0,4})([a-zA-Z]{1,3})([1-9]{1}[0-9]{0,4})", "n[nnnn]/n[nnnn]A[AA]n[nnnn]", "12345/67890ABC12345"),
    AlphanumericDoubleSlash("AB",
            "^([1-9]{1}[0-9]{0,4})(/)([a-zA-Z]{1,3})(/)([1-9]{1}[0-9]{0,4})", "n[nnnn]/A[AA]/n[nnnn]", "12345/ABC/12345"),
    //default
    UNDEFINED("UNDEFINED", ".+", "UNDEFINED", "");

    private final String code;
    private final String regExpression;
    private final String format;
    private final String example;
    /**
     * Compiled once per constant in the constructor and reused by every matched call.
     */
    private Pattern pattern;

    Format(String code, String regExpression, String format, String example) {

        this.code = code;
        this.regExpression = regExpression;
        this.format = format;
        this.example = example;
        this.pattern = Pattern.compile(this.regExpression);
    }

    /**
     * check the string will match the format or not
     *
     * @param str
     * @return if true, the format matched
     */
    public boolean matched(String str) {

        // Null and empty strings return false before the regex runs, so even UNDEFINED rejects
        // them.
        if (StringUtils.isEmpty(str)) {
            return false;
        }

        // matches requires the entire string to fit, not just a leading part, so "12A" fails
        // Numeric even though "12" alone would pass; the leading ^ in each expression changes
        // nothing under this call.
        Matcher matcher = pattern.matcher(str);

        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the constant's declared name, such as "Numeric", while getCode returns its short
     * code, such as "N".
     */
    public String getName() {
        return this.name();
    }

    public String getRegEx() {
        return regExpression;
    }

    public String getFormat() {
        return format;
    }

    public String getExample() {
        return example;
    }

    @Override
    public String toString() {

        // Builds five labelled lines, each ending in a newline, such as "Code : N" followed by
        // "Name : Numeric".
        StringBuilder builder = new StringBuilder();

        builder.append("Code : ").append(this.code).append('\n');
        builder.append("Name : ").append(this.getName()).append('\n');
        builder.append("RegEx : ").append(this.regExpression).append('\n');
        builder.append("Format : ").append(this.format).append('\n');
        builder.append("Example : ").append(this.example).append('\n');

        return builder.toString();

    }

}
