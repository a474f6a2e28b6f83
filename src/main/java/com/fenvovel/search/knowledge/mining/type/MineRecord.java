/*
 * A mined record that writes its own fields to an ObjectOutputStream.
 */
package com.fenvovel.search.knowledge.mining.type;

import java.io.IOException;
import java.io.ObjectOutputStream;

public interface MineRecord {
	void write(ObjectOutputStream os) throws IOException;
}
