/*
 * Holds per-state settings: a state name, a create flag, two string sets, an integer index and an
 * optional list of alias names. Several constructors fill different subsets of these fields, and
 * the fields a constructor does not take keep their declared defaults.
 */
package com.fenvovel.onboard.index.address.datatype;

import java.util.List;
import java.util.Set;

public class StateConfig
{
	private String state = null;
	private boolean bNeedCreate = false;
	private Set<String> txds = null;
	private Set<String> pfTxds = null;
	/**
	 * Integer.MIN_VALUE marks an index that no constructor supplied; setIndex can assign it later.
	 */
	private int index = Integer.MIN_VALUE;
	private List<String> aliasNameList;

	public StateConfig(String state, boolean bNeedCreate, Set<String> txds, int index)
	{
		this.state = state;
		this.bNeedCreate = bNeedCreate;
		this.txds = txds;
		this.index = index;
	}

	/**
	 * Leaves index at Integer.MIN_VALUE, and leaves pfTxds and aliasNameList null.
	 */
	public StateConfig(String state, boolean bNeedCreate, Set<String> txds)
	{
		this.state = state;
		this.bNeedCreate = bNeedCreate;
		this.txds = txds;
	}
	
	public StateConfig(String state, boolean bNeedCreate, Set<String> txds, Set<String> pfTxds, int index)
	{
		this.state = state;
		this.bNeedCreate = bNeedCreate;
		this.txds = txds;
		this.pfTxds = pfTxds;
		this.index = index;
	}
	
	public StateConfig(String state, boolean bNeedCreate, Set<String> txds, Set<String> pfTxds, int index, List<String> aliasNameList)
	{
		this.state = state;
		this.bNeedCreate = bNeedCreate;
		this.txds = txds;
		this.pfTxds = pfTxds;
		this.index = index;
		this.aliasNameList = aliasNameList;
	}

	public String getState()
	{
		return state;
	}

	public boolean isNeedCreate()
	{
		return bNeedCreate;
	}

	/**
	 * Returns the same set the constructor received, so changes made through it are seen by this
	 * object.
	 */
	public Set<String> getTxds()
	{
		return txds;
	}
	
	public Set<String> getPfTxds()
	{
		return pfTxds;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public List<String> getAliasNameList()
	{
		return aliasNameList;
	}

	public void setAliasNameList(List<String> aliasNameList)
	{
		this.aliasNameList = aliasNameList;
	}

	/**
	 * Prints state, bNeedCreate, txds and index only; pfTxds and aliasNameList do not appear in
	 * the text.
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("StateConfig");
		sb.append("{state='").append(state).append('\'');
		sb.append(", bNeedCreate=").append(bNeedCreate);
		sb.append(", txds=").append(txds);
		sb.append(", index=").append(index);
		sb.append('}');
		return sb.toString();
	}
}
