/*
 * Street-focused variant of AbstractStandardizer that declares its own knowledgeRepository,
 * locale, init and PATTERN_DIRECTION, hiding the base fields of those names. The overridden
 * methods here use these fields, while patternPath is the inherited one. Beyond the base behaviour
 * it records whether any street suffix or alias is attached, and collects attached alias names as
 * plain strings for createPatternFromAttchedAliases.
 */
package com.fenvovel.address.common.standardization.command;

import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractStreetStandardizer extends AbstractStandardizer {
	/**
	 * Hides the base field; methods declared only in the base still read the base field.
	 */
	protected KnowledgeRepository knowledgeRepository = null;
	protected Locale locale = null;
	protected boolean init = false;
	/**
	 * Filled by initializePattern with attached alias names and their punctuation-stripped forms.
	 */
	protected Set<String> attachedAliases;
	/**
	 * Set by both initialize and initializePattern and never reset to false.
	 */
	protected boolean bHasAttachedAliases = false;
	public static final String PATTERN_SEPARATOR_MUST = "([\\s-,]+)";
	public static final String PATTERN_SEPARATOR_MAY = "([\\s-,]?)";
	public String PATTERN_DIRECTION = "" ;
	
	public void generatePattern(String exporterFolder,boolean forStdTest)
	{
		// Same control flow as the base, but dispatches to this class's initializePattern.
		if (forStdTest)
			if (!initializePattern())
				return;
		generatePatterns(exporterFolder,forStdTest);
	}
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

		// A fresh set on each call, so names from a previous repository do not linger.
		this.attachedAliases = new HashSet<String>();
		List<RootAliasContainer> ss = knowledgeRepository.getStreetSuffixList();
		if (CollectionUtils.isNotEmpty(ss)) {
			for (RootAliasContainer ssc : ss) {
				if (ssc.isAttached()) {
					// An attached container only raises the flag; names are collected solely from
					// attached aliases below.
					bHasAttachedAliases = true;
				}
				for (Alias as : ssc.getAliasList()) {
					if (as.isAttached()) {
						attachedAliases.add(as.getAliasName());
						attachedAliases.add(StringHelper.removeConditionPunctuation(as.getAliasName()));
						bHasAttachedAliases = true;
					}
				}
			}
		}
		return true;
	}
	public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String patternPath) {
		// The pattern path is replaced on every call, while the repository and the attached flag
		// are set only on the first.
		this.patternPath = patternPath;
		if (!init) {
			this.knowledgeRepository = knowledgeRepository;
			// check whether any street suffix or alias is attached
			List<RootAliasContainer> ss = knowledgeRepository.getStreetSuffixList();
			if (CollectionUtils.isNotEmpty(ss)) {
				for (RootAliasContainer ssc : ss) {
					if (ssc.isAttached()) {
						bHasAttachedAliases = true;
					}
					for (Alias as : ssc.getAliasList()) {
						if (as.isAttached()) {
							bHasAttachedAliases = true;
						}
					}
				}
			}
			this.init = true;
		}
		return true;
	}

	protected String cleanUp(String text) {
		String ret = StringHelper.cleanUp(text);
		if (ret.isEmpty())
			return text;
		return ret;
	}
	public void resetLocale(Locale locale) {
		this.locale = locale;
	}
	/**
	 * Same ordering and escaping as the base version: longest first, reverse lexicographic on
	 * ties, lower-cased, metacharacters escaped.
	 */
	protected String createPattern(List<String> aliaseList) {
		Collections.sort(aliaseList, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				if (o2.length() != o1.length()) {
					return o2.length() - o1.length();
				}
				return o2.compareTo(o1);
			}
		});

		String tmp = StringUtils.join(aliaseList, "|").toLowerCase(Locale.ROOT);

		String[] arr = new String[]{".", "*", "[", "]", "(", ")", "?","{","}"};// regex metacharacters to escape

		for (String c : arr) {
			tmp = tmp.replace(c, "\\" + c);
		}
		return "(" + tmp + ")";
	}
	
	protected String createPatternFromAliasContainers(List<RootAliasContainer> alias) {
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

	/**
	 * Copies the set into a list so createPattern can sort it; an empty set yields "()".
	 */
	protected String createPatternFromAttchedAliases(Set<String> aliases) {
		return createPattern(new ArrayList<String>(aliases));
	}
}
