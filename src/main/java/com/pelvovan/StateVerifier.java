/*
 * Tracks whether a pooled object has been released, so callers can fail fast with throwIfRecycled.
 * The private constructor leaves create as the only way to get an instance.
 */
package com.pelvovan;

public abstract class StateVerifier {
    private StateVerifier() {
    }

    public static StateVerifier create() {
        return new RecycleTrackingVerifier();
    }

    abstract void setRecycled(final boolean p0);

    public abstract void throwIfRecycled();

    private static class RecycleTrackingVerifier extends StateVerifier {
        /**
         * Volatile, so a flag written by the pool on one thread is seen by throwIfRecycled on
         * another.
         */
        private volatile boolean recycled;

        RecycleTrackingVerifier() {
        }

        @Override
        public void setRecycled(final boolean recycled) {
            this.recycled = recycled;
        }

        @Override
        public void throwIfRecycled() {
            if (this.recycled) {
                throw new IllegalStateException("Already released");
            }
        }
    }
}
