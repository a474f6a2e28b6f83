package com.fenvovel.onboard.commons.utils.pool;

/**
 * Base of the structures kept in a StructurePool: a new instance is a shallow copy made by
 * Object.clone. load, release and isValid do nothing special here; subclasses set and clear
 * their own state.
 */
public abstract class DefaultPoolableStructure implements PoolableStructure {

    protected DefaultPoolableStructure() {
    }

    @Override
    public void load() {
    }

    @Override
    public void release() {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public DefaultPoolableStructure clone() {
        try {
            return (DefaultPoolableStructure) super.clone();
        } catch (CloneNotSupportedException e) {
            // PoolableStructure extends Cloneable, so this cannot happen
            throw new IllegalStateException(e);
        }
    }
}
