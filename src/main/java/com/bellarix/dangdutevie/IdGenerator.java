package com.bellarix.dangdutevie;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, so each PendingIntent built with
 * one is a new PendingIntent and carries its own extras.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
