package com.bridavio.flextplan.pushnotification;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out a new notification id on every call
public final class NotificationIdGenerator {
    /**
     * Ids start at 1 and restart when the process restarts.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

    public static int nextId() {
        return counter.incrementAndGet();
    }
}
