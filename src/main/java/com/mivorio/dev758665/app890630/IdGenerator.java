/*
 * Each call to next() atomically adds one to a shared counter, so ids start at 1 and no two
 * threads get the same value.
 */
package com.mivorio.dev758665.app890630;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that differ within the process, such as PendingIntent request codes. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
