/*
 * Defines the door-number shapes a parser can recognise, each carrying a short code, a regular
 * expression, a readable template and a sample value. The constructor compiles each expression
 * once, when the enum is initialised, and matched tests a whole string against that compiled
 * pattern. The getters and toString only expose the stored values.
 */
package com.fenvovel.onebox.parser.door;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

@Deprecated
public enum Format {
    /**
     * Constructor arguments are, in order, code, regex, template and example. In the templates n
     * stands for a digit, A for a letter, square brackets for optional characters and parentheses
     * for a fixed letter. Most expressions use [A-Z] and matching is case-sensitive, so "12n123"
     * fails here while "12N123" matches.
     */
    AlphanumericN("A",
                  "^([0-9]{0,2})(N)([0-9]{3})",
                  "[nn](N)nnn",
                  "12N123"),
    Block("B",
          "^([A-Z]{1})([0-9]{1,5})",
          "An[nnnn]",
          "C13544"),
    Alphanumeric1("C",
                  "^([0-9]{1,3})([A-Z]{1,3})([0-9]{1,3})",
                  "n[nn]A[AA]n[nn]",
                  "2M89"),
    Slash("D",
          "^([0-9]{1,6})(/)([0-9]{1,6})",
          "n[nnnnn]/n[nnnnn]",
          "123456/123456"),
    AlphanumericE("E",
                  "^([0-9]{0,2})(E)([0-9]{3})",
                  "[nn](E)nnn",
                  "12E123"),
    Hyphenated("H",
               "^([0-9]{1,3})(-)([0-9]{1,4})",
               "n[nn]-n[nnn]",
               "123-1234"),
    AlphanumericNW("I",
                   "^(N)([0-9]{1,3})(W)([0-9]{1,3})([0-9]{2})",
                   "(N)n[nn](W)n[nn][nn]",
                   "N123W12312"),
    AlphanumericNE("J",
                   "^(N)([0-9]{1,3})(E)([0-9]{1,3})([0-9]{2})",
                   "(N)n[nn](E)n[nn][nn]",
                   "N123E12312"),
    AlphanumericSW("K",
                   "^(S)([0-9]{1,3})(W)([0-9]{1,3})([0-9]{2})",
                   "(S)n[nn](W)n[nn][nn]",
                   "S123W12312"),
    AlphanumericSE("L",
                   "^(S)([0-9]{1,3})(E)([0-9]{1,3})([0-9]{2})",
                   "(S)n[nn](E)n[nn][nn]",
                   "S123E12312"),
    /**
     * The first digit must be 1 to 9, so this takes 1 to 6 digits without a leading zero: "123456"
     * matches, while "0123" and "1234567" do not.
     */
    Numeric("N",
            "^([1-9]{1}[0-9]{0,5})",
            "n[nnnnn]",
            "123456"),
    AlphanumericES("O",
                   "^(E)([0-9]{1,3})(S)([0-9]{1,3})([0-9]{2})",
                   "(E)n[nn](S)n[nn][nn]",
                   "E123S12312"),
    AlphanumericEN("P",
                   "^(E)([0-9]{1,3})(N)([0-9]{1,3})([0-9]{2})",
                   "(E)n[nn](N)n[nn][nn]",
                   "E123N12312"),
    AlphanumericWS("Q",
                   "^(W)([0-9]{1,3})(S)([0-9]{1,3})([0-9]{2})",
                   "(W)n[nn](S)n[nn][nn]",
                   "W123S12312"),
    AlphanumericWN("R",
                   "^(W)([0-9]{1,3})(N)([0-9]{1,3})([0-9]{2})",
                   "(W)n[nn](N)n[nn][nn]",
                   "W123N12312"),
    AlphanumericS("S",
                  "^([0-9]{0,2})(S)([0-9]{3})",
                  "[nn](S)nnn",
                  "12S123"),
    AlphanumericW("W",
                  "^([0-9]{0,2})(W)([0-9]{3})",
                  "[nn](W)nnn",
                  "12W123"),
    AlphanumericSlash("X",
                      "^([A-Z]{1,3})([0-9]{0,3})(/)([0-9]{1,3})",
                      "A[AA][nnn]/n[nn]",
                      "ABC123/123"),
    /**
     * Covers numbers that start with a zero followed by 1 to 5 more digits, which Numeric rejects:
     * "023456" matches, a lone "0" does not.
     */
    LeadingZero("Z",
                "^(0{1})([0-9]{1,5})",
                "n[nnnnn]",
                "023456"),

