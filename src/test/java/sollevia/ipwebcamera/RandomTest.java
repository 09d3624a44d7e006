/*
 * Checks that ThreadLocalRandomProvider hands out the calling thread's ThreadLocalRandom, and that
 * a hundred nextInt(10) draws from it all fall between 0 and 9.
 */
package sollevia.ipwebcamera;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.ThreadLocalRandom;

import app.random.ThreadLocalRandomProvider;

public class RandomTest {

    @Test
    public void drawsFromTheCallingThreadsGenerator() {
        ThreadLocalRandomProvider random = new ThreadLocalRandomProvider();
        assertSame(ThreadLocalRandom.current(), random.getImpl());
        for (int i = 0; i < 100; i++) {
            int drawn = random.nextInt(10);
            assertTrue(drawn >= 0 && drawn < 10);
        }
    }
}
