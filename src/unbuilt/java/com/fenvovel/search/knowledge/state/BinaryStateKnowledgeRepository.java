/*
 * Fills the state map from the stateNames.ser resource under the OTHERS_ROOT location. It reads
 * (code, English name, Chinese name) string triples in sequence.
 */
package com.fenvovel.search.knowledge.state;

import com.fenvovel.search.knowledge.util.KnowledgeConstants;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;

public class BinaryStateKnowledgeRepository extends AbstractStateKnowledgeRepository{

	@Override
	void initialize() throws IOException {
		InputStream is = KnowledgeUtil.getInstance().loadMiscResource(KnowledgeConstants.OTHERS_ROOT, "stateNames.ser");
		ObjectInputStream in = new ObjectInputStream(is);

		while (is.available() > 0) {
			boolean isValid = true;
			// Any exception, including end of stream, ends the inner loop. The outer loop
			// re-enters only while the raw stream still reports available bytes.
			do {
				try {
					String isoName = in.readUTF();
					String stateEnglishName  = in.readUTF();
					String stateChineseName = in.readUTF();
					
					// Keys are stored exactly as read. The lookup lowercases its input, so the
					// file must hold lowercase codes, as ImportStateKnowledge writes them.
					this.stateISOMap.put(isoName, Arrays.asList(stateEnglishName, stateChineseName));
				}catch(Exception e){
					isValid = false;
				}
			} while(isValid);	
		}
		in.close();
	}
}
