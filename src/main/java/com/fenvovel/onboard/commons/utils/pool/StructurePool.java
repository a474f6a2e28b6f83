/*
 * Pool contract: fetch hands out an instance and restore takes it back.
 */
package com.fenvovel.onboard.commons.utils.pool;

public interface StructurePool<T> {

    public T fetch();

    public void restore(T structure);
}
