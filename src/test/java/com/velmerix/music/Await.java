package com.velmerix.music;

import com.velmerix.music.host.ServiceHost;

import java.util.concurrent.Callable;

/** Lets the main looper, the hosted services and the background threads run until a condition holds. */
public final class Await {
    private Await() {
    }

    /** Polls the condition 100 ms of clock at a time, about 12 s at most; false when it never held. */
    public static boolean poll(Callable<Boolean> condition) {
        for (int i = 0; i < 100; i++) {
            try {
                if (condition.call()) return true;
            } catch (Exception ignored) {
            }
            ServiceHost.idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }
}
