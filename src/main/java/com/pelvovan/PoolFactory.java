/*
 * Builds object pools that hand out instances from an androidx delegate pool, create new ones
 * through a Factory when the delegate is empty, and run a Resetter before each instance goes back.
 * Every pool returned here is a ResettingPool wrapped around the delegate. For Poolable objects it
 * sets the shared StateVerifier flag to recycled on release and clears it on acquire, so code
 * still holding a released object can detect this with throwIfRecycled. createPool uses an
 * unsynchronized SimplePool. createTrackedPool and the list pools use a SynchronizedPool.
 */
package com.pelvovan;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public final class PoolFactory {
    /**
     * One shared instance serves every element type because reset ignores its argument;
     * getNoOpResetter only casts it to the caller's type parameter.
     */
    private static final Resetter<Object> noOpResetter = new Resetter<Object>() {
        public void reset(final Object o) {
        }
    };

    /**
     * n caps how many released instances the delegate keeps; acquire still creates fresh objects
     * through the factory when none are stored.
     */
    public static <T extends Poolable> Pools.Pool<T> createPool(final int n, final Factory<T> factory) {
        return createPoolWithDefaultResetter(new Pools.SimplePool<T>(n), factory);
    }

    private static <T extends Poolable> Pools.Pool<T> createPoolWithDefaultResetter(final Pools.Pool<T> pool, final Factory<T> factory) {
        return wrapPool(pool, factory, PoolFactory.<T>getNoOpResetter());
    }

    private static <T> Pools.Pool<T> wrapPool(final Pools.Pool<T> pool, final Factory<T> factory, final Resetter<T> resetter) {
        return new ResettingPool<T>(pool, factory, resetter);
    }

    public static <T extends Poolable> Pools.Pool<T> createTrackedPool(final int n, final Factory<T> factory) {
        return createPoolWithDefaultResetter(new Pools.SynchronizedPool<T>(n), factory);
    }

    /**
     * Released lists are cleared by the resetter, so every acquire yields an empty ArrayList,
     * either reused or newly created; the backing pool is synchronized.
     */
    public static <T> Pools.Pool<List<T>> createListPool(final int n) {
        return wrapPool(new Pools.SynchronizedPool<List<T>>(n), new Factory<List<T>>() {
            @Override
            public List<T> create() {
                return createList();
            }

            public List<T> createList() {
                return new ArrayList<T>();
            }
        }, new Resetter<List<T>>() {
            public void clearList(final List<T> list) {
                list.clear();
            }

            @Override
            public void reset(final List<T> list) {
                clearList(list);
            }
        });
    }

    /**
     * Same as createListPool with a capacity of 20 retained lists.
     */
    public static <T> Pools.Pool<List<T>> createDefaultListPool() {
        return createListPool(20);
    }

    @SuppressWarnings("unchecked")
    private static <T> Resetter<T> getNoOpResetter() {
        return (Resetter<T>) PoolFactory.noOpResetter;
    }

    /**
     * Implementations must return a non-null verifier, because ResettingPool calls setRecycled on
     * it during every acquire and release.
     */
    public interface Poolable {
        StateVerifier getVerifier();
    }

    public interface Resetter<T> {
        void reset(T p0);
    }

    public interface Factory<T> {
        T create();
    }

    private static final class ResettingPool<T> implements Pools.Pool<T> {
        private final Pools.Pool<T> delegate;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        ResettingPool(final Pools.Pool<T> delegate, final Factory<T> factory, final Resetter<T> resetter) {
            this.delegate = delegate;
            this.factory = factory;
            this.resetter = resetter;
        }
        
        /**
         * The flag is set and the object reset before the delegate sees it; the delegate's boolean
         * result goes back to the caller, and an object it refuses is not kept.
         */
        @Override
        public boolean release(final T t) {
            if (t instanceof Poolable) {
                ((Poolable) t).getVerifier().setRecycled(true);
            }
            this.resetter.reset(t);
            return this.delegate.release(t);
        }
        
        @Override
        public T acquire() {
            T t;
            // A null from the delegate means nothing is stored, so a new instance comes from the
            // factory and is logged when the tag is loggable at level 2.
            if ((t = this.delegate.acquire()) == null) {
                t = this.factory.create();
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + t.getClass());
                }
            }
            // Clears the flag for reused and newly created objects alike, so throwIfRecycled
            // passes on anything just acquired.
            if (t instanceof Poolable) {
                ((Poolable) t).getVerifier().setRecycled(false);
            }
            return t;
        }
    }
}
