/*
 * Keeps one process-wide atomic counter. next() increments it, so concurrent callers get distinct
 * codes, the first being 1.
 */
package com.cyrevik.kissass_anbya2;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, each one once per process, so no two PendingIntents share one. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
