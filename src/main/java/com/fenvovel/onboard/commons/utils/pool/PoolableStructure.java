/*
 * Lifecycle contract for pooled structures: load, release, a validity check and a public clone.
 */
package com.fenvovel.onboard.commons.utils.pool;

public interface PoolableStructure extends Cloneable {

    public void load();

    public void release();

    public boolean isValid();

    public Object clone();
}
