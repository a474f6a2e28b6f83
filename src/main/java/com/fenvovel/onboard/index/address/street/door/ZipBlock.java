package com.fenvovel.onboard.index.address.street.door;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * <code>ZipBlock</code> is a single block of a zip code, described by its
 * <code>DoorRange</code>. The door range is kept in ascending order.
 * <p/>
 * A zip block whose <code>DoorRange</code> is zero (see: DoorRange#isZero())
 * is a zero block; such blocks are skipped when zip ranges are merged.
 */
public class ZipBlock implements Comparable<ZipBlock> {
	public static final String BLOCK_SEPARATORS = "|()!^%-;";
    private DoorRange doorRange = null;
	/**
	 * A descending range is reversed in place, so the caller's DoorRange object is changed. A null
	 * range throws NullPointerException.
	 */
	public ZipBlock(DoorRange dr) {
		this.doorRange = dr;
        checkOrder();
	}

	public ZipBlock() {
	}

	/**
	 * see {@link Object#equals(Object)}
	 */
	@Override
	public boolean equals(Object o) {
		return EqualsBuilder.reflectionEquals(this, o);
	}

	public void setDoorRange(DoorRange doorRange) {
		this.doorRange = doorRange;
        checkOrder();
	}

	/**
	 * Alphanumeric ranges are ordered by comparing start and end with compareTo, instead of
	 * isDescending.
	 */
	public void setAlphaDoorRange(DoorRange alphaDoorRange)
	{
		this.doorRange = alphaDoorRange;
		checkAlphaOrder();
	}

	public DoorRange getDoorRange() {
		return doorRange;
	}

	public PointRange getPointRange() {
		if (doorRange != null)
			return doorRange.getPointRange();
		else
			return null;
	}

	/**
	 * see {@link Object#hashCode()}
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	/**
	 * see {@link Comparable#compareTo(Object)}
	 */
	@Override
	public int compareTo(ZipBlock other) {
		// ZipRange keeps blocks in a TreeSet ordered by this, so blocks with equal door ranges are
		// stored once.
		return new CompareToBuilder().append(doorRange, other.doorRange)
				.toComparison();
	}

    private void checkOrder() {
        if(doorRange.isDescending()) {
            doorRange.reverse();
        }
    }

	private void checkAlphaOrder()
	{
		if (doorRange.getStart().compareTo(doorRange.getEnd()) > 0)
		{
			doorRange.reverse();
		}
	}
}
