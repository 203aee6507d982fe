/*
 * Creates objects without running any constructor, using sun.misc.Unsafe, which it fetches once by
 * reflection in a static block.
 */
package com.navercorp.pinpoint.plugin.arcus.record;

import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public class FutureFactory {

    private static final PLogger LOGGER = PLoggerFactory.getLogger(FutureFactory.class);

    private static final FutureFactory INSTANCE;


    private final Field field;

    private final Unsafe unsafe;

    static {
        // Reflection failures are caught here, so loading the class never fails; the error is
        // logged instead.
        FutureFactory futureFactory = null;
        try {
            futureFactory = new FutureFactory();
        } catch (NoSuchFieldException e) {
            LOGGER.error("create ReplayFutureFactory error", e);
        } catch (IllegalAccessException e) {
            LOGGER.error("create ReplayFutureFactory error", e);
        }
        // INSTANCE stays null when construction failed.
        INSTANCE = futureFactory;
    }

    private FutureFactory() throws NoSuchFieldException, IllegalAccessException {
        // Unsafe has no public factory, so its private static theUnsafe field is opened and read
        // with a null receiver.
        this.field = Unsafe.class.getDeclaredField("theUnsafe");
        this.field.setAccessible(true);
        this.unsafe = (Unsafe) field.get(null);
    }

    public static FutureFactory getINSTANCE() {
        return INSTANCE;
    }

    /**
     * allocateInstance skips every constructor, so all fields, including those of superclasses,
     * keep their default values until the caller assigns them.
     */
    public <T> T create(Class<T> clzss) throws InstantiationException {
        return (T) unsafe.allocateInstance(clzss);
    }
}
