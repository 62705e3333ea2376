/*
 * Returns 1, 2, 3 and so on, one atomic increment per call, across threads.
 */
package com.fensaDex;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents.
 */
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    static int next() {
        return nextId.getAndIncrement();
    }
}
