package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import m8.g_2;

/**
 * Supplies the per-thread generator, so no instance is shared or locked across threads.
 */
public final class ThreadLocalRandomProvider extends n8.a_2 {
    @Override
    public Random c() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        g_2.d(current, "current()");
        return current;
    }
}
