package com.cynelia.maulidbarzanjimp3offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that stay distinct for the life of the process.
 */
final class IdGenerator {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        return NEXT_ID.getAndIncrement();
    }
}
