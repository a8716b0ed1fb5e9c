package com.welletec.devocionales.cristianos;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out fresh notification ids and PendingIntent request codes. */
public final class NotificationIds {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
