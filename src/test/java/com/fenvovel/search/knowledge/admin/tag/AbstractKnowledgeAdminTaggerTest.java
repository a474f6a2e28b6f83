/*
 * Checks how the USA admin tagger splits queries into tokens. A one-entry repository is put into
 * the repository factory's cache through reflection, so the test reads no knowledge files, and the
 * cache is released afterwards.
 */
package com.fenvovel.search.knowledge.admin.tag;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.junit.Test;

import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.binary.BinaryKnowledgeRepository;
import com.fenvovel.search.knowledge.binary.BinaryKnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

public class AbstractKnowledgeAdminTaggerTest {

	@Test
	public void wordsAfterAParenthesizedPartHaveNoLeadingDelimiter() throws Exception {
		// a one-entry repository for the country, put where the factory caches what it reads
		KnowledgeRepository repository = new BinaryKnowledgeRepository(Collections.singletonList(new RootAliasContainer("n",
				Arrays.asList(new Alias("north", 1, false)), KnowledgeType.DIRECTION, false, false, true))) {
			{
				// Runs in the anonymous subclass's instance initializer, so the repository is
				// initialized before the factory gets it.
				initialize();
			}
		};
		Method cache = BinaryKnowledgeRepositoryFactory.class.getDeclaredMethod("setChache", KnowledgeRepository.class,
				TreeSet.class, String.class);
		cache.setAccessible(true);
		// A null receiver works because the cache method is static; the set holds USA, the country
		// the tagger below is built with.
		cache.invoke(null, repository, new TreeSet<String>(Arrays.asList("USA")), null);
		try {
			AbstractKnowledgeAdminTagger tagger = new AbstractKnowledgeAdminTagger("USA", null) {
			};
			assertEquals("[springfield, (il), usa, tx]", tagger.tokenize("springfield (il) usa tx").toString());
			// The comma only separates here, so the token after (il) is usa and not ,usa.
			assertEquals("[springfield, (il), usa]", tagger.tokenize("springfield (il),usa").toString());
			assertEquals("[springfield, (il)]", tagger.tokenize("springfield (il)").toString());
		} finally {
			// This is in finally so the injected repository never stays cached for later tests,
			// even when an assertion fails.
			BinaryKnowledgeRepositoryFactory.releaseResource(null);
		}
	}
}
