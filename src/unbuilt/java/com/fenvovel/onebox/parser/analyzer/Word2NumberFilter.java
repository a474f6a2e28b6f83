/*
 * Converts number words in each token to numbers through Word2NumberUtility, emitting exactly one
 * token for each input token. A filter built with a language converts by that language. One built
 * with a country list leaves the language null and applies the conversion once per country.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.utils.Word2NumberUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public final class Word2NumberFilter extends TokenFilter {
 private List<String> countries = new ArrayList<String>();
 private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
 private ACLanguage lang;

 protected Word2NumberFilter(TokenStream in, List<String> countries) {
  super(in);
  this.countries = countries;
 }

 public Word2NumberFilter(TokenStream in, ACLanguage language) {
  super(in);
  this.lang = language;
 }

 @Override
 public boolean incrementToken() throws IOException {
  if (lang != null) {
   if (input.incrementToken()) {
    String result = Word2NumberUtility.word2NumberConvert(new String(termAtt.buffer(),0,termAtt.length()),lang);
    termAtt.setEmpty().append(result);
    return true;
   }
  } else if (input.incrementToken()) {
   String result = new String(termAtt.buffer(), 0, termAtt.length());
   // Conversions chain: each country's result is the input for the next, so list order can change
   // the output, and an empty list passes the term through unchanged.
   for (String country : countries)
    result = Word2NumberUtility.word2NumberConvert(result, country, null);
   termAtt.setEmpty().append(result);
   return true;
  }
  return false;

 }
}
