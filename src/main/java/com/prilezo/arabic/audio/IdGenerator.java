package com.prilezo.arabic.audio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique in this process, e.g. PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
