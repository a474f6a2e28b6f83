/*
 * A serializable node holding a root string, its alias list, a KnowledgeType and
 * attached/prefix/suffix flags. Nodes link into a singly linked chain through nextRac. The static
 * helpers walk that chain: getRACList flattens it, and getLastRAC finds its tail while checking
 * for a duplicate. Equality and hashing use the root, type and the three flags but ignore
 * aliasList and nextRac, so containers with different aliases can compare equal.
 */
package com.fenvovel.search.knowledge.datatype;

import com.fenvovel.search.knowledge.KnowledgeType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RootAliasContainer implements Serializable{
	private static final long serialVersionUID = 6072798424379819436L;
	private String root;
	private List<Alias> aliasList;
	private KnowledgeType type;
	private Boolean isAttached;
	private Boolean isPrefix, isSuffix;
	/**
	 * Link to the next container in the chain, null at the tail.
	 */
	private RootAliasContainer nextRac;
	
	public RootAliasContainer(String root, List<Alias> aliasList, KnowledgeType type, Boolean isAttached, boolean isPrefix, boolean isSuffix) {
		this.root = root;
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
	
	public RootAliasContainer getNextRac() {
		return nextRac;
	}
	
	public void setNextRac(RootAliasContainer nextRac) {
		this.nextRac = nextRac;
	}
	
	@Override
	public String toString() {
		return "\nRootAliasContainer [root=" + root +  ", type=" + type
				+ ", isAttached=" + isAttached + ", isPrefix=" + isPrefix + ", isSuffix=" + isSuffix + ", aliasList=" + aliasList + "]";
	}
	
	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, so equal containers always get equal
		// hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((isAttached == null) ? 0 : isAttached.hashCode());
		result = prime * result
				+ ((isPrefix == null) ? 0 : isPrefix.hashCode());		
		result = prime * result
				+ ((isSuffix == null) ? 0 : isSuffix.hashCode());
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
		if (isAttached == null) {
			if (other.isAttached != null)
				return false;
		} else if (!isAttached.equals(other.isAttached))
			return false;
		if (isPrefix == null) {
			if (other.isPrefix != null)
				return false;
		} else if (!isPrefix.equals(other.isPrefix))
			return false;
		if (isSuffix == null) {
			if (other.isSuffix != null)
				return false;
		} else if (!isSuffix.equals(other.isSuffix))
			return false;
		
		if (root == null) {
			if (other.root != null)
				return false;
		} else if (!root.equals(other.root))
			return false;
		
		// type is compared by identity (!=), not with equals.
		if (type != other.type)
			return false;
		return true;
	}	

	
	/**
	 * The list starts with rac itself. A null argument gives an empty list.
	 */
	public static List<RootAliasContainer> getRACList (RootAliasContainer rac) {
		List<RootAliasContainer> racList = new ArrayList<RootAliasContainer>();
		
		while(rac != null ) {
			racList.add(rac);
			rac = rac.getNextRac();
		}
		
		return racList;
	}
	
	/**
	 * Returns the last container of the chain, or null if racAdd already follows rac in the chain.
	 */
	public static RootAliasContainer getLastRAC(RootAliasContainer rac, RootAliasContainer racAdd) {
		
		// rac must not be null, and the starting node itself is never compared with racAdd. For a
		// chain A -> B, a racAdd equal to B returns null, while a racAdd equal only to A returns
		// B.
		while (rac.getNextRac() != null) {
			rac = rac.getNextRac();
			if (racAdd.equals(rac)) {
				return null;
			}
		}
	
		return rac;
	}
	
	/**
	 * The copy shares the same alias list object as the source and starts detached from any chain.
	 */
	public RootAliasContainer(RootAliasContainer rac) {
		this.root = rac.getRoot();
		
		this.aliasList = rac.getAliasList();
		
		this.type = rac.getType();
		
		this.isAttached = rac.isAttached();
		this.isPrefix = rac.isPrefix();
		this.isSuffix = rac.isSuffix();
		
		this.nextRac = null;
	}
}
