/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): reports micro-service events (shutdown,
 * warm-up, outlier ejection ...). The real agent uploads them to its control server; here each event is logged on a
 * background thread and, when the setting profiler.micro.service.event.out names a file, appended to it as one line.
 */
package com.navercorp.pinpoint.bootstrap.microservice;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MicroServiceEventUploadUtil {

    private static final Logger LOGGER = Logger.getLogger(MicroServiceEventUploadUtil.class.getName());
    private static final ExecutorService UPLOADER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "micro-service-event-upload");
        thread.setDaemon(true);
        return thread;
    });

    private MicroServiceEventUploadUtil() {
    }

    public static void uploadEventAsync(final MicroServiceEvent event) {
        final long time = System.currentTimeMillis();
        UPLOADER.execute(() -> {
            String line = "EVENT " + time + " " + event;
            LOGGER.info(line);
            String out = MicroServiceSettings.get("profiler.micro.service.event.out", null);
            if (out != null) {
                synchronized (MicroServiceEventUploadUtil.class) {
                    try (Writer writer = new FileWriter(out, true)) {
                        writer.write(line + System.lineSeparator());
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, "cannot write " + out, e);
                    }
                }
            }
        });
    }

    public static class MicroServiceEvent {
        private final String source;
        private final String type;
        private final String content;

        public MicroServiceEvent(String source, String type, String content) {
            this.source = source;
            this.type = type;
            this.content = content;
        }

        @Override
        public String toString() {
            return source + "\t" + type + "\t" + (content == null ? "" : content.replace('\n', ' '));
        }
    }
}
