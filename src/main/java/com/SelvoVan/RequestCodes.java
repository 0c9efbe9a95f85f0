package com.SelvoVan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so that intents differing only in their
 * extras get PendingIntents of their own.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    static int next() {
        return lastCode.incrementAndGet();
    }
}
