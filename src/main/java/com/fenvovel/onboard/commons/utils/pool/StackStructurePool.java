/*
 * Lends out clones of a seed structure through a commons-pool stack pool, making a new clone only
 * when no idle instance is stacked. The anonymous factory ties the pool's lifecycle to the
 * structure: a borrowed instance is loaded by activateObject, and a returned one is released by
 * passivateObject and checked with isValid. Callers pair fetch with restore; fetch turns any pool
 * failure into an IllegalStateException, while restore swallows failures.
 */
package com.fenvovel.onboard.commons.utils.pool;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.StackObjectPool;

/**
 * Pooled instances are clones of the seed; the seed itself is never lent out.
 */
public class StackStructurePool<T extends PoolableStructure> implements StructurePool<T> {

    private T seed;
    private StackObjectPool pool;
    private PoolableObjectFactory factory = new PoolableObjectFactory() {

        @Override
        public void destroyObject(Object obj) throws Exception {
        }

        @Override
        public boolean validateObject(Object obj) {
            // An instance reporting false here is not kept for reuse.
            return ((PoolableStructure)obj).isValid();
        }

        @Override
        public void activateObject(Object obj) throws Exception {
            ((PoolableStructure)obj).load();
        }

        @Override
        public Object makeObject() throws Exception {
            return seed.clone();
        }

        @Override
        public void passivateObject(Object obj) throws Exception {
            ((PoolableStructure)obj).release();
        }
    };

    public StackStructurePool(T seed) {
        assert null != seed;
        this.seed = seed;
        pool = new StackObjectPool(factory);
    }

    public StackStructurePool(T seed, int size) {
        assert null != seed && size > 0;
        this.seed = seed;
        // size is passed as the pool's idle capacity, the count of returned instances it keeps on
        // its stack.
        pool = new StackObjectPool(factory, size);
    }

    @Override
    public T fetch() {
        try {
            // Activation has already run load on the instance, so callers get it ready to use.
            return (T) pool.borrowObject();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IllegalStateException("Unable to fetch a loaded structure from the pool", ex);
        }
    }

    @Override
    public void restore(T structure) {
        try {
            pool.returnObject(structure);
        } catch (Exception ex) {
            try {
                // destroyObject does nothing, so an instance the pool refuses is just dropped and
                // restore never throws.
                factory.destroyObject(structure);
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }
}
