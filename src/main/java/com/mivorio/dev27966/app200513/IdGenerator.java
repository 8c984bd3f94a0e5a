/*
 * Hands out increasing ints from an atomic counter, so concurrent callers never get the same
 * value; the first one returned is 1001.
 */
package com.mivorio.dev27966.app200513;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, distinct within a run so that one doesn't replace another.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator()
    {
    }

    public static int next()
    {
        return lastId.incrementAndGet();
    }
}
