/*
 * Hands out ints 1, 2, 3 and on, each once, to any thread.
 */
package com.ixlerel.dev257677.app807177;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
