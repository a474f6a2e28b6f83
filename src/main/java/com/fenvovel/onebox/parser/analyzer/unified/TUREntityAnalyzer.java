/*
 * Eager singleton that passes "TUR" to ModelEntityAnalyzer; the private constructor leaves
 * getInstance as the only access.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class TUREntityAnalyzer extends ModelEntityAnalyzer{
    private static TUREntityAnalyzer instance = new TUREntityAnalyzer();

    private TUREntityAnalyzer(){
        super("TUR");
    }

    public static TUREntityAnalyzer getInstance(){
        return instance;
    }
}
