/*
 * Reads the comma-separated country attribute into ISO3 country names and builds a
 * Word2NumberFilter that converts number words once per listed country.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

public class Word2NumberFilterFactory extends TokenFilterFactory{
 private static final String ATTR_COUNTRY = "country";
 private List<String> countryList = new ArrayList<String>();

 /**
  * Initialize this factory via a set of key-value pairs.
  *
  * @param args
  */
 public Word2NumberFilterFactory(Map<String, String> args) {
  super(args);
  String countries = args.get(ATTR_COUNTRY);
  // Unparseable names are dropped; when the attribute is missing or empty only a message is
  // printed, so the filters created get an empty list and leave terms unchanged.
  if (countries != null && !countries.isEmpty()) {
   String[] cs = countries.split(",");
   for (String c : cs) {
    ACCountry ac = ACCountry.parse(c);
    if (ac != null) {
     countryList.add(ac.getIso3Name());
    }
   }
  } else {
   System.out.println("Missing country in model schema xml!");
  }
 }

 @Override
 public TokenStream create(TokenStream input) {
  return new Word2NumberFilter(input, countryList);
 }
}
