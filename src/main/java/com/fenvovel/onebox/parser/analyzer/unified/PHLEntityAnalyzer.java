/*
 * Eagerly built, single shared entity analyzer that passes "PHL" to its parent; getInstance is the
 * only way to reach it.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class PHLEntityAnalyzer extends ModelEntityAnalyzer {
    private static PHLEntityAnalyzer instance = new PHLEntityAnalyzer();
    private PHLEntityAnalyzer(){
        super("PHL");
    }

    public static PHLEntityAnalyzer getInstance(){
        return instance;
    }
}
