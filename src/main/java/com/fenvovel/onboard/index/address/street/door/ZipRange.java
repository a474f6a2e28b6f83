/*
 * Pairs a zip code with a TreeSet of ZipBlock values kept in ZipBlock.compareTo order, which
 * compares door ranges. The constructor copies the given blocks, merge pulls in another range's
 * non-zero blocks, and addZeroZipBlock takes only zero blocks. Ranges order by zip code alone.
 */
package com.fenvovel.onboard.index.address.street.door;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * <code>ZipRange</code> holds a zip code together with its sorted set of
 * zip blocks.
 */
public class ZipRange implements Comparable<ZipRange> {
	private String zipCode = null;
	private Set<ZipBlock> blocks = null;

	public ZipRange(String s, Set<ZipBlock> blocks) {
		this.zipCode = s;
		// Copying into a new TreeSet keeps later changes to the caller's set out of this range and
		// re-sorts the blocks.
		if (null == blocks)
			this.blocks = new TreeSet<ZipBlock>();
		else
			this.blocks = new TreeSet<ZipBlock>(blocks);
	}

	/**
	 * Get zip blocks.
	 * 
	 * @return an iterator over the zip blocks
	 */
	public Iterator<ZipBlock> getZipBlocks() {
		if (blocks == null)
			return IteratorUtils.EMPTY_LIST_ITERATOR;
		else
			return blocks.iterator();
	}

	/**
	 * see {@link Object#equals(Object)}
	 */
	@Override
	public boolean equals(Object o) {
		// Reflection equality compares both zip code and blocks, while compareTo looks only at the
		// zip code, so two ranges can compare as 0 without being equal.
		return EqualsBuilder.reflectionEquals(this, o);
	}

	/**
	 * see {@link Object#hashCode()}
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	public void reset() {
		this.zipCode = null;
		if (null != blocks)
			blocks.clear();
	}

	public String getZipCode() {
		return zipCode;
	}

	public Set<ZipBlock> getBlocks() {
		return blocks;
	}

	/**
	 * adds the other range's non-zero zip blocks to this one.
	 */
	public void merge(ZipRange other) {
		if (null == other || null == other.getBlocks())
			return;
		
		if(null == blocks)
			blocks = new TreeSet<ZipBlock>();
		
		for (ZipBlock zipBlock: other.getBlocks())
		{
			// Blocks whose door range is null or zero are skipped; a block that compares equal to
			// one already present is not added again.
			if (zipBlock.getDoorRange() != null && !zipBlock.getDoorRange().isZero()) {
				blocks.add(zipBlock);
			}
		}
	}

	public void addZeroZipBlock(ZipBlock block) {
		// A non-null block with a null door range throws here.
		if (null != block && block.getDoorRange().isZero())
		{
			blocks.add(block);
		}
	}

	public boolean hasZeroZipBlock() {
		if (blocks.size() > 0)
		{
			// Only the first block in sorted order is checked, so the result is true only when a
			// zero block sorts ahead of every other block.
			ZipBlock zipBlock = blocks.iterator().next();
			return zipBlock.getDoorRange() != null && zipBlock.getDoorRange().isZero();
		}
		
		return false;
	}

	/**
	 * see {@link Comparable#compareTo(Object)}
	 */
	@Override
	public int compareTo(ZipRange other) {
		return new CompareToBuilder().append(zipCode, other.zipCode)
				.toComparison();
	}
}
