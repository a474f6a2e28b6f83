/*
 * Base for standardizer commands: holds a knowledge repository and pattern path set once by
 * initialize. Turns alias lists into regex alternations. initializePattern derives the direction
 * pattern and the attached street-suffix containers from the repository, so initialize must be
 * called before generatePattern with forStdTest true; otherwise it prints a message and nothing is
 * generated. Subclasses supply standardize, generatePatterns and getPatterns.
 */
package com.fenvovel.address.common.standardization.command;

import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractStandardizer {
	/**
	 * Capturing group that needs one or more separator characters; the MAY form below allows zero
	 * or one.
	 */
	public static final String PATTERN_SEPARATOR_MUST = "([\\s-,]+)";
	public static final String PATTERN_SEPARATOR_MAY = "([\\s-,]?)";
	/**
	 * Alternation of every direction root and alias once initializePattern has run; "()" when
	 * there are none, which matches the empty string.
	 */
	public String PATTERN_DIRECTION = "" ;
	protected KnowledgeRepository knowledgeRepository = null;
	protected boolean init = false;
	protected List<RootAliasContainer> attachedAliasContainers;
	protected Locale locale;
	protected String patternPath;

	public abstract void standardize(StandardizeObject object);
	
	public void generatePattern(String exporterFolder,boolean forStdTest)
	{
		// With forStdTest false the pattern fields are not rebuilt and keep whatever values they
		// already hold.
		if (forStdTest)
			if (!initializePattern())
				return;
		generatePatterns(exporterFolder,forStdTest);
	}
	public abstract void generatePatterns(String exporterFolder,boolean forStdTest);
	protected boolean initializePattern() {
		// generate PATTERN_DIRECTION
		if (knowledgeRepository==null) {
			System.out.println("Knowledge repository is null for command "+this.getClass().getName());
			return false;
		}
		if (!CollectionUtils.isEmpty(knowledgeRepository.getDirectionList())) {
			this.PATTERN_DIRECTION = this.createPatternFromAliasContainers(this.knowledgeRepository.getDirectionList());
		} else {
			this.PATTERN_DIRECTION = "()";
		}
		List<RootAliasContainer> attachContainers = new LinkedList<RootAliasContainer>();
		List<RootAliasContainer> ss = knowledgeRepository.getStreetSuffixList();
		if (CollectionUtils.isNotEmpty(ss)) {
			for (RootAliasContainer ssc : ss) {
				if (ssc.isAttached()) {
					attachContainers.add(ssc);
				}
			}
		}
		this.attachedAliasContainers = attachContainers;

		return true;
	}
	public abstract Map<String, Pattern> getPatterns(boolean forStdTest);
	/**
	 * Only the first call stores its arguments; later calls change nothing yet still return true.
	 */
	public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String patternPath) {
		if (!init) {
			this.patternPath = patternPath;
			this.knowledgeRepository = knowledgeRepository;
			this.init = true;
		}
		return true;
	}

	protected String cleanUp(String text) {
		String ret = StringHelper.cleanUp(text);
		// Falls back to the original text when cleaning leaves nothing.
		if (ret.isEmpty())
			return text;
		return ret;
	}

	protected String createPattern(List<String> aliaseList) {
		// Longer aliases first so the alternation tries them before their prefixes; equal lengths
		// in reverse lexicographic order, e.g. ["st", "street", "str"] becomes "street|str|st".
		Collections.sort(aliaseList, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				if (o2.length() != o1.length()) {
					return o2.length() - o1.length();
				}
				return o2.compareTo(o1);
			}
		});

		// Lower-cased with the root locale, independent of the locale field.
		String tmp = StringUtils.join(aliaseList, "|").toLowerCase(Locale.ROOT);

		String[] arr = new String[]{".", "*", "[", "]", "(", ")", "?","{","}"};// regex metacharacters to escape

		// Escaping runs after joining, and "|" is not in the list, so the alternation bars stay
		// live; e.g. "st." becomes "st\.".
		for (String c : arr) {
			tmp = tmp.replace(c, "\\" + c);
		}
		return "(" + tmp + ")";
	}
	protected String createPatternFromAliasContainers(List<RootAliasContainer> alias) {
		// The set drops duplicates, including punctuation-stripped forms equal to their original.
		Set<String> aliaseList = new HashSet<String>();
		for (RootAliasContainer a : alias) {
			aliaseList.add(a.getRoot());
			aliaseList.add(StringHelper.removeConditionPunctuation(a.getRoot()));
			for (Alias tmp : a.getAliasList()) {
				aliaseList.add(tmp.getAliasName());
				aliaseList.add(StringHelper.removeConditionPunctuation(tmp.getAliasName()));
			}
		}

		return createPattern(new ArrayList<String>(aliaseList));
	}

	public void resetLocale(Locale locale) {
		this.locale = locale;
	}

	public String getPatternPath() {
		return patternPath;
	}
}
