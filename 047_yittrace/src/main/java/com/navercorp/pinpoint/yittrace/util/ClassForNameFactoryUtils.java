/*
 * Loads a class by name and instantiates it through its no-argument constructor, and returns the
 * instance only when the class is a subtype of the requested type.
 */
package com.navercorp.pinpoint.yittrace.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassForNameFactoryUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClassForNameFactoryUtils.class);

    /**
     * Returns null for a null name and for every caught failure, after logging a warning: an
     * unknown class, a class not assignable to fClass, or a constructor that is inaccessible or
     * throws. Callers must null-check the result.
     */
    public static <F> F createFactory(String className, Class<F> fClass) {
        if(className == null) {
            return null;
        }

        try {
            Class factoryClass = Class.forName(className);
            if(fClass.isAssignableFrom(factoryClass)) {
                return (F)factoryClass.newInstance();
            }
            LOGGER.warn(String.format("the classFactory(%s) was not AssignableFrom (%s)", className, fClass.getName()));
        } catch (ClassNotFoundException e) {
            LOGGER.warn(String.format("class not found: %s , use DefaultReplayDataStore to replay", className));
        } catch (IllegalAccessException e) {
            LOGGER.warn(String.format("%s new Instance error", className), e);
        } catch (InstantiationException e) {
            LOGGER.warn(String.format("%s new Instance error", className), e);
        } catch (Exception e) {
            LOGGER.warn(String.format("%s new Instance error", className), e);
        }

        return null;
    }
}
