package com.fenvovel.onboard.index.address.splitter;

/**
 * Splitter Interface
 */
public interface ISplitter {
    /**
     * No token count can be at or below this limit, so a split with it always applies escape
     * joining.
     */
    public static final int INVALID_LIMITED_LENGTH = -1;

    /**
     * Split the input to many seperated strings.
     * 
     * @param input
     *            the input to be splitted.
     * @return the string array of the splitted results.
     */
    public String[] split(String input);

    /**
     * Split the input to many seperated strings.
     * 
     * @param input
     *            the input to be splitted.
     * @return the string array of the splitted results.
     */
    public String[] split(String input, int limitLength);

    /**
     * Get the seperator.
     * 
     * @return the seperator.
     */
    public String getSeparator();
}
