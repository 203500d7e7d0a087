/*
 * Hands out increasing ints from one atomic counter that is seeded by the clock in seconds.
 */
package rene.descartes.quotes.dubapps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents made with flags 0: an equal intent under a new code is a
 * new PendingIntent, so it keeps its own extras. The count starts from the clock, so codes of an
 * earlier run of the app (PendingIntents outlive the process) are not handed out again soon.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000L) & 0x3fffffff);

    private IdGenerator() {
    }

    public static int nextId() {
        // The seed is below 2^30, so about a billion codes pass before the int overflows; the mask
        // then keeps codes non-negative.
        return NEXT.getAndIncrement() & 0x7fffffff;
    }
}
