/*
 * Eager singleton that passes "POL" to the ModelEntityAnalyzer constructor; the private
 * constructor leaves getInstance as the only access.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class POLEntityAnalyzer extends ModelEntityAnalyzer{
    private static POLEntityAnalyzer instance = new POLEntityAnalyzer();

    private POLEntityAnalyzer(){
        super("POL");
    }

    public static POLEntityAnalyzer getInstance(){
        return instance;
    }
}