    Alphahyphenated5("1",
                     "^([A-Z]{2,3})(-)([0-9]{1,3})",
                     "AA[A]-n[nn]",
                     "AB-1234"),
    Alphanumeric3("3",
                  "^([A-Z]{2,3})([0-9]{1,4})",
                  "AA[A]n[nnn]",
                  "AH1234"),
    NumericAlpha("4",
                 "^([0-9]{1,4})([A-Z]{1,4})",
                 "n[nnn]A[AAA]",
                 "1234ABCD"),
    DoubleSlash("5",
                "^([0-9]{1,3})(/)([0-9]{1,3})(/)([0-9]{1,3})",
                "n[nn]/n[nn]/n[nn]",
                "101/101/199"),
    TripleSlash("6",
                "^([0-9]{1,3})(/)([0-9]{1,3})(/)([0-9]{1,3})(/)([0-9]{1,3})",
                "n[nn]/n[nn]/n[nn]/n[nn]",
                "101/234/567/123"),
    /**
     * Expects K and M, one whitespace character, a number of 1 to 3 digits, one more character and
     * 1 or 2 further digits; "Km 183.25" splits into "Km ", "183", "." and "25".
     */
    KilometerMarker("7",
                    "^([K|k][M|m]\\s)((?:[1-9][0-9]?)?[0-9])(.)([0-9][1-9]?)",
                    "Km NNN.nn",
                    "Km 183.25"),
    NumericSlashAlpha("8",
                      "^([1-9]{1}[0-9]{0,4})(/)([a-zA-Z]{1,3})",
                      "n[nnnn]/A[AA]",
                      "12345/ABC"),
    SlashNumericAlpha("9",
                      "^([1-9]{1}[0-9]{0,4})(/)([1-9]{1}[0-9]{0,4})([a-zA-Z]{1,3})",
                      "n[nnnn]/n[nnnn]A[AA]",
                      "12345/67890ABC"),
    /**
     * Codes are not all one character: this and the next constant use two letters, and UNDEFINED
     * uses its own name. Every constant's code is distinct.
     */
    NumericSlashAlphaNumeric("AA",
                             "^([1-9]{1}[0-9]{0,4})(/)([1-9]{1}[0-9]{0,4})([a-zA-Z]{1,3})([1-9]{1}[0-9]{0,4})",
                             "n[nnnn]/n[nnnn]A[AA]n[nnnn]",
                             "12345/67890ABC12345"),
    AlphanumericDoubleSlash("AB",
                            "^([1-9]{1}[0-9]{0,4})(/)([a-zA-Z]{1,3})(/)([1-9]{1}[0-9]{0,4})",
                            "n[nnnn]/A[AA]/n[nnnn]",
                            "12345/ABC/12345"),

    // Catch-all format matching any non-empty text
    UNDEFINED("UNDEFINED",
              ".+",
              "UNDEFINED",
              "");

    private final String code;
    private final String regExpression;
    private final String format;
    private final String example;
    /**
     * Assigned only in the constructor; it is not final, but nothing in the enum reassigns it.
     */
    private Pattern pattern;

    private Format(String code, String regEx, String format, String example) {
        this.code = code;
        this.regExpression = regEx;
        this.format = format;
        this.example = example;
        // Compiled once per constant during enum initialisation; an invalid expression would throw
        // PatternSyntaxException here and stop the whole enum from loading.
        pattern = Pattern.compile(regExpression);
    }

    /**
     * Null or empty text returns false before any matching. Matcher.matches requires the whole
     * text to fit, so the leading ^ adds nothing and trailing characters make it fail: for
     * AlphanumericN, "12N123" is true, but "12N1234" and "12N123 " are false, since no trimming is
     * done.
     */
    public boolean matched(String text) {
        if (StringUtils.isEmpty(text)) {
            return false;
        }

        Matcher matcher = pattern.matcher(text);
        if (matcher.matches()) {
            return true;
        }

        return false;
    }

    /**
     * @return the code.
     */
    public String getCode() {
        return code;
    }

    /**
     * @return the name.
     */
    public String getName() {
        // Returns the constant's identifier, such as "AlphanumericN", which differs from getCode's
        // "A".
        return this.name();
    }

    /**
     * @return the regular expression.
     */
    public String getRegEx() {
        return regExpression;
    }

    /**
     * @return the format.
     */
    public String getFormat() {
        return format;
    }

    /**
     * @return the example.
     */
    public String getExample() {
        return example;
    }

    /**
     * Overrides Enum.toString with a five-line block ending in a newline, so logging or
     * concatenating a constant prints this block; use getName or name() where the plain identifier
     * is needed, for example with valueOf.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Code : ").append(code).append('\n');
        sb.append("Name : ").append(getName()).append('\n');
        sb.append("RegEx : ").append(regExpression).append('\n');
        sb.append("Format : ").append(format).append('\n');
        sb.append("Example : ").append(example).append('\n');
        return sb.toString();
    }
}
