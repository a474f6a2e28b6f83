/*
 * Groups one root name with its knowledge type, its attached, prefix and suffix flags, and a list
 * of Alias entries. equals, hashCode and compareTo look only at the root, flags and type, so two
 * containers with different alias lists count as equal. isIdentical adds the alias comparison on
 * top of that. The copy constructor builds a new list of copied aliases, while the main
 * constructor keeps the list it is given.
 */
package com.fenvovel.search.knowledge.datatype;

import com.fenvovel.search.knowledge.KnowledgeType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * For one entry in knowledge, the rootName is and attributes like prefix,
 * suffix etc then there will be a list of aliases.
 * 
 */

public class RootAliasContainer implements Serializable,
    Comparable<RootAliasContainer> {

	private static final long serialVersionUID = 6072798424379819436L;

	private String root;
	private List<Alias> aliasList;
	private KnowledgeType type;

	/* all basic building blocks */
	private boolean isAttached;
	private boolean isPrefix;
	private boolean isSuffix;

	/**
	 * isAttached is a boxed Boolean unboxed on assignment, so passing null throws
	 * NullPointerException.
	 */
	public RootAliasContainer(String rootName, List<Alias> aliasList,
	    KnowledgeType type, Boolean isAttached, boolean isPrefix,
	    boolean isSuffix) {
		this.root = rootName;
		this.aliasList = aliasList;
		this.type = type;
		this.isAttached = isAttached;

		this.isPrefix = isPrefix;
		this.isSuffix = isSuffix;
	}

	public String getRoot() {
		return root;
	}

	public List<Alias> getAliasList() {
		return aliasList;
	}

	public KnowledgeType getType() {
		return type;
	}

	public boolean isAttached() {
		return isAttached;
	}

	public boolean isPrefix() {
		return isPrefix;
	}

	public boolean isSuffix() {
		return isSuffix;
	}

	public void setAttached(boolean isAttached) {
		this.isAttached = isAttached;
	}

	/**
	 * deep copy.
	 * 
	 * @param container
	 */
	public RootAliasContainer(RootAliasContainer container) {
		this.root = container.root;
		this.type = container.type;
		this.isAttached = container.isAttached;
		this.isPrefix = container.isPrefix;
		this.isSuffix = container.isSuffix;
		this.aliasList = new ArrayList<Alias>();
		// A null source list yields an empty list in the copy rather than null.
		if (container.getAliasList() != null) {
			for (Alias alias : container.getAliasList()) {
				aliasList.add(new Alias(alias));
			}
		}
	}

	@Override
	public String toString() {
		return "\nRootAliasContainer [root=" + root + ", type=" + type
		    + ", isAttached=" + isAttached + ", isPrefix=" + isPrefix
		    + ", isSuffix=" + isSuffix + ", aliasList=" + aliasList + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (isAttached ? 1231 : 1237);
		result = prime * result + (isPrefix ? 1231 : 1237);
		result = prime * result + (isSuffix ? 1231 : 1237);
		result = prime * result + ((root == null) ? 0 : root.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RootAliasContainer other = (RootAliasContainer) obj;
		if (isAttached != other.isAttached)
			return false;
		if (isPrefix != other.isPrefix)
			return false;
		if (isSuffix != other.isSuffix)
			return false;
		if (root == null) {
			if (other.root != null)
				return false;
		} else if (!root.equals(other.root))
			return false;
		if (type != other.type)
			return false;
		return true;
	}

	public static int compare(boolean x, boolean y) {
		// Orders false before true, the same as Boolean.compare.
		return (x == y) ? 0 : (x ? 1 : -1);
	}

	@Override
	public int compareTo(RootAliasContainer t) {

		// Throws if either root is null. The order is root, then the attached, prefix and suffix
		// flags, then type by enum declaration order.
		int result = root.compareTo(t.root);
		if (result > 0) return 1;
		if (result < 0) return -1;

		result = compare(isAttached, t.isAttached);
		if (result > 0) return 1;
		if (result < 0) return -1;

		result = compare(isPrefix, t.isPrefix);
		if (result > 0) return 1;
		if (result < 0) return -1;

		result = compare(isSuffix, t.isSuffix);
		if (result > 0) return 1;
		if (result < 0) return -1;

		// This last step is not clamped to -1..1, but it still gives zero exactly when equals is
		// true. Sorted sets therefore treat containers with the same fields but different aliases
		// as duplicates.
		return type.compareTo(t.type);
	}

	public boolean isIdentical(RootAliasContainer t) {
		if (!this.equals(t)) return false;

		// Both alias lists must be non-null. Containment is checked each way, so duplicate counts
		// are not compared: [a, a, b] and [a, b, b] both have size 3, contain each other, and are
		// identical.
		if (this.aliasList.size() != t.aliasList.size()) return false;

		for (Alias alias : aliasList) {
			if (!t.aliasList.contains(alias)) return false;
		}

		for (Alias alias : t.aliasList) {
			if (!aliasList.contains(alias)) return false;
		}

		return true;
	}

}
