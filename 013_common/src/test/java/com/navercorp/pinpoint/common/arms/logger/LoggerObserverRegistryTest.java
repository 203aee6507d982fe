/*
 * Checks that the static LoggerObserverRegistry buffers notifications sent while no observer is
 * registered, replays them to the first observer when it registers, and then delivers later ones
 * directly.
 */
package com.navercorp.pinpoint.common.arms.logger;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LoggerObserverRegistryTest {

    @Test
    public void replaysBufferedLogsToTheFirstObserver() {
        BaseContext info = new BaseContext("t1", "0");
        info.callBackMsg = "info";
        BaseContext debug = new BaseContext("t2", "0");
        debug.callBackMsg = "debug";
        BaseContext error = new BaseContext("t3", "0");
        error.callBackMsg = "error";

        // before any observer: INFO and the custom log are kept, DEBUG is dropped
        LoggerObserverRegistry.notify(info, LogLevel.INFO);
        LoggerObserverRegistry.notify(debug, LogLevel.DEBUG);
        LoggerObserverRegistry.notify("custom", "biz");

        final List<String> seen = new ArrayList<String>();
        // Registration replays the buffer synchronously and in arrival order, so seen already
        // holds INFO:info and then biz:custom before the ERROR notify.
        LoggerObserverRegistry.register("test", new LoggerObserver() {
            @Override
            public void observe(BaseContext line, LogLevel level) {
                seen.add(level + ":" + line.callBackMsg);
            }

            @Override
            public void observeCustomLog(String log, String logType) {
                seen.add(logType + ":" + log);
            }
        });
        LoggerObserverRegistry.notify(error, LogLevel.ERROR);
        // Removes the observer from the shared static registry so it gets nothing from other
        // tests.
        LoggerObserverRegistry.unregister("test");

        assertEquals(Arrays.asList("INFO:info", "biz:custom", "ERROR:error"), seen);
    }
}
