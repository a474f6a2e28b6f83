/*
 * Eagerly built, single shared entity analyzer that passes "SGP" to its parent; getInstance is the
 * only way to reach it.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class SGPEntityAnalyzer extends ModelEntityAnalyzer {
    private static SGPEntityAnalyzer instance = new SGPEntityAnalyzer();
    private SGPEntityAnalyzer(){
        super("SGP");
    }

    public static SGPEntityAnalyzer getInstance(){
        return instance;
    }
}
