/*
 * Checks the pools built by PoolFactory: an empty pool creates items from its factory, a released
 * item is marked recycled through its StateVerifier until it is acquired again, and the default
 * list pool hands a released list back emptied.
 */
package com.pelvovan;

import static org.junit.Assert.*;

import androidx.core.util.Pools;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoolFactoryTest {
    static class Item implements PoolFactory.Poolable {
        final StateVerifier verifier = StateVerifier.create();

        @Override
        public StateVerifier getVerifier() {
            return verifier;
        }
    }

    @Test
    public void emptyPoolCreatesAndReleasedItemIsRecycledUntilAcquired() {
        // Nothing has been released yet, so acquire has to create the item through Item::new.
        Pools.Pool<Item> pool = PoolFactory.createPool(2, Item::new);
        Item item = pool.acquire();
        assertNotNull(item);
        item.getVerifier().throwIfRecycled();
        assertTrue(pool.release(item));
        try {
            item.getVerifier().throwIfRecycled();
            fail("a released item must be marked recycled");
        } catch (IllegalStateException expected) {
        }
        // The released instance itself comes back, and acquiring it clears the recycled mark.
        assertSame(item, pool.acquire());
        item.getVerifier().throwIfRecycled();
    }

    @Test
    public void releasedListComesBackEmpty() {
        Pools.Pool<List<String>> pool = PoolFactory.createDefaultListPool();
        List<String> list = pool.acquire();
        list.add("a");
        pool.release(list);
        List<String> again = pool.acquire();
        assertSame(list, again);
        assertTrue(again.isEmpty());
    }
}
