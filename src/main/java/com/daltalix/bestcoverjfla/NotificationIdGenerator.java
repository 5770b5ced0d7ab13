package com.daltalix.bestcoverjfla;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids for notifications and PendingIntent request codes. Each call gives a new id, so
 * two pending downloads never replace each other's PendingIntent.
 */
final class NotificationIdGenerator {

    // Atomic, because services and activities ask from different threads.
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private NotificationIdGenerator() {
    }

    static int generate() {
        // Starts at 1; ids are unique within a process and begin at 1 again after a restart.
        return nextId.getAndIncrement();
    }
}
