/*
 * Parses postal strings made of digits, optionally followed by one separator and letters, into
 * PostalCode values. initialize compiles both patterns once and must run before standardize, which
 * reads them without a null check.
 */
package com.fenvovel.address.common.standardization.NL;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class NLPostalCodeStandandizer extends ComponentStandardizer{
	public Pattern PATTERN_TOKEN_1_PS_0 = null;
  public Pattern PATTERN_TOKEN_2_PS_0 = null;
	
	
	@Override
	public synchronized boolean initialize(KnowledgeRepository repository){
		
		// Returns early once the inherited init flag is set; synchronized keeps concurrent first
		// calls from compiling the patterns twice.
		if(init)
			return true;
		
		super.initialize(repository);
		
		if(this.PATTERN_TOKEN_1_PS_0 != null)
			return true;
		
		// Group 2 holds the digits, group 3 the optional separator and group 4 the letters; the
		// input is not uppercased first.
		PATTERN_TOKEN_1_PS_0 = Pattern.compile("^((\\d+)([\\s-,]?)(\\p{Alpha}+))$");
		PATTERN_TOKEN_2_PS_0 		= Pattern.compile("^(\\d+)$");
		
		return true;
	}
	
	public PostalCode standardize(String postalString, boolean normalize)
  {
		if(StringUtils.isEmpty(postalString)
				|| StringUtils.isBlank(postalString))
			return null;
		
		String index = "";
    String pcs = null;
    String pcx = "";
    
		if(normalize)
			postalString = cleanUp(postalString);
		
	Matcher m = null;
		try {
			
			// Example: "1234 AB" gives index and pcs "1234" with pcx "AB". "1234" falls to the
			// second pattern and gives index "1234", pcx "" and pcs null. "AB 1234" returns null.
			m = this.PATTERN_TOKEN_1_PS_0.matcher(postalString);
	    if (m.matches()) {
          index = m.group(2);
          pcx = m.group(4); //alpha/textual section
          pcs = index; //numeric section
	    } else {
          m = this.PATTERN_TOKEN_2_PS_0.matcher(postalString);
          if(!m.matches()) return null;
          index = m.group(1); //plain numeric postcode
      }
		} catch(IllegalStateException e) {

			return null;
		} catch(IndexOutOfBoundsException ex) {
			return null;
		}
		return new PostalCode(postalString, index, pcx, pcs);
		
	}
	
	
}
