package com.fenvovel.onebox.parser.analyzer.unified;

/**
 * Entity analyzer for French South America entity. Include 3 countries.
 * <ol>
 * <li>French Guiana - GUF</li>
 * <li>Guadeloupe - GLP</li>
 * <li>Martinique - MTQ</li>
 * </ol>
 */
public class GUFEntityAnalyzer extends ModelEntityAnalyzer {
    /**
     * Eagerly created singleton covering the three codes in the class comment, passed as one
     * comma-separated string.
     */
    private static GUFEntityAnalyzer instance = new GUFEntityAnalyzer();

    private GUFEntityAnalyzer() {
        super("GUF,GLP,MTQ");
    }

    public static GUFEntityAnalyzer getInstance() {
        return instance;
    }
}
