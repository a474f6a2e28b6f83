/*
 * Creates SpecialCharTokenizer instances from factory arguments, using the Lucene version named by
 * the luceneMatchVersion argument.
 */
package com.fenvovel.onebox.parser.analyzer;

import java.io.Reader;
import java.util.Map;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.Version;

public final class SpecialCharTokenizerFactory extends TokenizerFactory{

	private Version luceneVersion;
	
	public SpecialCharTokenizerFactory(Map<String, String> args) {
		super(args);
		String version = args.get("luceneMatchVersion");
		// A missing, empty or unrecognised version name falls back to LUCENE_45, because
		// Version.valueOf throws for a name that is not a constant, so this argument never makes
		// construction fail.
		if(version == null || version.isEmpty()){
			luceneVersion = Version.LUCENE_45;
		}else{
			try {
				luceneVersion = Version.valueOf(version);
			} catch (Exception e) {
				luceneVersion = Version.LUCENE_45;
			}		
		}
	}

	@Override
	public Tokenizer create(AttributeSource.AttributeFactory factory, Reader in) {
		return new SpecialCharTokenizer(luceneVersion, in);
	}

}
