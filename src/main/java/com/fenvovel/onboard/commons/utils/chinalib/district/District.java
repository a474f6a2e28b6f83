/*
 * Models one node of a three-level district tree, with a name, full name, level, aliases, a parent
 * link and an insertion-ordered set of children. Pinyin for the name, the full name and each alias
 * is kept in one map keyed by that string, so the pinyin getters look it up by the current name.
 * The constructor sets the parent but does not add the new node to the parent's children, so
 * callers must also call addSubDist on the parent. Equality and hashing follow the parent chain up
 * to the root but ignore children and aliases.
 */
package com.fenvovel.onboard.commons.utils.chinalib.district;

import com.fenvovel.onboard.commons.utils.chinalib.district.impl.State;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * A division instance which has name, fullname, {@link DistrictLevel} etc.<br/>
 * The pinyin of name or fullname is not included in name or fullname, but an map.
 * 
 */
public class District {
	protected String name;
    protected String fullname;
    protected DistrictLevel level;
    /**
     * Duplicates, as judged by equals and hashCode, are kept only once.
     */
    private Set<District> subDists = new LinkedHashSet<District>();
    private District superDist;
    
    protected Set<String> aliasSet = new LinkedHashSet<String>();
    /**
     * If name and fullname are the same string, the full-name pinyin put last in the constructor
     * replaces the name pinyin.
     */
    protected Map<String, String> pinyinMap = new HashMap<String, String>();

    /**
     * Used by toString to join ancestor names, giving for example "A-B-C".
     */
    public static final String DISTRICT_LINK = "-";
    public static final String PINYIN_SEP = " ";

    /**
     * Pinyin entries are stored under the name and full name given here; setName and setFullName
     * do not re-key them, so after a rename the pinyin getters find only an entry that happens to
     * match the new string.
     */
    public District(String name, String fullname, String namePinyin, String fullNamePinyin, DistrictLevel level, District superDist) {
        this.name = name;
        this.fullname = fullname;
        this.level = level;
        this.superDist = superDist;
        this.pinyinMap.put(name, namePinyin);
        this.pinyinMap.put(fullname, fullNamePinyin);
    }

    /**
     * A null map is ignored. A repeated alias keeps one set entry, and its pinyin is overwritten
     * by the later value.
     */
    public void addAlias(Map<String, String> aliasWithPinyin) {
        if (null != aliasWithPinyin) {
            for (Map.Entry<String, String> entry : aliasWithPinyin.entrySet()) {
                this.aliasSet.add(entry.getKey());
                this.pinyinMap.put(entry.getKey(), entry.getValue());
            }
        }
    }
    
    public void addSubDist(District subDist) {
        if (null != subDist) {
            this.subDists.add(subDist);
        }
    }
    
    public boolean nameEquals(String targetName) {
        return StringUtils.equals(name, targetName);
    }
    
    /**
     * Compares the full name first, then each alias in insertion order, and stops at the first
     * match.
     */
    public boolean fullNameEquals(String targetFullName) {
        boolean equals = StringUtils.equals(fullname, targetFullName);
        if (!equals) {
            for (String alias: aliasSet) {
                if (StringUtils.equals(alias, targetFullName)) {
                    equals = true;
                    break;
                }
            }
        }
        return equals;
    }
    
    /**
     * Walks up by level: a state returns itself, a county returns its parent, and any other level
     * returns its grandparent; each result is cast to State.
     */
    public State getRoot() {
		District root = this;
		if (level == DistrictLevel.StateLevel) {
			return (State) root;
		} else if (level == DistrictLevel.CountyLevel) {
			return (State) this.getSuperDist();
		} else {
			return (State) root.getSuperDist().getSuperDist();
		}
	}

	public String getName() {
        return name;
    }

    public String getNamePinyin() {
        return this.pinyinMap.get(name);
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
		return fullname;
	}
    
    public String getFullNamePinyin() {
        return this.pinyinMap.get(fullname);
    }

    public Set<String> getAliasNameSet() {
        return aliasSet;
    }

    public void setFullName(String fullname) {
		this.fullname = fullname;
	}

    public DistrictLevel getLevel() {
        return level;
    }

    public void setLevel(DistrictLevel level) {
        this.level = level;
    }

    public District getSuperDist() {
        return superDist;
    }

    public void setSuperDist(District superDist) {
        this.superDist = superDist;
    }

    public Set<District> getSubDists() {
        if (null != subDists) {
            return this.subDists;
        }
        return Collections.emptySet();
    }

    /**
     * Folds the full name, level, name and parent hash with multiplier 31; the parent hash
     * recurses to the root, so the cost grows with depth.
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fullname == null) ? 0 : fullname.hashCode());
		result = prime * result + ((level == null) ? 0 : level.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((superDist == null) ? 0 : superDist.hashCode());
		return result;
	}

	/**
	 * Parents are compared recursively, so two same-named districts under different parents are
	 * not equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		District other = (District) obj;
		if (fullname == null) {
			if (other.fullname != null)
				return false;
		} else if (!fullname.equals(other.fullname))
			return false;
		if (level != other.level)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (superDist == null) {
			if (other.superDist != null)
				return false;
		} else if (!superDist.equals(other.superDist))
			return false;
		return true;
	}

	/**
	 * Prefixes at most two ancestors' short names: a node "C" under "B" under "A" prints "A-B-C",
	 * and anything higher is left out.
	 */
	@Override
	public String toString() {
	    String fullName = name;	    
	    if (this.superDist != null) {
	        fullName = this.superDist.name + DISTRICT_LINK + fullName;
	        District superSuperDist = this.superDist.getSuperDist();
	        if (superSuperDist != null) {
	            fullName = superSuperDist.name + DISTRICT_LINK + fullName;
	        }
	    }
	    return fullName;
	}
	
}
