package com.fenvovel.search.knowledge.mining.type;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * One mined prefix: the name, the kind of entity it starts ("place" or "street") and how often
 * it was seen. Written as name, type, count and the "|" record end, the order PrefixDataReader
 * reads.
 */
public class PrefixRecord implements MineRecord {
	private String name;
	private String type;
	private int count;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public void write(ObjectOutputStream os) throws IOException {
		os.writeUTF(name);
		os.writeUTF(type);
		os.writeUTF(String.valueOf(count));
		os.writeUTF("|");
	}

	@Override
	public String toString() {
		return "[name=" + name + ", type=" + type + ", count=" + count + "]";
	}
}
