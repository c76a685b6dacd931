/*
 * Thread-safe source of increasing request codes.
 */
package syvito.somaligabay;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes. Every code is new, so an older PendingIntent with other extras is
 * never handed back.
 */
public final class RequestCodes {

    /**
     * The clock is masked to 30 bits, so the start stays below 2^30 and leaves over 2^30 codes
     * before the int overflows.
     */
    private static final AtomicInteger counter =
        new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
