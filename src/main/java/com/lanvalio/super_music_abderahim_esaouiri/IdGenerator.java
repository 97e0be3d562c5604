/*
 * Hands out 1, 2, 3 and so on from an atomic counter, so concurrent callers get distinct values
 * until the int wraps past its maximum.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that are unique in the process, so that PendingIntents don't replace each other.
 */
final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        return NEXT.getAndIncrement();
    }
}
