/*
 * Hands out one shared state repository, creating and loading it on the first call.
 */
package com.fenvovel.search.knowledge.state;

import java.io.IOException;

public class StateKnowledgeRepositoryFactory {
	private static BinaryStateKnowledgeRepository repo;
	
	public static StateKnowledgeRepository getStateKnowledgeRepository(){
		if(repo != null){
			return repo;
		}
		
		repo = new BinaryStateKnowledgeRepository();
		try {
			// If loading fails, the error is printed and the partly filled repository is still
			// cached, so later calls return it without retrying.
			repo.initialize();
		} catch (IOException e) {
			System.out.println("Error initializing " + StateKnowledgeRepository.class);
			e.printStackTrace();
		} 
		
		return repo;
	}
}
