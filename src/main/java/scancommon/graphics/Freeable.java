/*
 * One free() contract for native resources, plus Guard, which collects them and frees them in
 * reverse order of adding.
 */
package scancommon.graphics;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Something that holds native memory until it is freed.
 */
public interface Freeable {

    void free();

    /**
     * Keeps what is added to it and frees all of it at once, last added first.
     */
    final class Guard implements Freeable {

        private final Deque<Freeable> kept = new ArrayDeque<>();

        private Guard() {
        }

        public static Guard get() {
            return new Guard();
        }

        /**
         * Returns its argument so that a call can be wrapped in add, as in add(new
         * FIBmpFile(f)).open(0).
         */
        public <T extends Freeable> T add(T freeable) {
            kept.push(freeable);
            return freeable;
        }

        @Override
        public void free() {
            while (!kept.isEmpty())
                kept.pop().free();
        }
    }
}
