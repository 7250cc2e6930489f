package velvomex.dubstep.music.ru;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, a new one on each call, so that no two match. */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
