/*
 * Splits on "|", reusing the escape-aware splitting of AbstractSplitter.
 */
package com.fenvovel.onboard.index.address.splitter;

public class AdminSplitter extends AbstractSplitter{

	protected AdminSplitter(){
		separator ="|";
	}
	
	@Override
	public String getSeparator()
	{
		return separator;
	}

}
