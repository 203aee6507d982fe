/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a random number generator per thread.
 */
package com.navercorp.pinpoint.bootstrap.util.jdk;

import java.util.Random;

public final class ThreadLocalRandom extends Random {

    private static final ThreadLocal<ThreadLocalRandom> LOCAL = ThreadLocal.withInitial(ThreadLocalRandom::new);

    private ThreadLocalRandom() {
    }

    /** this thread's generator */
    public static ThreadLocalRandom current() {
        return LOCAL.get();
    }
}
