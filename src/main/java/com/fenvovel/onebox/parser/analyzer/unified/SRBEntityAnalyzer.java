/*
 * Eager singleton that passes the seven comma-separated codes "SRB,MNE,HRV,BIH,MKD,SVN,BGR" to
 * ModelEntityAnalyzer; the private constructor leaves getInstance as the only access.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class SRBEntityAnalyzer extends ModelEntityAnalyzer{
    private static SRBEntityAnalyzer instance = new SRBEntityAnalyzer();

    private SRBEntityAnalyzer(){
        super("SRB,MNE,HRV,BIH,MKD,SVN,BGR"); //Serbia Montenegro,Croatia,Bosnia and Herzegovina,Macedonia,Slovenia,Bulgaria
    }

    public static SRBEntityAnalyzer getInstance(){
        return instance;
    }

}
